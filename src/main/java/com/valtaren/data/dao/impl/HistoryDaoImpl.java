/*
 * Writes and pages log_history records: save stamps a History with the current time before the
 * inherited save, and getHistory assembles its SQL with an optional id bound.
 */
package com.valtaren.data.dao.impl;

import com.valtaren.data.core.BaseDaoMysqlImpl;
import com.valtaren.data.dao.HistoryDao;
import com.valtaren.data.po.History;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class HistoryDaoImpl extends BaseDaoMysqlImpl<History, Long> implements
		HistoryDao {

	public HistoryDaoImpl() {
		super(History.class);
	}

	@Override
	public History save(String from, String to, String wo, String content,
			String ext) {
		History history = new History();
		history.setCreateTime(new Date());
		history.setFrom(from);
		history.setTo(to);
		history.setWo(wo);
		history.setContent(content);
		history.setExt(ext);
		return this.save(history);
	}

	@Override
	public List<History> getHistory(String userId, int num, long pageId) {

		List<Object> params = new ArrayList<>();
		
		String idCondition = "";
		// Passing the lowest id of the previous page returns the next older rows, while 0 or a
		// negative value starts from the newest. The id value is added before userId and num
		// because its placeholder comes first.
		if (pageId > 0) {
			idCondition = "and id < ? ";
			params.add(pageId);
		}
		String sql = "select * from log_history where 1=1 "
						+ idCondition 			
						+ "and user_id = ? "
						/**
						 	按id最大的倒序排列，晚插入的数据可以先返回
						*/
						+ "order by id desc "
						+ "limit ?";
		params.add(userId);
		params.add(num);
		return this.search(sql, params);
	}

}
