package com.valtaren.data.dao;

import com.valtaren.data.core.BaseDao;
import com.valtaren.data.po.History;

import java.util.List;

public interface HistoryDao extends BaseDao<History, Long> {

	History save(String from, String to, String wo, String content, String ext);

	/**
	 * Returns up to num rows for userId, newest first; pageId above 0 pages below it.
	 */
	List<History> getHistory(String userId, int num, long pageId);

}
