/*
 * Access party IDs; getType() returns the fixed number, such as 10002 for customer.
 */
package com.valtaren.wchat.message;

/**
 * 接入方ID
 */
public enum DataIdEnum {
	robot(10001), //机器人
	customer(10002), //客服
	system(50001); //系统ID
	
	private int type;

	private DataIdEnum(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

}
