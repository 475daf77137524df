/*
 * WeimiUtil sends name(), so renaming a constant changes what goes on the wire.
 */
package com.valtaren.wchat.protocol;

/**
 * Gateway commands; the name goes into WeimiPacket.command.
 */
public enum Command {
	FolderSync, FolderDelete, FolderCreate, SendFile, GetFile, Sync, Room, GetItemUnread, ItemOperations
}
