/*
 * Maps one log_history row: sender and receiver, the user and session the message belongs to, its
 * content with an ext string beside it, a type code and its creation time. The mapping annotations
 * sit on the getters, so a new column needs a getter and setter pair with @Column.
 */
package com.valtaren.data.po;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * log_history: History record of one message: from, to, the user it belongs to (user_id) and the session it was sent in (wo).
 */
@Table(name = "log_history")
public class History {
    private Long id;
    /**
     * from and to are SQL keywords as column names; queries must quote them, as the tests do with
     * `from`.
     */
    private String from;
    private String to;
    private String userId;
    /**
     * Holds the same session value as log_dialog.wo; the tests check that a reply's wo equals that
     * of its dialog.
     */
    private String wo;
    private String content;
    private String ext;
    /**
     * A string code; the tests find the agent's text reply stored as "1" and count a user's rows
     * of type "2".
     */
    private String type;
    private Date createTime;

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "from")
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @Column(name = "to")
    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    @Column(name = "user_id")
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Column(name = "wo")
    public String getWo() {
        return wo;
    }

    public void setWo(String wo) {
        this.wo = wo;
    }

    @Column(name = "content")
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Column(name = "ext")
    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    @Column(name = "type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Column(name = "create_time")
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
