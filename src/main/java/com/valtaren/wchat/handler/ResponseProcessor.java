/*
 * Dispatches each received WeimiPacket to a ResponseHandler chosen by a string command. process
 * checks the packet code first: 901 restarts the auth handshake and 902 or 903 mark auth as
 * lapsed, and both return at once. Other codes, including 303 and 304, go on to routing by sort
 * and callbackId. Handshake packets and some wchat callbacks are queued on the store's
 * syncBlockingQ instead of being handled here. All handlers share the ManagerCenter and WChatStore
 * given to the constructor.
 */
package com.valtaren.wchat.handler;

import com.valtaren.wchat.protocol.Weimi;
import com.valtaren.wchat.protocol.WeimiSort;
import com.valtaren.wchat.util.ManagerCenter;
import com.valtaren.wchat.util.WChatStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ResponseProcessor {
    private static final Logger logger = Logger
            .getLogger(ResponseProcessor.class);

    private final WChatStore wChatStore;

    protected final ManagerCenter managerCenter;

    private Map<String, ResponseHandler> handlers = new ConcurrentHashMap<String, ResponseHandler>();

    public ResponseProcessor(ManagerCenter managerCenter, WChatStore wChatStore) {
        this.managerCenter = managerCenter;
        this.wChatStore = wChatStore;
        // Runs after both fields are set, since it copies them into each handler.
        setupHandlers();
    }

    /**
     * 设置消息处理器
     */
    private void setupHandlers() {
        // Keys are command strings; the sort and callbackId checks in process decide which key to
        // ask for.
        handlers.put("1", new ActiveRespHandler());
        handlers.put("7", new SyncRespHandler());
        handlers.put("14", new GetItemUnreadRespHandler());
        handlers.put("5", new MAuthRespHandler());
        handlers.put("6", new AuthLapseHandler());
        handlers.put("11", new RecvNoticeHandler());
        // the fallback of getHandler: a packet that no handler takes is logged and dropped
        handlers.put("Unknown", packet -> logger.warn("no handler for sort=" + packet.getSort() + " callbackId=" + packet.getCallbackId()));

        for (Map.Entry<String, ResponseHandler> entry : handlers.entrySet()) {
            ResponseHandler handler = entry.getValue();

            // Only BasicRespHandler subclasses get the shared objects; the Unknown lambda needs
            // neither.
            if (handler instanceof BasicRespHandler) {
                ((BasicRespHandler) handler).managerCenter = managerCenter;
                ((BasicRespHandler) handler).wChatStore = wChatStore;
            }
        }
    }

    /**
     * 根据命令获取对应的handler
     * 
     * @param command
     */
    private ResponseHandler getHandler(String command) {
        ResponseHandler handler = handlers.get(command);
        logger.debug("getHandler " + command + " " + handler);
        // Because "Unknown" is always registered, callers get a non-null handler for any command.
        if (null == handler) {
            // 未找到对应的handler，返回默认处理方式
            return handlers.get("Unknown");
        }
        return handler;
    }

    /**
     * 根据code、sort和callbackid选择对应的handler，进行消息处理
     * 
     * @param meyouPacket
     */
    public void process(Weimi.WeimiPacket meyouPacket) {

        logger.debug("begin to deal packet code=" + meyouPacket.getCode()
                + " sort=" + meyouPacket.getSort());

        ResponseHandler handler = null;
        if (901 == meyouPacket.getCode()) {
            // 收到该code后重新发起认证握手
            handler = getHandler("5");
            handler.handle(meyouPacket);
            return;
        } else if (902 == meyouPacket.getCode()
                || 903 == meyouPacket.getCode()) {
            // 认证失效，标记为未认证
            handler = getHandler("6");
            handler.handle(meyouPacket);
            return;
        } else if (303 == meyouPacket.getCode()) {
            // gw 通知
        } else if (304 == meyouPacket.getCode()) {
            // wesync通知
        }

        String callbackId = meyouPacket.getCallbackId();

        // A packet without a callbackId is logged and dropped before the sort switch.
        if(null == callbackId){
        	logger.error("callbackId == null");
        	return;
        }

        int sort = meyouPacket.getSort();
        switch (sort) {

        case WeimiSort.heartbeat:
            // Callback "1" is a heartbeat reply, which cancels its pending timer through
            // ActiveRespHandler.
            if ("1".equals(callbackId)) {
                handler = getHandler("1");
                // 处理hba
                handler.handle(meyouPacket);
            }
            // 判断token是否可用
            String token = meyouPacket.getText();
            // The packet text counts as a token only when longer than five characters, so "abcde"
            // is ignored and "abcdef" is stored.
            if (null != token && token.length() > 5)
                managerCenter.setToken(token);
            break;
        case WeimiSort.wchat:
            // 根据callbackid判断处理方式
            if ("".equals(callbackId)) {
                // An empty callbackId marks an unread-count reply.
                handler = getHandler("14");
                handler.handle(meyouPacket);
            } else if (!"8".equals(callbackId) && !"9".equals(callbackId)
                    && !"10".equals(callbackId) && !"13".equals(callbackId)) {
                // Of these ids only "7" and "14" have registered handlers; "15", "16" and "17"
                // reach the Unknown fallback.
                if ("7".equals(callbackId) || "14".equals(callbackId)
                        || "15".equals(callbackId) || "16".equals(callbackId)
                        || "17".equals(callbackId)) {
                    // 根据callbackid获取对应的handler进行处理
                	handler = getHandler(callbackId);
                    handler.handle(meyouPacket);
                } else if ("18".equals(callbackId)) {
                    logger.debug("Receive the NoticeMessage callbackId!");
                } else {
                    logger.error("the callbackId belong wchat is unknown");
                }
            }else{
            	// Callbacks "8", "9", "10" and "13" are queued on syncBlockingQ.
            	wChatStore.syncBlockingQ.add(meyouPacket);
            }
            break;
        case WeimiSort.handshake:
            // 放入同步队列，以后再处理
            wChatStore.syncBlockingQ.add(meyouPacket);
            break;
        case WeimiSort.notice:
            // 消息通知
            handler = getHandler("11");
            handler.handle(meyouPacket);
            break;
        case WeimiSort.contact:
            // No handler is registered under "19", so contact and appproxy packets go to the
            // Unknown fallback and are only logged.
            handler = getHandler("19");
            handler.handle(meyouPacket);
            break;
        case WeimiSort.appproxy:
            handler = getHandler("19");
            handler.handle(meyouPacket);
            break;
        default:
            break;
        }
    }

}
