/*
 * Handles the unread-count reply. It parses GetItemUnreadResp from the packet content and, for
 * each entry, uses the folder's type tag to decide whether to ask ManagerCenter to sync that
 * folder. Entries whose sync is rejected are added to the store's noticeFolder list. Counts are
 * gathered into local unread and shield maps, and only their sizes are logged at the end.
 */
package com.valtaren.wchat.handler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.valtaren.wchat.protocol.FolderID;
import com.valtaren.wchat.protocol.WChatMessage;
import com.valtaren.wchat.protocol.Weimi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

class GetItemUnreadRespHandler extends BasicRespHandler {

	/**
	 * This class's own logger hides the inherited one.
	 */
	private static final Logger logger = Logger.getLogger(GetItemUnreadRespHandler.class);

	public static class UnreadData {
		public int num;
		public int time;

		public UnreadData(int num, int time) {
			this.num = num;
			this.time = time;
		}
	}

	@Override
	public void handle(Weimi.WeimiPacket meyouPacket) {
		logger.debug("receive getUnreadItem response");
		WChatMessage.GetItemUnreadResp unread = null;
		try {
			// A packet without content is ignored without a log line.
			if (!meyouPacket.hasContent()) {
				return;
			}
			unread = WChatMessage.GetItemUnreadResp.parseFrom(meyouPacket
					.getContent().toByteArray());
		} catch (InvalidProtocolBufferException e) {
			logger.error("parse unread", e);
			return;
		}

		List<WChatMessage.Unread> unreadList = unread.getUnreadList();
		if (unreadList.size() == 0) {
			logger.info("unreadList is empty");
			return;
		}
		Map<String, UnreadData> unreadMap = new HashMap<String, UnreadData>();
		Map<String, UnreadData> shieldMap = new HashMap<String, UnreadData>();
		boolean flag = false;
		for (WChatMessage.Unread u : unreadList) {
			String folderId = u.getFolderId();
			logger.debug("maybe the " + folderId + " has " + u.getNum()+ " unread");
			// The folderId must have at least three dash-separated parts, e.g. "p-s-42" gives stem
			// "s" and suffix "42"; fewer parts throw.
			String[] split = folderId.split("-");
			String stem = split[1];
			String suffix = split[2];
			if (FolderID.CONV_TAG.equals(stem)) {
				if (u.getNum() <= 0) {
					continue;
				} else {
					unreadMap.put(suffix, new UnreadData(u.getNum(), u.getTime()));
				}
			} else if (FolderID.GROUP_TAG.equals(stem)) {
				if (u.getNum() <= 0) {
					continue;
				}
				unreadMap.put(suffix, new UnreadData(u.getNum(), u.getTime()));
				// A shield-type group not already listed in shieldGroupId is counted in shieldMap
				// and skipped, so it is not synced.
				if ("shield".equals(u.getType())&& !wChatStore.shieldGroupId.contains(suffix)) {
					shieldMap.put(suffix, new UnreadData(u.getNum(), u.getTime()));
					continue;
				}
			} else if (FolderID.PROP_TAG.equals(stem)) {
				// 集团通知，无论未读数多少都要同步
			} else if (FolderID.SIP_TAG.equals(stem)
					|| FolderID.ROOM_TAG.equals(stem)) {
				// 只有未读数不为0的才需要同步
				if (u.getNum() <= 0) {
					continue;
				}
			} else if (FolderID.PUB_TAG.equals(stem)
					|| FolderID.SUB_TAG.equals(stem)) {
				// 系统公众号处理
				if (u.getNum() <= 0) {
					continue;
				}
				unreadMap.put(suffix, new UnreadData(u.getNum(), u.getTime()));
			} else {
				// 未知情况，不处理
				continue;
			}

			// Reached for conversation, non-skipped group, prop, sip, room, pub and sub folders;
			// prop folders get here even with zero unread.
			flag = managerCenter.sync(folderId);
			if (!flag) {
				logger.info("send unread request rejected! save the request with : " + folderId);
				wChatStore.noticeFolder.add(folderId);
			}
		}
		logger.debug("unread=" + unreadMap.size() + " shield=" + shieldMap.size());
	}
	
}
