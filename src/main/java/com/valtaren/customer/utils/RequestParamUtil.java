/*
 * Helpers for request input from the agent page. processRequest turns the JSON text of the
 * WebSocket URL's data parameter into a map holding customer_id, token and group_id. jsonpCallback
 * checks a JSONP callback name before it is echoed into an answer.
 */
package com.valtaren.customer.utils;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.constant.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Reads the JSON object that the agent page puts in the WebSocket URL's data parameter.
 */
public class RequestParamUtil {

    private static final Logger LOGGER = Logger.getLogger(RequestParamUtil.class);

    /**
     * A script name as a letter, _ or $ followed by word characters, $ or dots: "jQuery123.cb"
     * matches, while "alert(1)" does not.
     */
    private static final Pattern JSONP_CALLBACK = Pattern.compile("[A-Za-z_$][\\w$.]*");

    /**
     * customer_id and token as String, group_id as Long; text that is no JSON object gives an
     * empty map.
     */
    public static Map<String, Object> processRequest(String data) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject obj = JSONObject.parseObject(data);
            // Reached for null or empty text, which parses to null.
            if (obj == null) {
                return map;
            }
            // Missing keys are still put with null values, so callers find the keys present.
            map.put(Constants.CUSTOMER_ID, obj.getString(Constants.CUSTOMER_ID));
            map.put(Constants.TOKEN, obj.getString(Constants.TOKEN));
            // getLong also converts a numeric string such as "12". When group_id can't be
            // converted, the exception leaves the map holding only the two earlier entries.
            map.put(Constants.GROUP_ID, obj.getLong(Constants.GROUP_ID));
        } catch (Exception e) {
            LOGGER.warn("invalid request data: " + data + ", e:" + e);
        }
        return map;
    }

    /**
     * The JSONP callback as given when it is a plain script name; any other text is refused with
     * 400, so that no script of the caller's is written into the answer.
     */
    public static String jsonpCallback(String callback) {
        // A null callback passes through unchanged.
        if (callback != null && !JSONP_CALLBACK.matcher(callback).matches()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "invalid json_callback");
        }
        return callback;
    }
}
