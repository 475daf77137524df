/*
 * Keeps the per-dialog statistics carried on UserSession.dialog and pushes text to an agent's
 * WebSocket channel. buildUserDialog is driven by a SessionStatsStatus. firstBuild creates the
 * dialog, userToCust and custToUser update timings and counters on it, and userLeavecs turns the
 * timings into seconds and saves the dialog through MessageService. Every other case reads
 * target.dialog, so firstBuild has to run first. The public notice hooks have empty bodies here
 * and do nothing when called on this class.
 */
package com.valtaren.customer.service;

import com.valtaren.customer.domain.CustomerSession;
import com.valtaren.customer.domain.GlobalUserData;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.wchat.message.WeimiNotice;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.util.Date;

import javax.annotation.Resource;

import org.apache.http.util.TextUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class MsgNoticeBase {
    private static final Logger log = Logger.getLogger(MsgNoticeBase.class);

    @Resource
    protected MessageService messageService;

    /**
     * 用户第一次接入客服统计
     */
    public void userFirstJoinCustomer(UserSession userSession){

    }
    /**
     * 用户连续消息统计统计
     */
    public void userKeepUpCustomer(UserSession userSession){

    }
    /**
     * 用户离开客服
     */
    public void userLeaveCustomer(UserSession userSession){

    }
    /**
     * 处理用户消息发送到客服
     * @param userSession
     * @param notice
     */
    public void processMsgToCustomer(UserSession userSession,WeimiNotice notice){

    }

    /**
     * 转换客服发送过来的消息类型
     * @param channelId
     * @param webSocketFrame
     */
    public void custMsgConvert(String channelId,WebSocketFrame webSocketFrame){}

    public void custDisConnect(String customerId){}

    /**
     * 发送消息到客户端
     * @param content
     */
    protected  void sendMsgToCustomer(String content,CustomerSession customerSession) {
        // Without a session or a bound channel the text is dropped silently, and the caller gets
        // no signal that nothing was sent.
        if (null == customerSession || null == customerSession.getChannel()){
            return;
        }
        TextWebSocketFrame textWebSocketFrame = new TextWebSocketFrame(content);
        log.info("send msg to customer: " + textWebSocketFrame.text());
        customerSession.getChannel().writeAndFlush(textWebSocketFrame);
    }

    /**
     * 构建会话,录入过程使用
     * @param target
     * @param type
     * @param uid
     * @param cusId
     */
    protected void buildUserDialog(UserSession target,UserSession.SessionStatsStatus type,String uid, String cusId){

        long time=System.currentTimeMillis();
        if(type == UserSession.SessionStatsStatus.firstBuild){


            UserSession.SessionStatsBase dialog=target.new SessionStatsBase();

            //一些基本信息
            dialog.setWo(target.getGlobalSession());
            dialog.setCreateTime(new Date());
            dialog.setFrom("");
            dialog.setOrigin(target.getUserId());
            dialog.setUid(target.getCustomerId());

            dialog.connectTime=time;
            dialog.setIsIn("0");
            dialog.setIsOut("0");
            dialog.setCloseType("1");

            // Starting lastSendMsgTime at connection lets the idle-timeout sweep count from the
            // moment of connection until the user first writes.
            dialog.lastSendMsgTime=time;
            dialog.timeOutNotice=false;


            target.dialog=dialog;
        }else if(type == UserSession.SessionStatsStatus.userToCust){


            UserSession.SessionStatsBase dialog=target.dialog;

            //一些基本信息

            dialog.setWo(target.getGlobalSession());
            // the dialog keeps the time it was created at
            if (dialog.getCreateTime() == null) {
                dialog.setCreateTime(new Date());
            }
            dialog.setFrom("");

            // sendMsgTime marks the user message that the agent's next reply is measured against.
            // A further user message before any reply moves this mark forward.
            dialog.sendMsgTime=time;
            dialog.userSendFlag=true;
            // The agent's next reply is timed again.
            dialog.custReceFlag=false;
            // Refreshing lastSendMsgTime and clearing timeOutNotice restarts the idle countdown
            // and allows the four-minute warning to be sent again.
            dialog.lastSendMsgTime=time;
            dialog.timeOutNotice=false;
            dialog.setMsgCount(dialog.getMsgCount()+1);

        }else if(type==UserSession.SessionStatsStatus.custToUser){

            UserSession.SessionStatsBase dialog=target.dialog;
            dialog.receiveMsgTime=time;
            // Only the dialog's first agent reply sets firstResponseTime. If no user message is
            // pending, so sendMsgTime is 0, it is recorded as 0.
            if(!dialog.custFirstReceFlag){
                if(dialog.sendMsgTime<=0){
                    dialog.setFirstResponseTime(0);
                }else{
                    dialog.setFirstResponseTime((int) (dialog.receiveMsgTime-dialog.sendMsgTime));
                }

            }
            // Example: the user writes at 10,000 ms and the agent replies at 13,500 ms. That adds
            // 3,500 to responseTime and raises maxResponseTime to 3,500 if it was lower. A second
            // reply before the next user message adds nothing, because sendMsgTime is reset to 0
            // below.
            if(!dialog.custReceFlag && dialog.sendMsgTime>0){
                int respTime=(int) (dialog.receiveMsgTime-dialog.sendMsgTime);
                dialog.setResponseTime(dialog.getResponseTime()+ respTime);
                dialog.setMaxResponseTime(dialog.getMaxResponseTime()>respTime?dialog.getMaxResponseTime():respTime);
            }

            dialog.setResponseCount(dialog.getResponseCount() + 1);
            dialog.setAgentMsgContent(dialog.getAgentMsgContent() + 1);
            dialog.setMsgCount(dialog.getMsgCount() + 1);
            // Clearing both times closes the current round, so only a new userToCust call can
            // start the next timed response.
            dialog.receiveMsgTime=0;
            dialog.sendMsgTime=0;
            dialog.lastReceiveMsgTime=time;
            dialog.custFirstReceFlag=true;
            dialog.custReceFlag=true;

        }else if(type==UserSession.SessionStatsStatus.custTransfer){
            //客服转接

        }else if(type==UserSession.SessionStatsStatus.userLeavecs){
            // Integer division turns the millisecond timings into whole seconds, so 3,500 ms
            // becomes 3. This branch must run once per dialog, or the values are divided again.
            UserSession.SessionStatsBase dialog=target.dialog;

            //用户退出客服
            dialog.setFirstResponseTime(dialog.getFirstResponseTime()/1000);
            dialog.setResponseTime(dialog.getResponseTime() / 1000);
            dialog.setMaxResponseTime(dialog.getMaxResponseTime() / 1000);
            // The duration counts seconds since the connectTime that firstBuild set.
            dialog.setDuration((int) ((time - dialog.connectTime) / 1000));
            dialog.setEndTime(new Date());
            messageService.saveDialog(dialog);
        }

    }


    /**
     * Builds userId-global-source-millis and falls back to GlobalUserData's user when from is null
     * or empty. For example, user u1 from app at 123456 ms gives u1-global-app-123456.
     */
    protected String getGlobalSession(String userId,String from) {
        StringBuffer globalSessionId = new StringBuffer(userId).append("-").append("global").append("-").append(TextUtils.isEmpty(from) ? GlobalUserData.Init().getGlobalUser() : from).append("-").append(System.currentTimeMillis());
        return globalSessionId.toString();
    }
}
