/*
 * Customer service operation kinds numbered 0 to 8 in declaration order, read through getType().
 */
package com.valtaren.wchat.message;

public enum CustOperateType { 
	/**
	 *客服操作类型
	 */
	entercs(0), leavecs(1), message(2), user_list(3),kill_user(4),off_line(5),online(6),heartBeat(7),time_out_user(8);

	private int type;

	private CustOperateType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
