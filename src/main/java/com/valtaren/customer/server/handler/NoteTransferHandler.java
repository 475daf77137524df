/*
 * Handles messages from users whose session is in note mode, where they leave a message instead of
 * chatting live. A text message is saved as a note, and an image file is saved as a JSON note
 * holding full and thumbnail URLs built from configured settings plus the file id. Both cases then
 * send the fixed note reply back through the chat client. A mixed-text event whose params sort is
 * leavecs removes the user's session. Any other notice type, a null session, or a session not in
 * note mode changes nothing.
 */
package com.valtaren.customer.server.handler;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.constant.CustOfficialMsg;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.customer.service.MessageService;
import com.valtaren.customer.service.MsgTransferBase;
import com.valtaren.customer.service.UserSessionService;
import com.valtaren.wchat.client.WChatClientManager;
import com.valtaren.wchat.message.CustMsgType;
import com.valtaren.wchat.message.FileMessage;
import com.valtaren.wchat.message.NoticeType;
import com.valtaren.wchat.message.TextMessage;
import com.valtaren.wchat.message.UserMsgEventType;
import com.valtaren.wchat.message.UserProcessType;
import com.valtaren.wchat.message.WeimiNotice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("noteTransferHandler")
public class NoteTransferHandler extends MsgTransferBase {

	private static Logger log = Logger.getLogger(NoteTransferHandler.class);
	@Autowired
	private WChatClientManager wChatClient;

	@Resource
	private MessageService messageService;
	
	@Value("${bid.api.url}")
	private String bidApiUrl;
	
	@Value("${cust.img.server}")
	private String custImageServer;
	
	@Value("${cust.img.path}")
	private String custImagePath;
	
	@Value("${cust.thumb.path}")
	private String custThumbPath;
	
	@Resource
	private UserSessionService userSessionService;
	
	@Override
	public void process(UserSession session, WeimiNotice notice) {
		// Only note-mode sessions are handled here; anything else is logged and dropped before the
		// notice is read.
		if (session == null || !session.isNote()) {
			log.error("Invalid user");
			return;
		}
		if (notice.getNoticeType() == NoticeType.textmessage) {
			TextMessage msg = (TextMessage) notice.getObject();
			messageService.saveNote(session.getUserId(), msg.text);
			log.info("received note message : " + msg.text);
			// An empty message id is passed, and the same fixed reply is sent for every saved
			// note.
			wChatClient.sendMessage("", session.getUserId(), session.getCustomerFrom(),
					CustOfficialMsg.noteMessageReply(), session.getExtContent());
		} else if (notice.getNoticeType() == NoticeType.filemessage) {

			FileMessage fileMessage = (FileMessage) notice.getObject();
			// A thumbnail of length 0 or 1 counts as missing, and the bundled image is used
			// instead; either way the bytes end up Base64-encoded.
			if (fileMessage.thumbData != null && fileMessage.thumbData.length > 1) {
				fileMessage.thumbData = Base64.encodeBase64(fileMessage.thumbData);
			} else {
				// The fallback image is read from the classpath, re-encoded as JPEG in memory,
				// then Base64-encoded.
				URL url = NoteTransferHandler.class.getClassLoader().getResource("lamp.png");
				try {
					BufferedImage bi = ImageIO.read(url);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageIO.write(bi, "jpg", baos);
					fileMessage.thumbData = Base64.encodeBase64(baos.toByteArray());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			JSONObject content = new JSONObject();
			content.put("type", CustMsgType.image);
			content.put("image_url", custImageServer + custImagePath + fileMessage.fileId);
			content.put("image_thumb", custImageServer + custThumbPath + fileMessage.fileId);
			messageService.saveNote(session.getUserId(), content.toJSONString());
			log.info("received note image : " + content.toJSONString());
			 wChatClient.sendMessage("", session.getUserId(), session.getCustomerFrom(),
			 CustOfficialMsg.noteMessageReply(), session.getExtContent());
		}else if(NoticeType.mixedtextmessage == notice.getNoticeType()) {
			 TextMessage textMessage = (TextMessage)notice.getObject();
	            
	            log.info("wchat client receive message:" + textMessage.text);
	            // The message text must be JSON with a "type" field, and an event must also hold
	            // params.sort.
	            JSONObject msgObj = JSONObject.parseObject(textMessage.text);
	            if(msgObj.getString("type").equals(UserProcessType.event.name())){
	                if(msgObj.getJSONObject("params").getString("sort").equals(UserMsgEventType.leavecs.name())){
	                    //用户离开客服
	                	userSessionService.remUserSession(session.getUserId());
	                }
			
		}
	}

	}

}
