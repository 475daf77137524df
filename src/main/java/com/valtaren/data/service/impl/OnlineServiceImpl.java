package com.valtaren.data.service.impl;

import com.valtaren.data.dao.OnlineDao;
import com.valtaren.data.po.Online;
import com.valtaren.data.service.OnlineService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class OnlineServiceImpl implements OnlineService {
	@Resource
	private OnlineDao onlineDao;
	
	public Online saveOnline(Online online) {
		return onlineDao.save(online);
	}
	
	public Online updateOnline(Online online) {
		// The stored row must match both session and status; a session that returned to a status
		// has several such rows, and the last (newest) is the open period.
		String sql = "select * from log_online where `session` = ? and status = ?";
		List<Object> params = new ArrayList<Object>();
		params.add(online.getSession());
		params.add(online.getStatus());
		List<Online> rows = onlineDao.search(sql, params);
		Online stored = rows.get(rows.size() - 1);
		// Only the duration is copied; the stored row, not the argument, is written back.
		stored.setDuration(online.getDuration());
		return onlineDao.update(stored);
	}
}
