/*
 * Decodes the notice packet's content as UTF-8 and only writes it to the debug log.
 */
package com.valtaren.wchat.handler;

import com.valtaren.wchat.protocol.Weimi;

class RecvNoticeHandler extends BasicRespHandler {
	@Override
	public void handle(Weimi.WeimiPacket meyouPacket) {
		String content = meyouPacket.getContent().toStringUtf8();
		logger.debug("notice : " + content);
	}
}
