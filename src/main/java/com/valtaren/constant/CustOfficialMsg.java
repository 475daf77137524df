/*
 * Supplies the fixed Chinese text that the customer service system sends to users and agents. The
 * getUser* helpers append a hyphen and the user id to a notice, so getUserLeaveCustMsg("42")
 * yields the leave notice followed by -42. The other builders each make a new fastjson object with
 * type set to text, the message under content, and data_id set to DataIdEnum.system's type. They
 * then return it as a JSON string.
 */
package com.valtaren.constant;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.wchat.message.DataIdEnum;

public class CustOfficialMsg {

    public static final String USER_SESSION_SUCCESS = "本次人工服务已结束，感谢您的来访";
    public static final String NOTE_MESSAGE_REPLY = "已收到您的留言，我们会尽快联系您";
    private static final String userConnCustMsg = "您有新用户接入";
    private static final String userKeepUpConnCustMsg = "您有用户重新接入";
    private static final String userLeaveCustMsg = "您有用户离开";
    public static final String transCustMsg = "当前客服不在线，已为您转接客服";

    public static String getUserConnCustMsg(String userId) {
        return userConnCustMsg + "-" + userId;
    }

    public static String getUserKeepUpConnCustMsg(String userId) {
        return userKeepUpConnCustMsg + "-" + userId;
    }

    public static String getUserLeaveCustMsg(String userId) {
        return userLeaveCustMsg + "-" + userId;
    }

    /**
     * Inserts the agent's nick into the welcome sentence; userFirstConnCustAnswer sends this same
     * text wrapped as a system JSON message.
     */
    public static String getUserConnCustReceiveMsg(String nick) {
        return "欢迎咨询星辰客服，本次由客服" + nick + "为您解答";
    }

    /**
     * Out-of-hours notice asking the user to leave a message.
     */
    public static String noCustomerAnswer() {
        JSONObject noCustContent = new JSONObject();
        noCustContent.put("type", "text");
        noCustContent.put("content", "下班时间请留言");
        noCustContent.put("data_id", DataIdEnum.system.getType());
        return noCustContent.toJSONString();
    }

    /**
     * Warns that the session will end after one minute without a reply;
     * userTimeOutAndRemoveSession carries the notice for when it has ended.
     */
    public static String userTimeOut() {
        JSONObject noCustContent = new JSONObject();
        noCustContent.put("type", "text");
        noCustContent.put("content", "您好，请问有什么可以帮您的呢？如果没有问题，会话将在1分钟后结束哦。");
        noCustContent.put("data_id", DataIdEnum.system.getType());
        return noCustContent.toJSONString();
    }

    public static String userTimeOutAndRemoveSession() {
        JSONObject noCustContent = new JSONObject();
        noCustContent.put("type", "text");
        noCustContent.put("content", "由于您长时间未回复，本次会话已结束");
        noCustContent.put("data_id", DataIdEnum.system.getType());
        return noCustContent.toJSONString();
    }

    public static String userFirstConnCustAnswer(String nick) {
        JSONObject noCustContent = new JSONObject();
        noCustContent.put("type", "text");
        noCustContent.put("content", getUserConnCustReceiveMsg(nick));
        noCustContent.put("data_id", DataIdEnum.system.getType());
        return noCustContent.toJSONString();
    }

    public static String userSessionSuccess() {
        JSONObject noCustContent = new JSONObject();
        noCustContent.put("type", "text");
        noCustContent.put("content", USER_SESSION_SUCCESS);
        noCustContent.put("data_id", DataIdEnum.system.getType());
        return noCustContent.toJSONString();
    }

    public static String noteMessageReply() {
        JSONObject noCustContent = new JSONObject();
        noCustContent.put("type", "text");
        noCustContent.put("content", NOTE_MESSAGE_REPLY);
        noCustContent.put("data_id", DataIdEnum.system.getType());
        return noCustContent.toJSONString();
    }
}
