/*
 * History source kinds coded as strings, not ints; getType() gives "0" for system.
 */
package com.valtaren.wchat.message;

public enum HistoryType  { 
	/**
	 *会话历史记录
	 */
	system("0"), customer("1"), robot("2");

	private String type;

	private HistoryType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
