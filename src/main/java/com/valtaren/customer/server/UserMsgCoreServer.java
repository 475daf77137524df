/*
 * Routes each incoming user notice to a transfer handler chosen by the session's type: the human,
 * robot and note handlers are registered under CustType names. init must run before handler,
 * because until then the map is empty.
 */
package com.valtaren.customer.server;

import com.google.common.collect.Maps;
import com.valtaren.constant.CustType;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.customer.service.MsgTransferBase;
import com.valtaren.customer.service.UserSessionService;
import com.valtaren.wchat.message.WeimiNotice;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 用户消息处理中心
 *
 */
@Service
public class UserMsgCoreServer {

    private Map<String, MsgTransferBase> msgProcessMap = Maps.newHashMap();

    @Resource(name = "custTransferHandler")
    private MsgTransferBase custTransferHandler;

    @Resource(name = "robotTransferHandler")
    private MsgTransferBase robotTransferHandler;

    @Resource(name = "userSessionService")
    private UserSessionService userSessionService;

    @Resource(name = "noteTransferHandler")
    private MsgTransferBase noteTransferHandler;

    /**
     * A user with a session goes to the handler for its custType. A user without one goes to the
     * robot handler, through the overload that takes the raw userId and from.
     */
    public void handler(String userId, String from, WeimiNotice notice) {
        UserSession userSession = userSessionService.getUserSession(userId);

        if(userSession != null){
            msgProcessMap.get(userSession.getCustType()).process(userSession, notice);
        }else{
            msgProcessMap.get(CustType.ROBOT.name()).process(userId, from, notice);
        }
    }

    public void init(){
        msgProcessMap.put(CustType.HUMAN.name(), custTransferHandler);
        msgProcessMap.put(CustType.ROBOT.name(), robotTransferHandler);
        msgProcessMap.put(CustType.NOTE.name(), noteTransferHandler);

        // Wrapping after the puts freezes the map, so any later put throws
        // UnsupportedOperationException.
        msgProcessMap = Collections.unmodifiableMap(msgProcessMap);
    }
}
