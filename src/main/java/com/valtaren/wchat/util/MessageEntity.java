/*
 * Wraps a request body and frames it for the socket as a 6-byte header followed by the body.
 */
package com.valtaren.wchat.util;

import java.nio.ByteBuffer;
import java.util.List;

public class MessageEntity {
    public final static byte protocolVersion = 0x02;
    public final static byte command = 0x00;
    public final static int versionLength = 1;
    public final static int commandLength = 1;
    public final static int lengthLength = 4;
    /**
     * 1 version byte + 1 command byte + 4 length bytes = 6.
     */
    public final static int headerLength = versionLength+commandLength+lengthLength;
    private List<String> msgId;
    private String timeoutTag;
    private byte[] httpBody;

    public MessageEntity() {
    }

    public MessageEntity(byte[] httpBody) {
        this.httpBody = httpBody;
    }

    public MessageEntity(List<String> msgId, byte[] httpBody) {
        this.msgId = msgId;
        this.httpBody = httpBody;
    }

    public List<String> getMsgId() {
        return msgId;
    }

    public byte[] getHttpEntity() {
        return httpBody;
    }

    public String getTimeoutTag() {
        return timeoutTag;
    }

    /**
     * The length is written big-endian, the ByteBuffer default. For example, a 10-byte body gives
     * a 16-byte buffer whose length field is 00 00 00 0A. flip leaves the buffer positioned at 0
     * with its limit at the end, ready to be read or written out.
     */
    public ByteBuffer buildPackage() {

        ByteBuffer bodyBuf = ByteBuffer.allocate(headerLength + httpBody.length);
        bodyBuf.put(protocolVersion);
        bodyBuf.put(command);
        bodyBuf.putInt(httpBody.length);
        bodyBuf.put(httpBody);
        bodyBuf.flip();
        return bodyBuf;
    }
}
