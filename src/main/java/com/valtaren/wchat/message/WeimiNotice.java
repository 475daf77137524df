/*
 * Callback notice pairing a NoticeType with a payload object, the withtag string and an optional
 * fileId. Callers build it through one of three constructors and read or replace each field
 * through its getter and setter.
 */
package com.valtaren.wchat.message;

import java.io.Serializable;

/**
 * 回调消息
 */
public class WeimiNotice implements Serializable {
	private static final long serialVersionUID = -5230303069679146229L;
	private NoticeType noticeType;
	/**
	 * Held as Object; Java serialization of the notice throws NotSerializableException if this
	 * value is not serializable.
	 */
	private Object object;
	private String withtag;
	private String fileId;
	
	/**
	 * Leaves every field null.
	 */
	public WeimiNotice() {

	}

	/**
	 * Leaves fileId null.
	 */
	public WeimiNotice(NoticeType noticeType, Object object,
			String withtag) {
		super();
		this.noticeType = noticeType;
		this.object = object;
		this.withtag = withtag;
	}
	public WeimiNotice(NoticeType noticeType, Object object,
			String withtag, String fileId) {
		super();
		this.noticeType = noticeType;
		this.object = object;
		this.withtag = withtag;
		this.fileId = fileId;
	}

	public NoticeType getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(NoticeType noticeType) {
		this.noticeType = noticeType;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public String getWithtag() {
		return withtag;
	}

	public void setWithtag(String withtag) {
		this.withtag = withtag;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
}
