/*
 * Spring service that creates and updates tags through TagDao and builds the whole tag tree for
 * getAll. getAll fetches the first-level tags, and getTags recurses over them: it wraps each tag
 * in a TagVO and attaches its children, which are wrapped the same way.
 */
package com.valtaren.data.service.impl;

import com.valtaren.data.dao.TagDao;
import com.valtaren.data.po.Tag;
import com.valtaren.data.service.TagService;
import com.valtaren.data.vo.TagVO;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TagServiceImpl implements TagService {
    @Resource
    private TagDao tagDao;

    @Override
    public List<Object> getAll() {
        List<Tag> firstLevelTags = tagDao.getFirstLevelTags();
        return getTags(firstLevelTags);
    }

    @Override
    public Tag save(String name, int level, int parentId) {
        return tagDao.save(name, level, parentId);
    }

    @Override
    public Tag update(long id, String name, int level) {
        return tagDao.update(id, name, level);
    }

    private List<Object> getTags(List<Tag> firstLevelTags) {
        List<Object> result = new ArrayList<Object>();
        for (Tag tag : firstLevelTags) {
            List<Tag> secondTags = new ArrayList<Tag>();
            // Children are looked up only for tags below level 3, which stops the recursion
            // whenever child levels rise; a tag at level 3 or higher is always returned as a leaf.
            if (tag.getLevel() < 3) {
                // 查询二级标签或三级标签
                secondTags = tagDao.getTagsByParentId(tag.getId().intValue());
            }
            TagVO tagVO = new TagVO();
            tagVO.setTag(tag);
            // A tag with no children keeps TagVO's default hasChild and child, because both are
            // set only here.
            if(secondTags.size() > 0) {
                // 获取下级标签的具体信息
                List<Object> childTags = getTags(secondTags);

                // 放入集合
                tagVO.setHasChild(1);
                tagVO.setChild(childTags);
            }

            result.add(tagVO);
        }
        return result;
    }
}
