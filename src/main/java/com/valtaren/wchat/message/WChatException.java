/*
 * A checked exception that carries an int code beside its message; RsaTool raises it with code 604
 * when encryption fails.
 */
package com.valtaren.wchat.message;

public class WChatException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int code;

	public WChatException(String message, int code) {
		super(message);
		this.code = code;
	}

	public WChatException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
