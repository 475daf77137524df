/*
 * Adds two AgentDetails reads to BaseDao: one user's rows over a date range, and all rows for one
 * day.
 */
package com.valtaren.data.dao;

import com.valtaren.data.core.BaseDao;
import com.valtaren.data.po.AgentDetails;

import java.util.Date;
import java.util.List;

public interface AgentDetailsDao extends BaseDao<AgentDetails, Long> {
	List<AgentDetails> getAgentDetails(Date startTime,Date endTime,String userId);

	List<AgentDetails> getAgentInfo(Date todayStart);
}
