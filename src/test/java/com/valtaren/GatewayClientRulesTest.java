/*
 * Drives ResponseProcessor with WeimiPacket objects built in memory and watches what it does
 * through a ManagerCenter whose putMessage only records outgoing requests. Sync tests feed an
 * unread notice, read the Sync request it produced back from sent, then answer with a SyncResp and
 * check the next request. Routing tests check how code, sort and callback id pick the effect: auth
 * state, the sync queue, the token. One test connects to the gateway with a token it never issued.
 */
package com.valtaren;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;
import com.valtaren.wchat.handler.ResponseProcessor;
import com.valtaren.wchat.message.TextMessage;
import com.valtaren.wchat.message.WeimiNotice;
import com.valtaren.wchat.protocol.FolderID;
import com.valtaren.wchat.protocol.WChatMessage;
import com.valtaren.wchat.protocol.Weimi.WeimiPacket;
import com.valtaren.wchat.util.ManagerCenter;
import com.valtaren.wchat.util.MessageEntity;
import com.valtaren.wchat.util.WChatStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The gateway client's answers, fed as packets built from the generated classes; no network. */
class GatewayClientRulesTest {
    private final List<MessageEntity> sent = new ArrayList<>();
    private final List<WeimiNotice> notices = new ArrayList<>();
    /**
     * The lambda collects every notice delivered, and the overridden putMessage keeps outgoing
     * requests in sent instead of passing them on, so the tests read requests back in order.
     */
    private final ManagerCenter mc = new ManagerCenter((folder, uid, notice) -> notices.add(notice)) {
        @Override
        public void putMessage(MessageEntity msg) {
            sent.add(msg);
        }
    };
    private final WChatStore store = mc.getWChatStore();
    private final ResponseProcessor rp = new ResponseProcessor(mc, store);
    /**
     * All sync traffic in this class concerns this single conversation folder.
     */
    private final String folder = FolderID.onConversation("10000", "u1");

    private static WeimiPacket packet(int code, int sort, String callback, ByteString content) {
        WeimiPacket.Builder b = WeimiPacket.newBuilder().setCode(code).setSort(sort).setCallbackId(callback);
        // A null content leaves the content field unset.
        return (content == null ? b : b.setContent(content)).build();
    }

    private static WeimiPacket unread(String callback, String folder, int num) {
        return packet(200, 257, callback, WChatMessage.GetItemUnreadResp.newBuilder()
                .addUnread(WChatMessage.Unread.newBuilder().setFolderId(folder).setNum(num)).build().toByteString());
    }

    private WeimiPacket syncResp(String nextKey, WChatMessage.Meta... metas) {
        WChatMessage.SyncResp.Builder r = WChatMessage.SyncResp.newBuilder().setFolderId(folder).setNextKey(nextKey);
        for (WChatMessage.Meta m : metas) {
            r.addServerChanges(m);
        }
        // Sync answers use callback id 7, the same id sentKey expects on the Sync requests.
        return packet(200, 257, "7", r.build().toByteString());
    }

    /** The key of the n-th request sent, which must be a Sync of the folder. */
    private String sentKey(int n) throws Exception {
        WeimiPacket p = WeimiPacket.parseFrom(sent.get(n).getHttpEntity());
        assertEquals(257, p.getSort());
        assertEquals("7", p.getCallbackId());
        assertEquals("Sync", p.getCommand());
        WChatMessage.SyncReq req = WChatMessage.SyncReq.parseFrom(p.getContent());
        assertEquals(folder, req.getFolderId());
        return req.getKey();
    }

    @Test
    void syncGoesOnWithNextKeyAndStopsOnEmpty() throws Exception {
        mc.setUid("10000");
        rp.process(unread("", folder, 1));
        rp.process(unread("", FolderID.onConversation("10000", "u2"), 0));
        // The folder with num 0 sends nothing; the first Sync starts from key 0.
        assertEquals(1, sent.size(), "an unread notice syncs only folders with unread messages");
        assertEquals("0", sentKey(0));

        WChatMessage.Meta text = WChatMessage.Meta.newBuilder().setFrom("u1").setTo("10000").setId("m1").setTime(5)
                .setType(ByteString.copyFrom(new byte[] {1}))
                .setContent(ByteString.copyFromUtf8("{\"type\":\"text\",\"content\":\"hi\"}"))
                .setContentExt(WChatMessage.ExtContent.newBuilder().build().toByteString()).build();
        // A sync answer with a message both delivers it as a TextMessage notice and asks again
        // with the answer's next key, 3.
        rp.process(syncResp("3", text));
        assertEquals("3", sentKey(1), "goes on with next_key");
        assertEquals(1, notices.size());
        TextMessage msg = (TextMessage) notices.get(0).getObject();
        assertEquals("u1", msg.fromuid);
        assertEquals("{\"type\":\"text\",\"content\":\"hi\"}", msg.text);

        // The folder is still syncing, so this notice sends no request.
        rp.process(unread("", folder, 1));
        assertEquals(2, sent.size(), "no second sync of a folder that is syncing");
        rp.process(syncResp(""));
        // The empty next key would end the sync, but the notice that came in meanwhile causes one
        // more Sync, sent with the empty key.
        assertEquals("", sentKey(2), "a notice during the sync forces one more round");
        rp.process(syncResp(""));
        // The second empty answer ends it: no request is sent and the folder leaves syncFolder.
        assertEquals(3, sent.size(), "stops on an empty next_key");
        assertFalse(store.syncFolder.contains(folder));

        // With the folder no longer syncing, a notice with callback id 14 starts a new Sync.
        rp.process(unread("14", folder, 1));
        assertEquals(4, sent.size(), "a stopped folder syncs again");
    }

    @Test
    void routingByCodeSortAndCallback() {
        mc.setAuthed(true);
        store.syncFolder.add(folder);
        // Code 902 with the sync sort and callback id is taken as an auth failure only; the folder
        // in syncFolder stays.
        rp.process(packet(902, 257, "7", null));
        assertFalse(mc.isAuthed(), "902 marks the session unauthenticated");
        assertTrue(store.syncFolder.contains(folder), "and is no sync answer");

        WeimiPacket handshake = packet(200, 273, "WOAuthShake", null);
        WeimiPacket folderSync = packet(200, 257, "8", null);
        rp.process(handshake);
        rp.process(folderSync);
        // Handshake and folder-sync answers are queued in syncBlockingQ in arrival order.
        assertEquals(List.of(handshake, folderSync), new ArrayList<>(store.syncBlockingQ));

        // Sort 1 with callback id 2 carries a token in its text; a short text like tok is ignored
        // and leaves the token null.
        rp.process(WeimiPacket.newBuilder().setSort(1).setCallbackId("2").setText("tok").build());
        assertNull(mc.getToken(), "short text is no token");
        rp.process(WeimiPacket.newBuilder().setSort(1).setCallbackId("2").setText("token-123").build());
        assertEquals("token-123", mc.getToken());

        // packets that no handler takes are dropped
        rp.process(packet(200, 321, "19", null));
        // These calls pass as long as no exception is thrown; nothing else is checked.
        rp.process(packet(200, 388, "19", null));
        rp.process(packet(200, 257, "15", null));
    }

    @Test
    void refusedHandshakeIsNoConnection() throws Exception {
        TestApp.root();
        ManagerCenter other = new ManagerCenter((folder, uid, notice) -> { });
        other.setServerIp("127.0.0.1");
        other.setUid("10000");
        other.setOtoken("a token the gateway never issued");
        try {
            // The refused handshake makes startConnection return false and leaves the manager
            // disconnected.
            assertFalse(other.startConnection(false));
            assertFalse(other.isConnected());
        } finally {
            // exit runs in finally so the extra manager is shut even when an assertion fails.
            other.exit();
        }
    }
}
