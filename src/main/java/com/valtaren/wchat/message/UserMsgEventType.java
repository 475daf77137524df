/*
 * User entry events: entering customer service is 0, leaving is 1.
 */
package com.valtaren.wchat.message;

public enum UserMsgEventType {
	/**
	 * 用户入口事件类型
	 */
	entercs(0), leavecs(1);

	private int type;

	private UserMsgEventType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
