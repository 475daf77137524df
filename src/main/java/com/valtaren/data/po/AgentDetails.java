/*
 * Holds one row of the agent_details table: an id, a date, a user id, and integer figures for
 * online time, dialog counts (total, in and out), message counts, and average and maximum
 * first-response time, response time and duration. Column names are set by annotations on the
 * getters, and each setter stores its argument as given, with no checks. When the object is
 * serialized as JSON, the date is written as a day-only string.
 */
package com.valtaren.data.po;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * agent_details 坐席日报表
 */
@Table(name = "agent_details")
public class AgentDetails {
    /**
     * Primitive long, so a record built without setId reports 0 rather than null.
     */
    private long id;
    /**
     * Stored with its full time of day; only the JSON form drops everything below the day.
     */
    private Date createDate;
    private String userId;
    /**
     * Every metric is a primitive int, so a figure that was never set reads as 0, and no field can
     * mark a value as missing.
     */
    private int onlineTime;
    private int dialogNum;
    private int inDialogNum;
    private int outDialogNum;
    private int msgNum;
    private int avgMsgNum;
    private int maxMsgNum;
    private int avgFirstResponseTime;
    private int maxFirstResponseTime;
    private int avgResponseTime;
    private int maxResponseTime;
    private int avgDuration;
    private int maxDuration;

    /**
     * The key mapping sits on the getter, as do all annotations in this class, so a new property
     * should carry its annotations on its getter too.
     */
    @Id
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The day is computed in GMT+8, so an instant near midnight elsewhere can print as another
     * date; for example, 23:00 UTC prints as the following day, since it is already 07:00 there.
     */
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    @Column(name = "create_date")
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Column(name = "user_id")
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Column(name = "online_time")
    public int getOnlineTime() {
        return onlineTime;
    }

    public void setOnlineTime(int onlineTime) {
        this.onlineTime = onlineTime;
    }

    @Column(name = "dialog_num")
    public int getDialogNum() {
        return dialogNum;
    }

    public void setDialogNum(int dialogNum) {
        this.dialogNum = dialogNum;
    }

    @Column(name = "in_dialog_num")
    public int getInDialogNum() {
        return inDialogNum;
    }

    public void setInDialogNum(int inDialogNum) {
        this.inDialogNum = inDialogNum;
    }

    @Column(name = "out_dialog_num")
    public int getOutDialogNum() {
        return outDialogNum;
    }

    public void setOutDialogNum(int outDialogNum) {
        this.outDialogNum = outDialogNum;
    }

    @Column(name = "msg_num")
    public int getMsgNum() {
        return msgNum;
    }

    public void setMsgNum(int msgNum) {
        this.msgNum = msgNum;
    }

    @Column(name = "avg_msg_num")
    public int getAvgMsgNum() {
        return avgMsgNum;
    }

    public void setAvgMsgNum(int avgMsgNum) {
        this.avgMsgNum = avgMsgNum;
    }

    @Column(name = "max_msg_num")
    public int getMaxMsgNum() {
        return maxMsgNum;
    }

    public void setMaxMsgNum(int maxMsgNum) {
        this.maxMsgNum = maxMsgNum;
    }

    @Column(name = "avg_first_response_time")
    public int getAvgFirstResponseTime() {
        return avgFirstResponseTime;
    }

    public void setAvgFirstResponseTime(int avgFirstResponseTime) {
        this.avgFirstResponseTime = avgFirstResponseTime;
    }

    @Column(name = "max_first_response_time")
    public int getMaxFirstResponseTime() {
        return maxFirstResponseTime;
    }

    public void setMaxFirstResponseTime(int maxFirstResponseTime) {
        this.maxFirstResponseTime = maxFirstResponseTime;
    }

    @Column(name = "avg_response_time")
    public int getAvgResponseTime() {
        return avgResponseTime;
    }

    public void setAvgResponseTime(int avgResponseTime) {
        this.avgResponseTime = avgResponseTime;
    }

    @Column(name = "max_response_time")
    public int getMaxResponseTime() {
        return maxResponseTime;
    }

    public void setMaxResponseTime(int maxResponseTime) {
        this.maxResponseTime = maxResponseTime;
    }

    @Column(name = "avg_duration")
    public int getAvgDuration() {
        return avgDuration;
    }

    public void setAvgDuration(int avgDuration) {
        this.avgDuration = avgDuration;
    }

    @Column(name = "max_duration")
    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }
}
