/*
 * Adds to the common MYMessage fields a file id, content kind, size figures, received indexes,
 * thumbnail bytes and name.
 */
package com.valtaren.wchat.message;

import com.valtaren.wchat.protocol.MetaMessageType;

import java.util.List;

public class FileMessage extends MYMessage
{
    public String fileId;

    public MetaMessageType type;

    public int limit;

    public int pieceSize;

    public int fileLength;

    public List<Integer> hasReceive;

    public byte[] thumbData;

    public String filename;
}
