/*
 * Shared base for packet handlers; wChatStore and managerCenter start null and are set by
 * ResponseProcessor.setupHandlers before any handle call.
 */
package com.valtaren.wchat.handler;

import com.valtaren.wchat.util.ManagerCenter;
import com.valtaren.wchat.util.WChatStore;

import org.apache.log4j.Logger;

abstract class BasicRespHandler implements ResponseHandler {

	protected static final Logger logger = Logger.getLogger(BasicRespHandler.class);

	protected WChatStore wChatStore = null;
	protected ManagerCenter managerCenter = null;

}
