/*
 * Spring service that hands out four shared beans: the custMsgNoticeHandler notice handler, the
 * customer channel registry, the heartbeat service and the message persistence service. The
 * container injects each field, and each getter returns that injected bean as it is.
 */
package com.valtaren.customer.service;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("contextService")
public class ContextService {

    /**
     * Injected by bean name, so a MsgNoticeBase bean registered as custMsgNoticeHandler must
     * exist.
     */
    @Resource(name = "custMsgNoticeHandler")
    private MsgNoticeBase custMsgNoticeHandler;

    @Autowired
    private CustomerChannelService customerChannelService;

    @Autowired
    private CustHeartProcessService custHeartProcessService;

    @Resource
    private MessageService messageService;

    public MsgNoticeBase getCustMsgNoticeHandler() {
        return custMsgNoticeHandler;
    }

    public CustomerChannelService getCustomerChannelService() {
        return customerChannelService;
    }

    public CustHeartProcessService getCustHeartProcessService() {
        return custHeartProcessService;
    }

    public MessageService getMessageService() {
        return messageService;
    }
}
