/*
 * Maps one tag row of a tag tree, linked from child to parent. The mapping annotations sit on the
 * getters, so columns are bound through the properties.
 */
package com.valtaren.data.po;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * tag: A tag of up to three levels; parentId is 0 for a first-level tag.
 */
@Table(name = "tag")
public class Tag {
    private Long id;
    private String name;
    /**
     * Both are primitives, so a tag read back without them gets 0 for each.
     */
    private int level;
    private int parentId;

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "level")
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Column(name = "parent_id")
    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
}
