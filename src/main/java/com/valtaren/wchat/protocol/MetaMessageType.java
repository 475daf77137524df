/*
 * Maps each message content kind to a one-byte wire code and back. toByte() gives the code, and
 * valueOf(byte) scans values() for an equal code, falling back to unknown. No constant uses 6 or
 * 12 to 15, so those bytes also read as unknown.
 */
package com.valtaren.wchat.protocol;

/**
 * 通信元数据类型
 */
public enum MetaMessageType
{
    /**
     * 文本消息
     */
    text((byte) 1),

    /**
     * 特殊格式文本消息
     */
    textext((byte) 10),
    
    /**
     * 消息类型(自定义)
     */
    customtext((byte) 11),
    
    /**
     * 语音消息
     */
    voice((byte) 2),

    /**
     * 视频消息
     */
    video((byte) 3),

    /**
     * 图片消息
     */
    image((byte) 4),

    /**
     * 文件消息
     */
    file((byte) 5),

    /**
     * 操作消息
     */
    operation((byte) 7),

    /**
     * 位置消息
     */
    location((byte) 8),

    /**
     * 联系人属性消息
     */
    property((byte) 9),

    /**
     * html格式
     */
    html((byte) 16),

    /**
     * 混合消息
     */
    mixed((byte) 17),

    /**
     * 第三方音频消息
     */
    audio((byte) 18),

    /**
     * 离线同步消息
     */
    chatsip((byte) 19),

    /**
     * 多人视频会议邀请
     */
    conference((byte) 20),

    unknown((byte) 0);

    private final byte code;

    private MetaMessageType(byte code)
    {
        this.code = code;
    }

    public byte toByte()
    {
        return code;
    }

    /**
     * Overloads Enum.valueOf(String); for example (byte) 10 gives textext.
     */
    public static MetaMessageType valueOf(byte code)
    {
        for (MetaMessageType t : MetaMessageType.values())
        {
            if (code == t.code)
                return t;
        }
        return unknown;
    }
    
    /**
     * Prints 4, the code of image.
     */
    public static void main(String[] args)
    {
        System.out.println(MetaMessageType.image.toByte());
    }
}
