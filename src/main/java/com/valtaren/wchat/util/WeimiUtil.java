/*
 * Serializes WeimiPacket protobuf messages into bytes for the gateway. A request packet always has
 * a callback id and a sort, and the handshake also carries the protocol version and the handshake
 * request taken from ManagerCenter.
 */
package com.valtaren.wchat.util;

import com.google.protobuf.ByteString;
import com.valtaren.wchat.protocol.Command;
import com.valtaren.wchat.protocol.Weimi;
import com.valtaren.wchat.protocol.WeimiSort;

/**
 * Builds the body of a gateway frame (a WeimiPacket).
 */
public class WeimiUtil {

	/**
	 * content and command may be null (the heartbeat has neither).
	 */
	public static byte[] generateRequestEntity(String callbackId, int sort, ByteString content, Command command) {
		Weimi.WeimiPacket.Builder packet = Weimi.WeimiPacket.newBuilder().setCallbackId(callbackId).setSort(sort);
		// Fields left unset are simply absent from the packet, not written as empty.
		if (content != null) {
			packet.setContent(content);
		}
		if (command != null) {
			packet.setCommand(command.name());
		}
		return packet.build().toByteArray();
	}

	/**
	 * Builds the handshake request from the manager's builder on every call, so it reflects that
	 * builder's state at the time of the call.
	 */
	public static byte[] generateRequestEntityHandshake(ManagerCenter managerCenter, String callbackId) {
		return Weimi.WeimiPacket.newBuilder().setCallbackId(callbackId).setSort(WeimiSort.handshake)
				.setVersion(managerCenter.getProtocolVersion())
				.setContent(managerCenter.getHandshakeReq().build().toByteString()).build().toByteArray();
	}
}
