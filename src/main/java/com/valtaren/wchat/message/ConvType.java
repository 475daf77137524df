/*
 * Conversation kinds with numeric codes; valueOf(int) matches the code, so 3 gives sub and 0 gives
 * unknown.
 */
package com.valtaren.wchat.message;

public enum ConvType { 
	/**
	 *会话类型
	 */
	single(1), group(2), sub(3), room(4),unknown(99);

	private final int value;
	private ConvType(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}

	public static ConvType valueOf(int value) {
		for (ConvType t : ConvType.values()) {
			if (value == t.value)
				return t;
		}
		return unknown;
	}
}
