/*
 * Adds reads of users with recent notes and of one user's notes as maps.
 */
package com.valtaren.data.dao;

import com.valtaren.data.core.BaseDao;
import com.valtaren.data.po.Note;

import java.util.List;
import java.util.Map;

public interface NoteDao extends BaseDao<Note, Long> {

	List<String> getUsers();

	List<Map<String, Object>> getNotesByUser(String userId);


}
