/*
 * Default values and status codes for customer sessions; the three online states are the strings
 * 1, 2 and 3.
 */
package com.valtaren.constant;

public class CustomerConstant {

    /**
     * WebSocketServerHandler rejects any group id at or below this value.
     */
    public final static long INVALID_GROUP_ID = 0l;

    public final static long INVALID_CUSTOMER_ID = 1l;

    public final static int DEFAULT_CUST_CONNECT_USER_COUNT = 0;

    public final static String DEFAULT_CUSTOMER_ID = "111111";

    public final static String FOLDER_STITCH = "customer";

    // 在线状态-上线
    public static final String ONLINE_LOGIN = "1";

    // 在线状态-下线
    public static final String ONLINE_LOGOUT = "2";

    // 在线状态-离开
    public static final String ONLINE_LEAVE = "3";

    public static final long DEFAULT_DURATION = 0L;

    /**
     * Five MiB: 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    public static final int DEFAULT_FILE_SIZE = 1024 * 1024 * 5;
}
