/*
 * Spring service that answers agent-detail queries by passing each argument straight to the
 * injected AgentDetailsDao and returning its list unchanged. That DAO alone decides the filtering,
 * the date handling and what an empty result looks like.
 */
package com.valtaren.data.service.impl;

import com.valtaren.data.dao.AgentDetailsDao;
import com.valtaren.data.po.AgentDetails;
import com.valtaren.data.service.DataService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DataServiceImpl implements DataService {
    @Resource
    private AgentDetailsDao agentDetailsDao;

    @Override
    public List<AgentDetails> getAgentDetails(Date startDate, Date endDate, String userId) {
        return agentDetailsDao.getAgentDetails(startDate, endDate, userId);
    }

    @Override
    public List<AgentDetails> getAgentInfo(Date date) {
        return agentDetailsDao.getAgentInfo(date);
    }
}
