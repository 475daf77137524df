/*
 * Liveness endpoint: GET /help/ok always answers with the plain string ok and touches no other
 * state.
 */
package com.valtaren.customer.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/help")
public class HelpPingController {

    @RequestMapping(value = "/ok", method = RequestMethod.GET)
    public
    @ResponseBody
    String pingResult() {
        return "ok";
    }

}
