/*
 * Builds folder ids from an owner, a kind tag and a peer.
 */
package com.valtaren.wchat.protocol;

/**
 * Folder ids are "owner-tag-peer"; the tag is the folder kind.
 */
public class FolderID {
	public static final String CONV_TAG = "conv";
	public static final String GROUP_TAG = "group";
	public static final String PROP_TAG = "prop";
	public static final String SIP_TAG = "sip";
	public static final String ROOM_TAG = "room";
	public static final String PUB_TAG = "pub";
	public static final String SUB_TAG = "sub";

	/**
	 * onConversation("a", "b") gives "a-conv-b"; nothing is escaped, so a dash inside owner or
	 * peer stays in the id as is.
	 */
	public static String onConversation(String owner, String peer) {
		return owner + "-" + CONV_TAG + "-" + peer;
	}
}
