/*
 * Checks every user session for idleness every 5 seconds on a 3-thread scheduler. The sweep starts
 * only when start() is called and stops when the bean is destroyed. Idleness is measured from
 * dialog.lastSendMsgTime, which buildUserDialog refreshes on each user message. After 4 minutes
 * the user is warned once. After 5 minutes the user is told the session has ended, the connection
 * is closed through CustMsgNoticeHandler, the agent is notified and a system history entry is
 * saved. Sessions without a dialog are never timed out.
 */
package com.valtaren.customer.service;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.constant.CustOfficialMsg;
import com.valtaren.customer.domain.CustomerSession;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.customer.domain.UserSessionData;
import com.valtaren.customer.server.handler.CustMsgNoticeHandler;
import com.valtaren.wchat.client.WChatClientManager;
import com.valtaren.wchat.message.CustOperateType;
import com.valtaren.wchat.message.HistoryType;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserTimeOutProcessService {
    private static final Logger log = Logger.getLogger(UserTimeOutProcessService.class);
    /**
     * This is the same shared registry instance that UserSessionService fills.
     */
    private UserSessionData userSessionData = UserSessionData.INIT();


    private static final int MAX_THREAD_POOL_SIZE = 3;

    private final ScheduledExecutorService userTimeOutTaskExecutor = Executors.newScheduledThreadPool(MAX_THREAD_POOL_SIZE);

    @Autowired
    private WChatClientManager wChatClient;
    @Resource
    private CustMsgNoticeHandler custMsgNoticeHandler;
    @Resource
    private CustomerChannelService customerChannelService;
    @Resource
    private MsgNoticeBase msgNoticeBase;

    @Resource
    private MessageService messageService;

    public void start() {
        userTimeOut();
    }

    @PreDestroy
    public void stop() {
        userTimeOutTaskExecutor.shutdownNow();
    }

    /**
     * 每隔5秒检查长时间未发言的用户，先提示，再断开连接
     */
    public void userTimeOut() {

        log.info("InitMethod : UserTimeOutProcessService start to execute userTimeOut");

        // The first sweep runs at once and then every 5 seconds, and each call to start schedules
        // one more such task.
        userTimeOutTaskExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                // Catching every exception keeps the schedule alive, because a scheduleAtFixedRate
                // task that throws is not run again.
                try {
                    ConcurrentMap<String, UserSession> userMap = userSessionData.userMap;

                    log.info("userSession.size:" + userMap.size());

                    for (String userId : userMap.keySet()) {

                        log.info("正在查看[" + userId + "]");
                        //判断会话长时间未发言的，提示或断开
                        UserSession session = userMap.get(userId);


                        // The 5-minute check comes first, so a user idle since 0 ms is removed at
                        // 300,000 ms even if no warning was sent. Between 240,000 and 300,000 ms
                        // only the warning applies.
                        if (session.dialog != null && System.currentTimeMillis() - session.dialog.lastSendMsgTime >= 5 * 60 * 1000) {
                            log.info("发现5分钟未发言的用户[" + userId + "]");
                            wChatClient.sendMessage("", userId, session.getCustomerFrom(), CustOfficialMsg.userTimeOutAndRemoveSession(), session.getExtContent());

                            // The agent session may be absent, and sendMsgToCustomer then skips
                            // the notice.
                            CustomerSession customerSession = customerChannelService.getCustomerById(session.getCustomerId());
                            //关闭连接
                            custMsgNoticeHandler.killConnUser(session,customerSession);

                            //发送到客服去
                            JSONObject result = new JSONObject();
                            // The agent receives a JSON object with uid and type time_out_user
                            // over its WebSocket.
                            result.put("uid", userId);
                            result.put("type", CustOperateType.time_out_user.name());

                            msgNoticeBase.sendMsgToCustomer(result.toJSONString(),customerSession);
                            messageService.saveHistory("system", userId, userId, session.getGlobalSession(), CustOfficialMsg.userTimeOutAndRemoveSession(), session.getExtContent(), HistoryType.system.getType());

                            log.info("用户[" + userId + "]5分钟内未发言，自动断开连接...");

                        } else if (session.dialog != null && System.currentTimeMillis() - session.dialog.lastSendMsgTime >= 4 * 60 * 1000 && !session.dialog.timeOutNotice) {
                            log.info("发现4分钟未发言的用户[" + userId + "]");
                            wChatClient.sendMessage("", userId, session.getCustomerFrom(), CustOfficialMsg.userTimeOut(), session.getExtContent());

                            messageService.saveHistory("system", userId, userId, session.getGlobalSession(), CustOfficialMsg.userTimeOut(), session.getExtContent(), HistoryType.system.getType());
                            // The flag stops the warning from repeating on every sweep until a new
                            // user message clears it.
                            session.dialog.timeOutNotice = true;
                            log.info("用户[" + userId + "]4分钟内未发言，已发送会话即将关闭提示...");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        }, 0, 5, TimeUnit.SECONDS);
    }

}
