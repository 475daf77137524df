/*
 * Serves per-agent daily statistics as AgentDetails rows. Stored agent_details rows are mixed with
 * figures the database computes on the spot for its current day (curdate()) from log_online and
 * log_dialog. getAgentDetails answers a date range for one user, and getAgentInfo answers a single
 * day for all agents. Each uses a DateUtil check to choose between a hand-written live query and a
 * plain stored-row read, and every result comes back through the inherited search methods. The
 * live figures are derived by the same SQL in four subqueries, so a change to one figure's formula
 * has to be repeated in each.
 */
package com.valtaren.data.dao.impl;

import com.valtaren.customer.utils.DateUtil;
import com.valtaren.data.core.BaseDaoMysqlImpl;
import com.valtaren.data.dao.AgentDetailsDao;
import com.valtaren.data.po.AgentDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class AgentDetailsDaoImpl extends
		BaseDaoMysqlImpl<AgentDetails, Long> implements AgentDetailsDao {

	/**
	 * Passes AgentDetails.class to the base class so the inherited methods work on this entity.
	 */
	public AgentDetailsDaoImpl() {
		super(AgentDetails.class);
	}

	/**
	 * Returns userId's rows with create_date between startTime and endTime, both ends included,
	 * newest first. When DateUtil.isBetween is true, the result also carries live rows for the
	 * database's current day: one total row over all agents, plus one row for userId if that user
	 * has log_online rows today. Otherwise only stored rows come back.
	 */
	@Override
	public List<AgentDetails> getAgentDetails(Date startTime, Date endTime,
			String userId) {
		
		String sql = "";
		if (DateUtil.isBetween(startTime, endTime)) {
			// Three parts are joined with union all, all using the column list of agent_details: a
			// single total row over every agent's logs of the current day, with a fixed label in
			// user_id; today's live row for the requested uid; and the stored agent_details rows
			// in the range. online_time adds two sums: the stored duration of each log_online row
			// created today, and, for an agent whose latest row today (highest id) has status '1',
			// the seconds from that row's create_time to now(). Stored durations of 3600 plus a
			// status '1' row created 1800 seconds ago give 5400.
			sql = "select * from ( "
					+ "select a.create_date, '总和' as user_id, ifnull(a.duration, 0) + ifnull(b.duration,0) as online_time,  "
					+ "ifnull(c.`dialog_num`, 0) as dialog_num,"
					+ "ifnull(c.`in_dialog_num`, 0) as in_dialog_num,"
					+ "ifnull(c.`out_dialog_num`, 0) as out_dialog_num,  "
					+ "ifnull(c.`msg_num`, 0) as msg_num,"
					+ "ifnull(c.`avg_msg_num`, 0) as avg_msg_num,"
					+ "ifnull(c.`max_msg_num`, 0) as max_msg_num,  "
					+ "ifnull(c.`avg_first_response_time`, 0) as avg_first_response_time,  "
					+ "ifnull(c.`max_first_response_time`, 0) as max_first_response_time,"
					+ "ifnull(c.`avg_response_time`, 0) as avg_response_time,  "
					+ "ifnull(c.`max_response_time`, 0) as max_response_time,"
					+ "ifnull(c.`avg_duration`, 0) as avg_duration,"
					+ "ifnull(c.`max_duration`, 0) as max_duration  "
					+ "from ( "
					+ " select curdate() create_date,sum(duration) duration "
					+ "from log_online  "
					+ " where create_time >= curdate() and create_time < date_add(curdate(), interval 1 day)"
					+ ") a "
					+ "left join ("
					+ " select curdate() create_date,sum(timestampdiff(second, create_time, now())) duration "
					+ "from log_online "
					+ "where id in ( "
					+ "  select max(id) from log_online    "
					+ "where create_time >= curdate() and create_time < date_add(curdate(), interval 1 day)   "
					+ "group by uid  "
					+ ") and `status` = '1' "
					+ ") b on a.create_date = b.create_date "
					+ "left join ( "
					+ " select  "
					+ " curdate() create_date, "
					+ " count(1) as dialog_num, "
					+ " sum(if(is_in = '1', 1, 0)) as in_dialog_num, "
					+ " sum(if(is_out = '1', 1, 0)) as out_dialog_num, "
					+ " sum(agent_msg_count) as msg_num, "
					+ " round(avg(agent_msg_count)) as avg_msg_num, "
					+ " max(agent_msg_count) as max_msg_num, "
					+ " round(avg(first_response_time)) as avg_first_response_time, "
					+ " max(first_response_time) as max_first_response_time, "
					+ " round(ifnull(sum(response_time) / sum(response_count), 0)) as avg_response_time, "
					+ " max(max_response_time) as max_response_time, "
					+ " round(avg(duration)) as avg_duration, "
					+ " max(duration) as max_duration "
					+ " from log_dialog  "
					+ " where create_time >= curdate() and create_time < date_add(curdate(), interval 1 day)"
					+ ") c on a.create_date = c.create_date "
					+ ") a "
					+ "union all ( "
					+ " select curdate() create_date,a.uid, ifnull(a.duration, 0) + ifnull(b.duration,0) as online_time,  "
					+ " ifnull(c.`dialog_num`, 0),"
					+ "ifnull(c.`in_dialog_num`, 0),"
					+ "ifnull(c.`out_dialog_num`, 0),"
					+ "ifnull(c.`msg_num`, 0),  "
					+ "ifnull(c.`avg_msg_num`, 0),"
					+ "ifnull(c.`max_msg_num`, 0),"
					+ "ifnull(c.`avg_first_response_time`, 0),  "
					+ "ifnull(c.`max_first_response_time`, 0),"
					+ "ifnull(c.`avg_response_time`, 0),"
					+ "ifnull(c.`max_response_time`, 0),"
					+ "ifnull(c.`avg_duration`, 0),"
					+ "ifnull(c.`max_duration`, 0)  "
					+ "from (  "
					+ "select uid,sum(duration) duration from log_online  "
					+ "where create_time >= curdate() and create_time < date_add(curdate(), interval 1 day) "
					+ "group by uid "
					+ ") a  "
					+ "left join (  "
					+ "select uid,timestampdiff(second, create_time, now()) duration from log_online "
					+ "where id in ( "
					+ "  select max(id) from log_online    "
					+ "where create_time >= curdate() and create_time < date_add(curdate(), interval 1 day)"
					+ "   group by uid  "
					+ ") and `status` = '1'"
					+ ") b on a.uid = b.uid  "
					+ "left join (  "
					+ "select   "
					+ "uid,"
					+ "count(1) as dialog_num,"
					+ "sum(if(is_in = '1', 1, 0)) as in_dialog_num,"
					+ "sum(if(is_out = '1', 1, 0)) as out_dialog_num,"
					+ "sum(agent_msg_count) as msg_num,"
					+ "round(avg(agent_msg_count)) as avg_msg_num,"
					+ "max(agent_msg_count) as max_msg_num,"
					+ "round(avg(first_response_time)) as avg_first_response_time, "
					+ "max(first_response_time) as max_first_response_time, "
					+ "round(ifnull(sum(response_time) / sum(response_count), 0)) as avg_response_time,  "
					+ "max(max_response_time) as max_response_time, "
					+ "round(avg(duration)) as avg_duration,"
					+ "max(duration) as max_duration  "
					+ "from log_dialog   "
					+ "where create_time >= curdate() and create_time < date_add(curdate(), interval 1 day)"
					+ "group by uid"
					+ ") c on a.uid = c.uid  "
					+ "where a.uid = ?) "
					+ "union all ("
					+ " select create_date,user_id,online_time,dialog_num,in_dialog_num,out_dialog_num,"
					+ "msg_num,avg_msg_num,  max_msg_num,avg_first_response_time,max_first_response_time,"
					+ "avg_response_time,max_response_time, avg_duration,max_duration "
					+ "from agent_details "
					+ "where create_date >= ? and create_date <= ? "
					+ "and user_id = ? " + " ) order by create_date desc";

			// Values bind to the placeholders in text order: userId for the live per-agent filter,
			// then the two range bounds and userId again for the stored rows. Reordering the
			// unions or the where clauses requires reordering these adds.
			List<Object> params = new ArrayList<>();
			params.add(userId);
			params.add(startTime);
			params.add(endTime);
			params.add(userId);
			return search(sql, params);
		} else {
			// Stored rows only: no live figures are computed, so only days present in
			// agent_details appear.
			sql = " select create_date,user_id,online_time,dialog_num,in_dialog_num,out_dialog_num,"
					+ "msg_num,avg_msg_num,  max_msg_num,avg_first_response_time,max_first_response_time,"
					+ "avg_response_time,max_response_time, avg_duration,max_duration "
					+ "from agent_details "
					+ "where create_date >= ? and create_date <= ? "
					+ "and user_id = ? "
					+ " order by create_date desc";
			List<Object> params = new ArrayList<>();
			params.add(startTime);
			params.add(endTime);
			params.add(userId);
			return search(sql, params);
		}

	}

	/**
	 * Returns all agents' figures for one day. For today, as judged by DateUtil.isToday, the rows
	 * are computed live; for any other date they come from agent_details. The live query has no
	 * order by, so the order of the total row and the per-agent rows is left to the database.
	 */
	@Override
	public List<AgentDetails> getAgentInfo(Date date) {

		if (DateUtil.isToday(date)) {
			
			// Uses the same live parts as getAgentDetails, minus the uid filter and the stored
			// rows. The total row always exists because its subqueries aggregate without group by,
			// which yields one row even when there are no logs today, and ifnull turns the empty
			// sums into 0. Per-agent rows are driven by today's log_online grouping, so an agent
			// with dialogs but no online row gets no row. avg_response_time divides summed
			// response_time by summed response_count, so 120 over 8 gives 15; a zero count yields
			// NULL in MySQL, which ifnull makes 0.
			String sql = "select * from ( "
					+ "select a.create_date, '总和' as user_id, ifnull(a.duration, 0) + ifnull(b.duration,0) as online_time,  "
					+ "ifnull(c.`dialog_num`, 0) as dialog_num,"
					+ "ifnull(c.`in_dialog_num`, 0) as in_dialog_num,"
					+ "ifnull(c.`out_dialog_num`, 0) as out_dialog_num,  "
					+ "ifnull(c.`msg_num`, 0) as msg_num,"
					+ "ifnull(c.`avg_msg_num`, 0) as avg_msg_num,"
					+ "ifnull(c.`max_msg_num`, 0) as max_msg_num,  "
					+ "ifnull(c.`avg_first_response_time`, 0) as avg_first_response_time,  "
					+ "ifnull(c.`max_first_response_time`, 0) as max_first_response_time,"
					+ "ifnull(c.`avg_response_time`, 0) as avg_response_time,  "
					+ "ifnull(c.`max_response_time`, 0) as max_response_time,"
					+ "ifnull(c.`avg_duration`, 0) as avg_duration,"
					+ "ifnull(c.`max_duration`, 0) as max_duration  "
					+ "from "
					+ "( "
					+ " select curdate() create_date,sum(duration) duration "
					+ "from log_online  "
					+ " where create_time >= curdate() and create_time < date_add(curdate(), interval 1 day)"
					+ ") a "
					+ "left join ("
					+ " select curdate() create_date,sum(timestampdiff(second, create_time, now())) duration "
					+ "from log_online "
					+ "where id in ( "
					+ "  select max(id) from log_online    "
					+ "where create_time >= curdate() and create_time < date_add(curdate(), interval 1 day)   "
					+ "group by uid  "
					+ ") and `status` = '1' "
					+ ") b on a.create_date = b.create_date "
					+ "left join ( "
					+ " select  "
					+ " curdate() create_date, "
					+ " count(1) as dialog_num, "
					+ " sum(if(is_in = '1', 1, 0)) as in_dialog_num, "
					+ " sum(if(is_out = '1', 1, 0)) as out_dialog_num, "
					+ " sum(agent_msg_count) as msg_num, "
					+ " round(avg(agent_msg_count)) as avg_msg_num, "
					+ " max(agent_msg_count) as max_msg_num, "
					+ " round(avg(first_response_time)) as avg_first_response_time, "
					+ " max(first_response_time) as max_first_response_time, "
					+ " round(ifnull(sum(response_time) / sum(response_count), 0)) as avg_response_time, "
					+ " max(max_response_time) as max_response_time, "
					+ " round(avg(duration)) as avg_duration, "
					+ " max(duration) as max_duration "
					+ " from log_dialog  "
					+ " where create_time >= curdate() and create_time < date_add(curdate(), interval 1 day)"
					+ ") c on a.create_date = c.create_date "
					+ ") a "
					+ "union all ( "
					+ " select curdate() create_date,a.uid, ifnull(a.duration, 0) + ifnull(b.duration,0) as online_time,  "
					+ " ifnull(c.`dialog_num`, 0),"
					+ "ifnull(c.`in_dialog_num`, 0),"
					+ "ifnull(c.`out_dialog_num`, 0),"
					+ "ifnull(c.`msg_num`, 0),  "
					+ "ifnull(c.`avg_msg_num`, 0),"
					+ "ifnull(c.`max_msg_num`, 0),"
					+ "ifnull(c.`avg_first_response_time`, 0),  "
					+ "ifnull(c.`max_first_response_time`, 0),"
					+ "ifnull(c.`avg_response_time`, 0),"
					+ "ifnull(c.`max_response_time`, 0),"
					+ "ifnull(c.`avg_duration`, 0),"
					+ "ifnull(c.`max_duration`, 0)  "
					+ "from (  "
					+ "select uid,sum(duration) duration from log_online  "
					+ "where create_time >= curdate() and create_time < date_add(curdate(), interval 1 day) "
					+ "group by uid "
					+ ") a  "
					+ "left join (  "
					+ "select uid,timestampdiff(second, create_time, now()) duration from log_online "
					+ "where id in ( "
					+ "  select max(id) from log_online    "
					+ "where create_time >= curdate() and create_time < date_add(curdate(), interval 1 day)"
					+ "   group by uid  "
					+ ") and `status` = '1'"
					+ ") b on a.uid = b.uid  "
					+ "left join (  "
					+ "select   "
					+ "uid,"
					+ "count(1) as dialog_num,"
					+ "sum(if(is_in = '1', 1, 0)) as in_dialog_num,"
					+ "sum(if(is_out = '1', 1, 0)) as out_dialog_num,"
					+ "sum(agent_msg_count) as msg_num,"
					+ "round(avg(agent_msg_count)) as avg_msg_num,"
					+ "max(agent_msg_count) as max_msg_num,"
					+ "round(avg(first_response_time)) as avg_first_response_time, "
					+ "max(first_response_time) as max_first_response_time, "
					+ "round(ifnull(sum(response_time) / sum(response_count), 0)) as avg_response_time,  "
					+ "max(max_response_time) as max_response_time, "
					+ "round(avg(duration)) as avg_duration,"
					+ "max(duration) as max_duration  "
					+ "from log_dialog   "
					+ "where create_time >= curdate() and create_time < date_add(curdate(), interval 1 day)"
					+ "group by uid"
					+ ") c on a.uid = c.uid  "
					+ ")"; 
			// The query has no placeholders, so null is passed as the parameter list.
			return this.search(sql, null);
		} else {
			// The map is keyed by the column name create_date and handed to the inherited
			// map-keyed search to look up the stored rows for that date.
			Map<String, Object> map = new HashMap<>();
			map.put("create_date", date);
			return search(map);
		}
	}

}
