/*
 * Keeps one RpcPoolClient per address in a map that all callers share through the single instance.
 * getRpcClient is synchronized, which guards the plain HashMap and makes sure that connecting a
 * client happens once at a time.
 */
package com.valtaren.notify.service.rpc;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One RpcPoolClient per notify server address ("host:port"), connected on first use and again
 * once it is closed.
 */
public class RpcServiceManager {

    private static final Logger log = Logger.getLogger(RpcServiceManager.class);

    private static final int TIMEOUT = 3000;

    private static final RpcServiceManager instance = new RpcServiceManager();

    private final Map<String, RpcPoolClient> clients = new HashMap<String, RpcPoolClient>();

    public static RpcServiceManager getInstance() {
        return instance;
    }

    /**
     * Null when the address can't be reached or is no "host:port".
     */
    public synchronized RpcPoolClient getRpcClient(String address) {
        try {
            RpcPoolClient client = clients.get(address);
            if (client == null) {
                int i = address.lastIndexOf(':');
                client = new RpcPoolClient(address.substring(0, i), Integer.parseInt(address.substring(i + 1)), TIMEOUT);
                // The client is stored before it connects, so a failed connect keeps the entry and
                // the next call only retries connect.
                clients.put(address, client);
            }
            if (!client.isConnected()) {
                client.connect();
            }
            return client;
        } catch (Exception e) {
            log.error("rpc client connect " + address + " failed", e);
            return null;
        }
    }
}
