/*
 * Holds one user's notification connection state: identity, device and version strings, an app
 * type, and a bitmask of phone and web presence built from the STAT flags. Presence changes
 * through offLine, keepalive, addWebSession and removeWebSession, and canPush and isWebOnline read
 * that same mask. The session is serialized field by field in writeExternal and readExternal,
 * which getExternalBytes and setExternalBytes wrap, so the read order must match the write order.
 * The static rpcSendMessage and rpcSendText look up an RPC client by address and send only when
 * that client exists and is connected.
 */
package com.valtaren.notify.service;

import com.valtaren.customer.utils.ConfigProperties;
import com.valtaren.notify.server.app.AppType;
import com.valtaren.notify.server.app.WeimiAppType;
import com.valtaren.notify.service.rpc.RpcPoolClient;
import com.valtaren.notify.service.rpc.RpcServiceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class NotifySession implements Externalizable {

    public enum IoSessionLife {
        DEAD, NEW, ALIVE, FORCE_LOGOUT, BLOCKED
    }
    
    private static Logger log = Logger.getLogger(NotifySession.class);
    
    /**
     * 网络当前的uuid
     */
    private String uid;

    /**
     * 连接状态
     * @see STAT
     */
    private volatile int stat = STAT.PHONE_ONLINE;

    private String udid;

    private String sdkVersion;

    private String clientVersion;

    private String deviceInfo;

    private long timestamp;

    private int pushServerIp;

    private int forceLogin;

    /**
     * 协议版本
     */
    private int v_proto = 1;
    
    /**
     * Holds the type for app id "1" until setAppType or readExternal replaces it.
     */
    private AppType appType = new WeimiAppType();
    
    private String x_client_id;

    /**
     * web端的address
     */
    public volatile String webSessionAddress;

    public NotifySession() {
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Pads the part after the last dot to two digits before parsing: "1.2.3" becomes "1.2" + "03",
     * giving 1.203. With a single dot that dot is dropped, so "2.1" becomes "2" + "01", giving
     * 201. A null version gives 0.
     */
    public float sdkVersionParseFloat() {
        if (getSdkVersion() == null)
            return 0;
        int index = getSdkVersion().lastIndexOf(".");
        String num = getSdkVersion().substring(0, index) + StringUtils.leftPad(getSdkVersion().substring(index + 1), 2, "0");
        return Float.parseFloat(num);

    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }


    public int getStat() {
        return stat;
    }

    public void resetTimestamp() {
        timestamp = System.currentTimeMillis();
    }  


    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * Keeps only the first dot and joins the remaining parts, so "2.3.1" reads as 2.31 and "10.2"
     * as 10.2; clientVersion must be set before this is called.
     */
    public float getClientVersion() {
        StringBuilder version = new StringBuilder();
        String[] v = clientVersion.split("\\.");
        for (int i = 0; i < v.length; i++) {
            version.append(v[i]);
            if (i == 0) {
                version.append(".");
            }
        }
        return Float.parseFloat(version.toString());
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
    

    public int getForceLogin() {
        return forceLogin;
    }
    
    /**
     * Does nothing when the address has no client or the client is not connected, and a TException
     * is logged rather than thrown, so callers receive no failure signal.
     */
    public static void rpcSendMessage(String to, String address, byte[] data) {
        RpcPoolClient client = RpcServiceManager.getInstance().getRpcClient(address);
        if (null != client && client.isConnected()) {
            try {
                client.send(to, ByteBuffer.wrap(data));
            } catch (TException e) {
                log.error("rpc client send message exception", e);
            }
        }
    }
    
    public void sendTextToWeb(String text) {
        if (text == null) {
            return;
        }
        // Rejects the literal string "null" as well as null, the same check addWebSession uses.
        if (isWebOnline() && this.webSessionAddress != null && !this.webSessionAddress.equals("null")) {
            rpcSendText(this.webSessionAddress, text);
        }
    }
    
    public static void rpcSendText(String address, String text) {
        if (address == null) {
            return;
        }
        RpcPoolClient client = RpcServiceManager.getInstance().getRpcClient(address);
        if (null != client && client.isConnected()) {
            try {
                client.sendSimple(text);
            } catch (TException e) {
                log.error("rpc client send text exception", e);
            }
        }
    }
    
    /**
     * Any failure is logged and swallowed, and fields already read before the failure keep their
     * new values.
     */
    public void setExternalBytes(byte[] objectBytes) {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(objectBytes));
            readExternal(ois);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
        }

    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order of these writes is the byte layout, and readExternal consumes fields in the
        // same sequence.
        out.writeUTF(uid);
        out.writeInt(pushServerIp);
        // When the web bit is set, the address follows a pipe in the stat string, so stat 12 with
        // address A writes "12|A"; otherwise only the number, such as "8", is written.
        if (isWebOnline())
            ConfigProperties.writeSafeUtf8(out, stat + "|" + webSessionAddress);
        else
            ConfigProperties.writeSafeUtf8(out, stat + "");
        ConfigProperties.writeSafeUtf8(out, udid);
        ConfigProperties.writeSafeUtf8(out, clientVersion);
        ConfigProperties.writeSafeUtf8(out, deviceInfo);
        out.writeInt(forceLogin);
        ConfigProperties.writeSafeUtf8(out, appType.getAppId());

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        uid = ConfigProperties.readSafeUtf8(in);
        pushServerIp = in.readInt();
        // A blank stat string falls back to "8", the PHONE_ONLINE value.
        String statStr = StringUtils.defaultIfBlank(ConfigProperties.readSafeUtf8(in), "8");
        udid = ConfigProperties.readSafeUtf8(in);
        clientVersion = ConfigProperties.readSafeUtf8(in);
        deviceInfo = ConfigProperties.readSafeUtf8(in);
        forceLogin = in.readInt();
        // The app id is read only if bytes remain, so a record that ends after forceLogin keeps
        // the current app type.
        if (in.available() > 0) {
            setAppType(ConfigProperties.readSafeUtf8(in));
        }
        // The stat string is split only after all reads: "5|A" gives stat 5 and web address A,
        // while "8" leaves webSessionAddress unchanged.
        String[] stats = statStr.split("\\|");
        stat = Integer.parseInt(stats[0]);
        if (stats.length == 2) {
            webSessionAddress = stats[1];
        }
    }

    /**
     * Returns null instead of throwing when serialization fails.
     */
    public byte[] getExternalBytes() {
        ByteArrayOutputStream bout = null;
        try {
            bout = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(bout);
            writeExternal(out);
            out.flush();
            return bout.toByteArray();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return null;
        } finally {
            if (bout != null) {
                try {
                    bout.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void offLine() {
        // Clears PHONE_ONLINE and sets OFFLINE while keeping WEB_ONLINE, so 8 becomes 1 and 12
        // becomes 5.
        this.stat = (stat & ~STAT.PHONE_ONLINE) | STAT.OFFLINE;

    }    

    public void keepalive() {
        // Reverses offLine, so 1 becomes 8 and 5 becomes 12.
        this.stat = (stat & ~STAT.OFFLINE) | STAT.PHONE_ONLINE;
    }
    
    /**
     * Drops only the web bit and the web address; phone presence is left as it is.
     */
    public void kick() {
        removeWebSession();
    }

    public void addWebSession(String address) {
        // Null or the literal "null" leaves the state unchanged.
        if (address == null || address.equals("null"))
            return;
        this.stat = stat | STAT.WEB_ONLINE;
        this.webSessionAddress = address;
        log.info(uid + " session stat " + stat + ",add web session " + address);
    }

    public void removeWebSession() {
        this.stat = stat & ~STAT.WEB_ONLINE;
        this.webSessionAddress = null;
        log.info(uid + " session stat " + stat + " remove web session");
    }

    public String getWebSession() {
        return webSessionAddress;
    }

    /**
     * True only when OFFLINE is set and WEB_ONLINE is not, so stat 1 can push while 5 and 8
     * cannot.
     */
    public boolean canPush() {
        return STAT.canPush(stat);
    }

    public boolean isWebOnline() {
        return STAT.isWebOnLine(stat);
    }

    /**
     * 获取协议版本
     * 
     * @return
     */
    public int getV_proto() {
        return v_proto;
    }

    
    /**
     * @param v_proto the v_proto to set
     */
    public void setV_proto(int v_proto) {
        this.v_proto = v_proto;
    }

    /**
     * @return the appType
     */
    public AppType appType() {
        return appType;
    }
    
    public void setAppType(String appid) {
        appType = AppType.type(appid);
    }

    /**
     * @return the x_client_id
     */
    public String getX_client_id() {
        return x_client_id;
    }

    /**
     * @param x_client_id the x_client_id to set
     */
    public void setX_client_id(String x_client_id) {
        this.x_client_id = x_client_id;
    }
    
    public boolean isAndroid() {
        // x_client_id must be non-null here, and app id "2" counts as Android whatever the client
        // id says.
        return getX_client_id().contains("android") || AppType.APP_OLD.equals(appType().getAppId());
    }

}
