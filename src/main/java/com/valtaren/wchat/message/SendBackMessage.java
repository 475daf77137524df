/*
 * Send receipt with client tag, server message id and send time; the fixed serialVersionUID keeps
 * Java deserialization matching this class.
 */
package com.valtaren.wchat.message;

import java.io.Serializable;

public class SendBackMessage implements Serializable {
	public String withtag;
	public String serverMsgId;
	public long sendbacktime = 0; // 消息发送到服务器的时间

	/**
	 * Leaves sendbacktime at 0.
	 */
	public SendBackMessage() {
	}

	public SendBackMessage(String withtag, String serverMsgId,long sendbacktime) {
		this.withtag = withtag;
		this.serverMsgId = serverMsgId;
		this.sendbacktime = sendbacktime;
	}

	private static final long serialVersionUID = -140446148438338334L;
}
