/*
 * Exposes read-only GET views of in-memory connection state: customer sessions, channels and
 * groups from a CustomerChannelData object, and user sessions with their customer and robot links
 * from a UserSessionData object. Each handler returns a map field directly, and Spring serializes
 * it as the response body, so callers see whatever the maps hold at that moment.
 */
package com.valtaren.customer.controller;

import com.valtaren.customer.domain.CustomerChannelData;
import com.valtaren.customer.domain.CustomerSession;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.customer.domain.UserSessionData;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/cust_user_conn")
public class CustUserConnController {

    /**
     * Obtained once when the controller is built, so every handler reads fields of this same
     * object rather than fetching it per request.
     */
    private CustomerChannelData customerChannelData = CustomerChannelData.Init();

    private UserSessionData userSessionData = UserSessionData.INIT();

    @RequestMapping(value = "/cust_list", method = RequestMethod.GET)
    public
    @ResponseBody
    Map<String, CustomerSession> custSessionList() {
        return customerChannelData.custSessionMap;
    }

    @RequestMapping(value = "/cust_channel_list", method = RequestMethod.GET)
    public
    @ResponseBody
    Map<String, String> custChannelList() {
        return customerChannelData.custChannelMap;
    }

    @RequestMapping(value = "/cust_group_list", method = RequestMethod.GET)
    public
    @ResponseBody
    ConcurrentMap<Long, Set<String>> custGroupList() {
        // Keys are Long here, unlike the String-keyed maps of the other handlers; each value is a
        // set of strings.
        return customerChannelData.custGroupMap;
    }

    @RequestMapping(value = "/user_session_list", method = RequestMethod.GET)
    public
    @ResponseBody
    ConcurrentMap<String, UserSession> allUserSession() {
        return userSessionData.userMap;
    }

    @RequestMapping(value = "/user_cust_list", method = RequestMethod.GET)
    public
    @ResponseBody
    ConcurrentMap<String, Set<String>> allUserCustRelation() {
        return userSessionData.custUsers;
    }

    @RequestMapping(value = "/user_robot_list", method = RequestMethod.GET)
    public
    @ResponseBody
    ConcurrentMap<String, Set<String>> allUserRobotRelation() {
        return userSessionData.robotUsers;
    }


}
