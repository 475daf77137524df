/*
 * Maps one row of log_dialog: who talked (origin and uid), the session wo, how the dialog closed,
 * its reply timings, its message counts and its start and end times. The mapping annotations sit
 * on the getters, so columns are bound through the properties rather than the fields, and a new
 * column needs a getter and setter pair with @Column. Counts and times are primitive ints, so a
 * value never set reads back as 0, not null.
 */
package com.valtaren.data.po;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * log_dialog: One dialog between a user (origin) and an agent (uid) in session wo; times in seconds.
 */
@Table(name = "log_dialog")
public class Dialog {
    private Long id;
    /**
     * Seconds to the agent's first reply. In AgentJobsTest.replyTextAndImage the user's message
     * time is moved back 3000 ms, so this, response_time and max_response_time all come out as 3.
     */
    private int firstResponseTime;
    private int responseTime;
    /**
     * In that same dialog the agent sends two replies, and this count reads 2.
     */
    private int responseCount;
    private int maxResponseTime;
    private int duration;
    private String origin;
    /**
     * The column is named from, an SQL keyword, so hand-written queries must quote it, as the
     * tests do with backquotes.
     */
    private String from;
    private String uid;
    private String wo;
    private String closeType;
    /**
     * Counts both sides: one user message plus two agent replies give 3 in the test above.
     */
    private int msgCount;
    /**
     * Despite its name this is a count: the getter maps it to agent_msg_count, which reads 2 after
     * two agent replies.
     */
    private int agentMsgContent;
    /**
     * Flags kept as strings, not booleans.
     */
    private String isIn;
    private String isOut;
    private Date createTime;
    private Date endTime;

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "first_response_time")
    public int getFirstResponseTime() {
        return firstResponseTime;
    }

    public void setFirstResponseTime(int firstResponseTime) {
        this.firstResponseTime = firstResponseTime;
    }

    @Column(name = "response_time")
    public int getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(int responseTime) {
        this.responseTime = responseTime;
    }

    @Column(name = "response_count")
    public int getResponseCount() {
        return responseCount;
    }

    public void setResponseCount(int responseCount) {
        this.responseCount = responseCount;
    }

    @Column(name = "max_response_time")
    public int getMaxResponseTime() {
        return maxResponseTime;
    }

    public void setMaxResponseTime(int maxResponseTime) {
        this.maxResponseTime = maxResponseTime;
    }

    @Column(name = "duration")
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Column(name = "origin")
    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    @Column(name = "from")
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @Column(name = "uid")
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Column(name = "wo")
    public String getWo() {
        return wo;
    }

    public void setWo(String wo) {
        this.wo = wo;
    }

    @Column(name = "close_type")
    public String getCloseType() {
        return closeType;
    }

    public void setCloseType(String closeType) {
        this.closeType = closeType;
    }

    @Column(name = "msg_count")
    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    @Column(name = "agent_msg_count")
    public int getAgentMsgContent() {
        return agentMsgContent;
    }

    public void setAgentMsgContent(int agentMsgContent) {
        this.agentMsgContent = agentMsgContent;
    }

    @Column(name = "is_in")
    public String getIsIn() {
        return isIn;
    }

    public void setIsIn(String isIn) {
        this.isIn = isIn;
    }

    @Column(name = "is_out")
    public String getIsOut() {
        return isOut;
    }

    public void setIsOut(String isOut) {
        this.isOut = isOut;
    }

    @Column(name = "create_time")
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Column(name = "end_time")
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
