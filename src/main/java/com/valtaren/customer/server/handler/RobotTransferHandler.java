/*
 * Routes notices for users currently served by the robot. Plain text goes to the robot service for
 * a reply, and files go to its file conversion. Mixed-text messages carry JSON: an event with sort
 * leavecs removes the session, and one with entercs sends the robot welcome. An action with
 * handler question gets an automatic answer, and one with handler agent hands the user to a human
 * through the user notice handler's first-join flow. The overload taking a user id and source only
 * sends the welcome.
 */
package com.valtaren.customer.server.handler;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.customer.service.MsgNoticeBase;
import com.valtaren.customer.service.MsgTransferBase;
import com.valtaren.customer.service.RobotMsgService;
import com.valtaren.customer.service.UserSessionService;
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
 * 
 * 机器人接收消息转发器
 * 
 *
 */
@Service("robotTransferHandler")
public class RobotTransferHandler extends MsgTransferBase {

    private static final Logger log = Logger.getLogger(RobotTransferHandler.class);

    @Resource
    private RobotMsgService robotMsgService;

    /**
     * Injected by bean name so the user notice handler's userFirstJoinCustomer runs on a transfer
     * to a human agent.
     */
    @Resource(name = "userMsgNoticeHandler")
    private MsgNoticeBase userMsgNoticeHandler;

    @Resource
    private UserSessionService userSessionService;

    /**
     * 机器人对用户消息进行处理（转发等）
     * 
     * @param userSession
     * @param notice
     */
    @Override
    public void process(UserSession userSession, WeimiNotice notice) {

        // Plain text and files are passed whole to the robot service, which does the parsing and
        // replying itself.
        if (NoticeType.textmessage == notice.getNoticeType()) {
            robotMsgService.convertReplyMsg(userSession.getUserId(), notice);
        } else if (NoticeType.mixedtextmessage == notice.getNoticeType()) {
            TextMessage textMessage = (TextMessage) notice.getObject();

            log.info("wchat client receive message:" + textMessage.text);
            JSONObject msgObj = JSONObject.parseObject(textMessage.text);
            // The type is compared by calling equals on the fetched value, so the JSON must carry
            // a "type" field. An event must also carry params.sort.
            if (msgObj.getString("type").equals(UserProcessType.event.name())) {
                // ************↓↓↓*********用户进入客服**************↓↓↓******************
                if (msgObj.getJSONObject("params").getString("sort").equals(UserMsgEventType.leavecs.name())) {
                    // 用户离开客服
                    userSessionService.remUserSession(userSession.getUserId());
                } else if (msgObj.getJSONObject("params").getString("sort").equals(UserMsgEventType.entercs.name())) {
                    // 用户进入客服，发送机器人欢迎语
                    robotMsgService.convertRobotWelMsg(userSession.getUserId(), userSession.getCustomerFrom(), notice);
                }
            } else if (msgObj.getString("type").equals(UserProcessType.action.name())) {
                // 自动提问
                if (RobotReplyHandler.question.name().equals(msgObj.getString("handler"))) {
                    // Here the constant is compared first, so a missing "handler" field matches
                    // nothing and the action is ignored.
                    robotMsgService.convertAnswerMsg(userSession.getUserId(), notice);
                } else if (RobotReplyHandler.agent.name().equals(msgObj.getString("handler"))) {
                    // 用户转人工客服
                    userMsgNoticeHandler.userFirstJoinCustomer(userSession);
                }
            }

        } else if (NoticeType.filemessage == notice.getNoticeType()) {
            robotMsgService.convertFileMsg(userSession.getUserId(), notice);
        }

    }

    /**
     * 首次进入机器人客服
     * 
     * @param userId
     * @param from
     * @param notice
     */
    @Override
    public void process(String userId, String from, WeimiNotice notice) {
        // Used when a user first reaches the robot without a session object, so only the user id
        // and source are needed for the welcome.
        robotMsgService.convertRobotWelMsg(userId, from, notice);
    }

}
