package com.valtaren.data.dao;

import com.valtaren.data.core.BaseDao;
import com.valtaren.data.po.Tag;

import java.util.List;

public interface TagDao extends BaseDao<Tag, Long> {

	List<Tag> getFirstLevelTags();

	List<Tag> getTagsByParentId(int id);

	Tag save(String tagName, int level, int parentId);

	/**
	 * A blank tagName leaves the stored name unchanged; the level is always written.
	 */
	Tag update(long tagId, String tagName, int level);

}
