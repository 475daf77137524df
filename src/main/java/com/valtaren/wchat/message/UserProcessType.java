/*
 * Names the two type values a mixed user message may carry.
 */
package com.valtaren.wchat.message;

/**
 * The "type" of a mixed message from a user.
 */
public enum UserProcessType {
	event, action
}
