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
		// The stored row must match both session and status.
		String sql = "select * from log_online where `session` = ? and status = ?";
		List<Object> params = new ArrayList<Object>();
		params.add(online.getSession());
		params.add(online.getStatus());
		Online tmp = onlineDao.searchOne(sql, params);
		// Only the duration is copied; the stored row, not the argument, is written back.
		tmp.setDuration(online.getDuration());
		return onlineDao.update(tmp);
	}
}
