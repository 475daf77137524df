/*
 * Handles customer login and user-detail lookups by delegating to CustomerService and returning
 * each JSON result wrapped as a JSONP-style call text.
 */
package com.valtaren.customer.controller;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.customer.service.CustomerService;
import com.valtaren.customer.utils.RequestParamUtil;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping(value = "/customer")
@Controller
public class CustomerResourceController {

    @Resource
    private CustomerService customerService;

    @RequestMapping(value = "/login", method = RequestMethod.GET)
    @ResponseBody
    public String login(@RequestParam(name = "phone_number") String phoneNumber,
                        @RequestParam(name = "password") String password,
                        @RequestParam(name = "json_callback", required = false) String json_callback) {
        // Phone number and password go to the service as received; the service builds the JSON
        // object that is embedded in the response.
        JSONObject result = customerService.getCustomerInfo(phoneNumber, password, RequestParamUtil.jsonpCallback(json_callback));
        return json_callback + "(" + result + ")";
    }

    @RequestMapping(value = "/user_info/show", method = RequestMethod.GET)
    @ResponseBody
    public String queryUserDetailInfo(@RequestParam(name = "uid") String uid,
                                      @RequestParam(name = "json_callback", required = false) String json_callback) {
        JSONObject result = customerService.getUserDetailInfo(uid);
        // The wrapper name is whatever RequestParamUtil.jsonpCallback returns for the optional
        // json_callback, so an absent parameter is left to that helper; the body is that name
        // followed by the JSON in parentheses.
        return RequestParamUtil.jsonpCallback(json_callback) + "(" + result + ")";
    }
}
