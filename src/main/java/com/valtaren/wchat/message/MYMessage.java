/*
 * Base fields for the text, system, audio and file message classes.
 */
package com.valtaren.wchat.message;

public class MYMessage
{
    public String msgId;

    public String touid;

    public String fromuid;

    public long time;

    public byte[] padding;

    public ConvType convType;
}
