/*
 * Checks the file endpoints: uploads through two paths, reading back the full image and its
 * thumbnail, and fetching an image that exists only on the platform. Images are blank 400x300
 * JPEGs made in memory, and every thumbnail is expected at 200x150, half of each side. upload
 * checks the whole JSON answer and returns its result object, whose fid the tests then use to read
 * the file back.
 */
package com.valtaren;

import static com.valtaren.HttpEndpointsTest.call;
import static com.valtaren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/** Jobs 23-24: images served from the local store or fetched from the platform, and uploads. */
class FileEndpointsTest {
    /**
     * Talks to the platform's file service directly, outside MockMvc, to see what the upload
     * stored there.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 400x300 keeps a 4:3 ratio, so a half-size thumbnail comes out at exactly 200x150.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static byte[] fetch(String path, String id) throws Exception {
        return mvc().perform(get(path).param("id", id)).andReturn().getResponse().getContentAsByteArray();
    }

    private static void assertThumb(byte[] bytes) throws Exception {
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(bytes));
        assertEquals(200, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
    }

    private static JSONObject upload(String path, String from, byte[] image) throws Exception {
        // The id parameter carries markup so the answer can be checked for how it echoes request
        // text.
        String body = call(multipart(path).file(new MockMultipartFile("file", "a.jpg", "image/jpeg", image))
                .param("from", from).param("to", "1001").param("id", "<b>7</b>"));
        String script = "<script>document.domain='company.example';</script>";
        // Only custUploadFile puts a script prefix before its JSON; for phpUploadFile the body
        // must be bare JSON.
        assertEquals(path.endsWith("custUploadFile"), body.startsWith(script), body);
        // With the prefix removed no < may remain, so the echoed id must appear escaped inside the
        // JSON string.
        assertFalse(path.endsWith("custUploadFile") && body.replace(script, "").contains("<"), "the page holds no markup of the request: " + body);
        JSONObject result = JSONObject.parseObject(body.replace(script, "")).getJSONObject("result");
        assertTrue(result.getBooleanValue("success"), body);
        // After parsing, the escaped id reads back as the original markup, so the value
        // round-trips unchanged.
        assertEquals("<b>7</b>", result.getString("id"));
        assertTrue(result.getString("fid").startsWith(from + "-1001-"));
        assertEquals("http://127.0.0.1:8080/fileProcess/custGetImage?id=" + result.getString("fid"), result.getString("filePath"));
        assertEquals("http://127.0.0.1:8080/fileProcess/custGetImageThumb?id=" + result.getString("fid"), result.getString("thumbFilePath"));
        // fileLengthByte must equal the byte count of the uploaded JPEG.
        assertEquals(image.length, result.getLongValue("fileLengthByte"));
        return result;
    }

    @Test
    void uploadsAreStoredLocallyAndOnThePlatform() throws Exception {
        byte[] image = jpeg();
        String fid = upload("/fileProcess/custUploadFile", "uc" + System.nanoTime(), image).getString("fid");
        // The platform must return exactly the bytes that were uploaded.
        assertArrayEquals(image, HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8090/file/get?id=" + fid)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body());
        assertArrayEquals(image, fetch("/fileProcess/custGetImage", fid));
        assertThumb(fetch("/fileProcess/custGetImageThumb", fid));

        fid = upload("/fileProcess/phpUploadFile", "up" + System.nanoTime(), image).getString("fid");
        assertArrayEquals(image, fetch("/fileProcess/custGetImage", fid));
    }

    @Test
    void imageOnlyOnThePlatformIsFetched() throws Exception {
        root();
        byte[] image = jpeg();
        // Both orders are tried, thumbnail first and full image first, each with a fresh fid, so
        // either request must be able to pull the image from the platform.
        for (String first : new String[]{"/fileProcess/custGetImageThumb", "/fileProcess/custGetImage"}) {
            String fid = "p" + System.nanoTime();
            uploadToPlatform(fid, image);
            byte[] got = fetch(first, fid);
            if (first.endsWith("Thumb")) {
                assertThumb(got);
            } else {
                assertArrayEquals(image, got);
                assertThumb(fetch("/fileProcess/custGetImageThumb", fid));
            }
            // Once fetched, the full image is served unchanged on later requests.
            assertArrayEquals(image, fetch("/fileProcess/custGetImage", fid));
        }
    }
}
