/*
 * Sends a local file as the body of a POST to the platform's /file/upload, with fid and name as
 * URL-encoded query parameters. It uses the HTTP client shared with AssembleHttpUtils. Every
 * failure, whether I/O or a non-200 status, comes back as a FileUploadException.
 */
package com.valtaren.customer.utils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;
import org.apache.tomcat.util.http.fileupload.FileUploadException;

/**
 * Uploads a stored image to the platform ({valtaren.api.server}/file/upload, body = the bytes).
 */
public class FileHttpUtil {

    /**
     * The platform's JSON answer (it holds filesize); throws when the platform refuses or can't
     * be reached.
     */
    public String upload(String fid, String fileName, String filePath) throws FileUploadException {
        int status;
        String body;
        try {
            // The base URL comes from valtaren.api.server; an unset property puts the text "null"
            // at the start of the URL.
            HttpPost post = new HttpPost(ConfigProperties.getProperty("valtaren.api.server") + "/file/upload?fid="
                    + URLEncoder.encode(fid, "UTF-8") + "&name=" + URLEncoder.encode(fileName, "UTF-8"));
            // A missing file surfaces as an IOException during execute, which becomes a
            // FileUploadException below.
            post.setEntity(new FileEntity(new File(filePath)));
            try (CloseableHttpResponse response = AssembleHttpUtils.HTTP_CLIENT.execute(post)) {
                status = response.getStatusLine().getStatusCode();
                // The body is read before the status is checked, so a refusal can quote the
                // platform's own text.
                body = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (IOException e) {
            throw new FileUploadException("upload " + fid + " failed", e);
        }
        if (status != 200) {
            throw new FileUploadException("platform refused upload of " + fid + ": " + status + " " + body);
        }
        return body;
    }
}
