/*
 * Thin client for the robot REST service. Each method picks an AssembleHttpUtils.SendReq type and
 * passes its arguments in order as an Object array to the robotHttpUtils bean. It returns the raw
 * response string, which callers parse as JSON.
 */
package com.valtaren.customer.service;

import com.valtaren.customer.utils.AssembleHttpUtils;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * Description : 机器人调用rest api
 */
@Service
public class RobotReqService {

    @Resource(name = "robotHttpUtils")
    private AssembleHttpUtils httpUtils;

    /**
     * 获取机器人欢迎语
     *
     * @return
     */
    public String getRobotWelcomeWord() {
        // Returns the raw response. The welcome call always sends the fixed
        // arguments "0" and the literal shown.
        return httpUtils.execRequest(AssembleHttpUtils.SendReq.WELCOME_TAGS, new Object[]{"0", "库拍"});
    }

    public String getRobotReplies(String robotId, String message) {
        return httpUtils.execRequest(AssembleHttpUtils.SendReq.ROBOT_AUTO_REPLY, new Object[]{robotId, message});
    }

    /**
     * Arguments are sent in the order robot id, then question id.
     */
    public String getAnswerByQuestion(String robotId, String questionId){
        return httpUtils.execRequest(AssembleHttpUtils.SendReq.GET_ANSWER_BY_QUESTION, new Object[]{robotId, questionId});
    }

    public String getImageReply(String robotId) {
        return httpUtils.execRequest(AssembleHttpUtils.SendReq.ROBOT_IMAGE_REPLY, new Object[]{robotId});
    }
}
