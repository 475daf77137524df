/*
 * Spring service that stores a user's source through FromSourceDao and, when it is read back,
 * returns the first matching row.
 */
package com.valtaren.data.service.impl;

import com.valtaren.data.dao.FromSourceDao;
import com.valtaren.data.service.FromSourceService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class FromSourceServiceImpl implements FromSourceService {
	@Resource
	private FromSourceDao fromSourceDao;
	
	public void addFromSource(String userId, String fromSource) {
		fromSourceDao.save(userId, fromSource);
	}
	
	public Map<String, Object> findByUid(String userId) {
		List<Map<String, Object>> list = fromSourceDao.findByUserId(userId);
		// A null or empty DAO result yields null, and when several rows match, only the first is
		// returned.
		if(list != null && list.size() > 0 ){
			return list.get(0);
		}
		return null;
	}
}
