/*
 * Handles a sync response for one folder, driving repeated sync rounds until the folder is
 * drained. handle decodes server changes into notices for the client and acknowledges echoed
 * client changes by cancelling their resend timers. It then stores the next key and either stops,
 * removing the folder from syncFolder, or calls syncContinue. syncContinue builds the next SyncReq
 * from that key plus up to 20 queued outgoing metas and puts it on messageQ. State shared with the
 * rest of the client lives in wChatStore: keys, folder sets, send queues and timers.
 */
package com.valtaren.wchat.handler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.valtaren.wchat.message.NotifyCenter;
import com.valtaren.wchat.message.WChatException;
import com.valtaren.wchat.message.WeimiNotice;
import com.valtaren.wchat.protocol.Command;
import com.valtaren.wchat.protocol.FolderID;
import com.valtaren.wchat.protocol.SyncKey;
import com.valtaren.wchat.protocol.WChatMessage.Meta;
import com.valtaren.wchat.protocol.WChatMessage.SyncReq;
import com.valtaren.wchat.protocol.WChatMessage.SyncResp;
import com.valtaren.wchat.protocol.Weimi.WeimiPacket;
import com.valtaren.wchat.protocol.WeimiSort;
import com.valtaren.wchat.util.MessageEntity;
import com.valtaren.wchat.util.WeimiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;

import org.apache.log4j.Logger;

public class SyncRespHandler extends BasicRespHandler {
    private static final Logger logger = Logger.getLogger(SyncRespHandler.class);

    @Override
    public void handle(WeimiPacket meyouPacket) {
        logger.debug("receive SyncRespHandler response");
        SyncResp resp;
        try {
            // An absent or unparsable body clears the whole syncFolder set, not just one folder,
            // because the folder id is not known in that case.
            if (!meyouPacket.hasContent()) {
                logger.info("content is empty");
                wChatStore.syncFolder.clear();
                return;
            }
            resp = SyncResp.parseFrom(meyouPacket.getContent().toByteArray());
        } catch (InvalidProtocolBufferException e) {
            logger.info("SyncResp ",e);
            wChatStore.syncFolder.clear();
            return;
        }

        String folderId = resp.getFolderId();
        String syncKey = wChatStore.syncKeys.get(folderId);
        // On the first response for a folder, the key is recorded as TAG_SYNC_KEY, which marks
        // this round as initial so the stop check below never fires on it.
        if(null == syncKey){
            syncKey = wChatStore.TAG_SYNC_KEY;
            wChatStore.syncKeys.put(folderId,syncKey);
        }

        List<Meta> serverList = resp.getServerChangesList();
        logger.debug("server changes:" + serverList.size());
        String localUid = managerCenter.getUid();
        // Each server change is decoded and, if recognized, queued for the client.
        // managerCenter.notify runs for every meta, receiving a null notice for unrecognized ones.
        for (Meta meta : serverList) {
            WeimiNotice notice = SyncDecoder.process(localUid, folderId, meta);
            if (notice != null) {
                NotifyCenter.clientNotifyChannel.add(notice);
            }
            managerCenter.notify(meta.getFrom(), notice);
        }
        logger.debug("apply client changes:"+resp.getClientChangesList().size());
        for (Meta meta : resp.getClientChangesList()) {
            // Client changes echoed back with content acknowledge sent messages. The resend timer
            // for that id is cancelled, and both the timer and the stored message id are dropped.
            if (meta.hasContent()) {
                // if SyncResp contains Client_Changes then cancel the task of the msgid
               String msgId = meta.getId();
                if (wChatStore.tagTimeList
                            .containsKey(msgId)) {
                    ScheduledFuture<?> t = wChatStore.tagTimeList.get(msgId);
                    boolean taskbool = t.cancel(true);
                    logger.debug("taskbool:" + taskbool + ":" + t.isCancelled());
                    wChatStore.tagTimeList.remove(msgId);
                    wChatStore.getAndRemoveMsgId(msgId);
                }
            }
        }
        // continue to sync if has next key
        String nextSyncKey = resp.getNextKey();
        logger.debug("receive sync response: folder:" + folderId + " synckey:"+syncKey + " isFullSync:" + resp.getIsFullSync()
                + " Nextsynckey:" + nextSyncKey);

        // The next key is stored before the stop decision, because syncContinue reads it from the
        // map.
        wChatStore.syncKeys.put(folderId, nextSyncKey);

        // Syncing stops only when this was not the first round, the server returned an empty next
        // key, and syncStop finds no pending notice or outgoing messages. Otherwise another
        // request is sent.
        if (!syncKey.equals(wChatStore.TAG_SYNC_KEY)&& SyncKey.isEmpty(nextSyncKey) && syncStop(folderId)) {
            logger.info("sync stop! no message no unread for " + folderId );
            wChatStore.syncFolder.remove(folderId);
            return;
        }

        try {
            syncContinue(folderId);
        } catch (WChatException e) {
            // If the request cannot be enqueued, the folder is released from syncFolder so a later
            // sync can start it again.
            logger.info(folderId + " sync",e);
            wChatStore.syncFolder.remove(folderId);
        }
    }

    private void syncContinue(String folderId) throws WChatException {
        String syncKey = wChatStore.syncKeys.get(folderId);
        SyncReq.Builder syncreqBuilder = SyncReq.newBuilder().setFolderId(folderId).setIsFullSync(false).setKey(syncKey);
        // The queue is taken out of the map. With more than 20 entries, the first 20 are polled
        // and the rest are put back; for example, 25 queued sends 20 and leaves 5. With 20 or
        // fewer, all are sent and the queue is not restored.
        Queue<Meta> sendQueue = wChatStore.sendMeta.remove(folderId);
        List<String> msgid = new ArrayList<String>();
        if(null != sendQueue){
            int sendQueueSize = sendQueue.size();
            if(sendQueueSize>20){
                for(int i=1;i<=20;i++){
                    Meta m = sendQueue.poll();
                    syncreqBuilder.addClientChanges(m);
                    msgid.add(m.getId());
                }
                wChatStore.sendMeta.put(folderId, sendQueue);
            }else {
                for (Meta m : sendQueue) {
                    syncreqBuilder.addClientChanges(m);
                    msgid.add(m.getId());
                }
            }
        }
        Command command = Command.Sync;
        String[] split = folderId.split("-");
        // Room folders (at least three parts, with a stem equal to ROOM_TAG) use the Room command;
        // all other folders use Sync.
        if(split.length>2){
            String stem = split[1];
            if(FolderID.ROOM_TAG.equals(stem))
                command = Command.Room;
        }
        SyncReq req = syncreqBuilder.build();
        byte[] entity = WeimiUtil.generateRequestEntity("7", WeimiSort.wchat, req.toByteString(),
                command);
        // The batch's message ids travel with the encoded request so acknowledgements can be
        // matched to them.
        MessageEntity messageEntity= new MessageEntity(msgid, entity);
        logger.debug("send sync request continue " + msgid.toString() + " folder:" + folderId + " synckey:"+syncKey + " isFullSync:" + false);
        try {
            wChatStore.messageQ.put(messageEntity);
        } catch (InterruptedException e) {
            // Interruption while waiting on messageQ is rethrown as WChatException with code 608.
            throw new WChatException("send sync request interrupted",e,608);
        }
    }



    /**
     * Returns false when sync must go on for the folder. Removing from noticeFolder also consumes
     * the flag, so each recorded notice forces one more round.
     */
    private boolean syncStop(String folderId) {
        if (wChatStore.noticeFolder.remove(folderId)) {
            logger.debug("when the " + folderId + " locked, it has notice! continue!");
            return false;
        }

        Queue<Meta> sendQueue = wChatStore.sendMeta.get(folderId);
        if (null != sendQueue && 0 < sendQueue.size()) {
            logger.debug("when the " + folderId + " locked, the send queue is not empty!");
            return false;
        }
        return true;
    }
}
