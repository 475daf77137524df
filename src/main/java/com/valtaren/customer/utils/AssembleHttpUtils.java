/*
 * Sends GET requests to one base URL. The target is picked from a SendReq path template, whose {n}
 * placeholders are replaced by URL-encoded arguments. Both public methods share get(). It returns
 * the body bytes only on a 200 answer and gives null after logging any other status or exception.
 * Callers therefore test for null and never catch.
 */
package com.valtaren.customer.utils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * GET requests to one service (robot, platform or sign-in), built from a path template.
 */
public class AssembleHttpUtils {

    private static final Logger log = Logger.getLogger(AssembleHttpUtils.class);

    /**
     * One client with connect timeout 5 s and socket timeout 30 s, shared by every instance and by
     * FileHttpUtil in this package.
     */
    static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(30000).build())
            .build();

    /**
     * Each {n} in a path is filled by args[n]. CUSTOMER_LOGIN, for example, takes the phone number
     * as {0} and the password as {1}.
     */
    public enum SendReq {
        PULL_IMAGE_BY_ID("/file/get?id={0}"),
        WELCOME_TAGS("/robot/welcome?type={0}&name={1}"),
        ROBOT_AUTO_REPLY("/robot/reply?robot_id={0}&question={1}"),
        GET_ANSWER_BY_QUESTION("/robot/answer?robot_id={0}&question_id={1}"),
        ROBOT_IMAGE_REPLY("/robot/image_reply?robot_id={0}"),
        CUSTOMER_LOGIN("/login?phone_number={0}&password={1}");

        private String path;

        private SendReq(String path) {
            this.path = path;
        }
    }

    private String baseUrl;

    public AssembleHttpUtils(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The body of the answer, null on failure.
     */
    public String execRequest(SendReq req, Object[] args) {
        byte[] body = get(req, args);
        // The body is decoded as UTF-8 whatever charset the answer declares.
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The body of the answer as a stream, null unless it is 200.
     */
    public ByteArrayInputStream getFileRequest(SendReq req, Object[] args) {
        byte[] body = get(req, args);
        // A ByteArrayInputStream supports reset(), which ImageUtils.saveImageFile calls after
        // copying.
        return body == null ? null : new ByteArrayInputStream(body);
    }

    private byte[] get(SendReq req, Object[] args) {
        String url = null;
        try {
            url = baseUrl + format(req.path, args);
            try (CloseableHttpResponse response = HTTP_CLIENT.execute(new HttpGet(url))) {
                // The body is read before the status check, so the entity is consumed in both
                // cases before the response closes.
                byte[] body = EntityUtils.toByteArray(response.getEntity());
                if (response.getStatusLine().getStatusCode() != 200) {
                    log.warn("request " + url + " answered " + response.getStatusLine());
                    return null;
                }
                return body;
            }
        } catch (Exception e) {
            // url is still null when building it failed, so the enum constant is logged in its
            // place.
            log.error("request " + (url == null ? req : url) + " failed", e);
            return null;
        }
    }

    private static String format(String template, Object[] args) throws UnsupportedEncodingException {
        // A null args array leaves the template as is; any placeholder with no matching argument
        // also stays literally in the URL.
        for (int i = 0; args != null && i < args.length; i++) {
            // Each value is form-encoded, so a question "a b&c" becomes "a+b%26c", and a null
            // argument becomes the text "null".
            template = template.replace("{" + i + "}", URLEncoder.encode(String.valueOf(args[i]), "UTF-8"));
        }
        return template;
    }
}
