/*
 * Thrift server-side handler for the Notify service; it keeps the WChatService passed to its
 * constructor in weSync, and Notify.Iface declares send, taking a target uid and a byte buffer,
 * and sendSimple, taking plain text.
 */
package com.valtaren.notify.service.rpc.handler;

import com.valtaren.notify.service.WChatService;
import com.valtaren.notify.service.rpc.Notify;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class NotifyHandler implements Notify.Iface {
	private final static Logger log = Logger.getLogger(NotifyHandler.class);

	private WChatService weSync = null;

	public NotifyHandler(WChatService wesync) {
		this.weSync = wesync;
	}

	
	@Override
	public void send(final String touid, final ByteBuffer noticebb) throws TException {
		
	}

	@Override
	public void sendSimple(String text) throws TException {
		
	}

}
