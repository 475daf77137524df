/*
 * Persists chat history, online-time records, dialogs and notes asynchronously. Each save or
 * update method builds a data object, wraps it in a one-entry map keyed by record type, and puts
 * it on a static queue. executeQueue starts three workers that take entries forever and pass each
 * one to the matching data service. Callers return once the entry is queued, so nothing is written
 * before executeQueue runs. Records taken by different workers can be written in any order, even
 * the closing and opening online records from one status change.
 */
package com.valtaren.customer.service;

import com.valtaren.data.po.Dialog;
import com.valtaren.data.po.History;
import com.valtaren.data.po.Note;
import com.valtaren.data.po.Online;
import com.valtaren.data.service.DialogService;
import com.valtaren.data.service.HistoryService;
import com.valtaren.data.service.NoteService;
import com.valtaren.data.service.OnlineService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class MessageService {

    @Resource
    private HistoryService historyService;

    @Resource
    private OnlineService onlineService;

    @Resource
    private DialogService dialogService;

    @Resource
    private NoteService noteService;

    private static final int MAX_THREAD_NUM = 3;

    private static Logger log = Logger.getLogger(MessageService.class);

    /**
     * Static and unbounded, so it is shared by all instances and put never waits for space.
     */
    private static BlockingQueue<Map<String, Object>> queue = new LinkedBlockingQueue<Map<String, Object>>();

    /**
     * Holds exactly MAX_THREAD_NUM threads, each taken for good by one endless worker loop.
     */
    private static ExecutorService threads = Executors.newFixedThreadPool(MAX_THREAD_NUM);

    /**
     * Keys that tell a worker which data service handles an entry; each map queued by this class
     * holds exactly one of them.
     */
    private static final String HISTORY = "history";
    private static final String ONLINE = "online";
    private static final String UPDATE_ONLINE = "update_online";
    private static final String DIALOG = "dialog";
    private static final String NOTE = "note";

    /**
     * The creation time is stamped at call time, not when a worker writes the record.
     */
    public void saveHistory(String from, String to, String userId, String wo, String content, String ext, String type) {
        History history = new History();
        history.setFrom(from);
        history.setTo(to);
        history.setUserId(userId);
        history.setWo(wo);
        history.setContent(content);
        history.setExt(ext);
        history.setType(type);
        history.setCreateTime(new Date());

        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map.put(HISTORY, history);
            // put only throws when the calling thread is interrupted; the record is then not
            // queued, and only a stack trace is printed.
            queue.put(map);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens an online record whose create and update times share one Date; duration is taken as
     * passed.
     */
    public void saveOnline(String uid, String status, String session, long duration){
        Date date = new Date();
        Online online = new Online();
        online.setUid(uid);
        online.setStatus(status);
        online.setSession(session);
        online.setDuration(duration);
        online.setCreateTime(date);
        online.setUpdateTime(date);

        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map.put(ONLINE, online);
            queue.put(map);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills only status, session, duration and update time, with no uid or create time, for
     * onlineService.updateOnline.
     */
    public void updateOnline(String status, String session, long duration){

        Online online = new Online();
        online.setStatus(status);
        online.setSession(session);
        online.setDuration(duration);
        online.setUpdateTime(new Date());

        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map.put(UPDATE_ONLINE, online);
            queue.put(map);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void saveDialog(int firstResponseTime, int responseTime, int responseCount, int maxResponseTime, int duration, String origin,
                           String from, String uid, String wo, String closeType, int msgCount, int agentMsgCount, String isIn, String isOut){
        Dialog dialog = new Dialog();
        dialog.setFirstResponseTime(firstResponseTime);
        dialog.setResponseTime(responseTime);
        dialog.setResponseCount(responseCount);
        dialog.setMaxResponseTime(maxResponseTime);
        dialog.setDuration(duration);
        dialog.setOrigin(origin);
        dialog.setFrom(from);
        dialog.setUid(uid);
        dialog.setWo(wo);
        dialog.setCloseType(closeType);
        dialog.setMsgCount(msgCount);
        dialog.setAgentMsgContent(agentMsgCount);
        dialog.setIsIn(isIn);
        dialog.setIsOut(isOut);
        dialog.setCreateTime(new Date());

        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map.put(DIALOG, dialog);
            queue.put(map);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the caller's Dialog as it is, without setting a creation time.
     */
    public void saveDialog(Dialog dialog){

        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map.put(DIALOG, dialog);
            queue.put(map);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void saveNote(String userId, String content){
        Date date = new Date();
        Note note = new Note();
        note.setUserId(userId);
        note.setContent(content);
        note.setStatus("0");
        note.setCustomerId("");
        note.setCreateTime(date);
        note.setUpdateTime(date);

        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map.put(NOTE, note);
            queue.put(map);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call once at start-up. Each call submits three endless loops, and the pool runs only three
     * threads, so tasks from later calls wait in the pool and never run.
     */
    public void executeQueue(){
        log.info("InitMethod : MessageService.executeQueue开始消费队列，存储历史……");
        for (int i = 0; i < MAX_THREAD_NUM; i ++){
            threads.execute(new Runnable() {
                public void run() {
                    while (true){
                        try {
                            Map<String, Object> map = queue.take();
                            // Keys are checked in a fixed order and each matched branch ends the
                            // pass; a map with none of the keys is skipped.
                            if (map.containsKey(HISTORY)){
                                History history = (History)map.get(HISTORY);
                                historyService.saveHistory(history);
                                log.info(String.format("save history to db. from : %s, to : %s, wo : %s, content : %s, ext : %s ", history.getFrom(),
                                        history.getTo(), history.getWo(), history.getContent(), history.getExt()));
                                continue;
                            }
                            if (map.containsKey(ONLINE)){
                                Online online = (Online)map.get(ONLINE);
                                onlineService.saveOnline(online);
                                log.info(String.format("save online to db. uid : %s, status : %s, session : %s, duration : %s", online.getUid(), online.getStatus(), online.getSession(), online.getDuration()));
                                continue;
                            }
                            if (map.containsKey(UPDATE_ONLINE)){
                                Online online = (Online)map.get(UPDATE_ONLINE);
                                onlineService.updateOnline(online);
                                log.info(String.format("update online to db. status : %s, session : %s, duration : %s", online.getStatus(), online.getSession(), online.getDuration()));
                                continue;
                            }
                            if (map.containsKey(DIALOG)){
                                Dialog dialog = (Dialog)map.get(DIALOG);
                                dialogService.saveDialog(dialog);
                                log.info(String.format("save dialog to db. firstResponseTime : %s, responseTime : %s, responseCount : %s, maxResponseTime : %s, duration : %s, origin : %s" +
                                                ", from : %s, uid : %s, wo : %s, msgCount : %s, agentMsgCount : %s, isIn : %s, isOut : %s", dialog.getFirstResponseTime(),
                                        dialog.getResponseTime(), dialog.getResponseCount(), dialog.getMaxResponseTime(), dialog.getDuration(), dialog.getOrigin(), dialog.getFrom(),
                                        dialog.getUid(), dialog.getWo(), dialog.getMsgCount(), dialog.getAgentMsgContent(), dialog.getIsIn(), dialog.getIsOut()));
                                continue;
                            }
                            if (map.containsKey(NOTE)){
                                Note note = (Note)map.get(NOTE);
                                noteService.saveNote(note);
                                log.info(String.format("save note to db. userId : %s, content : %s, status : %s, create_time : %s", note.getUserId(), note.getContent(),
                                        note.getStatus(), note.getCreateTime()));
                            }
                        } catch (InterruptedException e) {
                            // An interrupt is only printed and the loop goes on, so interrupting a
                            // worker does not stop it.
                            e.printStackTrace();
                        } catch (Exception e) {
                            // A record that can't be written is dropped; the worker goes on.
                            log.error("write to db failed", e);
                        }
                    }
                }
            });
        }
    }

}
