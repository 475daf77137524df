/*
 * Adds to BaseDao a per-user from_source write and a per-user lookup that returns column maps.
 */
package com.valtaren.data.dao;

import com.valtaren.data.core.BaseDao;
import com.valtaren.data.po.FromSource;

import java.util.List;
import java.util.Map;

public interface FromSourceDao extends BaseDao<FromSource, Long> {

	void save(String userId, String fromSource);

	List<Map<String, Object>> findByUserId(String userId);

}
