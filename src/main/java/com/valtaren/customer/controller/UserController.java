/*
 * Two GET endpoints: one records a fixed history entry and answers user, and the other echoes the
 * content parameter back.
 */
package com.valtaren.customer.controller;

import com.valtaren.data.service.HistoryService;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/user")
public class UserController {

    @Resource
    private HistoryService historyService;

    @RequestMapping(value = "/getUser", method = RequestMethod.GET)
    @ResponseBody
    public String getUser() {
        // Each call passes the same five literal values to saveHistory, whatever the request
        // holds.
        historyService.saveHistory("1", "2", "3", "4", "5");
        return "user";
    }

    // plain text, so that a browser never renders the echoed content as a page
    @RequestMapping(value = "/urlEncodeTest", method = RequestMethod.GET, produces = "text/plain;charset=UTF-8")
    @ResponseBody
    public String testUrlEncode(@RequestParam(name = "content") String content) {
        // Echoes content as decoded from the query string, so percent-encoded input comes back
        // decoded.
        return content;
    }
}
