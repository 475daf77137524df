/*
 * Checks the six /cust_user_conn lists and /customer/user_info/show while one agent and two users
 * are connected. Two users enter; one asks for a human agent and is handed to the logged-in agent,
 * while the other stays with a robot, so each list must place each user on the right side. The
 * agent leaves in finally, and the test waits until the channel service drops it so later tests
 * start without it.
 */
package com.valtaren;

import static com.valtaren.HttpEndpointsTest.call;
import static com.valtaren.HttpEndpointsTest.jsonp;
import static com.valtaren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.customer.service.CustomerChannelService;

import org.junit.jupiter.api.Test;

/** Jobs 19-20: the six /cust_user_conn lists and /customer/user_info/show, with an agent and users online. */
class SessionEndpointsTest {

    private static String enters(String uid) {
        // The entercs event carries kp_source, which user_info/show must later return as
        // from_source.
        userSends(uid, "mixed", "{\"type\":\"event\",\"params\":{\"sort\":\"entercs\",\"from\":{\"kp_source\":\"src-" + uid + "\"}}}", null);
        nextInbox(uid, 0);
        return uid;
    }

    @Test
    void listsAndUserInfo() throws Exception {
        Agent agent = Agent.connect("13800000001", "agent1pass");
        try {
            String human = enters("uh" + System.nanoTime());
            String robot = enters("ur" + System.nanoTime());
            // The action with handler agent moves this user to a human; the agent sees it as an
            // entercs from that user.
            userSends(human, "mixed", "{\"type\":\"action\",\"handler\":\"agent\"}", null);
            assertEquals(human, agent.next("entercs").getString("from"));

            JSONObject cust = JSONObject.parseObject(call("/cust_user_conn/cust_list")).getJSONObject("1001");
            assertEquals(1, cust.getIntValue("groupId"));
            assertEquals(1, cust.getIntValue("status"));
            assertEquals(1, cust.getIntValue("connectUserCount"));
            assertNotNull(cust.getJSONObject("customerInfo").getString("nickname"));
            // The agent entry holds group, status, user count and customer info, but no channel
            // field.
            assertFalse(cust.containsKey("channel"));
            assertTrue(JSONObject.parseObject(call("/cust_user_conn/cust_channel_list")).containsValue("1001"));
            assertTrue(JSONObject.parseObject(call("/cust_user_conn/cust_group_list")).getJSONArray("1").contains("1001"));

            JSONObject users = JSONObject.parseObject(call("/cust_user_conn/user_session_list"));
            assertEquals("HUMAN", users.getJSONObject(human).getString("custType"));
            assertEquals("1001", users.getJSONObject(human).getString("customerId"));
            // The robot's id is read from the session list and used as the key into the robot
            // list.
            String robotId = users.getJSONObject(robot).getString("robotId");
            assertEquals("ROBOT", users.getJSONObject(robot).getString("custType"));
            assertTrue(JSONObject.parseObject(call("/cust_user_conn/user_cust_list")).getJSONArray("1001").contains(human));
            JSONObject robots = JSONObject.parseObject(call("/cust_user_conn/user_robot_list"));
            assertTrue(robots.getJSONArray(robotId).contains(robot));
            // The handed-over user no longer shows under the robot.
            assertFalse(robots.getJSONArray(robotId).contains(human));

            JSONObject info = (JSONObject) jsonp(call("/customer/user_info/show", "uid", human, "json_callback", "cb"));
            assertEquals(1, info.getIntValue("api_status"));
            assertEquals(human, info.getString("user_id"));
            assertEquals("src-" + human, info.getString("from_source"));
            JSONObject unknown = (JSONObject) jsonp(call("/customer/user_info/show", "uid", "nobody" + System.nanoTime(), "json_callback", "cb"));
            // An unknown uid still answers 200, with api_status 0 and a message.
            assertEquals(0, unknown.getIntValue("api_status"));
            assertNotNull(unknown.getString("msg"));
        } finally {
            agent.leave();
            // Waits until the channel service no longer knows agent 1001, so the leave has taken
            // effect before the next test.
            await("agent dropped", () -> bean(CustomerChannelService.class).getCustomerById("1001") == null);
        }
    }
}
