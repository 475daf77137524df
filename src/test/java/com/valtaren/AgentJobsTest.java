/*
 * Runs the agent side of the server end to end: agents log in, open their WebSocket, and simulated
 * users are put through to them. Results are checked in the agents' frames, the users' inboxes and
 * the log tables. Each test opens its agents through connect, which records them so that
 * agentsLeave can take them out after the test. Many database checks use await, because rows are
 * written some time after the frame that causes them.
 */
package com.valtaren;

import static com.valtaren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.customer.domain.CustomerHeartData;
import com.valtaren.customer.domain.CustomerSession;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.customer.service.CustHeartProcessService;
import com.valtaren.customer.service.CustomerChannelService;
import com.valtaren.customer.service.UserSessionService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/** Jobs 1-9: the program starts; an agent logs in, connects and works through its WebSocket. */
class AgentJobsTest {
    /**
     * The text users receive when their agent drops and no other agent is online.
     */
    private static final String NO_AGENT = "下班时间请留言";
    /**
     * Every agent opened by this test; cleared out by agentsLeave.
     */
    private final List<Agent> agents = new ArrayList<>();

    @AfterEach
    void agentsLeave() {
        // An agent whose output is still open leaves first; dropStale then makes sure its session
        // is gone, even for an agent whose socket was aborted.
        for (Agent a : agents) {
            if (!a.socket.isOutputClosed()) {
                a.leave();
            }
            dropStale(a);
        }
    }

    private Agent connect(int n) {
        // For n = 1 this gives phone 13800000001 and password agent1pass, which log in as agent
        // 1001; n must be one digit to keep the number's length.
        Agent a = Agent.connect("1380000000" + n, "agent" + n + "pass");
        agents.add(a);
        return a;
    }

    private static CustomerSession session(Agent a) {
        // Null once the agent's session has been removed.
        return bean(CustomerChannelService.class).getCustomerById(a.customerId);
    }

    private static String channelId(Agent a) {
        // This long text is the value that log_online.session holds for the agent.
        return session(a).getChannel().id().asLongText();
    }

    /** A new user talks to the robot, asks for an agent and is put through to {@code a}. */
    private static String userOn(Agent a) {
        // nanoTime gives each call a user id no earlier test has used.
        String uid = "u" + System.nanoTime();
        // The entercs event is answered in the user's inbox; the second argument of nextInbox
        // counts the user's inbox messages in order, 0 here and 1 for the transfer.
        userSends(uid, "mixed", "{\"type\":\"event\",\"params\":{\"sort\":\"entercs\"}}", null);
        nextInbox(uid, 0);
        userSends(uid, "mixed", "{\"type\":\"action\",\"handler\":\"agent\"}", null);
        // The agent learns of the new user through an entercs frame sent from that user.
        assertEquals(uid, a.next("entercs").getString("from"));
        nextInbox(uid, 1);
        return uid;
    }

    private static String text(JSONObject inboxMessage) {
        return inboxMessage.getJSONObject("content").getString("content");
    }

    /** status:duration of each online record of the channel, oldest first. */
    private static String periods(String channelId) {
        // For an agent that went online, left for 90 s and came back 30 s later, this gives
        // "1:90,3:30,1:0".
        return db().queryForList("select status, duration from log_online where `session` = ? order by id", channelId)
                .stream().map(r -> r.get("status") + ":" + r.get("duration")).collect(Collectors.joining(","));
    }

    private static void backdate(CustomerSession s, long seconds) {
        // Moves the session's last update back by that many seconds, so the period closed next
        // gets that duration.
        s.setUpdateTime(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    /** The page is gone: its no-pong count is moved to the limit, so the heartbeat's next run drops it. */
    private static void dropStale(Agent a) {
        // Each check either finds the session gone or sets the agent's no-pong count to 12 again;
        // replace only changes an entry that exists, so an agent the heartbeat no longer tracks
        // gets none added.
        await("agent " + a.customerId + " dropped", () -> {
            if (session(a) == null) {
                return true;
            }
            CustomerHeartData.getInit().pingFailed.replace(a.customerId, 12L);
            return false;
        });
    }

    private static JSONObject message(String to, JSONObject content) {
        JSONObject m = new JSONObject();
        m.put("type", "message");
        m.put("to", to);
        m.put("content", content);
        // ext_content is a JSON string; the user later sees its name under ext.
        m.put("ext_content", "{\"name\":\"小王\"}");
        return m;
    }

    private static int handshakeStatus(String data) {
        try {
            // Only a refused handshake returns: join then throws a CompletionException whose cause
            // carries the HTTP response, and a handshake that succeeds fails the test.
            HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(
                    URI.create("ws://127.0.0.1:8081/websocket?data=" + enc(data)), new WebSocket.Listener() { }).join();
            throw new AssertionError("handshake accepted: " + data);
        } catch (CompletionException e) {
            return ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode();
        }
    }

    @Test
    void startServesAgentsUsersAndWrites() throws Exception {
        root();
        // Opening and closing a plain socket proves that the WebSocket port accepts connections.
        new Socket("127.0.0.1", 8081).close();
        String uid = "u" + System.nanoTime();
        // A first plain text from a new user gets the robot's welcome and writes one history row
        // of type "2".
        userSends(uid, "text", "你好", null);
        JSONObject welcome = nextInbox(uid, 0);
        assertEquals(ROBOT_UID, welcome.getString("from"));
        assertTrue(text(welcome).startsWith("您好，欢迎来到"), text(welcome));
        rows(1, "select * from log_history where user_id = ? and type = '2'", uid);
    }

    @Test
    void login() {
        // A right password returns api_status 1 with the agent's id, group, nickname and a token;
        // a wrong one returns 0 and no token.
        JSONObject ok = TestApp.login("13800000001", "agent1pass");
        assertEquals(1, ok.getIntValue("api_status"), ok.toJSONString());
        assertEquals("1001", ok.getString("customer_id"));
        assertEquals(1L, ok.getLongValue("group_id"));
        assertEquals("小王", ok.getString("nickname"));
        assertFalse(ok.getString("token").isEmpty());
        JSONObject bad = TestApp.login("13800000001", "wrong");
        assertEquals(0, bad.getIntValue("api_status"), bad.toJSONString());
        assertNull(bad.get("token"));
    }

    @Test
    void connectRecordsOnlineAndRefusesBadRequests() {
        Agent a = connect(1);
        // Connecting writes exactly one online row for the channel: status 1, duration 0.
        Map<String, Object> row = rows(1, "select * from log_online where `session` = ?", channelId(a)).get(0);
        assertEquals("1001", row.get("uid"));
        assertEquals("1:0", row.get("status") + ":" + row.get("duration"));

        String token = TestApp.login("13800000001", "agent1pass").getString("token");
        // A missing group_id gives 400, a forged token or another agent's token gives 401, and a
        // body that is no JSON gives 400.
        assertEquals(400, handshakeStatus("{\"customer_id\":\"1001\",\"token\":\"" + token + "\"}"));
        assertEquals(401, handshakeStatus("{\"customer_id\":\"1001\",\"group_id\":1,\"token\":\"forged\"}"));
        assertEquals(401, handshakeStatus("{\"customer_id\":\"1002\",\"group_id\":1,\"token\":\"" + token + "\"}"), "another agent's token");
        assertEquals(400, handshakeStatus("no json"));
    }

    @Test
    void userList() {
        Agent a = connect(1);
        String uid = userOn(a);
        a.send("user_list");
        JSONObject list = a.next("user_list");
        assertEquals("1001", list.getString("customer_id"));
        // The list holds only the users put through to this agent.
        assertEquals(List.of(uid), list.getJSONArray("users"));
    }

    @Test
    void leavecsAndOnlineCloseAndOpenPeriods() {
        Agent a = connect(1);
        CustomerSession s = session(a);
        String ch = channelId(a);
        // Starts from the one row written on connect.
        rows(1, "select * from log_online where `session` = ?", ch);
        // Backdating by 90 s lets leavecs close the first period as 1:90 and open a 3:0 period.
        backdate(s, 90);
        a.send("leavecs");
        assertTrue(a.next("leavecs").getBooleanValue("success"));
        await("leave period", () -> periods(ch).equals("1:90,3:0"));
        // Then 30 s back again, so online closes the leave period as 3:30 and opens 1:0.
        backdate(s, 30);
        a.send("online");
        assertTrue(a.next("online").getBooleanValue("success"));
        await("online period " + periods(ch), () -> periods(ch).equals("1:90,3:30,1:0"));
    }

    @Test
    void heartBeatAndSilentAgentDropped() {
        Agent a = connect(1);
        a.send("heartBeat");
        JSONObject beat = a.next("heartBeat");
        assertTrue(beat.getBooleanValue("success"));
        assertEquals("1001", beat.getString("customer_id"));

        // the ping task may iterate the agents while others connect and leave
        CustHeartProcessService heart = bean(CustHeartProcessService.class);
        // Adding and removing entries while iterating the returned collection would throw
        // ConcurrentModificationException if it were the live set, so finishing the loop is the
        // check.
        heart.addCustHeart("hb-x");
        for (String id : heart.getSecondCustomers(heart.getHeartKey())) {
            heart.addCustHeart("hb-y");
            heart.remCustHeart("hb-y");
        }
        heart.remCustHeart("hb-x");

        String u1 = userOn(a);
        String u2 = userOn(a);
        String ch = channelId(a);
        // The session is 120 s old when the socket is cut without a close frame, so only the
        // heartbeat can notice the agent is gone.
        backdate(session(a), 120);
        a.socket.abort();
        dropStale(a);
        // Each of the two users receives the no-agent text as message 2.
        assertEquals(NO_AGENT, text(nextInbox(u1, 2)));
        assertEquals(NO_AGENT, text(nextInbox(u2, 2)));
        // The online period closes at 120 s plus the time taken to drop the agent; the pattern
        // accepts 120 to 139.
        await("online duration " + periods(ch), () -> periods(ch).matches("1:1[23]\\d"));
        // Dropping the agent closes both users' dialogs and writes a row for each.
        await("both dialogs", () -> db().queryForList("select * from log_dialog where origin in (?, ?) and uid = '1001'", u1, u2).size() == 2);

        // After the drop the user still gets an answer, as message 3, and a second history row of
        // type "2".
        userSends(u1, "text", "还在吗", null);
        nextInbox(u1, 3);
        await("later history", () -> db().queryForList("select * from log_history where user_id = ? and type = '2'", u1).size() == 2);
    }

    @Test
    void offLineMovesUsersToAnotherAgent() {
        Agent a1 = connect(1);
        String uid = userOn(a1);
        Agent a2 = connect(2);
        // Once agent 1 leaves, its user is moved to agent 2, which gets an entercs addressed to
        // 1002, and the user is told of the transfer as message 2.
        a1.leave();
        JSONObject enter = a2.next("entercs");
        assertEquals(uid, enter.getString("from"));
        assertEquals("1002", enter.getString("to"));
        assertEquals("当前客服不在线，已为您转接客服", nextInbox(uid, 2).getString("content"));
        assertNull(session(a1));
        a2.send("user_list");
        assertEquals(List.of(uid), a2.next("user_list").getJSONArray("users"));
    }

    @Test
    void killUser() {
        Agent a = connect(1);
        String uid = userOn(a);
        JSONObject kill = new JSONObject();
        kill.put("type", "kill_user");
        // Mixes a real user with an id nobody holds; the answer lists only the user that was
        // actually ended.
        kill.put("uids", uid + ",nobody");
        a.send(kill);
        JSONObject answer = a.next("kill_user");
        assertTrue(answer.getBooleanValue("success"));
        assertEquals(List.of(uid), answer.getJSONArray("uids"));
        assertEquals("本次人工服务已结束，感谢您的来访", text(nextInbox(uid, 2)));
        // Ending the user writes a dialog row naming agent 1001.
        assertEquals("1001", rows(1, "select * from log_dialog where origin = ?", uid).get(0).get("uid"));
    }

    @Test
    void replyTextAndImage() throws Exception {
        Agent a = connect(1);
        String uid = userOn(a);
        userSends(uid, "text", "在吗", null);
        a.next("message");
        UserSession us = bean(UserSessionService.class).getUserSession(uid);
        // Waits until the user's message is counted before its time is moved back 3000 ms, so the
        // reply lands 3 s after it.
        await("user's message counted", () -> us.dialog.getMsgCount() == 1);
        us.dialog.sendMsgTime -= 3000;

        JSONObject text = new JSONObject();
        text.put("type", "text");
        text.put("content", "您好，请讲");
        a.send(message(uid, text));
        JSONObject got = nextInbox(uid, 2);
        assertEquals("您好，请讲", text(got));
        assertEquals("小王", got.getJSONObject("ext").getString("name"));
        // The agent's reply is stored with type "1", and its content holds the text.
        Map<String, Object> history = rows(1, "select * from log_history where user_id = ? and `from` = '1001'", uid).get(0);
        assertEquals("1", history.get("type"));
        assertTrue(((String) history.get("content")).contains("您好，请讲"));

        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        // Uploads a 400x300 JPEG as agent 1001 for this user; the body is cut from its first brace
        // before parsing, so any text in front of the JSON is skipped.
        String body = mvc().perform(multipart("/fileProcess/custUploadFile")
                .file(new MockMultipartFile("file", "a.jpg", "image/jpeg", jpg.toByteArray()))
                .param("from", "1001").param("to", uid)).andReturn().getResponse().getContentAsString();
        JSONObject up = JSONObject.parseObject(body.substring(body.indexOf('{'))).getJSONObject("result");
        assertTrue(up.getBooleanValue("success"), body);
        JSONObject image = new JSONObject();
        image.put("type", "image");
        image.put("fid", up.getString("fid"));
        image.put("file_length_byte", up.getIntValue("fileLengthByte"));
        a.send(message(uid, image));
        JSONObject img = nextInbox(uid, 3);
        assertEquals("image", img.getString("type"));
        assertEquals(up.getString("fid"), img.getString("content"));
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(img.getString("thumbnail"))));
        // The thumbnail comes back at 200x150, half of 400x300 on each side.
        assertEquals("200x150", thumb.getWidth() + "x" + thumb.getHeight());

        // Leaving closes the dialog: one user message and two agent replies give 3 s for the
        // first, average and longest response, 2 responses, 2 agent messages and 3 messages in
        // all.
        a.leave();
        Map<String, Object> d = rows(1, "select * from log_dialog where origin = ?", uid).get(0);
        assertEquals(history.get("wo"), d.get("wo"));
        assertEquals("3,3,3,2,2,3", d.get("first_response_time") + "," + d.get("response_time") + "," + d.get("max_response_time")
                + "," + d.get("response_count") + "," + d.get("agent_msg_count") + "," + d.get("msg_count"));
    }
}
