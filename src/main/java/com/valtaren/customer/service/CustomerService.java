package com.valtaren.customer.service;

import com.alibaba.fastjson.JSONObject;

public interface CustomerService {

    /**
     * Returns customer information as JSON, built from the sign-in with the given phone number and password.
     */
    JSONObject getCustomerInfo(String phoneNumber, String password, String jsonCallback);

    /**
    * 获取用户详细信息
    **/
    JSONObject getUserDetailInfo(String userId);

}
