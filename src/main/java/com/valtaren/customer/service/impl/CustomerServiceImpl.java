/*
 * Serves agent login and the user details shown on the agent page. Login calls the sign-in service
 * through the bidHttpUtils client. It accepts the answer only when the status is 1 and data is
 * present, and then returns the agent's fields plus an AES token made from the same fields. User
 * details come from FromSourceService, looked up by user id.
 */
package com.valtaren.customer.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.constant.ApiStatus;
import com.valtaren.constant.Constants;
import com.valtaren.customer.domain.CustomerInfo;
import com.valtaren.customer.service.CustomerService;
import com.valtaren.customer.utils.AssembleHttpUtils;
import com.valtaren.customer.utils.TokenEncrypter;
import com.valtaren.data.service.FromSourceService;

import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Agent login through the sign-in API, and the user details that the agent page shows.
 */
@Service
public class CustomerServiceImpl implements CustomerService {

    private static final Logger log = Logger.getLogger(CustomerServiceImpl.class);

    @Resource(name = "bidHttpUtils")
    private AssembleHttpUtils bidHttpUtils;

    @Resource
    private FromSourceService fromSourceService;

    /**
     * On success the answer carries the agent's ids, nickname and the token of its WebSocket.
     */
    @Override
    public JSONObject getCustomerInfo(String phoneNumber, String password, String jsonCallback) {
        JSONObject result = new JSONObject();
        // execRequest gives null for a failed request or a non-200 answer, and the next lines must
        // handle that.
        String answer = bidHttpUtils.execRequest(AssembleHttpUtils.SendReq.CUSTOMER_LOGIN, new Object[]{phoneNumber, password});
        try {
            JSONObject login = JSONObject.parseObject(answer);
            JSONObject data = login == null ? null : login.getJSONObject("data");
            // Both checks must pass. For example, status 1 with no data, or data with status 0,
            // both fail, and the service's own msg is returned.
            if (data == null || login.getIntValue("status") != 1) {
                result.put(Constants.REQUEST_RESULT_STATUS, ApiStatus.failed.getCode());
                // A login of null, which is what a missing answer gives, takes this fixed message
                // because there is no msg to read.
                result.put(Constants.REQUEST_RESULT_MESSAGE, login == null ? "sign-in service unavailable" : login.getString("msg"));
                return result;
            }
            CustomerInfo info = new CustomerInfo();
            info.setCustomerId(data.getString(Constants.CUSTOMER_ID));
            info.setNickname(data.getString("nickname"));
            info.setGroupId(data.getLong(Constants.GROUP_ID));
            result.put(Constants.REQUEST_RESULT_STATUS, ApiStatus.success.getCode());
            result.put(Constants.REQUEST_RESULT_MESSAGE, "success");
            result.put(Constants.CUSTOMER_ID, info.getCustomerId());
            result.put(Constants.GROUP_ID, info.getGroupId());
            result.put("nickname", info.getNickname());
            // The token encrypts the JSON of the CustomerInfo holding id, nickname and group id;
            // only a holder of the same cust.token.key can read it back.
            result.put(Constants.TOKEN, TokenEncrypter.encryptAes(JSONObject.toJSONString(info)));
        } catch (Exception e) {
            log.error("customer login failed, answer: " + answer, e);
            // Clears fields that were already put, such as the success status, so that a failure
            // here, for example in encryption, never returns a mixed answer.
            result.clear();
            result.put(Constants.REQUEST_RESULT_STATUS, ApiStatus.failed.getCode());
            result.put(Constants.REQUEST_RESULT_MESSAGE, "login failed");
        }
        return result;
    }

    @Override
    public JSONObject getUserDetailInfo(String userId) {
        JSONObject result = new JSONObject();
        Map<String, Object> fromSource = fromSourceService.findByUid(userId);
        // A user with no from_source row gets a failed status and no user fields.
        if (fromSource == null) {
            result.put(Constants.REQUEST_RESULT_STATUS, ApiStatus.failed.getCode());
            result.put(Constants.REQUEST_RESULT_MESSAGE, "no from_source of user " + userId);
            return result;
        }
        result.put(Constants.REQUEST_RESULT_STATUS, ApiStatus.success.getCode());
        result.put(Constants.USER_ID, fromSource.get("user_id"));
        result.put("from_source", fromSource.get("from_source"));
        return result;
    }
}
