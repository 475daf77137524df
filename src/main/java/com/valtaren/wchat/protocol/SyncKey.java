/*
 * A null or zero-length sync key counts as empty; a key of only spaces counts as present.
 */
package com.valtaren.wchat.protocol;

public class SyncKey {
	public static boolean isEmpty(String key) {
		return key == null || key.isEmpty();
	}
}
