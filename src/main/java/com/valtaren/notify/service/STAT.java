/*
 * Defines the presence bit flags stored in a session's int stat and the tests on them; flags
 * combine by OR, so 12 means web and phone online.
 */
package com.valtaren.notify.service;

public class STAT {
    public static final int OFFLINE = 0x1;

    public static final int WEB_ONLINE = 0x4;

    public static final int PHONE_ONLINE = 0x8;

    public static boolean canPush(int stat) {
        // Push is allowed only when the OFFLINE bit is set and no web session is active.
        return !isWebOnLine(stat) && (stat & OFFLINE) == OFFLINE;
    }

    public static boolean isWebOnLine(int stat) {
        return (stat & WEB_ONLINE) == WEB_ONLINE;
    }

    public static boolean isWebLogin(int stat) {
        return stat == WEB_ONLINE;
    }
}
