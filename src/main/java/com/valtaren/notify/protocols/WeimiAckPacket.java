/*
 * Acknowledgement packet built through a fluent nested builder: newBuild() returns a Build,
 * chained setters fill it, and build() passes it to the private constructor, which copies every
 * field. The uid, sort and callbackId are final and set only from the builder. The code, text,
 * content, version and flag fields stay changeable through setters on the packet.
 */
package com.valtaren.notify.protocols;

public class WeimiAckPacket {
	/**
	 * Its value, 200, is the same as the builder's default code.
	 */
	public static final int ERROR_CODE = 200;
	private final String uid;
	private final int sort;
	private final String callbackId;
	private int code;
	private String text;
	/**
	 * setContent stores the caller's array reference, so later changes to that array show through
	 * the packet.
	 */
	private byte[] content;
	private int version = 1;
	private int flag;

	/**
	 * Private, so a packet can be created only through Build.build().
	 */
	private WeimiAckPacket(Build build) {
		this.uid = build.getUid();
		this.sort = build.getSort();
		this.callbackId = build.getCallbackId();
		setCode(build.getCode());
		setContent(build.getContent());
		setText(build.getText());
		version = build.getVersion();
		flag = build.getFlag();
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public static Build newBuild() {
		return new Build();
	}

	public static class Build {
		private String uid;
		private int sort;
		private String callbackId;

		public WeimiAckPacket build() {
			return new WeimiAckPacket(this);
		}

		/**
		 * These defaults apply when the matching setter is not called: code 200, text "OK",
		 * version 1 and flag 0.
		 */
		private int code = 200;

		private String text = "OK";

		private byte[] content;

		private int version = 1;

		private int flag;

		public int getFlag() {
			return flag;
		}

		public Build setFlag(int flag) {
			this.flag = flag;
			return this;
		}

		public int getVersion() {
			return version;
		}

		public Build setVersion(int version) {
			this.version = version;
			return this;
		}

		public int getCode() {
			return code;
		}

		public Build setCode(int code) {
			this.code = code;
			return this;
		}

		public String getText() {
			return text;
		}

		public Build setText(String text) {
			this.text = text;
			return this;
		}

		public byte[] getContent() {
			return content;
		}

		public Build setContent(byte[] content) {
			this.content = content;
			return this;
		}

		public String getUid() {
			return uid;
		}

		public int getSort() {
			return sort;
		}

		public Build setSort(int sort) {
			this.sort = sort;
			return this;
		}

		public String getCallbackId() {
			return callbackId;
		}

		public Build setCallbackId(String callbackId) {
			this.callbackId = callbackId;
			return this;
		}

		public Build setUid(String uid) {
			this.uid = uid;
			return this;
		}
	}
}
