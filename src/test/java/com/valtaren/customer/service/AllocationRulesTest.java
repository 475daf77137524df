/*
 * Service-level tests on the beans of the shared root context: agent registration, allocation and
 * removal in CustomerChannelService, the user-session indexes in UserSessionService as a session
 * moves between robot, human and note, and the dialog statistics that MsgNoticeBase keeps and
 * stores. Sessions are built by hand on EmbeddedChannel, so no socket is needed. Ids carry
 * nanoTime, so entries left in the shared singletons or tables do not collide with other tests.
 * Rows the program writes asynchronously are read through await.
 */
package com.valtaren.customer.service;

import static org.junit.jupiter.api.Assertions.*;

import com.valtaren.TestApp;
import com.valtaren.constant.CustType;
import com.valtaren.customer.domain.CustomerSession;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.customer.domain.UserSessionData;

import io.netty.channel.DefaultChannelId;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Agent allocation, the user-session indexes and the dialog timing, on the program's beans. */
class AllocationRulesTest {

    /**
     * Each EmbeddedChannel gets a fresh id, whose long text is the channel key used for lookup and
     * removal.
     */
    private static CustomerSession agent(String id, long group, CustomerSession.CustStatus status, int users) {
        CustomerSession s = new CustomerSession();
        s.setCustomerId(id);
        s.setGroupId(group);
        s.setChannel(new EmbeddedChannel(DefaultChannelId.newInstance()));
        s.setStatus(status.getStatus());
        s.setConnectUserCount(users);
        return s;
    }

    @Test
    void leastLoadedOnlineAgentIsAllotted() {
        CustomerChannelService svc = TestApp.bean(CustomerChannelService.class);
        String n = "c" + System.nanoTime();
        CustomerSession busy = agent(n + "a", 1, CustomerSession.CustStatus.ON_LINE, 2);
        CustomerSession free = agent(n + "b", 1, CustomerSession.CustStatus.ON_LINE, 1);
        CustomerSession away = agent(n + "c", 1, CustomerSession.CustStatus.LEAVE, 0);
        // Group 0 is refused: add returns false and no lookup finds the session.
        assertFalse(svc.addCustomerChannel(agent(n + "d", 0, CustomerSession.CustStatus.ON_LINE, 0)));
        assertNull(svc.getCustomerById(n + "d"), "group 0 is indexed nowhere");
        // The finally block removes the three agents even when an assertion fails, so they are
        // never allotted to users of other tests.
        try {
            for (CustomerSession s : new CustomerSession[] {busy, free, away}) {
                assertTrue(svc.addCustomerChannel(s));
            }
            assertSame(away, svc.getCustomerByChannel(away.getChannel().id().asLongText()));
            // Of the online agents holding 2 and 1 users, the one holding 1 wins; the agent on
            // LEAVE is skipped even though it holds 0.
            assertSame(free, svc.allotCustomer("u1", null), "least loaded, the agent on leave skipped");
            assertEquals(2, free.getConnectUserCount(), "the user counts at once");
            away.setStatus(CustomerSession.CustStatus.ON_LINE.getStatus());
            // Now online with 0 users, against 2 each for the others, away is the least loaded.
            assertSame(away, svc.allotCustomer("u2", null));
            for (CustomerSession s : new CustomerSession[] {busy, free, away}) {
                s.setStatus(CustomerSession.CustStatus.LEAVE.getStatus());
            }
            assertNull(svc.allotCustomer("u3", null), "nobody online");
            // Back-dates busy's update time by 90.5 s for the duration check after removal.
            busy.setUpdateTime(new Date(System.currentTimeMillis() - 90_500));
        } finally {
            for (CustomerSession s : new CustomerSession[] {busy, free, away}) {
                // the period's row that the program saves when an agent connects
                TestApp.db().update("insert into log_online (uid, `status`, `session`, duration, create_time) values (?, ?, ?, 0, now())",
                        s.getCustomerId(), String.valueOf(s.getStatus()), s.getChannel().id().asLongText());
            }
            // Removal is exercised by both keys, customer id and channel id.
            svc.remCustByCustId(busy.getCustomerId());
            svc.remCustByChannelId(free.getChannel().id().asLongText());
            svc.remCustByCustId(away.getCustomerId());
        }
        assertNull(svc.getCustomerById(free.getCustomerId()));
        assertNull(svc.getCustomerByChannel(busy.getChannel().id().asLongText()));
        // 90 500 ms since the update time must be stored as 90, so the period's duration is whole
        // seconds, rounded down.
        TestApp.await("the last period written", () -> TestApp.db().queryForObject(
                "select duration from log_online where uid = ?", Long.class, busy.getCustomerId()) == 90);
    }

    @Test
    void userIndexesFollowRobotHumanNote() {
        UserSessionService svc = TestApp.bean(UserSessionService.class);
        // robotUsers maps a robot id to the ids of the users it holds, as the size check below
        // relies on.
        Map<String, Set<String>> robots = UserSessionData.INIT().robotUsers;
        String n = "u" + System.nanoTime();
        UserSession human = new UserSession();
        human.setUserId(n + "h");
        human.setRobotId(n + "r");
        human.setCustType(CustType.ROBOT.name());
        UserSession note = new UserSession();
        note.setUserId(n + "n");
        note.setRobotId(n + "r");
        note.setCustType(CustType.ROBOT.name());
        svc.addUserSession(human);
        svc.addUserSession(note);
        assertEquals(2, robots.get(n + "r").size());
        // robotTransCustomer refuses while the session's custType is still ROBOT.
        assertFalse(svc.robotTransCustomer(human), "still a robot session");

        human.setCustType(CustType.HUMAN.name());
        human.setCustomerId(n + "c");
        // After the switch the user leaves the robot's set and is indexed under the agent id, both
        // as an id and as a session.
        assertTrue(svc.robotTransCustomer(human));
        assertFalse(robots.get(n + "r").contains(human.getUserId()));
        assertEquals(Collections.singleton(human.getUserId()), svc.getUserIdsByCustId(n + "c"));
        assertEquals(Collections.singleton(human), svc.getUserSessionByCustId(n + "c"));

        note.setCustType(CustType.NOTE.name());
        // robotTransNote takes the user off the robot's set as well, leaving that set empty.
        assertTrue(svc.robotTransNote(note));
        assertTrue(robots.get(n + "r").isEmpty());
        assertSame(note, svc.getUserSession(note.getUserId()), "a note session stays in userMap");

        // Removing by id also clears the agent's indexes, and a second removal of the same id
        // returns false.
        assertTrue(svc.remUserSession(human.getUserId()));
        assertTrue(svc.getUserIdsByCustId(n + "c").isEmpty());
        assertTrue(svc.getUserSessionByCustId(n + "c").isEmpty());
        assertFalse(svc.remUserSession(human.getUserId()));
        assertTrue(svc.remUserSession(note));
        assertNull(svc.getUserSession(note.getUserId()));
        // An agent id with no users gives an empty set rather than null.
        assertTrue(svc.getUserSessionByCustId(n + "x").isEmpty());
    }

    @Test
    void dialogTiming() {
        MsgNoticeBase base = TestApp.root().getBean("msgNoticeBase", MsgNoticeBase.class);
        UserSession s = new UserSession();
        s.setUserId("u" + System.nanoTime());
        s.setCustomerId("1001");
        // The stored row's wo column is expected to equal this global session.
        s.setGlobalSession(s.getUserId() + "-global-app-1");
        base.buildUserDialog(s, UserSession.SessionStatsStatus.firstBuild, null, null);
        UserSession.SessionStatsBase d = s.dialog;
        assertEquals(s.getUserId(), d.getOrigin());
        assertTrue(d.lastSendMsgTime > 0, "the idle timer starts at connect");
        // Back-dating connectTime by 10 s makes the stored duration 10.
        d.connectTime -= 10_000;

        base.buildUserDialog(s, UserSession.SessionStatsStatus.userToCust, null, null);
        // Back-dates the pending user message by 3 s, so the reply below measures about 3000 ms.
        d.sendMsgTime -= 3000;
        base.buildUserDialog(s, UserSession.SessionStatsStatus.custToUser, null, null);
        assertTrue(d.getFirstResponseTime() >= 3000 && d.getFirstResponseTime() < 3500, "ms: " + d.getFirstResponseTime());
        assertEquals(d.getFirstResponseTime(), d.getResponseTime());
        assertEquals(d.getFirstResponseTime(), d.getMaxResponseTime());
        int first = d.getFirstResponseTime();
        // No user message is pending now, so this reply adds to the counts but adds no response
        // time.
        base.buildUserDialog(s, UserSession.SessionStatsStatus.custToUser, null, null);
        assertEquals(first, d.getResponseTime(), "a reply with no pending user message adds no time");
        assertEquals(first, d.getFirstResponseTime());
        assertEquals(2, d.getResponseCount());
        assertEquals(2, d.getAgentMsgContent());
        // Three messages so far: one from the user and two from the agent.
        assertEquals(3, d.getMsgCount());
        base.buildUserDialog(s, UserSession.SessionStatsStatus.userToCust, null, null);
        // A second user message answered 5 s later raises the total and becomes the new maximum.
        d.sendMsgTime -= 5000;
        base.buildUserDialog(s, UserSession.SessionStatsStatus.custToUser, null, null);
        assertEquals(first, d.getFirstResponseTime());
        assertTrue(d.getMaxResponseTime() >= 5000 && d.getResponseTime() >= first + 5000, "every answered message is timed");

        // userLeavecs stores the dialog row asynchronously, hence the wait.
        base.buildUserDialog(s, UserSession.SessionStatsStatus.userLeavecs, null, null);
        TestApp.await("dialog row", () -> TestApp.db().queryForObject("select count(1) from log_dialog where origin = ?", Integer.class, s.getUserId()) > 0);
        Map<String, Object> row = TestApp.db().queryForMap("select * from log_dialog where origin = ?", s.getUserId());
        // Times are stored in seconds: 3000 ms becomes 3, 3000 + 5000 ms gives 8 and the maximum
        // gives 5. The counts cover three agent replies and five messages in all.
        assertEquals(3, row.get("first_response_time"));
        assertEquals(8, row.get("response_time"));
        assertEquals(5, row.get("max_response_time"));
        assertEquals(3, row.get("agent_msg_count"));
        assertEquals(5, row.get("msg_count"));
        assertEquals(10, row.get("duration"));
        assertEquals("1001", row.get("uid"));
        assertEquals(s.getGlobalSession(), row.get("wo"));
        assertNotNull(row.get("end_time"));
    }
}
