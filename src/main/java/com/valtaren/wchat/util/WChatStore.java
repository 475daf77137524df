/*
 * Holds the shared per-client state that ManagerCenter and its helpers read and write. This
 * includes the queue of handshake replies, sync keys per folder, pending outgoing messages per
 * folder, running timers and the mapping from numeric ids to caller ids. Most of it is kept in
 * concurrent maps or synchronized sets, because several threads use it. Outgoing requests go
 * through messageQ, which forwards each request to ManagerCenter.putMessage.
 */
package com.valtaren.wchat.util;

import com.valtaren.wchat.protocol.WChatMessage;
import com.valtaren.wchat.protocol.Weimi;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

public class WChatStore {

    final ManagerCenter managerCenter;

    public WChatStore(ManagerCenter managerCenter) {
        this.managerCenter = managerCenter;
    }

    /**
     * Also clears syncKeys and syncBlockingQ, which resetCurrentResources keeps. Neither method
     * clears timeoutList or shieldGroupId.
     */
    public void clearWChatStore() {
        syncBlockingQ.clear();
        syncKeys.clear();
        for (String timerTag : tagTimeList.keySet()) {
            ScheduledFuture t = tagTimeList.get(timerTag);
            t.cancel(true);
            tagTimeList.remove(timerTag);
        }
        tagTimeList.clear();
        syncFolder.clear();
        sendMeta.clear();
    }

    /**
     * Filled with replies from the gateway and drained by ManagerCenter.syncQueue.
     */
    public LinkedBlockingQueue<Weimi.WeimiPacket> syncBlockingQ = new LinkedBlockingQueue<Weimi.WeimiPacket>();

    public class QueueAdapter {

        /**
         * Forwards to ManagerCenter.putMessage, which hands the request to HttpUtil.
         */
        public void put(MessageEntity msg) throws InterruptedException {
            managerCenter.putMessage(msg);
        }

        public MessageEntity take() throws InterruptedException {
            return null;
        }
    }

    public QueueAdapter messageQ = new QueueAdapter();

    public Map<String, String> syncKeys = new ConcurrentHashMap<String, String>();
    public Map<String, ScheduledFuture> tagTimeList = new ConcurrentHashMap<String, ScheduledFuture>();
    public Map<String, Queue<WChatMessage.Meta>> sendMeta = new ConcurrentHashMap<String, Queue<WChatMessage.Meta>>();
    public Map<String, Integer> timeoutList = new ConcurrentHashMap<String, Integer>();
    public Map<Integer, String> msgIdList = new ConcurrentHashMap<Integer, String>();
    public Set<String> syncFolder = Collections.synchronizedSet(new HashSet<String>());
    public Set<String> noticeFolder = Collections.synchronizedSet(new HashSet<String>());

    public Set<String> shieldGroupId = new HashSet<String>();


    public String TAG_SYNC_KEY = "0";

    /**
     * Cancels every timer and drops the id mapping under each timer tag. Sync keys are kept, so
     * folders keep their sync position.
     */
    public void resetCurrentResources() {
        for (String timerTag : tagTimeList.keySet()) {
            ScheduledFuture t = tagTimeList.get(timerTag);
            t.cancel(true);
            tagTimeList.remove(timerTag);
            getAndRemoveMsgId(timerTag);
        }
        tagTimeList.clear();
        syncFolder.clear();
        sendMeta.clear();
        noticeFolder.clear();
    }


    /**
     * Static, so ids are unique across every WChatStore in the process, not only within one
     * client.
     */
    private static final AtomicInteger mAtomicInteger = new AtomicInteger(0);

    private int getIncrementID() {
        return mAtomicInteger.incrementAndGet();
    }


    /**
     * Offsets the counter by 50000 and maps the result back to the caller's id. For example, the
     * first call in the process returns "50001" and stores 50001 -> id.
     */
    public String getIncrementID(String id) {
        int i = getIncrementID() + 50000;
        msgIdList.put(i, id);
        return i + "";
    }

    /**
     * A tag that is not a number, or that has no mapping, is returned unchanged. For example,
     * "50001" gives the stored id and "abc" gives "abc".
     */
    public String getMsgId(String timerTag) {
        String messageId = null;
        try {
            messageId = msgIdList.get(Integer.parseInt(timerTag));
        } catch (NumberFormatException e) {

        }
        return (messageId == null ? timerTag : messageId);
    }

    /**
     * Same lookup as getMsgId, but the mapping is removed, so a second call with the same tag
     * returns the tag itself.
     */
    public String getAndRemoveMsgId(String timerTag) {
        String messageId = null;
        try {
            messageId = msgIdList.remove(Integer.parseInt(timerTag));
        } catch (NumberFormatException e) {
        }
        return (messageId == null ? timerTag : messageId);
    }
}
