/*
 * Mutable record of one connected agent: its Netty channel, a numeric status taken from
 * CustStatus, when that status began, the token and the profile decoded from it.
 */
package com.valtaren.customer.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.netty.channel.Channel;

import java.util.Date;

/**
 * One connected agent: its WebSocket channel, status and the profile from its login token.
 */
public class CustomerSession {

    /**
     * Status codes kept in the session's int field through getStatus(): ON_LINE is 1, OFF_LINE is
     * 2, LEAVE is 3.
     */
    public enum CustStatus {
        ON_LINE(1), OFF_LINE(2), LEAVE(3);

        private int status;

        private CustStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    private String customerId;

    private Long groupId;

    private Channel channel;

    private int connectUserCount;

    private String token;

    /**
     * Holds a CustStatus code such as 1 for ON_LINE, not the enum itself.
     */
    private int status;

    // start of the current status period
    private Date updateTime = new Date();

    /**
     * Defaults to the time the session object was built until a setter replaces it.
     */
    private CustomerInfo customerInfo;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    /**
     * Kept out of Jackson output, since a live channel is not data that can be written as JSON.
     */
    @JsonIgnore
    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public int getConnectUserCount() {
        return connectUserCount;
    }

    public void setConnectUserCount(int connectUserCount) {
        this.connectUserCount = connectUserCount;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public CustomerInfo getCustomerInfo() {
        return customerInfo;
    }

    public void setCustomerInfo(CustomerInfo customerInfo) {
        this.customerInfo = customerInfo;
    }
}
