/*
 * Maps one log_online row, a status period of an agent on one WebSocket channel. A period is
 * written when the agent connects or changes status, and its duration is filled in when the next
 * one starts. The mapping annotations sit on the getters.
 */
package com.valtaren.data.po;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * log_online: One status period of an agent: uid is the agent, session the WebSocket channel id, duration in seconds.
 */
@Table(name = "log_online")
public class Online {
    private Long id;
    private String uid;
    /**
     * A string code; the tests read "1" for an agent online and "3" after leavecs.
     */
    private String status;
    /**
     * Holds the channel id's long text, which the tests use to find an agent's periods.
     */
    private String session;
    /**
     * A long, unlike the int times of Dialog; the tests see a period moved back 90 s close as 90,
     * while a new period starts at 0.
     */
    private long duration;
    private Date createTime;
    private Date updateTime;

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "uid")
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Column(name = "status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Column(name = "session")
    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    @Column(name = "duration")
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Column(name = "create_time")
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Column(name = "update_time")
    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
