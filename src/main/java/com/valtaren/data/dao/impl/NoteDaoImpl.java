/*
 * Reads log_note rows from the same ten-day window whose status is '0'. getUsers returns each such
 * user's id once, and getNotesByUser returns one user's notes, oldest first, as maps of user_id,
 * content and create_time. Both share the window and the status filter, so every user that
 * getUsers lists has notes that getNotesByUser can return.
 */
package com.valtaren.data.dao.impl;

import com.valtaren.data.core.BaseDaoMysqlImpl;
import com.valtaren.data.dao.NoteDao;
import com.valtaren.data.po.Note;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class NoteDaoImpl extends BaseDaoMysqlImpl<Note, Long> implements
		NoteDao {

	public NoteDaoImpl() {
		super(Note.class);
	}

	@Override
	public List<String> getUsers() {
		List<String> result = new ArrayList<>();
		// Ten days counted back from the start of today, so today is included. The grouping yields
		// each user once, ordered by the user's first open note.
		String sql = "select user_id from log_note "
				+ "where create_time >= date_sub(curdate(), interval 10 day) "
				+ " and `status` = '0' " 
				+ "group by user_id "
				+ "order by min(create_time)";
		// The query has no placeholders, so the parameter list is null.
		List<Map<String, Object>> resultMap = this.searchForMap(sql, null);
		for (Map<String, Object> map : resultMap) {
			// user_id is cast to String, so the column's mapped value must be a String.
			result.add((String) map.get("user_id"));
		}
		return result;
	}

	@Override
	public List<Map<String, Object>> getNotesByUser(String user) {
		List<Object> params = new ArrayList<>();
		String sql = "select user_id,content,create_time from log_note "
				+ "where create_time >= date_sub(curdate(), interval 10 day) "
				+ "and user_id = ? "
				+ "and `status` = '0' "
				+ "order by create_time";
		params.add(user);
		return this.searchForMap(sql, params);
	}

}
