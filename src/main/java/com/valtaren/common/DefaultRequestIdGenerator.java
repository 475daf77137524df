/*
 * Hands out request ids of the form shortHostName-counter from one process-wide instance, which
 * the holder class creates lazily. The host name is cut at its first dot, so a host named
 * alpha.beta gives alpha-0, alpha-1 and so on. The AtomicLong keeps ids distinct across threads
 * within one run, and the counter starts again at 0 on each start.
 */
package com.valtaren.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicLong;

public class DefaultRequestIdGenerator implements RequestIDGenerator {

    private final AtomicLong requestId = new AtomicLong(0);

    private String hostName;

    static class InstanceHolder {
        static DefaultRequestIdGenerator idGenerator = new DefaultRequestIdGenerator();
    }

    private DefaultRequestIdGenerator() {
        try {
            this.hostName = InetAddress.getLocalHost().getHostName();
            int idx = hostName.indexOf('.');
            // The check is idx > 0, so a name that starts with a dot is kept whole; if the local
            // host cannot be resolved, the prefix falls back to localhost.
            if (idx > 0) {
                hostName = hostName.substring(0, idx);
            }
        } catch (UnknownHostException e) {
            this.hostName = "localhost";
        }
    }

    public static DefaultRequestIdGenerator getInstance() {
        return InstanceHolder.idGenerator;
    }

    @Override
    public String nextId() {
        return hostName + "-" + requestId.getAndIncrement();
    }
}
