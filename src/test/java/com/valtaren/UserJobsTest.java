/*
 * End-to-end tests of the user side. Each test invents a fresh user id, drives that user through
 * the simulator with userSends, and checks the user's inbox, the frames on a live agent WebSocket,
 * the in-memory UserSession and the rows the program stores. The helpers build on each other:
 * newUser sends an entercs event and waits for the welcome, and putThrough adds the agent action
 * and waits for both the agent's entercs frame and the user's confirmation. Indexes passed to said
 * count every message the user has received, so each test keeps track of how many came before. A
 * test that brings an agent online has it removed afterwards by agentLeaves.
 */
package com.valtaren;

import static com.valtaren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.customer.service.CustomerChannelService;
import com.valtaren.customer.service.UserSessionService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 10-18: an end user with the robot, put through to an agent, in note mode, and idle. */
class UserJobsTest {
    /**
     * Content of a mixed message that asks for the agent handler; tests send it to request a
     * human.
     */
    private static final String AGENT = "{\"type\":\"action\",\"handler\":\"agent\"}";
    /**
     * Regex for a yyyy-MM-dd HH:mm:ss stamp, used on the time field of agent frames.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
    /**
     * Set only by agentOnline; null means this test had no agent.
     */
    private Agent agent;

    @AfterEach
    void agentLeaves() {
        // The field is cleared before leaving, so a failing leave or await cannot make a later
        // cleanup leave the same agent again. Waiting until the channel service forgets the agent
        // keeps it from being allotted in the next test, where the no-agent case expects note
        // mode.
        if (agent != null) {
            Agent a = agent;
            agent = null;
            a.leave();
            await("agent " + a.customerId + " dropped", () -> bean(CustomerChannelService.class).getCustomerById(a.customerId) == null);
        }
    }

    private static UserSession session(String uid) {
        return bean(UserSessionService.class).getUserSession(uid);
    }

    private static void mixed(String uid, String json) {
        userSends(uid, "mixed", json, null);
    }

    private static void event(String uid, String sort) {
        // Event message whose kp_source is "src-" plus the uid, which the first-contact test reads
        // back from from_source.
        mixed(uid, "{\"type\":\"event\",\"params\":{\"sort\":\"" + sort + "\",\"from\":{\"kp_source\":\"src-" + uid + "\"}}}");
    }

    /** A new user's first contact; returns the user id once the welcome has come. */
    private static String newUser() {
        // nanoTime makes the id unique within the run, so tests sharing the database and the
        // simulator never see each other's messages or rows.
        String uid = "u" + System.nanoTime();
        event(uid, "entercs");
        // Waiting for message 0 means the session exists before the caller sends anything else.
        nextInbox(uid, 0);
        return uid;
    }

    /** The text of the n-th message the user got (0 = first). */
    private static String said(String uid, int n) {
        // n is an absolute index into the inbox: said(uid, 1) waits for the second message ever
        // received, not for the next unseen one.
        return nextInbox(uid, n).getJSONObject("content").getString("content");
    }

    /** Uploads a small PNG to the platform's file service and returns its fid. */
    private static String upload() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40x30 image is enough here; only the upload and its fid matter.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        String fid = "img" + System.nanoTime();
        uploadToPlatform(fid, png.toByteArray());
        return fid;
    }

    private void agentOnline() {
        // The entercs and history checks in this class expect this login to be customer 1001.
        agent = Agent.connect("13800000001", "agent1pass");
    }

    /** A new user asks for an agent; returns the user id once the agent's entercs frame has come. */
    private String putThrough() {
        String uid = newUser();
        mixed(uid, AGENT);
        JSONObject enter = agent.next("entercs");
        assertEquals(uid, enter.getString("from"));
        assertEquals("1001", enter.getString("to"));
        assertEquals("您有新用户接入-" + uid, enter.getString("content"));
        // no profile sent: the default avatar names the user
        assertEquals(uid, enter.getJSONObject("ext_content").getString("uid"));
        // Index 1 is the put-through notice, because message 0 was the welcome.
        assertTrue(said(uid, 1).contains("本次由客服小王为您解答"));
        return uid;
    }

    @Test
    void firstContactGetsRobotWelcomeSessionAndSource() {
        String uid = newUser();
        // A plain inbox read is enough because newUser already waited for message 0.
        JSONObject welcome = inbox(uid).getJSONObject(0);
        assertEquals(ROBOT_UID, welcome.getString("from"));
        assertTrue(welcome.getJSONObject("content").getString("content").contains("我是智能客服小星"));
        // ext is a JSON string inside the message, so it is parsed separately.
        assertEquals("r1001", JSONObject.parseObject(welcome.getString("ext")).getString("uid"));
        assertTrue(session(uid).isRobot());
        assertEquals("src-" + uid, rows(1, "select from_source from from_source where user_id=?", uid).get(0).get("from_source"));
        assertEquals("r1001", rows(1, "select `from` from log_history where user_id=? and type='2'", uid).get(0).get("from"));
    }

    @Test
    void textToRobotGetsReplyAndHistory() {
        String uid = newUser();
        userSends(uid, "text", "我想修改密码", null);
        assertTrue(said(uid, 1).contains("账号安全"));
        // the queue's writers store rows in any order
        String h = rows(3, "select concat(`from`, '>', `to`, ':', content) r from log_history where user_id=? and type='2'", uid).toString();
        // The list's whole text is searched instead of checking positions, because the row order
        // is not fixed.
        assertTrue(h.contains(uid + ">r1001:{\"type\":\"text\",\"content\":\"我想修改密码\"}"), h);
        assertTrue(h.contains("r1001>" + uid + ":") && h.contains("账号安全"), h);
    }

    @Test
    void questionActionGetsAnswer() {
        String uid = newUser();
        mixed(uid, "{\"type\":\"action\",\"handler\":\"question\",\"params\":{\"question_id\":\"q2\"}}");
        assertTrue(said(uid, 1).contains("付款后48小时内发货"));
    }

    @Test
    void imageToRobotGetsImageReply() throws Exception {
        String uid = newUser();
        String fid = upload();
        userSends(uid, "image", fid, null);
        assertTrue(said(uid, 1).contains("收到您的图片了"));
        // rows itself fails after 15 s, so this line asserts that a history row links the user's
        // message to the image URL for this fid.
        rows(1, "select id from log_history where user_id=? and `from`=? and `to`='r1001' and content like ?", uid, uid, "%custGetImage?id=" + fid + "%");
    }

    @Test
    void agentActionPutsUserThroughToAgent() {
        agentOnline();
        String uid = putThrough();
        assertTrue(session(uid).isHuman());
        assertTrue(rows(1, "select content from log_history where user_id=? and type='0'", uid).get(0).get("content").toString().contains("客服小王"));
    }

    @Test
    void noAgentOnlineGivesNoteModeWhereNotesAreSavedUntilLeavecs() throws Exception {
        String uid = newUser();
        mixed(uid, AGENT);
        // With no agent online the agent action answers with the note-mode reply instead of
        // putting the user through.
        assertEquals("下班时间请留言", said(uid, 1));
        userSends(uid, "text", "请给我回电话", null);
        assertEquals("已收到您的留言，我们会尽快联系您", said(uid, 2));
        String fid = upload();
        userSends(uid, "image", fid, null);
        assertEquals("已收到您的留言，我们会尽快联系您", said(uid, 3));
        // Both the text and the image are stored as notes with status 0, the image as its
        // custGetImage URL.
        String notes = rows(2, "select concat(status, ':', content) n from log_note where user_id=?", uid).toString();
        assertTrue(notes.contains("0:") && notes.contains("请给我回电话") && notes.contains("custGetImage?id=" + fid), notes);
        event(uid, "leavecs");
        // leavecs ends the note session, so the next text starts over and gets the robot's
        // welcome, at index 4.
        await("session ended", () -> session(uid) == null);
        userSends(uid, "text", "你好", null);
        assertTrue(said(uid, 4).contains("我是智能客服小星"));
    }

    @Test
    void userTextAndImageReachAgent() throws Exception {
        agentOnline();
        String uid = putThrough();
        userSends(uid, "text", "你好，在吗", null);
        JSONObject text = agent.next("message");
        assertEquals(uid, text.getString("from"));
        assertEquals("你好，在吗", text.getJSONObject("content").getString("content"));
        assertTrue(text.getString("time").matches(TIME));
        String fid = upload();
        userSends(uid, "image", fid, null);
        JSONObject image = agent.next("message");
        assertEquals("image", image.getJSONObject("content").getString("type"));
        assertTrue(image.getJSONObject("content").getString("image_url").endsWith("custGetImage?id=" + fid));
        assertTrue(image.getJSONObject("content").getString("image_thumb").endsWith("custGetImageThumb?id=" + fid));
        // the time, not the file id
        assertTrue(image.getString("time").matches(TIME), image.getString("time"));
        // type 1 rows record user-to-agent messages; their wo column holds the global session id,
        // which starts with the uid followed by "-global-".
        String h = rows(2, "select concat(`to`, ' ', wo, ' ', content) r from log_history where user_id=? and `from`=? and type='1'", uid, uid).toString();
        assertTrue(h.contains("1001 " + uid + "-global-") && h.contains("你好，在吗") && h.contains(fid), h);

        // the agent's session is gone before the user is moved: the text is still recorded
        bean(CustomerChannelService.class).remCustByCustId("1001");
        userSends(uid, "text", "还在吗", null);
        // rows fails on timeout, so this asserts that the text is stored with agent 1001 as its
        // target even after the agent's session is removed.
        rows(1, "select id from log_history where user_id=? and `from`=? and `to`='1001' and content like ?", uid, uid, "%还在吗%");
    }

    @Test
    void enterAndLeaveEventsWhileWithAgentTellTheAgent() {
        agentOnline();
        String uid = putThrough();
        event(uid, "entercs");
        // A second entercs while with the agent announces the user again, and the user gets the
        // put-through notice once more at index 2.
        assertEquals("您有用户重新接入-" + uid, agent.next("entercs").getString("content"));
        assertTrue(said(uid, 2).contains("本次由客服小王为您解答"));
        event(uid, "leavecs");
        JSONObject leave = agent.next("leavecs");
        assertEquals("您有用户离开-" + uid, leave.getString("content"));
        assertEquals(uid, leave.getString("from"));
    }

    @Test
    void idleUserIsWarnedThenClosed() {
        agentOnline();
        String uid = putThrough();
        UserSession s = session(uid);
        // Moving lastSendMsgTime back fakes 61 s of silence without waiting, since the program
        // checks this same live session object.
        s.dialog.lastSendMsgTime -= 61000;
        // Gives the program's idle check time to run; 61 s of silence must still produce no new
        // message.
        sleep(5500);
        assertEquals(2, inbox(uid).size(), "a minute's silence is no timeout");
        // Now about 241 s of silence: the one-minute warning must come as message 2.
        s.dialog.lastSendMsgTime -= 180000;
        assertTrue(said(uid, 2).contains("会话将在1分钟后结束"));
        // About 301 s: the user is closed out, the agent gets time_out_user, the session is
        // dropped and a dialog row is stored for agent 1001.
        s.dialog.lastSendMsgTime -= 60000;
        assertTrue(said(uid, 3).contains("由于您长时间未回复"));
        assertEquals(uid, agent.next("time_out_user").getString("uid"));
        assertNull(session(uid));
        assertEquals("1001", rows(1, "select uid from log_dialog where origin=?", uid).get(0).get("uid"));
    }
}
