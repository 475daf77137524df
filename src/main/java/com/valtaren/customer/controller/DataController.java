/*
 * Serves agent statistics from DataService as JSON lists, parsing optional yyyy-MM-dd query dates
 * and defaulting absent ones to the current moment before delegating.
 */
package com.valtaren.customer.controller;

import com.valtaren.data.po.AgentDetails;
import com.valtaren.data.service.DataService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/data")
public class DataController {
    @Resource
    private DataService dataService;

    @RequestMapping(value = "/getInfo", method = RequestMethod.GET)
    @ResponseBody
    public List<AgentDetails> getInfo(@RequestParam(name = "date", required = false)
                                                  @DateTimeFormat(pattern = "yyyy-MM-dd") Date date) {
        // An absent date becomes new Date(), which carries the current time of day as well as
        // today's date; a value that does not match yyyy-MM-dd fails binding before this method
        // runs.
        if (date == null) {
            date = new Date();
        }
        return dataService.getAgentInfo(date);
    }

    @RequestMapping(value = "/getDetails", method = RequestMethod.GET)
    @ResponseBody
    public List<AgentDetails> getDetails(@RequestParam(name = "start_date", required = false)
                                                     @DateTimeFormat(pattern = "yyyy-MM-dd") Date startDate,
                                         @RequestParam(name = "end_date", required = false)
                                                 @DateTimeFormat(pattern = "yyyy-MM-dd") Date endDate,
                                         @RequestParam(name = "agent_id", required = false,
                                                 defaultValue = "总和") String agentId) {
        // Each end of the range is defaulted on its own, so omitting both asks for a range from
        // now to now, and supplying only start_date ends the range at the current moment.
        if (startDate == null) {
            startDate = new Date();
        }
        if (endDate == null) {
            endDate = new Date();
        }
        // agentId is never null here, because an absent agent_id is replaced by the default string
        // in the annotation.
        return dataService.getAgentDetails(startDate, endDate, agentId);
    }
}
