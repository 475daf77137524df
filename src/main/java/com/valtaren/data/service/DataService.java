/*
 * Declares two agent-detail queries: one by start date, end date and user id, and one by a single
 * date.
 */
package com.valtaren.data.service;

import com.valtaren.data.po.AgentDetails;

import java.util.Date;
import java.util.List;

public interface DataService {
    List<AgentDetails> getAgentDetails(Date startDate, Date endDate, String userId);

    /**
     * 获取每个坐席当天的情况
     */
    List<AgentDetails> getAgentInfo(Date date);
}
