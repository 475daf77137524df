/*
 * Maps one log_note row: the user who left the note, its text, a status string, a customer id and
 * the times it was created and last changed. As elsewhere in this package, the annotations sit on
 * the getters, so mapping goes through the properties.
 */
package com.valtaren.data.po;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * log_note: A message a user left while no agent was online.
 */
@Table(name = "log_note")
public class Note {
    private Long id;
    private String userId;
    private String content;
    /**
     * A free string column; nothing here limits its values.
     */
    private String status;
    private String customerId;
    private Date createTime;
    /**
     * Kept apart from createTime, so a later change can be recorded without losing when the note
     * was left.
     */
    private Date updateTime;

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "user_id")
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Column(name = "content")
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Column(name = "status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Column(name = "customer_id")
    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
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
