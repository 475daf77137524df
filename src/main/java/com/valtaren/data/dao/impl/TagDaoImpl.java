/*
 * Reads and writes the tag tree. First-level tags and the children of a parent are found through
 * the inherited map-keyed search, while save and update build or load a whole Tag and write it
 * back.
 */
package com.valtaren.data.dao.impl;

import com.valtaren.data.core.BaseDaoMysqlImpl;
import com.valtaren.data.dao.TagDao;
import com.valtaren.data.po.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class TagDaoImpl extends BaseDaoMysqlImpl<Tag, Long> implements TagDao {

	public TagDaoImpl() {
		super(Tag.class);
	}

	@Override
	public List<Tag> getFirstLevelTags() {
		Map<String, Object> params = new HashMap<>();
		// The level value goes in as the string "1", while getTagsByParentId passes its id as an
		// int.
		params.put("`level`", "1");
		return search(params);
	}

	@Override
	public List<Tag> getTagsByParentId(int parentId) {
		Map<String, Object> params = new HashMap<>();
		params.put("parent_id", parentId);
		return search(params);
	}

	@Override
	public Tag save(String tagName, int level, int parentId) {
		Tag tag = new Tag();
		tag.setName(tagName);
		tag.setLevel(level);
		tag.setParentId(parentId);
		return this.save(tag);
	}

	@Override
	public Tag update(long tagId, String tagName, int level) {
		// Loading the stored Tag first keeps its other fields, such as parentId, when update
		// writes the whole object back.
		Tag tag = this.get(tagId);
		if (StringUtils.isNotBlank(tagName)) {
			tag.setName(tagName);
		}
		tag.setLevel(level);
		// The update runs even when name and level were left unchanged.
		return this.update(tag);
	}

}
