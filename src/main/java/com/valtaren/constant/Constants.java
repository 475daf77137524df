/*
 * Shared string keys and path values for the WebSocket login request, message JSON fields and API
 * result fields.
 */
package com.valtaren.constant;

public class Constants {

    // websocket path
    public static final String WEBSOCKET_PATH = "/websocket";

    // http request data stitching string
    public static final String HTTP_REQUEST_STRING = "data";

    // websocket user login
    public static final String TOKEN = "token";

    public static final String USER_ID = "user_id";

    /**
     * CUSTOMER_ID and GROUP_ID, together with TOKEN above, are the keys WebSocketServerHandler
     * reads from the map parsed out of the data query parameter.
     */
    public static final String CUSTOMER_ID = "customer_id";

    public static final String GROUP_ID = "group_id";

    public static final String MESSAGE_CONTENT = "content";

    public static final String EXT_MESSAGE_CONTENT = "ext_content";

    public static final String WS_MSG_FROM = "from";

    public static final String WS_MSG_TO = "to";

    public static final String META_ID = "id";

    public static final String MESSAGE_TIME = "time";

    public static final String SESSION_ID = "session";

    public static final String IMAGE_URL = "image_url";

    public static final String IMAGE_THUMB = "image_thumb";

    public static final String REQUEST_RESULT_STATUS = "api_status";

    public static final String REQUEST_RESULT_MESSAGE = "msg";

    /**
     * SPLIT_GLOBAL and USER_ORDER_ID_SPLIT hold the same hyphen separator.
     */
    public static final String SPLIT_GLOBAL = "-";

    public static final String WS_MESSAGE_PROCESS_TYPE = "type";

    public static final String USER_GLOBAL_ORDER_ID_CONN = "global";

    public static final String USER_ORDER_ID_SPLIT = "-";

    public static final String WCHAT_DEFAULT_LOGIN_UID = "524349";
}
