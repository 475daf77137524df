/*
 * Starts the messaging subsystems once Spring has finished refreshing the root application
 * context. The WebSocket server is started first, and if it fails the process ends. Only after it
 * succeeds do the chat client manager, message queue processing, heartbeat processing, the core
 * message server init and user timeout processing start, in that order.
 */
package com.valtaren.init;

import com.valtaren.customer.bootstrap.WebSocketServer;
import com.valtaren.customer.server.UserMsgCoreServer;
import com.valtaren.customer.service.CustHeartProcessService;
import com.valtaren.customer.service.MessageService;
import com.valtaren.customer.service.UserTimeOutProcessService;
import com.valtaren.wchat.client.WChatClientManager;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class InitManagerHandler implements ApplicationListener<ContextRefreshedEvent>{
	private static final Logger log = Logger.getLogger(InitManagerHandler.class);
	
	@Resource
	private WChatClientManager wChatClientManager;
	
	@Resource
	private WebSocketServer webSocketServer;
	
	@Resource
	private MessageService messageService;
	
	@Resource
	private CustHeartProcessService custHeartProcessService;
	
	@Resource
	private UserMsgCoreServer userMsgCoreServer;
	
	@Resource
	private UserTimeOutProcessService userTimeOutProcessService;

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// Child contexts also publish ContextRefreshedEvent, so checking for no parent limits this
		// startup to the root context's event.
		if (event.getApplicationContext().getParent() == null) {
			try {
				// Any exception from start() stops the JVM before any of the later services are
				// started.
				webSocketServer.start();
			} catch (Exception e) {
				e.printStackTrace();
				log.error("Start the nettyServer error, stop server!!!!");
				System.exit(0);
			}
			wChatClientManager.start();
			messageService.executeQueue();
			custHeartProcessService.start();
			userMsgCoreServer.init();
			userTimeOutProcessService.start();
		}
	}
}
