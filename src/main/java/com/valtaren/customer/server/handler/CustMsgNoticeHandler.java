/*
 * Handles messages that a customer-service agent sends over a WebSocket channel. Each text frame
 * is parsed as JSON, tagged with the customer bound to the channel, and dispatched by its type
 * field to reply, online, leave, offline, user-list, kick-user or heartbeat handling. Replies
 * reach users through the WChat client and go back to the agent through sendMsgToCustomer. Session
 * state lives in CustomerChannelService and UserSessionService. custDisConnect also moves every
 * user of a departing customer to another customer, or ends their session when none can be
 * allotted.
 */
package com.valtaren.customer.server.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import com.valtaren.constant.CustOfficialMsg;
import com.valtaren.constant.CustType;
import com.valtaren.constant.CustomerConstant;
import com.valtaren.customer.domain.CustomerSession;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.customer.service.CustomerChannelService;
import com.valtaren.customer.service.MsgNoticeBase;
import com.valtaren.customer.service.UserSessionService;
import com.valtaren.wchat.client.WChatClientManager;
import com.valtaren.wchat.message.CustMsgType;
import com.valtaren.wchat.message.CustOperateType;
import com.valtaren.wchat.message.HistoryType;
import com.valtaren.wchat.protocol.MetaMessageType;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 客服消息处理
 */
@Service("custMsgNoticeHandler")
public class CustMsgNoticeHandler extends MsgNoticeBase {

    private static Logger log = Logger.getLogger(CustMsgNoticeHandler.class);

    @Autowired
    private CustomerChannelService customerChannelService;

    @Autowired
    private UserSessionService userSessionService;

    private @Value("${bid.api.url}")String bidApiUrl;

    private @Value("${cust.img.server}")String custImageServer;

    private @Value("${cust.img.path}")String custImagePath;

    private @Value("${cust.thumb.path}")String custThumbPath;

    @Autowired
    private WChatClientManager wChatClient;

    /**
     * 客服消息处理
     * @param channelId
     * @param webSocketFrame
     */
    @Override
    public void custMsgConvert(String channelId, WebSocketFrame webSocketFrame) {
        // Only text frames are handled; other frame types fall through with no effect.
        if(webSocketFrame instanceof TextWebSocketFrame){
            String textMessage = ((TextWebSocketFrame)webSocketFrame).text();
            log.info(String.format("receive customer's message %s", textMessage));
            // Blank text is dropped before parsing.
            if(StringUtils.isBlank(textMessage)){
                return;
            }
            JSONObject msgObj = JSONObject.parseObject(textMessage);
            CustomerSession channelCustomer = customerChannelService.getCustomerByChannel(channelId);
            // Messages from a channel with no bound customer are logged and discarded.
            if(channelCustomer == null){
                log.warn("No customer bound to channel : " + channelId);
                return;
            }
            // Overwrites any client-supplied customer_id with the channel's bound customer, so
            // every handler below acts for the channel owner; e.g. a frame claiming c2 on c1's
            // channel is processed as c1.
            msgObj.put("customer_id", channelCustomer.getCustomerId());
            //信息发送
            if(msgObj.getString("type").equals(CustOperateType.message.name())){
                // A message with no recipient throws instead of reaching replyMsgToUser. Type
                // values that match none of the branches are ignored.
                if(StringUtils.isBlank(msgObj.getString("to"))){
                    throw new NullPointerException("there isn't user to receive message ");
                }
                replyMsgToUser(channelId, msgObj);
            }else if(msgObj.getString("type").equals(CustOperateType.online.name())){
                custOnline(msgObj);
            }else if(msgObj.getString("type").equals(CustOperateType.leavecs.name())){
                custLeave(msgObj);
            }else if(msgObj.getString("type").equals(CustOperateType.off_line.name())){
                custOffLine(msgObj);
            }else if(msgObj.getString("type").equals(CustOperateType.user_list.name())){
                queryUserListByCust(channelId, msgObj);
            }else if(msgObj.getString("type").equals(CustOperateType.kill_user.name())){
                killConnUser(msgObj, channelId);
            }else if(msgObj.getString("type").equals(CustOperateType.heartBeat.name())){
                wsHeartBeat(msgObj);
            }
        }

    }

    /**
     * 客服回复消息
     * @param channelId
     * @param jsonObject
     */
    private void replyMsgToUser(String channelId, JSONObject jsonObject){
        // Looked up again by channel; custMsgConvert has already confirmed that a customer is
        // bound to it.
        CustomerSession session = customerChannelService.getCustomerByChannel(channelId);
        String userId = jsonObject.getString("to");

        // The message id is customer-customer-user-millis; e.g. customer c1 replying to user u9 at
        // time 12345 gives c1-customer-u9-12345.
        String msgId = "" + session.getCustomerId() + "-" + "customer" + "-" + userId + "-" + System.currentTimeMillis();

        if(StringUtils.isBlank(userId)){
            log.warn("No valid user to receive messages, customer_id : " + session.getCustomerId());
            return;
        }
        // Replies to a user with no live session are logged and dropped.
        UserSession userSession = userSessionService.getUserSession(userId);
        if(userSession == null){
            log.warn("No session of user " + userId + " to reply to, customer_id : " + session.getCustomerId());
            return;
        }
        // Image replies use fid as the file id and fid plus .jpg as the file name, with
        // DEFAULT_FILE_SIZE when file_length_byte is absent. Only the text branch below also saves
        // history, and content types other than image or text send nothing.
        if(jsonObject.getJSONObject("content").getString("type").equals(CustMsgType.image.name())){
            String fid = jsonObject.getJSONObject("content").getString("fid");
            Integer fileLengthByte = jsonObject.getJSONObject("content").getInteger("file_length_byte");
            wChatClient.sendImage(msgId, fid, userId, userSession.getCustomerFrom(), fileLengthByte==null?CustomerConstant.DEFAULT_FILE_SIZE:fileLengthByte, fid+".jpg",jsonObject.getString("ext_content"),MetaMessageType.image);
            buildUserDialog(userSession, UserSession.SessionStatsStatus.custToUser, null, null);
        }else if(jsonObject.getJSONObject("content").getString("type").equals(CustMsgType.text.name())){
            // The whole content object is sent as a JSON string and saved to history under the
            // user's global session; the dialog is then updated as custToUser.
            wChatClient.sendMessage(msgId, userId,  userSession.getCustomerFrom(), jsonObject.getString("content"), jsonObject.getString("ext_content"),MetaMessageType.text);
            messageService.saveHistory(session.getCustomerId(), userId, userId, userSession.getGlobalSession(), jsonObject.getString("content"), jsonObject.getString("ext_content"), HistoryType.customer.getType());
            buildUserDialog(userSession, UserSession.SessionStatsStatus.custToUser, null, null);
        }
    }

    private void queryUserListByCust(String channelId, JSONObject jsonObject){
        CustomerSession session = customerChannelService.getCustomerByChannel(channelId);

        // This customer_id is the one custMsgConvert set from the channel. The reply lists the ids
        // of every user that customer currently serves.
        String custId = jsonObject.getString("customer_id");
        Set<UserSession> userSessions = userSessionService.getUserSessionByCustId(custId);

        Set<String> users = Sets.newHashSet();
        Iterator<UserSession> iterator = userSessions.iterator();
        while(iterator.hasNext()){
            users.add(iterator.next().getUserId());
        }

        JSONObject jb = new JSONObject();
        jb.put("customer_id", custId);
        jb.put("users", users);

        jb.put("type", CustOperateType.user_list.name());
        sendMsgToCustomer(jb.toJSONString(), session);
    }

    private void killConnUser(JSONObject msg, String channelId) {
        CustomerSession customerSession = customerChannelService.getCustomerByChannel(channelId);

        Map<String, UserSession> woMap = new HashMap<>();

        // uids is comma-separated. Ids not currently served by this customer are skipped, e.g. for
        // u1,u9 where only u1 belongs to the customer, only u1 is removed and the reply reports
        // uids [u1].
        String uids = msg.getString("uids");
        String[] uidArray = uids.split(",");

        JSONObject result = new JSONObject();
        JSONArray sucUids = new JSONArray();
        if(uidArray.length > 0){
            String customerId = msg.getString("customer_id");
            Set<String> custUsers = userSessionService.getUserIdsByCustId(customerId);
            for(int i = 0; i < uidArray.length; i++){
                // A customer with no user set kicks nobody.
                if(custUsers == null || !custUsers.contains(uidArray[i])){
                    continue;
                }
                UserSession userSession = userSessionService.getUserSession(uidArray[i]);
                // Kept so the notifications below still have each session after it is removed.
                woMap.put(uidArray[i], userSession);
                killConnUser(userSession, customerSession);
                sucUids.add(uidArray[i]);
            }
            result.put("uids", sucUids);
            result.put("success", true);
        }else{
            result.put("success", false);
            result.put("uids", sucUids);
        }
        result.put("type", CustOperateType.kill_user.name());

        // The agent gets the result before any user is notified.
        sendMsgToCustomer(result.toJSONString(), customerSession);

        // Each removed user receives the official session-end text, also saved as a system history
        // entry; skipped uids are logged as expired.
        for (String uid : uidArray) {
            UserSession session = woMap.get(uid);
            if(session != null){
                String msgId = "" + customerSession.getCustomerId() + "-" + "customer" + "-" + uid + "-" + System.currentTimeMillis();
                wChatClient.sendMessage(msgId, uid, session.getCustomerFrom(), CustOfficialMsg.userSessionSuccess(), session.getExtContent());
                messageService.saveHistory("system", uid, uid, session.getGlobalSession(), CustOfficialMsg.userSessionSuccess(), session.getExtContent(), HistoryType.system.getType());
            }else{
                log.error(uid + " session expired");
            }
        }
    }

    /**
     * Marks the dialog userLeavecs before removing the session, then lowers the customer's
     * connection count by one.
     */
    public void killConnUser(UserSession userSession, CustomerSession customerSession) {
        buildUserDialog(userSession, UserSession.SessionStatsStatus.userLeavecs, null, null);
        userSessionService.remUserSession(userSession);
        customerChannelService.updateCustomerConnCount(customerSession, -1);
    }

    private void custLeave(JSONObject reqMsg){
        // Uses the customer_id set from the channel, applies custLeave to that customer and
        // acknowledges with success true.
        String customerId = reqMsg.getString("customer_id");
        CustomerSession session = customerChannelService.getCustomerById(customerId);

        customerChannelService.custLeave(session);

        JSONObject jb = new JSONObject();
        jb.put("customer_id", customerId);
        jb.put("success", true);
        jb.put("type", CustOperateType.leavecs.name());
        sendMsgToCustomer(jb.toJSONString(), session);
    }

    private void custOnline(JSONObject reqMsg){
        // Same flow as custLeave, but calls custOnline and acknowledges with type online.
        String customerId = reqMsg.getString("customer_id");
        CustomerSession session = customerChannelService.getCustomerById(customerId);

        customerChannelService.custOnline(session);

        JSONObject jb = new JSONObject();
        jb.put("customer_id", customerId);
        jb.put("success", true);
        jb.put("type", CustOperateType.online.name());
        sendMsgToCustomer(jb.toJSONString(), session);
    }

    private void custOffLine(JSONObject reqMsg){
        String customerId = reqMsg.getString("customer_id");
        // Going offline is handled exactly like a dropped connection.
        custDisConnect(customerId);
    }

    /**
     * 客服断线处理
     * @param customerId
     */
    @Override
    public void custDisConnect(String customerId){

        // The customer is removed before its users are looked up and reassigned.
        customerChannelService.remCustByCustId(customerId);

        Set<UserSession> userSessions = userSessionService.getUserSessionByCustId(customerId);

        for (UserSession userSession : userSessions) {
            // allotCustomer picks a replacement for each user from their id and source uid; null
            // means none is available.
            CustomerSession customerSession = customerChannelService.allotCustomer(userSession.getUserId(), userSession.getCustomerFrom());

            //没有可用的客服，断开用户连接
            if(customerSession == null){
                // With no replacement, the user is told no customer can answer, the session is
                // removed by user id, and the dialog is recorded as userLeavecs.
                wChatClient.sendMessage("", userSession.getUserId(), userSession.getCustomerFrom(), CustOfficialMsg.noCustomerAnswer(), userSession.getExtContent());
                userSessionService.remUserSession(userSession.getUserId());
                buildUserDialog(userSession, UserSession.SessionStatsStatus.userLeavecs, null, null);
                continue;
            }else{
                //重置客服ID、类型
                userSession.setCustType(CustType.HUMAN.name());
                // Moves the user from the old customer's id set to the new customer before
                // robotTransCustomer takes the updated session.
                userSessionService.getUserIdsByCustId(customerId).remove(userSession.getUserId());
                userSession.setCustomerId(customerSession.getCustomerId());
                userSessionService.robotTransCustomer(userSession);

                //告知客服端新用户连接
                JSONObject jb = new JSONObject();
                jb.put("type", CustOperateType.entercs.name());
                jb.put("content", CustOfficialMsg.getUserConnCustMsg(userSession.getUserId()));
                jb.put("from", userSession.getUserId());
                jb.put("to", userSession.getCustomerId());

                // With no ext_content, a fixed placeholder avatar, name and the user's uid are
                // sent; otherwise the stored ext_content is parsed as JSON.
                if(StringUtils.isBlank(userSession.getExtContent())){
                    JSONObject avatar = new JSONObject();
                    avatar.put("pic", "http://v1.qzone.cc/avatar/201401/17/14/10/52d8c966e1d74080.jpg%21200x200.jpg");
                    avatar.put("name", "小熊");
                    avatar.put("uid", userSession.getUserId());
                    jb.put("ext_content", avatar);
                }else{
                    jb.put("ext_content", JSONObject.parseObject(userSession.getExtContent()));
                }

                sendMsgToCustomer(jb.toJSONString(), customerSession);
                //告知微米用户连接客服
                String msgId = "" + customerSession.getCustomerId() + "customer" + userSession.getUserId();
                // The user is told about the transfer, and the same text is saved as a system
                // history entry.
                wChatClient.sendMessage(msgId, userSession.getUserId(), userSession.getCustomerFrom(), "当前客服不在线，已为您转接客服", userSession.getExtContent());
                messageService.saveHistory("system", userSession.getUserId(), userSession.getUserId(), userSession.getGlobalSession(), "当前客服不在线，已为您转接客服", userSession.getExtContent(), HistoryType.system.getType());
            }
        }
    }

    public void wsHeartBeat(JSONObject reqMsg){
        // Answers a heartbeat by echoing customer_id with success true; no session state changes.
        String customerId = reqMsg.getString("customer_id");
        CustomerSession session = customerChannelService.getCustomerById(customerId);

        JSONObject jb = new JSONObject();
        jb.put("customer_id", customerId);
        jb.put("success", true);
        jb.put("type", CustOperateType.heartBeat.name());
        sendMsgToCustomer(jb.toJSONString(), session);
    }
}
