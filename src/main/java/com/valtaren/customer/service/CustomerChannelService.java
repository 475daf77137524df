/*
 * Tracks connected customer sessions in memory and assigns incoming users to the least-loaded
 * online one. Three maps in the shared channel data are kept in step: group ID to customer IDs,
 * customer ID to session, and channel ID text to customer ID. addCustomerChannel fills all three,
 * and both remove methods clear them. Status changes and removals record online time through
 * MessageService, closing the prior record with the seconds elapsed since the session's update
 * time. Selection and connection-count changes are synchronized on this instance.
 */
package com.valtaren.customer.service;

import com.google.common.collect.Sets;
import com.valtaren.constant.CustomerConstant;
import com.valtaren.customer.domain.CustomerChannelData;
import com.valtaren.customer.domain.CustomerSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("customerChannelService")
public class CustomerChannelService {

    private static Logger LOGGER = Logger.getLogger(CustomerChannelService.class);

    /**
     * Built in the instance initializer, so it exists before any injected field is set.
     */
    private CustomerChannelData channelData;

    {
        channelData = CustomerChannelData.Init();
    }

    @Resource
    private MessageService messageService;

    /**
    * 添加一个coustomer工单分组, key是groupId, value是该组的所有customerId
    **/
    public boolean addCustomerChannel(CustomerSession session){
        // A session whose group ID is not above the invalid marker is rejected; nothing is stored
        // and false is returned.
        if (session.getGroupId() > CustomerConstant.INVALID_GROUP_ID) {
            // a concurrent set, made once per group even when two agents of a new group connect at once
            channelData.custGroupMap.computeIfAbsent(session.getGroupId(), key -> Sets.<String>newConcurrentHashSet()).add(session.getCustomerId());
            //添加一个customer会话, key是customerId, value是customerSession
            channelData.custSessionMap.put(session.getCustomerId(), session);
            //添加该项customer当前会话的channel, key是channelId, value是customerId
            channelData.custChannelMap.put(session.getChannel().id().asLongText(), session.getCustomerId());
            return true;
        }
        return false;
    }

    public void custLeave(CustomerSession session){
        // Closes the current online record before opening a LEAVE one. The elapsed time is
        // truncated to whole seconds, so an update time 90,500 ms ago gives 90. The status is read
        // before setStatus below, so the closing record keeps the old status.
        long duration = (System.currentTimeMillis() - session.getUpdateTime().getTime()) / 1000;
        // The channel's id text serves as the session value in online records, both when saved
        // and when updated.
        messageService.updateOnline(String.valueOf(session.getStatus()), session.getChannel().id().asLongText(), duration);
        // Resetting the update time makes the next duration count from this change.
        session.setUpdateTime(new Date());
        session.setStatus(CustomerSession.CustStatus.LEAVE.getStatus());
        messageService.saveOnline(session.getCustomerId(), String.valueOf(session.getStatus()), session.getChannel().id().asLongText(), CustomerConstant.DEFAULT_DURATION);
    }

    /**
     * Same steps as custLeave, with ON_LINE as the new status.
     */
    public void custOnline(CustomerSession session){
        long duration = (System.currentTimeMillis() - session.getUpdateTime().getTime()) / 1000;
        messageService.updateOnline(String.valueOf(session.getStatus()), session.getChannel().id().asLongText(), duration);
        session.setUpdateTime(new Date());
        session.setStatus(CustomerSession.CustStatus.ON_LINE.getStatus());
        messageService.saveOnline(session.getCustomerId(), String.valueOf(session.getStatus()), session.getChannel().id().asLongText(), CustomerConstant.DEFAULT_DURATION);
    }

    /**
    * 客户离线
    * 端口关闭时，调用该方法
    **/
    public boolean remCustByChannelId(String channelId){
        // For an unknown channel, such as one already removed, all maps stay untouched; true is
        // returned either way.
        String customerId = channelData.custChannelMap.get(channelId);
        if (StringUtils.isNotBlank(customerId)){
            channelData.custChannelMap.remove(channelId);
            CustomerSession session = channelData.custSessionMap.remove(customerId);
            // The group set is found through the removed session's group ID; a set left empty
            // stays in the group map.
            channelData.custGroupMap.get(session.getGroupId()).remove(customerId);
            long duration = (System.currentTimeMillis() - session.getUpdateTime().getTime()) / 1000;
            // Only the closing online record is written here; unlike custLeave, no new one is
            // saved.
            messageService.updateOnline(String.valueOf(session.getStatus()), session.getChannel().id().asLongText(), duration);
            LOGGER.info(String.format("remove channel: %s, channel: %s from customer_session: %s", session.getChannel().remoteAddress(), channelId, customerId));
        }
        return true;
    }

    /**
    * 客户离线
    * 根据customerId移除客户会话
    **/
    public boolean remCustByCustId(String customerId){
        // Same clean-up as remCustByChannelId, entered by customer ID; the channel key is rebuilt
        // from the session's channel.
        CustomerSession session = channelData.custSessionMap.get(customerId);
        if (session != null){
            channelData.custChannelMap.remove(session.getChannel().id().asLongText());
            channelData.custSessionMap.remove(customerId);
            channelData.custGroupMap.get(session.getGroupId()).remove(customerId);
            long duration = (System.currentTimeMillis() - session.getUpdateTime().getTime()) / 1000;
            messageService.updateOnline(String.valueOf(session.getStatus()), session.getChannel().id().asLongText(), duration);
            LOGGER.info(String.format("remove channel: %s, channel: %s from customer_session: %s",
                    session.getChannel().remoteAddress(), session.getChannel().id().asLongText(), customerId));
        }
        return true;
    }

    /**
    * 根据channel获取客户customer
    **/
    public CustomerSession getCustomerByChannel(String channelId){
        String customerId = channelData.custChannelMap.get(channelId);
        if (StringUtils.isNotBlank(customerId)){
            return channelData.custSessionMap.get(customerId);
        }
        return null;
    }

    /**
    * 根据customerId获取客户customer
    **/
    public CustomerSession getCustomerById(String customerId){
        return channelData.custSessionMap.get(customerId);
    }

    /**
     * 获取可用的接入分配客服：在线客服中接入会话数最少的一个
     * @param from
     * @return
     */
    public CustomerSession getUsableCustomer(String from) {
        // Trace: A (3 users, online), B (1, online) and C (0, leaving) sort to C, B, A. C is then
        // dropped for its status, so B is returned. With no online session, or no session at all,
        // the result is null.
        Map<String, CustomerSession> sortCustMap = sortMapByValue(channelData.custSessionMap);
        return sortCustMap == null ? null : getMapFirstNotNull(sortCustMap);
    }

    /**
     * 获取可用的客服，并将其连接数加1
     * @param userId
     * @return
     */
    public synchronized CustomerSession allotCustomer(String userId, String from) {
        // Choice and increment happen under this instance's lock, so concurrent allotCustomer
        // calls see each other's increments when choosing.
        CustomerSession session = getUsableCustomer(from);
        if (session == null) {
            LOGGER.warn("there isn't usable customer, send msg userId : " + userId);
            return null;
        }
        // The chosen session is the live object from the session map, so the increment counts in
        // later choices.
        updateCustomerConnCount(session, 1);
        return session;
    }

    /**
     * 更新连接数量
     * @param customerId
     * @param count
     * @return
     */
    public synchronized boolean updateCustomerConnCount(String customerId, int count) {

        CustomerSession customerSession = channelData.custSessionMap.get(customerId);
        // Adds count to the stored value, so a negative count lowers it.
        customerSession.setConnectUserCount(customerSession.getConnectUserCount()+count);

        return true;
    }

    /**
     * 更新连接数量
     * @param customerSession
     * @param count
     * @return
     */
    public synchronized boolean updateCustomerConnCount(CustomerSession customerSession, int count) {

        customerSession.setConnectUserCount(customerSession.getConnectUserCount()+count);

        return true;
    }

    /**
    * 返回原map中按照指标由小到大，拷贝value的一个新的map
    **/
    public static Map<String, CustomerSession> sortMapByValue(Map<String, CustomerSession> oriMap) {
        if (oriMap != null && !oriMap.isEmpty()) {
            Map<String, CustomerSession> sortedMap = new LinkedHashMap<>();
            List<Map.Entry<String, CustomerSession>> entryList = new ArrayList<>(oriMap.entrySet());
            // Collections.sort is stable, so sessions with equal counts keep the source map's
            // iteration order.
            Collections.sort(entryList,
                    new Comparator<Map.Entry<String, CustomerSession>>() {
                        @Override
                        public int compare(Map.Entry<String, CustomerSession> o1,
                                           Map.Entry<String, CustomerSession> o2) {
                            return Long.compare(o1.getValue().getConnectUserCount(), o2.getValue().getConnectUserCount());
                        }
                    });
            Iterator<Map.Entry<String, CustomerSession>> iter = entryList.iterator();
            Map.Entry<String, CustomerSession> tmpEntry = null;
            while (iter.hasNext()) {
                tmpEntry = iter.next();
                // Only ON_LINE sessions are kept, so the result can be an empty map; null comes
                // back only for a null or empty input.
                if (tmpEntry.getValue().getStatus() == CustomerSession.CustStatus.ON_LINE.getStatus()){
                    sortedMap.put(tmpEntry.getKey(), tmpEntry.getValue());
                }
            }
            return sortedMap;
        }
        return null;
    }

    /**
     * Returns the first non-null value in iteration order, or null for an empty map or one holding
     * only nulls.
     */
    private static <K, V>  V getMapFirstNotNull(Map<K, V> map) {
        V obj = null;
        for (Map.Entry<K, V> entry : map.entrySet()) {
            obj = entry.getValue();
            if (obj != null) {
                break;
            }
        }
        return obj;
    }

    /**
     * Returns the registry's own map, so changes made by the caller act on the live sessions.
     */
    public ConcurrentMap<String, CustomerSession> getAllCustomerSession(){
        return channelData.custSessionMap;
    }

}
