/*
 * Contract for message handlers: subclasses must implement the session-based process, and the
 * userId-and-from overload does nothing unless overridden.
 */
package com.valtaren.customer.service;

import com.valtaren.customer.domain.UserSession;
import com.valtaren.wchat.message.WeimiNotice;

/**
 * 处理这里是 worker的自由性体现点
 */
public  abstract class MsgTransferBase {
    public abstract  void process(UserSession userSession,WeimiNotice notice);
    public  void process(String userId,String from,WeimiNotice notice){}
}
