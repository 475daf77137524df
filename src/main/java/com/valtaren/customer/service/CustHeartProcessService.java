/*
 * Keeps customer connections alive with WebSocket pings and drops customers that stop answering.
 * Two tasks run every five seconds over the shared heartbeat data. One pings each registered
 * customer whose failure count is missing or at most 1, then sets that count to 1. The other adds
 * 1 to every count, and when a count reaches 12 it disconnects the customer and unregisters it. A
 * pong reported through processCustPongSuc deletes the count so pinging resumes, and nothing is
 * scheduled until start() is called.
 */
package com.valtaren.customer.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import com.valtaren.customer.domain.CustomerHeartData;
import com.valtaren.customer.domain.CustomerSession;

import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class CustHeartProcessService{

    private static final Logger log = Logger.getLogger(CustHeartProcessService.class);

    //最大线程数量
    private static final int MAX_THREAD_POOL_SIZE = 4;
    //检测多少次customer无响应之后截断
    private static final int MAX_FAILED_PING_COUNT = 12;
    //存储customer的心跳数据
    private CustomerHeartData customerHeart = CustomerHeartData.getInit();

    private final ScheduledExecutorService pingTaskExecutor = Executors.newScheduledThreadPool(MAX_THREAD_POOL_SIZE);
    private final ScheduledExecutorService pingFailedTaskExecutor = Executors.newScheduledThreadPool(MAX_THREAD_POOL_SIZE);

    @Resource
    private CustomerChannelService customerChannelService;

    @Resource(name = "custMsgNoticeHandler")
    private MsgNoticeBase custMsgNoticeHandler;

    /**
     * Not called by this class itself; each call schedules another copy of both tasks.
     */
    public void start(){
        custPingTask();
        noPongTask();
    }

    @PreDestroy
    public void stop(){
        // shutdownNow interrupts running ticks and cancels later ones; the heartbeat maps keep
        // their contents.
        pingTaskExecutor.shutdownNow();
        pingFailedTaskExecutor.shutdownNow();
    }

    /**
     * Description: 定时任务，每5秒向customer发送PingWebSocketFrame，保持连接
     * @return void
     */
    public void custPingTask(){
        log.info("InitMethod : CustHeartProcessService start to execute custPingTask");
        pingTaskExecutor.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                try{
                    // getHeartKey returns the same key every time, so only customers stored under
                    // that bucket are pinged here.
                    String secondKey = getHeartKey();
                    Set<String> customerIds = getSecondCustomers(secondKey);
                    // getSecondCustomers returns null while no set exists for the key.
                    if (customerIds != null && customerIds.size() > 0){
                        log.info("get this second customers: " + JSONObject.toJSONString(customerIds));
                        for (String customerId : customerIds){
                            CustomerSession session = customerChannelService.getCustomerById(customerId);
                            /**
                             * 只有无响应记录不超过1次的customer才发送Ping
                             */
                            if (session != null && session.getChannel() != null && (customerHeart.pingFailed.get(session.getCustomerId()) == null
                                    || customerHeart.pingFailed.get(session.getCustomerId()) <= 1)){
                                // A count of 1 marks a ping as outstanding. Trace: a ping at t=0
                                // stores 1, the no-pong task raises it to 2, and this branch then
                                // skips the customer until a pong removes the entry.
                                session.getChannel().writeAndFlush(new PingWebSocketFrame());
                                customerHeart.pingFailed.put(customerId, 1L);
                            }
                        }
                    }
                }catch (Exception e){
                    // Catching everything keeps the schedule alive, because a fixed-rate run that
                    // throws cancels all later runs.
                    e.printStackTrace();
                }
            }
        }, 0L, 5L, TimeUnit.SECONDS);
    }

    /**
     * Description: 定时任务，定时检测pingFailed中保存的customer无响应记录
     * @return void
     */
    public void noPongTask(){
        log.info("InitMethod : CustHeartProcessService start to execute noPongTask");
        pingFailedTaskExecutor.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                try{
                    if (customerHeart.pingFailed != null && customerHeart.pingFailed.size() > 0){
                        log.info("get this second no pong customers: " + JSONObject.toJSONString(customerHeart.pingFailed));
                        for (Map.Entry<String, Long> entry : customerHeart.pingFailed.entrySet()){
                            // Without a pong the count gains 1 every 5 seconds. Starting from the
                            // 1 stored at ping time, it reaches 12 after 11 ticks, about 55
                            // seconds.
                            if (entry.getValue() >= MAX_FAILED_PING_COUNT){
                                custMsgNoticeHandler.custDisConnect(entry.getKey());
                                remCustHeart(entry.getKey());
                                log.info("remove unactive customer:" + entry.getKey());
                            }
                            else {
                                customerHeart.pingFailed.put(entry.getKey(), entry.getValue() + 1L);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 0L, 5L, TimeUnit.SECONDS);
    }

    /**
     * Description: customer有响应，则从pingFailed中将其无响应记录删除
     * @param channelId
     * @return void
     */
    public void processCustPongSuc(String channelId){
        // Pongs arrive per channel, so the channel ID is mapped back to its customer; an unknown
        // channel changes nothing.
        CustomerSession session = customerChannelService.getCustomerByChannel(channelId);
        if (session != null){
            customerHeart.pingFailed.remove(session.getCustomerId());
        }
    }

    /**
     * Files the customer under the given bucket and clears any outstanding count, so a returning
     * customer is pinged on the next tick.
     */
    public void addCustHeart(String secondKey, String customerId){
        customerHeart.custSecond.put(customerId, secondKey);
        // a concurrent set: the ping task iterates it while agents connect and leave
        customerHeart.allHeartMap.computeIfAbsent(secondKey, key -> Sets.<String>newConcurrentHashSet()).add(customerId);
        if (customerHeart.pingFailed.containsKey(customerId)){
            customerHeart.pingFailed.remove(customerId);
        }
    }

    public void addCustHeart(String customerId){
        String secondKey = getHeartKey();
        addCustHeart(secondKey, customerId);
    }

    /**
     * Drops the customer from all three heartbeat maps and returns whether it was still in its
     * bucket set.
     */
    public boolean remCustHeart(String customerId){
        customerHeart.pingFailed.remove(customerId);
        String secondKey = customerHeart.custSecond.remove(customerId);
        return customerHeart.allHeartMap.get(secondKey).remove(customerId);
    }

    public Set<String> getSecondCustomers(String secondKey){
        return customerHeart.allHeartMap.get(secondKey);
    }

    public String getHeartKey(){
        return "second_1";
    }

}
