package com.valtaren.customer.service;

import com.alibaba.fastjson.JSONObject;

public interface CustomerService {

    /**
     * Returns customer information as JSON, built from the given content, user id and source mark.
     */
    JSONObject getCustomerInfo(String content, String userId, String sourceMark);

    /**
    * 获取用户详细信息
    **/
    JSONObject getUserDetailInfo(String userId);

}
