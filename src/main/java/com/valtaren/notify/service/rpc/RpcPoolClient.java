/*
 * Wraps one Thrift Notify client that speaks a binary protocol on a single TSocket. The
 * constructor only builds the socket; connect opens it, and RpcServiceManager calls connect
 * whenever isConnected reports it closed. Both send methods are synchronized, so calls on the
 * shared socket never interleave.
 */
package com.valtaren.notify.service.rpc;

import java.nio.ByteBuffer;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * A Notify client on one socket. A transport failure closes the socket, so that
 * RpcServiceManager connects it again on the next use.
 */
public class RpcPoolClient {

    private final TSocket socket;

    private final Notify.Client client;

    /**
     * The timeout is passed to the socket as given, in milliseconds; nothing is opened here.
     */
    RpcPoolClient(String host, int port, int timeout) throws TTransportException {
        socket = new TSocket(host, port, timeout);
        client = new Notify.Client(new TBinaryProtocol(socket));
    }

    void connect() throws TTransportException {
        socket.open();
    }

    public boolean isConnected() {
        return socket.isOpen();
    }

    public synchronized void send(String to, ByteBuffer data) throws TException {
        try {
            client.send(to, data);
        } catch (TTransportException e) {
            // Only a transport failure closes the socket, which turns isConnected false; other
            // TExceptions pass through with the socket left open.
            socket.close();
            throw e;
        }
    }

    public synchronized void sendSimple(String text) throws TException {
        try {
            client.sendSimple(text);
        } catch (TTransportException e) {
            socket.close();
            throw e;
        }
    }
}
