/*
 * Holds one chat client's credentials, connection flags and protocol settings, and drives login
 * and message sending through a WChatStore, an HttpUtil and a WChatUtil, each of which is built
 * with a reference back to this instance. Call setAuthToken before login. login calls connect,
 * which fetches a token, stores the encrypted credentials and runs startConnection.
 * startConnection opens the socket and then performs the handshake in authWChat, which waits on
 * the store's syncBlockingQ for the matching reply. Outgoing messages are queued per folder in the
 * store's sendMeta map and pushed by a folder sync. Incoming notices reach the caller's
 * NoticeHandler through notify.
 */
package com.valtaren.wchat.util;

import com.google.protobuf.ByteString;
import com.valtaren.customer.domain.GlobalUserData;
import com.valtaren.wchat.client.AuthToken;
import com.valtaren.wchat.message.ConvType;
import com.valtaren.wchat.message.WChatException;
import com.valtaren.wchat.message.WeimiNotice;
import com.valtaren.wchat.protocol.FolderID;
import com.valtaren.wchat.protocol.MetaMessageType;
import com.valtaren.wchat.protocol.WChatMessage;
import com.valtaren.wchat.protocol.Weimi;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.TextUtils;
import org.apache.log4j.Logger;

/**
 *连接管理
 */
@SuppressWarnings("deprecation")
public class ManagerCenter {
    private final static Logger logger = Logger.getLogger(ManagerCenter.class);

    //用户名与密码
    private String usernameAndPassword;
    private String uid;
    /**
     * Volatile so a token set on one thread is seen by another thread without locking. In the code
     * here, only the MAuth branch of getAuthHeader reads it.
     */
    private volatile String token;
    /**
     * Holds the RSA-encrypted form of the access token, as stored by setOtoken. getAuthHeader
     * returns it for the OAuth family of auth types.
     */
    private String otoken;
    private String refreshToken;
    // 当前应用协议的版本
    private byte protocolVersion = 10;

    //认证类型：Basic, MBasic, WBasic, MWBasic, OAuth, MOAuth, WOAuth, MWOAuth, MAuth.
    private String authType;
    //标识是否加入认证头
    private boolean authHeader = false;
    private boolean isOauth = false;
    //标识是否已认证
    private volatile boolean authed = false;
    //当前控制连接是否已经连通
    private boolean connected = false;
    /**
     * Set by connectStart and cleared by setConnected. This stops two retries from connecting at
     * the same time; it is read and written only inside synchronized methods.
     */
    private boolean connecting = false;
    private SocketChannel channel = null;
    private int netType = 100;
    /**
     * Slice size in bytes (1024 * 50 = 51200), passed to generatedFileMeta when file messages are
     * built.
     */
    private int sliceSize = 1024 * 50;
    private int metaMaxLength = 1024 * 50;

    private String serverIp = "gw.chat-test.example";

    public void setChannel(SocketChannel channel) {
        this.channel = channel;
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public void putMessage(MessageEntity msg) throws InterruptedException {
        httpUtil.putMessage(msg);
    }

    public boolean sync(String folder) {
        return wchatUtil.sync(folder, null);
    }

    private HttpUtil httpUtil;
    private WChatStore wChatStore;
    private WChatUtil wchatUtil;

    public WChatStore getWChatStore() {
        return wChatStore;
    }

    /*SDK应用层信息 start*/
    public String sdkVersion = "4.0.0";
    public String clientId;
    private String provider;
    private String useragent = "";
    private String language = "";
    /*SDK应用层信息 end*/

    /*heart beat*/
    public HeartBeat heartBeatManager = new HeartBeat();

    String getUsernamePassword() {
        return usernameAndPassword;
    }

    /**
     * Joins the two values as "username:password" before encrypting. An encryption failure is
     * rethrown with code 604, the same code setOtoken uses.
     */
    public void setUsernamePassword(String username, String password) throws WChatException {
        try {
            usernameAndPassword = RsaTool.encryptPassword(username + ":" + password);
        } catch (WChatException e) {
            throw new WChatException(e.getMessage(), e, 604);
        }
    }

    public interface NoticeHandler {
        public void onMessageNotice(String folder, String toUid, WeimiNotice weimiNotice);
    }

    /**
     * Passes the current uid as the recipient. Any exception from the handler is logged and
     * swallowed, so a failing handler cannot break the caller's receive path.
     */
    public void notify(String folderId, WeimiNotice weimiNotice) {
        try {
            messageNotice.onMessageNotice(folderId, uid, weimiNotice);
        } catch (Exception e) {
            logger.warn("process msg to customer error", e);
        }
    }

    /**
     * The three helpers receive this object while it is still being built. The handler field is
     * assigned last.
     */
    public ManagerCenter(NoticeHandler h) {
        wChatStore = new WChatStore(this);
        httpUtil = new HttpUtil(this);
        wchatUtil = new WChatUtil(this);
        this.messageNotice = h;
    }

    private final NoticeHandler messageNotice;


    /*用于登入连接*/
    AuthToken authToken;
    public String authCallbackId = "WOAuthShake";

    public void setAuthToken(AuthToken authToken) {
        this.authToken = authToken;
    }

    public static class AuthResultData implements Serializable {
        private static final long serialVersionUID = 2067142292841229962L;
        public boolean success;
        public String userInfo;

        public AuthResultData() {
        }

        public AuthResultData(boolean success, String userInfo) {
            this.success = success;
            this.userInfo = userInfo;
        }
    }

    /**
     * On success, registers the uid with the global user registry and starts heartbeats. Both
     * steps are skipped when connect fails.
     */
    public boolean login() {
        if (connect(false)) {
            GlobalUserData.Init().addGlobalUser(authToken.uid, null);
            heartBeatManager.add(this, wChatStore);
            return true;
        }
        return false;
    }

    /**
     * Sends a request and blocks until a reply carrying the same callback id arrives. A missing
     * reply gives code 601, a non-200 reply gives 609 and an interrupt gives 608.
     */
    protected Weimi.WeimiPacket syncQueue(MessageEntity messageEntity, String weimiRequestTag, int timeOut) throws WChatException {
        logger.debug("put the auth request in queue ");
        try {
            // Drops stale replies before sending, so a packet left over from an earlier request
            // cannot be taken as this request's answer.
            wChatStore.syncBlockingQ.clear();
            wChatStore.messageQ.put(messageEntity);
        } catch (InterruptedException e) {
            throw new WChatException(weimiRequestTag + "请求被中断", e, 608);
        }
        //等待返回数据
        try {
            Weimi.WeimiPacket weimiPacket;
            do {
                // Each pass waits up to timeOut seconds afresh. When non-matching 200 replies keep
                // arriving, the total wait can therefore exceed timeOut.
                weimiPacket = wChatStore.syncBlockingQ.poll(timeOut, TimeUnit.SECONDS);
                wChatStore.syncBlockingQ.clear();
                if (null == weimiPacket) {
                    throw new WChatException(weimiRequestTag + " timeout", 601);
                } else {
                    int weimiCode = weimiPacket.getCode();
                    // The status code is checked before the callback id, so an error reply to any
                    // request ends the wait with 609.
                    if (200 != weimiCode) {
                        throw new WChatException(weimiRequestTag + " error=" + weimiCode, 609);
                    }
                    String callbackId = weimiPacket.getCallbackId();
                    if (weimiRequestTag.equals(callbackId)) {
                        break;
                    }
                }
            } while (true);
            return weimiPacket;
        } catch (InterruptedException e) {
            throw new WChatException(weimiRequestTag + "回复被中断", e, 608);
        }
    }

    /**
     * Needs authToken to have been set. Every WChatException is logged and turned into false, so
     * callers only see a boolean.
     */
    public boolean connect(boolean reconnection) {
        try {
            if (!authToken.getToken()) {
                logger.error("failed to get token");
                return false;
            }
            logger.info("get token success uid=" + authToken.uid);
            System.out.println("get token success uid=" + authToken.uid);
            setUid(authToken.uid);
            // The access token is encrypted here, and WOAuth is chosen as the auth type. With
            // those settings, getAuthHeader returns the encrypted token and getRefreshToken
            // returns the refresh value.
            setOtoken(authToken.accessToken);
            setRefreshToken("refresh_token");
            setAuthType("WOAuth");
            setOauth(true);
            if (!startConnection(reconnection)) {
                return false;
            }
            return true;
        } catch (WChatException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Sends the handshake under authCallbackId and waits up to 20 seconds for the reply.
     * Authentication counts as done only when the reply carries a non-empty uid.
     */
    public boolean authWChat() throws WChatException {
        byte[] requestEntity = WeimiUtil.generateRequestEntityHandshake(this, authCallbackId);
        MessageEntity messageEntity = new MessageEntity(requestEntity);
        try {
            Weimi.WeimiPacket weimiPacket = syncQueue(messageEntity, authCallbackId, 20);
            if (TextUtils.isEmpty(weimiPacket.getUid())) {
                logger.error("userId is null");
                return false;
            }
            // The uid from the gateway replaces the one taken from the auth token.
            setUid(weimiPacket.getUid());
            logger.info("login gw user is: " + weimiPacket.getUid() + " text=" + weimiPacket.getText());
        } catch (WChatException e) {
            logger.error("Auth failed before foldersync!", e);
            return false;
        }
        // Unread items are fetched before authed is set, so isAuthed stays false until that call
        // returns.
        wchatUtil.getUnreadItem();
        setAuthed(true);
        return true;
    }

    public void exit() {
        heartBeatManager.stopTimer();
        httpUtil.exit();
    }

    /**
     * Synchronized, so concurrent callers run one at a time. When already connected it returns
     * true without reconnecting.
     */
    public synchronized boolean startConnection(boolean retry) {
        if (isConnected()) {
            return connected;
        }
        boolean success = false;
        if (retry) {
            // Only the retry path claims the connecting flag. A retry that finds a connection
            // attempt already in progress returns false at once.
            if (!connectStart()) {
                logger.info("channel connecting");
                return success;
            } else {
                logger.info("channel reconnect start");
            }
        } else {
            logger.info("channel connect start");
        }
        // success reflects the socket connect, then the handshake: false when authWChat fails or throws.
        success = httpUtil.connectServer(new InetSocketAddress(getServerIp(), 9090));
        // The handshake runs only after the socket connect succeeds. The port is fixed at 9090.
        if (success) {
            try {
                success = authWChat();
            } catch (WChatException e) {
                logger.error(e.getMessage(), e);
                success = false;
            }
        }
        logger.info("channel connect " + success);
        // Records the final result and also clears the connecting flag, so a later retry can pass
        // connectStart.
        setConnected(success);
        return success;
    }

    public void clear() {
        usernameAndPassword = null;
    }

    /**
     * @return the serverIp
     */
    public String getServerIp() {
        return serverIp;
    }

    /**
     * @param serverIp the serverIp to set
     */
    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    /**
     * @return the sliceSize
     */
    public int getSliceSize() {
        return sliceSize;
    }

    /**
     * @param sliceSize the sliceSize to set
     */
    public void setSliceSize(int sliceSize) {
        this.sliceSize = sliceSize;
    }


    public int getMetaMaxLength() {
        return metaMaxLength;
    }


    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPlatformInfo(String id, String lang) {
        this.clientId = id;
        // The user agent is built from sdkVersion and fixed text, so the id and language arguments
        // do not change it.
        this.useragent = sdkVersion + "-" + "1.0" + "-" + "udid" + "-" + "gwclient" + "-" + "textChannel";
        this.language = lang;
    }

    public String getUseragent() {
        return useragent;
    }

    public String getLanguage() {
        return language;
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }


    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    String getOtoken() {
        return otoken;
    }

    /**
     * Encrypts the given token with RsaTool. A failure is rethrown with code 604.
     */
    public void setOtoken(String otokenEncode) throws WChatException {
        try {
            this.otoken = RsaTool.encryptPassword(otokenEncode);
        } catch (WChatException e) {
            throw new WChatException(e.getMessage(), e, 604);
        }
    }

    //获取认证头的值
    public String getAuthHeader() {
        // The choice goes by prefix, in order: MAuth gives the token, the Basic family gives the
        // encrypted user:password and the OAuth family gives otoken. For example, "WOAuth" matches
        // the third branch. A null or unmatched type gives null, and getHandshakeReq then sends no
        // authorization header.
        String value = null;
        if (authType != null) {
            if (authType.startsWith("MAuth")) {
                value = getToken();
            } else if (authType.startsWith("Basic") || authType.startsWith("MBasic") || authType.startsWith("WBasic") || authType.startsWith("MWBasic")) {
                value = getUsernamePassword();
            } else if (authType.startsWith("OAuth") || authType.startsWith("MOAuth") || authType.startsWith("WOAuth") || authType.startsWith("MWOAuth")) {
                value = getOtoken();
            }
        }
        return value;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Returns the refresh token only for OAuth-family auth types; for every other type it returns
     * null.
     */
    public String getRefreshToken() {
        String value = null;
        if (authType != null) {
            if (authType.startsWith("OAuth") || authType.startsWith("MOAuth") || authType.startsWith("WOAuth") || authType.startsWith("MWOAuth")) {
                value = refreshToken;
            }
        }
        return value;

    }

    public boolean isAuthHeader() {
        return authHeader;
    }

    public void setAuthHeader(boolean authHeader) {
        this.authHeader = authHeader;
    }


    public synchronized boolean isConnected() {
        return this.connected;
    }

    /**
     * Atomically claims the connecting flag. It returns true only when the client is neither
     * connecting nor connected.
     */
    public synchronized boolean connectStart() {
        if (!connecting && !connected) {
            logger.info("setConnecting");
            connecting = true;
            return true;
        } else {
            return false;
        }
    }

    public synchronized void setConnected(boolean connected) {
        logger.info("setConnected " + connected);
        this.connecting = false;
        this.connected = connected;
    }

    public boolean isAuthed() {
        return authed;
    }

    public void setAuthed(boolean authed) {
        this.authed = authed;
    }

    public int getNetType() {
        return netType;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }


    public boolean isOauth() {
        return isOauth;
    }

    public void setOauth(boolean isOauth) {
        this.isOauth = isOauth;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }


    /*http attribute start*/

    protected Weimi.HttpReq.Builder getHandshakeReq() {
        // Headers are added in a fixed order. The authorization value is "<authType> <header
        // value>"; for example, "WOAuth" followed by the encrypted token. Each optional header is
        // skipped when its value is null.
        Weimi.HttpReq.Builder httpReq = Weimi.HttpReq.newBuilder();
        if (getAuthType() != null && getAuthHeader() != null) {
            httpReq.addHeaders(Weimi.Attribute.newBuilder()
                    .setName(ByteString.copyFromUtf8("authorization"))
                    .setValue(ByteString.copyFromUtf8(getAuthType() + " " + getAuthHeader())));
        }
        if (getUseragent() != null) {
            httpReq.addHeaders(Weimi.Attribute.newBuilder()
                    .setName(ByteString.copyFromUtf8("X-WVersion"))
                    .setValue(ByteString.copyFromUtf8(getUseragent())));
        }
        if (getLanguage() != null) {
            httpReq.addHeaders(Weimi.Attribute.newBuilder()
                    .setName(ByteString.copyFromUtf8("Accept-Language"))
                    .setValue(ByteString.copyFromUtf8(getLanguage())));
        }

        //refresh_token
        if (getRefreshToken() != null) {
            httpReq.addHeaders(Weimi.Attribute.newBuilder()
                    .setName(ByteString.copyFromUtf8("Refresh-Token"))
                    .setValue(ByteString.copyFromUtf8(getRefreshToken())));
        }

        if (clientId != null) {
            httpReq.addHeaders(Weimi.Attribute.newBuilder()
                    .setName(ByteString.copyFromUtf8("X-Client-ID"))
                    .setValue(ByteString.copyFromUtf8(clientId)));
        }
        // X-Provider is always sent; it falls back to "weimi" when no provider was set.
        if (provider != null) {
            httpReq.addHeaders(Weimi.Attribute.newBuilder()
                    .setName(ByteString.copyFromUtf8("X-Provider"))
                    .setValue(ByteString.copyFromUtf8(provider)));
        } else {
            httpReq.addHeaders(Weimi.Attribute.newBuilder()
                    .setName(ByteString.copyFromUtf8("X-Provider"))
                    .setValue(ByteString.copyFromUtf8("weimi")));
        }
        return httpReq;
    }

    /*http attribute end*/


    public boolean sendTextUniform(String txtMsgId, String touid, String text, ConvType topicType, byte[] ack, MetaMessageType metaMessageType) {
        // Returns false without queuing anything while disconnected. A true result means only that
        // the message was queued and a sync was started.
        if (!isConnected()) {
            return false;
        }

        String folderId = createConversation(touid, topicType);
        // The message is given a numeric id from the store, and the caller's txtMsgId is kept in
        // msgIdList so it can be looked up later.
        WChatMessage.Meta sendMeta = wchatUtil.generatedTextMeta(getWChatStore().getIncrementID(txtMsgId), touid, text, ack, metaMessageType);
        sendMeta(folderId, sendMeta);

        return true;
    }

    /**
     * fid消息
     */
    public boolean sendImageFid(String txtMsgId, String attachmentFid, String touid, byte[] content, int attachLen, String extension, ConvType topicType, byte[] ack, MetaMessageType metaMessageType) {
        if (!isConnected()) {
            return false;
        }
        String folderId = createConversation(touid, topicType);
        // Unlike text messages, the caller's txtMsgId is passed through as given. sliceSize
        // controls how the content is split.
        WChatMessage.Meta sendMeta = wchatUtil.generatedFileMeta(txtMsgId, attachmentFid, touid, metaMessageType, content, ack, attachLen, extension, sliceSize);
        sendMeta(folderId, sendMeta);
        return true;
    }

    /**
     * A folder id is derived only for single conversations; every other type yields null. A new
     * folder is seeded with the store's TAG_SYNC_KEY.
     */
    protected String createConversation(String touid, ConvType topicType) {
        String folderId = null;
        if (ConvType.single == topicType) {
            folderId = FolderID.onConversation(getUid(), touid);
            if (!wChatStore.syncKeys.containsKey(folderId)) {
                wChatStore.syncKeys.put(folderId, wChatStore.TAG_SYNC_KEY);
            }
        }
        return folderId;
    }

    /**
     * Creates the per-folder queue on first use, appends the message and then syncs that folder.
     * Send order within a folder follows the order of these calls.
     */
    public void sendMeta(String folderId, WChatMessage.Meta sendMeta) {
        logger.debug("send message id:" + sendMeta.getId());
        Queue<WChatMessage.Meta> metalist = getWChatStore().sendMeta.get(folderId);
        if (null == metalist) {
            metalist = new LinkedList<WChatMessage.Meta>();
            wChatStore.sendMeta.put(folderId, metalist);
        }
        metalist.add(sendMeta);
        sync(folderId);
    }


}
