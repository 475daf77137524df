package com.valtaren.wchat.handler;

import com.valtaren.wchat.protocol.Weimi;
import com.valtaren.wchat.util.MessageEntity;
import com.valtaren.wchat.util.WeimiUtil;

/**
 * Restarts the auth handshake: picks the OAuth or Basic auth type, builds handshake entity "3" and
 * puts it on messageQ. If the put is interrupted, the entity is dropped and the interrupt is kept.
 */
class MAuthRespHandler extends BasicRespHandler {
	@Override
	public void handle(Weimi.WeimiPacket meyouPacket) {
		if (managerCenter.isOauth()) {
			managerCenter.setAuthType("MWOAuth");
		} else {
			managerCenter.setAuthType("MWBasic");
		}
		managerCenter.setAuthHeader(true);
		byte[] entity = WeimiUtil.generateRequestEntityHandshake(managerCenter, "3");
		MessageEntity messageEntity = new MessageEntity(entity);
		logger.debug("MAuthRespHandler processing...");
		try {
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			logger.error("handshake not queued", e);
			Thread.currentThread().interrupt();
		}
	}
}
