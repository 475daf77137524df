/*
 * Checks of the static utilities that never build the Spring contexts: token encryption round trip
 * and rejection, the parameter parser's value types and fallbacks, whole-day date comparisons, and
 * thumbnail building and lookup for stored images.
 */
package com.valtaren;

import static org.junit.jupiter.api.Assertions.*;

import com.valtaren.customer.utils.DateUtil;
import com.valtaren.customer.utils.ImageUtils;
import com.valtaren.customer.utils.RequestParamUtil;
import com.valtaren.customer.utils.TokenEncrypter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class UtilRulesTest {

    @Test
    void tokenRoundTripAndForeignText() throws Exception {
        String json = "{\"customerId\":\"1001\",\"nickname\":\"安娜\"}";
        String token = TokenEncrypter.encryptAes(json);
        // Only letters, digits, '_' and '-' may appear, so the token needs no escaping in a URL.
        assertTrue(token.matches("[A-Za-z0-9_-]+"), "URL-safe: " + token);
        assertEquals(json, TokenEncrypter.decryptAes(token));
        assertThrows(Exception.class, () -> TokenEncrypter.decryptAes("bm90LWEtdG9rZW4tYXQtYWxsLWp1c3QtdGV4dA"));
        // Replaces the character at index 20 with another letter, so the token stays well-formed
        // but its content changes; decryption must then throw.
        String forged = token.substring(0, 20) + (token.charAt(20) == 'A' ? 'B' : 'A') + token.substring(21);
        assertThrows(Exception.class, () -> TokenEncrypter.decryptAes(forged));
    }

    @Test
    void requestParamTypes() {
        // A numeric customer_id comes back as a String and a string group_id comes back as a Long.
        Map<String, Object> m = RequestParamUtil.processRequest("{\"customer_id\":1001,\"group_id\":\"2\",\"token\":\"t\"}");
        assertEquals("1001", m.get("customer_id"));
        assertEquals(2L, m.get("group_id"));
        assertEquals("t", m.get("token"));
        // Text that is not a JSON object, and null, give an empty map instead of an exception.
        assertTrue(RequestParamUtil.processRequest("not json").isEmpty());
        assertTrue(RequestParamUtil.processRequest("[1,2]").isEmpty());
        assertTrue(RequestParamUtil.processRequest(null).isEmpty());
    }

    /**
     * A time offset days from now at the given hour, with minute 0 at hour 0 and minute 59
     * otherwise, so hour 0 is near the day's start and 23 near its end.
     */
    private static Date day(int offset, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, hour == 0 ? 0 : 59);
        return c.getTime();
    }

    @Test
    void todayAndWholeDays() {
        assertTrue(DateUtil.isToday(day(0, 0)));
        assertTrue(DateUtil.isToday(day(0, 23)));
        assertFalse(DateUtil.isToday(day(-1, 23)));
        assertFalse(DateUtil.isToday(null));
        // Whole calendar days are compared, so the same day counts even with the first time later
        // than the second.
        assertTrue(DateUtil.isBetween(day(0, 23), day(0, 0)), "today to today, whatever the hours");
        assertTrue(DateUtil.isBetween(day(-3, 23), day(1, 0)));
        assertFalse(DateUtil.isBetween(day(-3, 0), day(-1, 23)));
        assertFalse(DateUtil.isBetween(day(1, 0), day(3, 0)));
    }

    @Test
    void thumbnailsFitAndAreRgb() throws Exception {
        String id = "t" + System.nanoTime();
        // The ARGB source lets the test check that the thumbnail has no alpha; 600x300 fits to
        // 200x100, keeping the 2:1 ratio.
        BufferedImage src = new BufferedImage(600, 300, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(src, "png", png);
        ByteArrayInputStream in = new ByteArrayInputStream(png.toByteArray());
        ImageUtils.saveImageFile(id, in);
        // available equals the full size only if saveImageFile resets the stream after reading it.
        assertEquals(png.size(), in.available(), "the stream is reset for serving");

        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(ImageUtils.getImageThumb(id)));
        assertEquals(200, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
        assertFalse(thumb.getColorModel().hasAlpha());
        assertNotNull(ImageUtils.getFileStream(id, true));

        String missing = "m" + System.nanoTime();
        // Asking for a thumbnail of an id with no stored file must not throw and leaves nothing to
        // serve.
        ImageUtils.buildThumbnail(missing, ImageUtils.imageType);
        assertNull(ImageUtils.getFileStream(missing, true));
        assertNull(ImageUtils.getImageThumb(missing));
    }
}
