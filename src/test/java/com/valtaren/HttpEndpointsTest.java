/*
 * Tests HTTP endpoints whose answers depend only on the database: help, user, history, notes, tags
 * and agent figures. Each test writes its own rows with plain SQL under a key built from
 * System.nanoTime, calls the endpoint through MockMvc, and checks the JSON answer. call and jsonp
 * are shared with the other endpoint tests; call fails on any status other than 200.
 */
package com.valtaren;

import static com.valtaren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Jobs 19-28 that rest on the database only: help, user, history, notes, tags, agent figures. */
class HttpEndpointsTest {

    static String call(MockHttpServletRequestBuilder request) throws Exception {
        MockHttpServletResponse r = mvc().perform(request).andReturn().getResponse();
        // Checking the status first puts the response body in the failure message.
        assertEquals(200, r.getStatus(), r.getContentAsString());
        // The body is read as UTF-8 so non-ASCII text compares correctly.
        return r.getContentAsString(StandardCharsets.UTF_8);
    }

    static String call(String path, String... params) throws Exception {
        MockHttpServletRequestBuilder b = get(path);
        // params are name, value pairs; an odd count runs past the end of the array and throws.
        for (int i = 0; i < params.length; i += 2) {
            b.param(params[i], params[i + 1]);
        }
        return call(b);
    }

    /** Takes the "cb(...)" wrapper off a JSONP answer. */
    static Object jsonp(String body) {
        // Only a callback named cb is handled: the three characters cb( and the closing
        // parenthesis are cut off.
        assertTrue(body.startsWith("cb(") && body.endsWith(")"), body);
        return JSON.parse(body.substring(3, body.length() - 1));
    }

    @Test
    void helpAndUser() throws Exception {
        assertEquals("ok", call("/help/ok"));
        // A URI is passed so the percent escapes reach the server as written; %26 keeps the
        // ampersand inside the content value instead of starting a new parameter.
        MockHttpServletResponse echo = mvc().perform(get(URI.create("/user/urlEncodeTest?content=%E4%B8%AD%E6%96%87%20a%26b"))
                .accept("text/html,*/*;q=0.8")).andReturn().getResponse();
        assertEquals("中文 a&b", echo.getContentAsString(StandardCharsets.UTF_8));
        assertTrue(echo.getContentType().startsWith("text/plain"), "never rendered as a page: " + echo.getContentType());
        // getUser is expected to insert one row with these fixed values, so counting matching rows
        // before and after the call shows it.
        String rows = "select count(*) from log_history where `from`='1' and `to`='2' and wo='3' and content='4' and ext='5'";
        int before = db().queryForObject(rows, Integer.class);
        assertEquals("user", call("/user/getUser"));
        assertEquals(before + 1, db().queryForObject(rows, Integer.class));
    }

    @Test
    void historyPagesWithNextId() throws Exception {
        String uid = "h" + System.nanoTime();
        for (int i = 1; i <= 3; i++) {
            // The three rows are inserted in order m1, m2, m3, so their ids grow with the number.
            db().update("insert into log_history(`from`,`to`,user_id,wo,content,type,create_time) values(?,?,?,?,?,?,now())",
                    uid, "10000", uid, "robot", "m" + i, "1");
        }
        // num 2 limits the page to two rows, newest first: m3 then m2.
        JSONArray first = (JSONArray) jsonp(call("/history/getHistory", "user_id", uid, "num", "2", "json_callback", "cb"));
        assertEquals("m3", first.getJSONObject(0).getString("content"));
        assertEquals("m2", first.getJSONObject(1).getString("content"));
        assertEquals(uid, first.getJSONObject(0).getString("userId"));
        // The id of the last row returned is the cursor for the next page.
        String nextId = first.getJSONObject(1).getString("id");
        JSONArray rest = (JSONArray) jsonp(call("/history/getHistory", "user_id", uid, "num", "2", "next_id", nextId, "json_callback", "cb"));
        // Only rows older than next_id come back, so m2 isn't repeated and only m1 is left.
        assertEquals(1, rest.size());
        assertEquals("m1", rest.getJSONObject(0).getString("content"));
    }

    @Test
    void jsonpCallbackIsAName() throws Exception {
        // A callback with a dot and an underscore is echoed as given; 13 is the length of the
        // expected prefix, the callback plus the opening parenthesis.
        assertEquals("jQuery1_2.cb(", call("/history/getHistory", "user_id", "nobody", "json_callback", "jQuery1_2.cb").substring(0, 13));
        for (String path : new String[]{"/history/getHistory?user_id=u", "/customer/user_info/show?uid=u",
                "/customer/login?phone_number=13800000001&password=agent1pass"}) {
            // The callback decodes to markup, so each of the three endpoints must refuse it with
            // 400.
            int status = mvc().perform(get(URI.create(path + "&json_callback=%3Cb%3Ecb%3C/b%3E"))).andReturn().getResponse().getStatus();
            assertEquals(400, status, path);
        }
    }

    @Test
    void notes() throws Exception {
        String uid = "n" + System.nanoTime();
        // The last argument sets how many seconds before now a note was created, which fixes the
        // notes' age order.
        String sql = "insert into log_note(user_id,content,`status`,create_time) values(?,?,?,now() - interval ? second)";
        db().update(sql, uid, "first", "0", 20);
        db().update(sql, uid, "second", "0", 10);
        // Status 1 marks the answered note; only the two status 0 notes count as open.
        db().update(sql, uid, "answered", "1", 5);
        JSONObject mine = null;
        for (Object o : JSONArray.parseArray(call("/note/getUsersAndNotes"))) {
            JSONObject entry = (JSONObject) o;
            // Keeps the entry that has this uid as a key; each entry maps one user to that user's
            // notes.
            mine = entry.containsKey(uid) ? entry : mine;
        }
        assertNotNull(mine, "user with open notes listed");
        JSONArray notes = mine.getJSONArray(uid);
        // Only open notes are listed, oldest first: first (20 seconds old) before second (10).
        assertEquals(2, notes.size());
        assertEquals("first", notes.getJSONObject(0).getString("content"));
        assertEquals("second", notes.getJSONObject(1).getString("content"));
        long all = JSONArray.parseArray(call("/note/getAll")).stream()
                .filter(n -> uid.equals(((JSONObject) n).getString("userId"))).count();
        // getAll returns every note, answered or not, so all three are counted.
        assertEquals(3, all);

        // users come in the order of their first open note, the later notes aside
        String early = "n" + System.nanoTime();
        db().update(sql, early, "late", "0", 1);
        // early's oldest open note is 30 seconds old, older than uid's 20, so early must come
        // before uid even though its other note is the newest of all.
        db().update(sql, early, "early", "0", 30);
        String users = call("/note/getUsersAndNotes");
        assertTrue(users.indexOf(early) < users.indexOf(uid), users);
    }

    @Test
    void tagTreeSaveAndUpdate() throws Exception {
        String name = "t" + System.nanoTime();
        JSONObject top = JSONObject.parseObject(call("/tag/save", "name", name, "level", "1"));
        assertNotNull(top.getLong("id"));
        JSONObject child = JSONObject.parseObject(call("/tag/save", "name", name + "-c", "level", "2", "parent_id", top.getString("id")));
        // The answer names the parent as parentId; the new child points at the top tag.
        assertEquals(top.getInteger("id"), child.getInteger("parentId"));
        JSONObject leaf = JSONObject.parseObject(call("/tag/save", "name", name + "-l", "level", "3", "parent_id", child.getString("id")));

        JSONObject node = null;
        for (Object o : JSONArray.parseArray(call("/tag/getAll"))) {
            JSONObject vo = (JSONObject) o;
            // Keeps the tree node whose tag has the new top-level id; getAll answers with nodes
            // holding tag, hasChild and child.
            node = top.getLong("id").equals(vo.getJSONObject("tag").getLong("id")) ? vo : node;
        }
        assertNotNull(node, "new top-level tag in the tree");
        // hasChild is 1 for a node with children and 0 for the leaf checked below.
        assertEquals(1, node.getIntValue("hasChild"));
        JSONObject second = node.getJSONArray("child").getJSONObject(0);
        assertEquals(name + "-c", second.getJSONObject("tag").getString("name"));
        JSONObject third = second.getJSONArray("child").getJSONObject(0);
        assertEquals(leaf.getLong("id"), third.getJSONObject("tag").getLong("id"));
        assertEquals(0, third.getIntValue("hasChild"));

        // update changes both name and level of the middle tag; the answer and the stored row must
        // agree.
        JSONObject renamed = JSONObject.parseObject(call("/tag/update", "id", child.getString("id"), "name", name + "-x", "level", "3"));
        assertEquals(name + "-x", renamed.getString("name"));
        assertEquals(3, renamed.getIntValue("level"));
        assertEquals(3, db().queryForObject("select `level` from tag where id=?", Integer.class, child.getLong("id")));
        assertEquals(name + "-x", db().queryForObject("select name from tag where id=?", String.class, child.getLong("id")));
    }

    @Test
    void agentFiguresLiveAndStored() throws Exception {
        String uid = "a" + System.nanoTime();
        // One status 3 row with 600 seconds of duration, and one status 1 row started 30 seconds
        // ago with no duration yet.
        db().update("insert into log_online(uid,`status`,`session`,duration,create_time) values(?,'3',?,600,now())", uid, uid);
        db().update("insert into log_online(uid,`status`,`session`,duration,create_time) values(?,'1',?,0,now() - interval 30 second)", uid, uid);
        String dialog = "insert into log_dialog(uid,first_response_time,response_time,response_count,max_response_time,duration,"
                + "agent_msg_count,is_in,is_out,create_time) values(?,?,60,2,?,?,?,'1',?,now())";
        // Dialog rows: first response 10 and 20, response time 60 over 2 responses each, max
        // response 40 and 50, duration 100 and 300, agent messages 3 and 5, both is_in 1, is_out 0
        // and 1.
        db().update(dialog, uid, 10, 40, 100, 3, "0");
        db().update(dialog, uid, 20, 50, 300, 5, "1");
        // A stored day row on a fixed past date, with figures unlike the live ones so the two
        // sources can be told apart.
        db().update("insert into agent_details(create_date,user_id,online_time,dialog_num) values('2026-01-05',?,7200,9)", uid);

        JSONObject live = row(call("/data/getInfo"), uid);
        int online = live.getIntValue("onlineTime");
        // The 600 stored seconds plus about 30 from the open status 1 row give 630; the upper
        // bound allows for a slow run.
        assertTrue(online >= 630 && online <= 640, "online time " + online);
        // Traced from the rows above: 2 dialogs, both in, 1 out; messages 3+5=8, average 4, max 5;
        // first response average 15, max 20; response time 60/2=30 for each, max 50; duration
        // average 200, max 300.
        assertArrayEquals(new int[]{2, 2, 1, 8, 4, 5, 15, 20, 30, 50, 200, 300}, new int[]{
                live.getIntValue("dialogNum"), live.getIntValue("inDialogNum"), live.getIntValue("outDialogNum"),
                live.getIntValue("msgNum"), live.getIntValue("avgMsgNum"), live.getIntValue("maxMsgNum"),
                live.getIntValue("avgFirstResponseTime"), live.getIntValue("maxFirstResponseTime"),
                live.getIntValue("avgResponseTime"), live.getIntValue("maxResponseTime"),
                live.getIntValue("avgDuration"), live.getIntValue("maxDuration")});
        // Without a date the figures are live and dated today.
        assertEquals(LocalDate.now().toString(), live.getString("createDate"));

        // With a date the stored row is returned instead of live figures.
        JSONObject stored = row(call("/data/getInfo", "date", "2026-01-05"), uid);
        assertEquals(7200, stored.getIntValue("onlineTime"));
        assertEquals("2026-01-05", stored.getString("createDate"));

        JSONArray span = JSONArray.parseArray(call("/data/getDetails", "start_date", "2026-01-01", "end_date",
                LocalDate.now().toString(), "agent_id", uid));
        // A span ending today starts with today's live row, so its online time equals the live
        // value read above.
        assertEquals(online, row(span.toJSONString(), uid).getIntValue("onlineTime"), "today's live row first");
        // The summary row is the one whose userId is the fixed label shown.
        assertTrue(span.stream().anyMatch(o -> "总和".equals(((JSONObject) o).getString("userId"))), "summary row");
        assertEquals(7200, ((JSONObject) span.get(span.size() - 1)).getIntValue("onlineTime"), "stored row last");

        // A span wholly in the past holds just one row, the stored one, with its dialogNum of 9.
        JSONArray past = JSONArray.parseArray(call("/data/getDetails", "start_date", "2026-01-01", "end_date", "2026-01-31", "agent_id", uid));
        assertEquals(1, past.size());
        assertEquals(9, past.getJSONObject(0).getIntValue("dialogNum"));
    }

    /** The first row of that user in a list of agent figures. */
    private static JSONObject row(String list, String uid) {
        // The AssertionError quotes the whole list, so a missing row shows what came back.
        return JSONArray.parseArray(list).stream().map(o -> (JSONObject) o)
                .filter(o -> uid.equals(o.getString("userId"))).findFirst()
                .orElseThrow(() -> new AssertionError("no row of " + uid + " in " + list));
    }
}
