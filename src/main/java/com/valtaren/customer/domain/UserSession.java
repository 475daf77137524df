/*
 * Per-user chat session: it records which customer or robot serves the user, the token and type,
 * the whole-conversation and segment session ids, the source uid and extra content. It also
 * carries a SessionStatsBase dialog of timing and flag statistics. The is* checks let callers pick
 * a handler from custType.
 */
package com.valtaren.customer.domain;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.constant.CustType;
import com.valtaren.data.po.Dialog;

public class UserSession {

    /**
     * Stages passed to dialog statistics building, e.g. custToUser after a customer reply and
     * userLeavecs when a user is kicked or loses their customer.
     */
    public enum SessionStatsStatus {
        firstBuild,
        userToCust,
        custToUser,
        userLeavecs,
        custTransfer
    }

    private String customerId;

    //机器人id
    private String robotId;
    private String userId;

    private String token;

    private String custType;

    /**
     * Non-static inner class, so each instance belongs to an enclosing UserSession; its fields are
     * public, start at zero or false, and have no accessors.
     */
    public class SessionStatsBase extends Dialog {
        //最后信息接收时间
        public long lastReceiveMsgTime = 0;

        //最后信息发送时间
        public long lastSendMsgTime = 0;

        public boolean timeOutNotice = false;

        public long connectTime = 0;

        public long sendMsgTime = 0;

        public long receiveMsgTime = 0;

        public boolean userSendFlag = false;

        public boolean custFirstReceFlag = false;

        public boolean custReceFlag = false;
    }

    public SessionStatsBase dialog;

    private String extContent;
    //一次会话Id
    private String globalSession;
    //分段session Id
    private String partSession;

    private String customerFromUid;

    private JSONObject from;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getRobotId() {
        return robotId;
    }

    public void setRobotId(String robotId) {
        this.robotId = robotId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCustType() {
        return custType;
    }

    public void setCustType(String custType) {
        this.custType = custType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getExtContent() {
        return extContent;
    }

    public void setExtContent(String extContent) {
        this.extContent = extContent;
    }

    public String getGlobalSession() {
        return globalSession;
    }

    public void setGlobalSession(String globalSession) {
        this.globalSession = globalSession;
    }

    public String getPartSession() {
        return partSession;
    }

    public void setPartSession(String partSession) {
        this.partSession = partSession;
    }

    /**
     * These accessors read and write customerFromUid although their names say customerFrom.
     */
    public String getCustomerFrom() {
        return customerFromUid;
    }

    public void setCustomerFrom(String customerFrom) {
        customerFromUid = customerFrom;
    }

    public JSONObject getFrom() {
        return from;
    }

    public void setFrom(JSONObject from) {
        this.from = from;
    }

    /**
     * Compares custType with the enum constant's name, so a null or differently cased custType
     * makes isRobot, isHuman and isNote all false.
     */
    public boolean isRobot(){
        if(CustType.ROBOT.name().equals(custType)){
            return true;
        }
        return false;
    }

    public boolean isHuman(){
        if(CustType.HUMAN.name().equals(custType)){
            return true;
        }
        return false;
    }

    public boolean isNote(){
        if(CustType.NOTE.name().equals(custType)){
            return true;
        }
        return false;
    }
}
