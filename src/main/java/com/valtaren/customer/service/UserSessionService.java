/*
 * Keeps the in-memory session registry in the shared UserSessionData instance. userMap is keyed by
 * user id, and robotUsers and custUsers map a robot or customer id to its set of user ids. Adds,
 * removals and transfers keep these indexes in step with userMap, and removals expect the index
 * entry created at add time. UserTimeOutProcessService reads the same instance directly.
 */
package com.valtaren.customer.service;

import com.google.common.collect.Sets;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.customer.domain.UserSessionData;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Description : 会话service
 */
@Service("userSessionService")
public class UserSessionService {

    private UserSessionData userSessionData = UserSessionData.INIT();

    public void addUserSession(UserSession session) {
        // A session that is neither robot nor human goes into userMap with no index entry. Adding
        // a user twice keeps one id in the set, and the map holds the latest session.
        if (session.isRobot()) {
            if (userSessionData.robotUsers.containsKey(session.getRobotId())) {
                userSessionData.robotUsers.get(session.getRobotId()).add(session.getUserId());
            } else {
                userSessionData.robotUsers.put(session.getRobotId(), Sets.newHashSet(session.getUserId()));
            }
        } else if (session.isHuman()) {
            if (userSessionData.custUsers.containsKey(session.getCustomerId())) {
                userSessionData.custUsers.get(session.getCustomerId()).add(session.getUserId());
            } else {
                userSessionData.custUsers.put(session.getCustomerId(), Sets.newHashSet(session.getUserId()));
            }
        }
        //放入map
        userSessionData.userMap.put(session.getUserId(), session);
    }

    /**
     * 用户session连接关闭将session删除
     *
     * @param userId
     * @return
     */
    public boolean remUserSession(String userId) {
        boolean flag = false;
        UserSession session = userSessionData.userMap.get(userId);
        if (session != null) {
            // The index set is found through the session's current robot or customer id, which
            // must still match the id used when it was added. A set that becomes empty stays in
            // the map.
            if (session.isRobot()) {
                userSessionData.robotUsers.get(session.getRobotId()).remove(session.getUserId());
            } else if (session.isHuman()) {
                userSessionData.custUsers.get(session.getCustomerId()).remove(session.getUserId());
            }
            userSessionData.userMap.remove(userId);
            flag = true;
        }
        return flag;
    }

    public boolean remUserSession(UserSession session) {
        boolean flag = false;
        if (session != null) {
            if (session.isRobot()) {
                userSessionData.robotUsers.get(session.getRobotId()).remove(session.getUserId());
            } else if (session.isHuman()) {
                userSessionData.custUsers.get(session.getCustomerId()).remove(session.getUserId());
            }
            userSessionData.userMap.remove(session.getUserId());
            flag = true;
        }
        return flag;
    }

    /**
     * 机器人转交给人工
     *
     * @param session
     * @return
     */
    public boolean robotTransCustomer(UserSession session) {
        boolean flag = false;
        // Expects the session to be switched to human already and to carry both its old robot id
        // and its new customer id. userMap is left unchanged.
        if (session.isHuman()) {
            userSessionData.robotUsers.get(session.getRobotId()).remove(session.getUserId());
            if (userSessionData.custUsers.containsKey(session.getCustomerId())) {
                userSessionData.custUsers.get(session.getCustomerId()).add(session.getUserId());
            } else {
                userSessionData.custUsers.put(session.getCustomerId(), Sets.newHashSet(session.getUserId()));
            }
            flag = true;
        }
        return flag;
    }

    /**
     * 获取留言后，将机器人session清楚（其实是做过滤）
     *
     * @param session
     * @return
     */
    public boolean robotTransNote(UserSession session) {
        boolean flag = false;
        // Only the robot index is cleared, and the session stays in userMap.
        if (session.isNote()) {
            userSessionData.robotUsers.get(session.getRobotId()).remove(session.getUserId());
            flag = true;
        }
        return flag;
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect the registry.
     */
    public Map<String, UserSession> getAllUserSession() {
        return userSessionData.userMap;
    }

    public UserSession getUserSession(String userId) {
        return userSessionData.userMap.get(userId);
    }

    public Set<UserSession> getUserSessionByCustId(String customerId) {
        Set<UserSession> userSessions = Sets.newHashSet();
        Set<String> uids = userSessionData.custUsers.get(customerId);
        if (uids == null) {
            return userSessions;
        }
        // Ids whose session has left userMap are skipped, and an unknown customer gives an empty
        // set.
        for (String uid : uids) {
            if (userSessionData.userMap.containsKey(uid)) {
                userSessions.add(userSessionData.userMap.get(uid));
            }
        }
        return userSessions;
    }

    /**
     * Returns the live index set, or null for an unknown customer, unlike getUserSessionByCustId.
     */
    public Set<String> getUserIdsByCustId(String customerId) {
        return userSessionData.custUsers.get(customerId);
    }

}
