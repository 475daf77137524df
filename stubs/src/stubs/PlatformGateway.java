// Stands in for the IM platform's gateway (TCP 9090): handshake with the token
// checked by the RSA private key, heartbeat, unread counts and pushes, and Sync over per-folder
// message storage with sequence numbers and cursors.
package stubs;

import com.valtaren.wchat.protocol.WChatMessage.GetItemUnreadResp;
import com.valtaren.wchat.protocol.WChatMessage.Meta;
import com.valtaren.wchat.protocol.WChatMessage.SyncReq;
import com.valtaren.wchat.protocol.WChatMessage.SyncResp;
import com.valtaren.wchat.protocol.WChatMessage.Unread;
import com.valtaren.wchat.protocol.Weimi.Attribute;
import com.valtaren.wchat.protocol.Weimi.HttpReq;
import com.valtaren.wchat.protocol.Weimi.WeimiPacket;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

class PlatformGateway {

    private static final Logger log = Logger.getLogger(PlatformGateway.class);
    private static final int HEARTBEAT = 1, WCHAT = 257, HANDSHAKE = 273;

    /** A conversation in its owner's view: the messages the peer sent, numbered from 1. */
    private static final class Folder {
        final List<Meta> messages = new ArrayList<>();
        int cursor;
    }

    /** Guarded by itself. */
    private static final Map<String, Folder> folders = new HashMap<>();
    private static final Map<String, List<Conn>> online = new ConcurrentHashMap<>();
    private static PrivateKey rsaKey;

    static void start(PrivateKey key) throws IOException {
        rsaKey = key;
        ServerSocket server = new ServerSocket(9090, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Thread t = new Thread(new Conn(server.accept()), "platform-gw-conn");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                log.error("gateway stopped", e);
            }
        }, "platform-gw");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stores a message in its recipient's folder `to-conv-from` and pushes the unread counts to the recipient. */
    static String store(Meta meta) {
        String folderId = meta.getTo() + "-conv-" + meta.getFrom();
        synchronized (folders) {
            folders.computeIfAbsent(folderId, k -> new Folder()).messages.add(meta);
        }
        for (Conn c : online.getOrDefault(meta.getTo(), List.of())) {
            c.send(WeimiPacket.newBuilder().setSort(WCHAT).setCode(200).setCallbackId("")
                    .setContent(unread(meta.getTo()).toByteString()).build());
        }
        return folderId;
    }

    /** Every message sent to uid, oldest first. */
    static List<Meta> inbox(String uid) {
        List<Meta> all = new ArrayList<>();
        synchronized (folders) {
            folders.forEach((id, f) -> {
                if (id.startsWith(uid + "-conv-")) {
                    all.addAll(f.messages);
                }
            });
        }
        all.sort(Comparator.comparingLong(Meta::getTime));
        return all;
    }

    private static GetItemUnreadResp unread(String uid) {
        GetItemUnreadResp.Builder resp = GetItemUnreadResp.newBuilder();
        synchronized (folders) {
            folders.forEach((id, f) -> {
                int num = f.messages.size() - f.cursor;
                if (id.startsWith(uid + "-conv-") && num > 0) {
                    long last = f.messages.get(f.messages.size() - 1).getTime();
                    resp.addUnread(Unread.newBuilder().setFolderId(id).setNum(num).setTime((int) last));
                }
            });
        }
        return resp.build();
    }

    /**
     * Stores and echoes the client's changes; a key other than "" or "0" acknowledges the messages up
     * to that number; answers with the next 20 at most after the cursor.
     */
    private static SyncResp sync(SyncReq req) {
        SyncResp.Builder resp = SyncResp.newBuilder().setFolderId(req.getFolderId())
                .setIsFullSync(req.getIsFullSync()).setNextKey("");
        for (Meta m : req.getClientChangesList()) {
            Meta stored = m.toBuilder().setTime(System.currentTimeMillis() / 1000).build();
            store(stored);
            resp.addClientChanges(stored);
        }
        synchronized (folders) {
            Folder f = folders.computeIfAbsent(req.getFolderId(), k -> new Folder());
            if (req.getKey().matches("[1-9][0-9]{0,8}")) {
                f.cursor = Math.min(Integer.parseInt(req.getKey()), f.messages.size());
            }
            List<Meta> next = f.messages.subList(f.cursor, Math.min(f.cursor + 20, f.messages.size()));
            resp.addAllServerChanges(next);
            if (!next.isEmpty()) {
                resp.setNextKey(String.valueOf(f.cursor + next.size()));
            }
        }
        return resp.build();
    }

    /** The access token in the handshake's authorization header, decrypted; null when there is none. */
    private static String token(HttpReq req) {
        for (Attribute h : req.getHeadersList()) {
            String value = h.getValue().toStringUtf8();
            if ("authorization".equalsIgnoreCase(h.getName().toStringUtf8()) && value.startsWith("WOAuth ")) {
                try {
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, rsaKey);
                    return new String(rsa.doFinal(Base64.getDecoder().decode(value.substring(7))), StandardCharsets.UTF_8);
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    log.warn("handshake token not readable: " + e);
                }
            }
        }
        return null;
    }

    private static final class Conn implements Runnable {
        private final Socket socket;
        private String uid;

        Conn(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                while (true) {
                    byte version = in.readByte();
                    in.readByte();
                    int length = in.readInt();
                    if (version != 2 || length < 0 || length > 10 * 1024 * 1024) {
                        throw new IOException("bad frame header");
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    handle(WeimiPacket.parseFrom(body));
                }
            } catch (IOException e) {
                log.info("gateway connection of " + uid + " closed: " + e);
            } finally {
                if (uid != null) {
                    online.get(uid).remove(this);
                }
            }
        }

        private void handle(WeimiPacket p) throws IOException {
            WeimiPacket.Builder r = WeimiPacket.newBuilder().setSort(p.getSort()).setCallbackId(p.getCallbackId()).setCode(200);
            if (p.getSort() == HANDSHAKE) {
                Integer id = Platform.tokenUid(token(HttpReq.parseFrom(p.getContent())));
                if (id == null) {
                    r.setCode(401);
                } else {
                    uid = String.valueOf(id);
                    online.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(this);
                    r.setUid(uid);
                    log.info("gateway: " + uid + " logged in");
                }
            } else if (p.getSort() == WCHAT && uid == null) {
                r.setCode(401);
            } else if (p.getSort() == WCHAT && "GetItemUnread".equals(p.getCommand())) {
                r.setContent(unread(uid).toByteString());
            } else if (p.getSort() == WCHAT && "Sync".equals(p.getCommand())) {
                r.setContent(sync(SyncReq.parseFrom(p.getContent())).toByteString());
            } else if (p.getSort() != HEARTBEAT) {
                log.warn("gateway: unsupported sort " + p.getSort() + " command " + p.getCommand());
                r.setCode(400);
            }
            send(r.build());
        }

        synchronized void send(WeimiPacket p) {
            byte[] body = p.toByteArray();
            try {
                socket.getOutputStream().write(ByteBuffer.allocate(6 + body.length)
                        .put((byte) 2).put((byte) 0).putInt(body.length).put(body).array());
            } catch (IOException e) {
                log.warn("gateway: send to " + uid + " failed: " + e);
            }
        }
    }
}
