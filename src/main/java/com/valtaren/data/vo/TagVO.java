/*
 * Holds one Tag with an untyped child value and an int hasChild marker, all read and written
 * through plain getters and setters.
 */
package com.valtaren.data.vo;

import com.valtaren.data.po.Tag;

public class TagVO {
	private Tag tag;
	
	private Object child;
	
	private int hasChild;

	public Tag getTag() {
		return tag;
	}

	public void setTag(Tag tag) {
		this.tag = tag;
	}

	public Object getChild() {
		return child;
	}

	public void setChild(Object child) {
		this.child = child;
	}

	public int getHasChild() {
		return hasChild;
	}

	public void setHasChild(int hasChild) {
		this.hasChild = hasChild;
	}
}
