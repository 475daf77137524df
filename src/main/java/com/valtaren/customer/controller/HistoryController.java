/*
 * Returns a user's history records as a JSONP-style response, paging through HistoryService with a
 * page size and a starting id.
 */
package com.valtaren.customer.controller;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.customer.utils.RequestParamUtil;
import com.valtaren.data.po.History;
import com.valtaren.data.service.HistoryService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/history")
public class HistoryController {

    @Resource
    private HistoryService historyService;

    @RequestMapping(value = "/getHistory", method = RequestMethod.GET)
    @ResponseBody
    public String getHistory(@RequestParam(name = "user_id", required = true) String userId,
                             @RequestParam(name = "num", required = false, defaultValue = "10") int num,
                             @RequestParam(name = "next_id", required = false, defaultValue = "0") long nextId,
                             @RequestParam(name = "json_callback", required = true) String jsonCallback) {
        // num defaults to 10 and next_id to 0 when absent; how next_id selects the first record is
        // left to HistoryService.
        List<History> histories = historyService.getHistory(userId, num, nextId);
        // The list is serialized with fastjson and placed in parentheses after the name returned
        // by RequestParamUtil.jsonpCallback.
        return RequestParamUtil.jsonpCallback(jsonCallback) + "(" + JSONObject.toJSONString(histories) + ")";
    }
}
