/*
 * Wraps one ManagerCenter, built around the caller's NoticeHandler, as a single chat account.
 * login must run first: it sets the platform info (the client id and "en"), the gateway host and a
 * fresh AuthToken, and only then asks ManagerCenter to log in. The send methods always use a
 * single conversation. They pass ext as bytes in the platform default charset, or null when ext is
 * null.
 */
package com.valtaren.wchat.client;

import com.valtaren.customer.utils.ImageUtils;
import com.valtaren.wchat.message.ConvType;
import com.valtaren.wchat.protocol.MetaMessageType;
import com.valtaren.wchat.util.ManagerCenter;

import org.apache.log4j.Logger;

public class WChatClient {
	private static final Logger logger = Logger.getLogger(WChatClient.class);
	
	protected ManagerCenter managerCenter;

	public WChatClient(ManagerCenter.NoticeHandler handler) {
		managerCenter = new ManagerCenter(handler);
	}

	boolean login(String udid, String clientIdDefault, String clientSecretDefault, String apiServer, String gwHost) {
		managerCenter.setPlatformInfo(clientIdDefault, "en");
		managerCenter.setServerIp(gwHost);
    	managerCenter.setAuthToken(new AuthToken(apiServer,  udid, clientIdDefault, clientSecretDefault));
		return managerCenter.login();
	}

	void exit() {
		managerCenter.exit();
	}

	public boolean sendMessage(String msgId, String toId, String message, String ext, MetaMessageType type) {
		logger.debug("send " + msgId + " to " + toId + " text=[" + message + "] ext=[" + ext + "]");
		return managerCenter.sendTextUniform(msgId,toId, message, ConvType.single, (ext != null ? ext.getBytes(): null), type );
	}
	
	public boolean sendImage(String msgId, String fileId, String toId, int fileLengthByte, String filename, String ext, MetaMessageType type){
        // The thumbnail is built from fileId before sending and goes to ManagerCenter along with
        // the file id, length and name.
        byte[] thumbnail = ImageUtils.getImageThumb(fileId);
        logger.debug("send image: msgId:"+msgId+" ,fileId :"+fileId+" ,toId:"+toId+" ,fileLengthByte:"+fileLengthByte+" ,filename:"+filename+" ,ext:"+ext+",type:"+type);
        System.out.println("send image: msgId:"+msgId+" ,fileId :"+fileId+" ,toId:"+toId+" ,fileLengthByte:"+fileLengthByte+" ,filename:"+filename+" ,ext:"+ext+",type:"+type);
    	
        return managerCenter.sendImageFid(msgId, fileId, toId, thumbnail, fileLengthByte, filename, ConvType.single, (ext != null ? ext.getBytes(): null), type);
	}
	
	/**
	 * Delegates to ManagerCenter; WChatClientManager uses this value as the client's map key after
	 * login.
	 */
	public String getUid() {
		return managerCenter.getUid();
	}
}
