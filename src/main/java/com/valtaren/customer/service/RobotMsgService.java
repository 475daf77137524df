/*
 * Runs the robot side of a chat. Each convert method records the user's input through
 * MessageService.saveHistory and asks RobotReqService for a JSON reply. It then passes the reply
 * text and the "robot" extension to sendMsgToUser, which sends through WChatClientManager and also
 * records the robot's message. Sessions come from UserSessionService, and only convertRobotWelMsg
 * creates one. The other methods only record the input when the user has no session or the session
 * has no robot id.
 */
package com.valtaren.customer.service;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.constant.CustType;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.customer.server.handler.UserMsgNoticeHandler;
import com.valtaren.data.service.FromSourceService;
import com.valtaren.wchat.client.WChatClientManager;
import com.valtaren.wchat.message.CustMsgType;
import com.valtaren.wchat.message.FileMessage;
import com.valtaren.wchat.message.HistoryType;
import com.valtaren.wchat.message.TextMessage;
import com.valtaren.wchat.message.WeimiNotice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("robotMsgService")
public class RobotMsgService {

    private static Logger log = Logger.getLogger(RobotMsgService.class);
    @Autowired
    private WChatClientManager wChatClient;
    @Resource
    private RobotReqService robotReqService;    //机器人调用service
    @Resource
    private UserSessionService userSessionService;
    @Resource
    private FromSourceService fromSourceService;
    @Resource
    private MessageService messageService;

    @Value("${cust.img.server}")
    private String custImageServer;
    @Value("${cust.img.path}")
    private String custImagePath;
    @Value("${cust.thumb.path}")
    private String custThumbPath;

    /**
     * 将可翻译的 weimiNotice 转换为 机器人欢迎语，初始化
     *
     * @param userId
     * @param from   用户来源
     * @param notice
     */
    public void convertRobotWelMsg(String userId, String from, WeimiNotice notice) {

        // The response is expected as JSON holding a welcome object with id and content, plus a
        // robot field that is passed on as the extension. A blank response raises
        // NullPointerException naming the user.
        String robotWelTags = robotReqService.getRobotWelcomeWord();
        if (StringUtils.isBlank(robotWelTags)) {
            throw new NullPointerException("robot welcome tags is null, userId: " + userId);
        }

        JSONObject robotWelObj = JSONObject.parseObject(robotWelTags);
        String robotId = robotWelObj.getJSONObject("welcome").getString("id");

        // An existing session is kept as it is, so the welcome is sent again under its stored
        // robot id, not the one just fetched.
        UserSession session = userSessionService.getUserSession(userId);
        if (session == null) {
            session = packageUserRobotSession(userId, from, robotId, notice);
            userSessionService.addUserSession(session);
            // A kp_source entry in the from object captured by packageUserRobotSession is also
            // stored through FromSourceService.
            if (session.getFrom() != null && StringUtils.isNotBlank(session.getFrom().getString("kp_source"))) {
                fromSourceService.addFromSource(session.getUserId(), session.getFrom().getString("kp_source"));
            }
        }
        String content = robotWelObj.getJSONObject("welcome").getString("content");
        String extContent = robotWelObj.getString("robot");
        sendMsgToUser(session, content, extContent);
    }

    /**
     * 将可翻译的 weimiNotice 转换为 机器人回复语
     *
     * @param userId
     * @param notice
     */
    public void convertReplyMsg(String userId, WeimiNotice notice) {
        //将用户的输入和机器人的回复 写进数据库
        TextMessage msg = (TextMessage) notice.getObject();
        UserSession session = userSessionService.getUserSession(userId);
        String ext = null;
        // The message padding is decoded as UTF-8 and stored as the extension data of the history
        // entry.
        try {
            ext = new String(msg.padding, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The input is recorded even when the user has no session, and the robot id is then null.
        messageService.saveHistory(userId, session != null ? session.getRobotId() : null, userId, "robot", msg.text, ext, HistoryType.robot.getType());

        if (session != null && StringUtils.isNotBlank(session.getRobotId())) {
            // msg.text must be JSON with a content field, and that value is the question sent to
            // the robot.
            JSONObject questionObj = JSONObject.parseObject(msg.text);
            String robotReplies = robotReqService.getRobotReplies(session.getRobotId(), questionObj.getString("content"));

            JSONObject jsonObject = JSONObject.parseObject(robotReplies);
            String content = jsonObject.getString("reply");
            String extContent = jsonObject.getString("robot");

            sendMsgToUser(session, content, extContent);
        }

    }

    /**
     * 将可翻译的 weimiNotice 转换为 机器人回复语(当用户的反馈Msg为 json的格式 时候使用)
     * @param userId
     * @param notice
     */
    public void convertAnswerMsg(String userId, WeimiNotice notice){
        TextMessage msg = (TextMessage) notice.getObject();
        UserSession session = userSessionService.getUserSession(userId);
        String ext = null;
        try {
            ext = new String(msg.padding, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        messageService.saveHistory(userId, session != null ? session.getRobotId() : null, userId, "robot", msg.text, ext, HistoryType.robot.getType());

        if (session != null && StringUtils.isNotBlank(session.getRobotId())) {
            JSONObject questionObj = JSONObject.parseObject(msg.text);
            // Here the text is expected as JSON whose params object holds question_id. That id
            // fetches a stored answer instead of a free-text reply.
            String questionId = questionObj.getJSONObject("params").getString("question_id");
            String answer = robotReqService.getAnswerByQuestion(session.getRobotId(), questionId);

            JSONObject ansObj = JSONObject.parseObject(answer);
            String content = ansObj.getString("answer");
            String extContent = ansObj.getString("robot");
            sendMsgToUser(session, content, extContent);
        }
    }

    public void convertFileMsg(String userId, WeimiNotice notice) {
        UserSession session = userSessionService.getUserSession(userId);
        if (session != null && StringUtils.isNotBlank(session.getRobotId())) {

            FileMessage fileMessage = (FileMessage) notice.getObject();
            // A thumbnail longer than one byte is Base64-encoded in place. Otherwise the classpath
            // image lamp.png is read, re-encoded as JPEG and then Base64-encoded. If reading
            // fails, thumbData is left unchanged.
            if (fileMessage.thumbData != null && fileMessage.thumbData.length > 1) {
                fileMessage.thumbData = Base64.encodeBase64(fileMessage.thumbData);
            } else {
                URL url = UserMsgNoticeHandler.class.getClassLoader().getResource("lamp.png");
                try {

                    BufferedImage bi = ImageIO.read(url);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write(bi, "jpg", baos);
                    fileMessage.thumbData = Base64.encodeBase64(baos.toByteArray());

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String ext = null;
            try {
                ext = new String(fileMessage.padding, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The history records the image as JSON with type, image_url and image_thumb, where
            // each URL is custImageServer plus a path plus fileId. For example, server S, path
            // /img/ and file f1 give S/img/f1.
            JSONObject con = new JSONObject();
            con.put("type", CustMsgType.image.name());
            con.put("image_url", custImageServer + custImagePath + fileMessage.fileId);
            con.put("image_thumb", custImageServer + custThumbPath + fileMessage.fileId);
            messageService.saveHistory(userId, session.getRobotId(), userId, "robot", con.toJSONString(), ext, HistoryType.robot.getType());

            // The image reply depends only on the robot id, not on the image itself.
            String answer = robotReqService.getImageReply(session.getRobotId());
            JSONObject ansObj = JSONObject.parseObject(answer);
            String content = ansObj.getString("reply");
            String extContent = ansObj.getString("robot");
            sendMsgToUser(session, content, extContent);

        }
    }

    /***
     * 发送消息给用户
     */
    public void sendMsgToUser(UserSession session, String message, String extMessage) {
        // Message ids follow robotId-robot-userId, for example r7-robot-u1, so every robot message
        // to one user carries the same id.
        String msgId = session.getRobotId() + "-robot-" + session.getUserId();
        log.info(String.format("robot send msg to user, toUid : %s , robotId : %s ,message : %s", session.getUserId(), session.getRobotId(), message));
        wChatClient.sendMessage(msgId, session.getUserId(), session.getCustomerFrom(), message, extMessage);
        // Recorded with the robot id first and the user id second, the reverse of the input
        // records.
        messageService.saveHistory(session.getRobotId(), session.getUserId(), session.getUserId(), "robot", message, extMessage, HistoryType.robot.getType());
    }

    /**
     * Builds a robot-type session from the first message. Padding of at least 5 bytes becomes
     * extContent, and a non-blank params.from becomes the session's from object. A parsing
     * exception is printed, and the session is returned with whatever fields were set before it.
     */
    private UserSession packageUserRobotSession(String userId, String from, String robotId, WeimiNotice notice) {
        UserSession session = new UserSession();
        session.setUserId(userId);
        session.setCustType(CustType.ROBOT.name());
        session.setRobotId(robotId);
        session.setCustomerFrom(from);
        TextMessage message = (TextMessage) notice.getObject();
        try {
            if (message.padding.length >= 5) {
                session.setExtContent(new String(message.padding, "UTF-8"));
            }
            JSONObject msgObj = JSONObject.parseObject(message.text).getJSONObject("params");
            if (StringUtils.isNotBlank(msgObj.getString("from"))) {
                session.setFrom(msgObj.getJSONObject("from"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return session;
    }

    public static void main(String[] args) {
        JSONObject.parseObject("{\"aaa\":1}").getJSONObject("params");
    }

}
