/*
 * Maps one from_source row that ties a user id to the source string it came from. As with the
 * other rows in this package, the annotations sit on the getters, so mapping goes through the
 * properties.
 */
package com.valtaren.data.po;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * from_source: The source a user came from; one row per user.
 */
@Table(name = "from_source")
public class FromSource {
    private Long id;
    private String userId;
    private String fromSource;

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

    @Column(name = "from_source")
    public String getFromSource() {
        return fromSource;
    }

    public void setFromSource(String fromSource) {
        this.fromSource = fromSource;
    }
}
