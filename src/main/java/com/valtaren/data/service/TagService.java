/*
 * Declares listing all tags, creating a tag under a parent id, and updating a tag's name and
 * level.
 */
package com.valtaren.data.service;

import com.valtaren.data.po.Tag;

import java.util.List;

public interface TagService {
    List<Object> getAll();

    Tag save(String name, int level, int parentId);

    Tag update(long id, String name, int level);
}
