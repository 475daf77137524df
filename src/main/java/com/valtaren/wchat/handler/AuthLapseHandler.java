/*
 * Logs that authentication has lapsed and marks ManagerCenter as not authenticated.
 */
package com.valtaren.wchat.handler;

import com.valtaren.wchat.protocol.Weimi;

class AuthLapseHandler extends BasicRespHandler {
	@Override
	public void handle(Weimi.WeimiPacket meyouPacket) {
		logger.error("authentication lapse notify");
		managerCenter.setAuthed(false);
	}
}
