/*
 * Customer service message kinds: text is 0, image is 1.
 */
package com.valtaren.wchat.message;

public enum CustMsgType { 
	/**
	 *客服消息类型
	 */
	text(0), image(1);

	private int type;

	private CustMsgType(int type) {
		this.type = type;
	}
}
