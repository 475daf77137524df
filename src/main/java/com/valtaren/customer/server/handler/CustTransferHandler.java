/*
 * Handles notices from users already served by a human customer. Plain text and file notices are
 * forwarded to the agent. Mixed-text notices carry a JSON command, which is decoded here and
 * turned into a session event through userMsgNoticeHandler.
 */
package com.valtaren.customer.server.handler;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.customer.service.MsgNoticeBase;
import com.valtaren.customer.service.MsgTransferBase;
import com.valtaren.wchat.message.NoticeType;
import com.valtaren.wchat.message.RobotReplyHandler;
import com.valtaren.wchat.message.TextMessage;
import com.valtaren.wchat.message.UserMsgEventType;
import com.valtaren.wchat.message.UserProcessType;
import com.valtaren.wchat.message.WeimiNotice;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * 客服消息处理
 */
@Service("custTransferHandler")
public class CustTransferHandler extends MsgTransferBase {

    private static final Logger log = Logger.getLogger(CustTransferHandler.class);

    @Resource(name = "userMsgNoticeHandler")
    private MsgNoticeBase userMsgNoticeHandler;

    @Override
    public void process(UserSession userSession, WeimiNotice notice) {
        // Notice types other than text, mixed text and file are ignored.
        if (NoticeType.textmessage == notice.getNoticeType()) {
            userMsgNoticeHandler.processMsgToCustomer(userSession, notice);
        } else if (NoticeType.mixedtextmessage == notice.getNoticeType()) {
            TextMessage textMessage = (TextMessage) notice.getObject();
            log.info("wchat client receive message:" + textMessage.text);

            // Mixed text is parsed as JSON. Type event with params.sort entercs keeps the user
            // with the customer, and leavecs detaches them. Type action with handler agent marks
            // the user's first join. Any other combination does nothing.
            JSONObject msgObj = JSONObject.parseObject(textMessage.text);
            if(msgObj.getString("type").equals(UserProcessType.event.name())){
                if(msgObj.getJSONObject("params").getString("sort").equals(UserMsgEventType.entercs.name())){
                    userMsgNoticeHandler.userKeepUpCustomer(userSession);
                }else if(msgObj.getJSONObject("params").getString("sort").equals(UserMsgEventType.leavecs.name())){
                    userMsgNoticeHandler.userLeaveCustomer(userSession);
                }
            } else if(msgObj.getString("type").equals(UserProcessType.action.name())){
                if(RobotReplyHandler.agent.name().equals(msgObj.getString("handler"))){
                    userMsgNoticeHandler.userFirstJoinCustomer(userSession);
                }
            }
        } else if(NoticeType.filemessage == notice.getNoticeType()){
            userMsgNoticeHandler.processMsgToCustomer(userSession, notice);
        }
    }
}
