/*
 * Covers NotifySession's state changes, its byte serialization and its calls to the notify server,
 * plus AppType.type and DefaultRequestIdGenerator. The state test walks a session through web
 * sessions, offLine and keepalive, reading getStat at each step. It round-trips through
 * getExternalBytes and setExternalBytes to check that the bytes carry uid, udid, version, app
 * type, stat and web session. The RPC test checks what reached the notify server by reading the
 * calls it recorded.
 */
package com.valtaren;

import static org.junit.jupiter.api.Assertions.*;

import com.valtaren.common.DefaultRequestIdGenerator;
import com.valtaren.notify.server.app.AppType;
import com.valtaren.notify.server.app.NullAppType;
import com.valtaren.notify.server.app.OldWeimiAndroidAppType;
import com.valtaren.notify.server.app.OpenAppType;
import com.valtaren.notify.server.app.WeimiAppType;
import com.valtaren.notify.server.app.WeixqAppType;
import com.valtaren.notify.service.NotifySession;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import stubs.NotifyServer;
import stubs.StandIns;

/** Jobs 29-31: NotifySession's state, serialization and RPC; AppType.type; the request id generator. */
class NotifySessionTest {
    /**
     * The notify server, used both as the web session value and as the RPC target.
     */
    private static final String NOTIFY = "127.0.0.1:9091";

    @Test
    void stateAndSerializationRoundTrip() {
        NotifySession s = new NotifySession();
        s.setUid("n1");
        s.setUdid("udid-1");
        s.setClientVersion("3.2.1");
        s.setAppType("5");
        assertEquals(8, s.getStat());
        assertFalse(s.canPush());
        // The string null is not taken as a web session, so the web doesn't count as online.
        s.addWebSession("null");
        assertFalse(s.isWebOnline());
        s.addWebSession(NOTIFY);
        assertEquals(12, s.getStat());
        s.offLine();
        assertEquals(5, s.getStat());
        // offLine alone doesn't allow push while a web session is still set; once the web session
        // is removed below, it does.
        assertFalse(s.canPush(), "web still online");

        NotifySession copy = new NotifySession();
        copy.setExternalBytes(s.getExternalBytes());
        assertEquals("n1", copy.getUid());
        assertEquals("udid-1", copy.getUdid());
        // The version string 3.2.1 comes back as the float 3.21, as if the dots after the first
        // were dropped.
        assertEquals(3.21f, copy.getClientVersion());
        assertNull(copy.getDeviceInfo());
        assertEquals("5", copy.appType().getAppId());
        assertEquals(5, copy.getStat());
        // The web session is part of the bytes, as is the stat changed by offLine.
        assertEquals(NOTIFY, copy.getWebSession());

        copy.keepalive();
        assertEquals(12, copy.getStat());
        copy.removeWebSession();
        assertEquals(8, copy.getStat());
        assertNull(copy.getWebSession());
        copy.offLine();
        assertTrue(copy.canPush());
        NotifySession again = new NotifySession();
        again.setExternalBytes(copy.getExternalBytes());
        // A copy made with no web session set restores that state: stat 1 and web not online.
        assertEquals(1, again.getStat());
        assertFalse(again.isWebOnline());
    }

    /**
     * Counts recorded calls by method, optionally filtered by recipient and text; a null filter
     * matches any value.
     */
    private static long received(String method, String touid, String text) {
        return NotifyServer.RECEIVED.stream().filter(c -> c.method().equals(method)
                && (touid == null || touid.equals(c.touid())) && (text == null || text.equals(c.text()))).count();
    }

    @Test
    void rpcToTheNotifyServer() {
        StandIns.startAll();
        String uid = "n" + System.nanoTime();
        byte[] data = ("notice for " + uid).getBytes(StandardCharsets.UTF_8);
        NotifySession.rpcSendMessage(uid, NOTIFY, data);
        assertTrue(NotifyServer.RECEIVED.stream().anyMatch(c -> uid.equals(c.touid()) && Arrays.equals(data, c.data())));
        // Port 1 has nothing listening; the call must return quietly, since any exception would
        // fail the test, and nothing is recorded.
        NotifySession.rpcSendMessage(uid + "-x", "127.0.0.1:1", data);
        assertEquals(0, received("send", uid + "-x", null), "unreachable server: dropped");

        NotifySession s = new NotifySession();
        s.setUid(uid);
        // sendTextToWeb reaches the server only while a web session is set, so only the during
        // text is received.
        s.sendTextToWeb("before " + uid);
        s.addWebSession(NOTIFY);
        s.sendTextToWeb("during " + uid);
        s.removeWebSession();
        s.sendTextToWeb("after " + uid);
        assertEquals(0, received("sendSimple", null, "before " + uid));
        assertEquals(1, received("sendSimple", null, "during " + uid));
        assertEquals(0, received("sendSimple", null, "after " + uid));
    }

    @Test
    void appTypesAndRequestIds() {
        // A blank id gives NullAppType, while null gives an app id of 1.
        assertTrue(AppType.type(" ") instanceof NullAppType);
        assertEquals("1", AppType.type(null).getAppId());
        assertTrue(AppType.type("1") instanceof WeimiAppType);
        assertTrue(AppType.type("2") instanceof OldWeimiAndroidAppType);
        // Type 2 has its own class but reports 1 as its real app id.
        assertEquals("1", AppType.type("2").realAppId());
        assertTrue(AppType.type("5") instanceof WeixqAppType);
        assertEquals(".12", AppType.type("5").cacheKeySuffix());
        AppType open = AppType.type("77");
        assertTrue(open instanceof OpenAppType);
        // An unlisted id such as 77 becomes an OpenAppType that keeps the id as its real app id.
        assertEquals("77", open.realAppId());

        DefaultRequestIdGenerator ids = DefaultRequestIdGenerator.getInstance();
        assertSame(ids, DefaultRequestIdGenerator.getInstance());
        String a = ids.nextId();
        String b = ids.nextId();
        // Ids have the form host-counter: the part before the last dash must be non-empty and hold
        // no dots.
        String host = a.substring(0, a.lastIndexOf('-'));
        assertFalse(host.isEmpty() || host.contains("."), a);
        // Consecutive ids differ by one in the counter: if a ends in -41, b must end in -42.
        assertEquals(host + "-" + (Long.parseLong(a.substring(host.length() + 1)) + 1), b);
    }
}
