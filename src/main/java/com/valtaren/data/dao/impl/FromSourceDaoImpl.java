/*
 * Writes a user's from_source value with replace into and reads that user's from_source rows back
 * as column maps, both through the inherited SQL helpers.
 */
package com.valtaren.data.dao.impl;

import com.valtaren.data.core.BaseDaoMysqlImpl;
import com.valtaren.data.dao.FromSourceDao;
import com.valtaren.data.po.FromSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

@Repository
public class FromSourceDaoImpl extends BaseDaoMysqlImpl<FromSource, Long>
		implements FromSourceDao {
	
	private static final Logger log = Logger.getLogger(FromSourceDaoImpl.class);

	@Override
	public void save(String userId, String fromSource) {
		// replace into deletes any existing row that clashes on a primary or unique key before
		// inserting, so it acts as an upsert when user_id carries such a key.
		String sql = "replace into from_source(user_id,from_source) values(?,?)";
		List<Object> params = new ArrayList<>();
		params.add(userId);
		params.add(fromSource);
		int count = this.update(sql, params);
		log.debug("The result count of saving from_source is :" + count);
	}

	@Override
	public List<Map<String, Object>> findByUserId(String userId) {
		String sql = "select * from from_source where user_id=?";
		List<Object> params = new ArrayList<>();
		params.add(userId);
		return searchForMap(sql, params);
	}

}
