/*
 * Plain bean holding an agent's id, nickname and group id. CustomerServiceImpl fills it from the
 * sign-in answer, writes it as JSON and encrypts that JSON into the login token.
 */
package com.valtaren.customer.domain;

/**
 * The agent profile that the login token carries as JSON.
 */
public class CustomerInfo {

    private String customerId;

    private String nickname;

    private Long groupId;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }
}
