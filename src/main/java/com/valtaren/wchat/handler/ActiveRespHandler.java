/*
 * Handles a heartbeat reply: the callbackId names a timer in tagTimeList, which is cancelled with
 * interruption and removed; unknown tags are ignored.
 */
package com.valtaren.wchat.handler;

import com.valtaren.wchat.protocol.Weimi;

import java.util.concurrent.ScheduledFuture;

class ActiveRespHandler extends BasicRespHandler {
	@Override
	public void handle(Weimi.WeimiPacket meyouPacket) {
		String withtag = meyouPacket.getCallbackId();
		if (wChatStore.tagTimeList.containsKey(withtag)) {
			ScheduledFuture<?> t = wChatStore.tagTimeList.get(withtag);
			t.cancel(true);
			wChatStore.tagTimeList.remove(withtag);
		}
	}
}
