/*
 * One global debug switch, public and static, so any class can change it.
 */
package com.valtaren.wchat.util;

public class DebugConfig {
	public static boolean DEBUG = true;
}
