/*
 * Group operations with one-byte codes; valueOf(byte) returns the constant with an equal code, so
 * 3 gives quitGroup and 5 gives unknown.
 */
package com.valtaren.wchat.protocol;

public enum GroupOperationType {
	addMember((byte) 1), removeMember((byte) 2), quitGroup((byte) 3), unknown((byte) 0);
	
	private final byte code;
	private GroupOperationType(byte code)
	{this.code=code;}

	public byte toByte()
	{return code;}
	
	public static GroupOperationType valueOf(byte s)
	{
		for (GroupOperationType t : GroupOperationType.values())
		{
			if (s == t.code) return t;
		}
        return unknown;
	}
	
	
	
}
