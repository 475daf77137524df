/*
 * Integer request sort codes written in hex. HeartBeat passes heartbeat to
 * WeimiUtil.generateRequestEntity when it builds its keepalive bytes. Read each value as hex:
 * close is 0x11, which is 17.
 */
package com.valtaren.wchat.protocol;

public class WeimiSort
{
    /**
     *心跳包
     */
    public static final int heartbeat = 0x1;

    /**
     * 关闭会话
     */
    public static final int close = 0x11;

    /**
     * 聊天
     */
    public static final int wchat = 0x101;

    /**
     * 握手
     */
    public static final int handshake = 0x111;

    /**
     * 通知
     */
    public static final int notice = 0x112;

    /**
     * 网关通知
     */
    public static final int weimi_gateway_notice = 0x114;

    /**
     * 联系人
     */
    public static final int contact = 0x141;

    /**
     * 插件文件
     */
    public static final int plugin = 0x181;

    /**
     * 应用代理
     */
    public static final int appproxy = 0x184;
    
    /**
     * 登出
     */
    public static final int logout = 0x190;

    /**
     * 音视频通道
     */
    public static final int sipchannel = 0x301;

    /**
     * 会议
     */
    public static final int conference = 0x304;

}
