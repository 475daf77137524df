/*
 * Spring service that runs several chat accounts and routes outgoing messages to them by sender
 * uid. start builds one WChatClient per udid and logs each in, keeping the successful ones in
 * chatClientMap keyed by the uid they logged in as. Every client's incoming notices are passed to
 * UserMsgCoreServer.handler. The send methods look the sender up in that map, and stop, run before
 * the bean is destroyed, calls exit on each stored client.
 */
package com.valtaren.wchat.client;

import com.valtaren.customer.server.UserMsgCoreServer;
import com.valtaren.customer.service.MessageService;
import com.valtaren.wchat.message.WeimiNotice;
import com.valtaren.wchat.protocol.MetaMessageType;
import com.valtaren.wchat.util.ManagerCenter;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("wChatClientManager")
public class WChatClientManager {
	private static final Logger logger = Logger.getLogger(WChatClientManager.class);

	@Resource
	private MessageService messageService;
	
	@Value("${valtaren.api.clientid}")
	private String clientIdDefault;
	
	@Value("${valtaren.api.secret}")
	private String clientSecretDefault;
	
	@Value("${valtaren.gw.host}")
	private String GW_HOST;

	@Value("${valtaren.api.server}")
	private String API_SERVER;
	
	@Value("${valtaren.gw.udid}")
	private String udid;
	
	@Autowired
	private UserMsgCoreServer userMsgCoreServer;

	private Map<String, WChatClient> chatClientMap = new HashMap<>();

	
	public void start(){
		// The three properties are comma-separated lists matched by position, e.g. udids "a,b"
		// with client ids "c1,c2" pairs a with c1 and b with c2; client ids and secrets need at
		// least as many entries as udids, or indexing throws.
		String[] clientIds = clientIdDefault.split(",");
		String[] clientSecrets = clientSecretDefault.split(",");
		String[] udids = udid.split(",");
		for(int i=0;i<udids.length;i++){
			logger.info("InitMethod : WChatClientManager create a client udid="+udids[i]);
			WChatClient chatClient = new WChatClient(new ManagerCenter.NoticeHandler() {
				@Override
				public void onMessageNotice(String uid, String connid, WeimiNotice notice) {
					userMsgCoreServer.handler(uid, connid, notice);
				}
			});
			// A failed login leaves the client out of the map, so sends from that account are
			// dropped with a "client not found" log.
			if(!chatClient.login(udids[i], clientIds[i], clientSecrets[i], API_SERVER, GW_HOST)){
				logger.error("client login failed");
			}else{
				// A second client that logs in with an existing uid replaces the earlier entry,
				// and stop then no longer reaches the replaced one.
				chatClientMap.put(chatClient.getUid(), chatClient);
			}
		}
	}

	@PreDestroy
	public void stop() {
		logger.info("WChatClientManager exit");
		for (Map.Entry<String, WChatClient> entry : chatClientMap.entrySet()) {
			entry.getValue().exit();
		}
	}

	public void sendMessage(String msgId, String userId, String from, String message, String extMessage) {
		sendMessage(msgId, userId, from, message, extMessage, MetaMessageType.text);
	}

	public void sendMixMessage(String msgId, String userId, String from, String message, String extMessage) {
		sendMessage(msgId, userId, from, message, extMessage, MetaMessageType.mixed);
	}

	public void sendMessage(String msgId, String userId, String from, String message, String extMessage, MetaMessageType type) {
		logger.info("sendImage from " + from + "-" + userId);
		WChatClient chatClient = chatClientMap.get(from);
		if (chatClient != null) {
			chatClient.sendMessage(msgId, userId, message, extMessage, type);
		} else {
			logger.error("client not found " + from);
		}
	}
	
	public void sendImage(String msgId, String fileId, String toId, String from, int fileLengthByte, String filename, String ext, MetaMessageType type){
		logger.info("sendImage from " + from + "-" + toId);
		WChatClient chatClient = chatClientMap.get(from);
		if (chatClient != null) {
			chatClient.sendImage(msgId, fileId, toId, fileLengthByte, filename, ext, type);
		} else {
			logger.error("client not found " + from);
		}
	}
}
