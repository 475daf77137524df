/*
 * Builds protobuf request payloads for the wchat service and wraps each one, tagged with a numeric
 * string and a Command, as a MessageEntity or returns it as raw bytes. Most builders hand the
 * entity back for the caller to send, while sync and getUnreadItem put theirs straight onto the
 * shared wChatStore.messageQ. The Meta builders stamp the sender from managerCenter.getUid() and
 * pack a padding array, one zero byte when null, into a serialized ExtContent. folderSync and sync
 * share state through wChatStore's syncKeys, syncFolder and sendMeta, so a key seeded by one is
 * what the other reads.
 */
package com.valtaren.wchat.util;

import com.google.protobuf.ByteString;
import com.valtaren.wchat.message.WChatException;
import com.valtaren.wchat.protocol.Command;
import com.valtaren.wchat.protocol.FolderID;
import com.valtaren.wchat.protocol.GroupOperationType;
import com.valtaren.wchat.protocol.MetaMessageType;
import com.valtaren.wchat.protocol.WChatMessage;
import com.valtaren.wchat.protocol.WChatMessage.DataSlice;
import com.valtaren.wchat.protocol.WChatMessage.ExtContent;
import com.valtaren.wchat.protocol.WChatMessage.FileData;
import com.valtaren.wchat.protocol.WChatMessage.FolderCreateReq;
import com.valtaren.wchat.protocol.WChatMessage.FolderDeleteReq;
import com.valtaren.wchat.protocol.WChatMessage.FolderSyncReq;
import com.valtaren.wchat.protocol.WChatMessage.GroupOperation;
import com.valtaren.wchat.protocol.WChatMessage.Meta;
import com.valtaren.wchat.protocol.WChatMessage.MetaSet;
import com.valtaren.wchat.protocol.WChatMessage.SyncReq;
import com.valtaren.wchat.protocol.WeimiSort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Logger;

public class WChatUtil {

	private static final Logger logger = Logger.getLogger(WChatUtil.class);

	/**
	 * Taken once from managerCenter in the constructor; every sync-key, pending-meta and
	 * outgoing-queue access goes through this shared store.
	 */
	private WChatStore wChatStore;

	private ManagerCenter managerCenter;

	public WChatUtil(ManagerCenter managerCenter) {
		this.managerCenter = managerCenter;
		this.wChatStore = managerCenter.getWChatStore();
	}

	/**
	 * Stores TAG_SYNC_KEY as the folder's key before building the request, so a later sync call
	 * with a null shieldSyncKey picks up that same key from syncKeys.
	 */
	public MessageEntity folderSync(String folderId) {
		String syncKey = wChatStore.TAG_SYNC_KEY;
		wChatStore.syncKeys.put(folderId, syncKey);
		FolderSyncReq req = FolderSyncReq.newBuilder().setId(folderId)
				.setKey(syncKey).build();
		logger.debug("folderSync " + req);
		byte[] entity = WeimiUtil.generateRequestEntity("8",
				WeimiSort.wchat, req.toByteString(),
				Command.FolderSync);
		return new MessageEntity(entity);
	}

	/**
	 * Always sends isContentOnly as true for the chat with touid.
	 */
	public MessageEntity folderDelete(String touid) {
		FolderDeleteReq req = FolderDeleteReq.newBuilder()
				.setUserChatWith(touid).setIsContentOnly(true).build();
		logger.debug("folderDelete " + req);

		byte[] entity = WeimiUtil.generateRequestEntity("10",
				WeimiSort.wchat, req.toByteString(),
				Command.FolderDelete);
		return new MessageEntity(entity);
	}

	public MessageEntity folderCreate(String touid) {
		FolderCreateReq req = FolderCreateReq.newBuilder()
				.setUserChatWith(touid).build();
		logger.debug("folderCreate " + req);

		byte[] entity = WeimiUtil.generateRequestEntity("9",
				WeimiSort.wchat, req.toByteString(),
				Command.FolderCreate);
		return new MessageEntity(entity);
	}

	/**
	 * Unlike the other request builders it returns the raw entity bytes, and it copies all of
	 * sendBuf into a single slice carrying the given index and limit.
	 */
	public byte[] sendFile(int index, int limit, byte[] sendBuf, String fileId) {
		DataSlice slice = DataSlice.newBuilder().setIndex(index)
				.setLimit(limit).setData(ByteString.copyFrom(sendBuf)).build();
		FileData req = FileData.newBuilder().setId(fileId).addSlice(slice)
				.build();
		logger.debug("sendFile " + req);

		return WeimiUtil.generateRequestEntity("15",
				WeimiSort.wchat, req.toByteString(),
				Command.SendFile);
	}

	/**
	 * The slice carries only index and limit with no data, so the request names which part of
	 * fileId to return.
	 */
	public MessageEntity getFile(String fileId, int limit, int index)
			throws WChatException {
		DataSlice slice = DataSlice.newBuilder().setIndex(index)
				.setLimit(limit).build();
		FileData req = FileData.newBuilder().setId(fileId).addSlice(slice)
				.build();
		logger.debug("getFile " + req);

		byte[] entity = WeimiUtil.generateRequestEntity("16",
				WeimiSort.wchat, req.toByteString(),
				Command.GetFile);

		return new MessageEntity(entity);
	}

	/**
	 * Sends the file id with no slice at all, in contrast to the overload above.
	 */
	public MessageEntity getFile(String fileId) throws WChatException {
		FileData req = FileData.newBuilder().setId(fileId).build();
		logger.debug("getFile " + req);

		byte[] entity = WeimiUtil.generateRequestEntity("16",
				WeimiSort.wchat, req.toByteString(),
				Command.GetFile);

		return new MessageEntity(entity);
	}

	/**
	 * The text is encoded as UTF-8 and the message type is packed as a single byte from
	 * type.toByte().
	 */
	public WChatMessage.Meta generatedTextMeta(String msgId, String touid,
			String text, byte[] padding, MetaMessageType type) {
		if (null == padding) {
			padding = new byte[] { 0 };
		}
		ExtContent contentExt = ExtContent.newBuilder()
				.setContent(ByteString.copyFrom(padding)).build();
		WChatMessage.Meta.Builder metaBuilder = WChatMessage.Meta.newBuilder();
		metaBuilder.setFrom(managerCenter.getUid()).setId(msgId).setTo(touid)
				.setType(ByteString.copyFrom(new byte[] { type.toByte() }))
				.setContent(ByteString.copyFromUtf8(text))
				.setContentExt(contentExt.toByteString());

		logger.debug("generatedTextMeta");
		return metaBuilder.build();
	}

	/**
	 * A single voice clip uses msgId as its own span id with sequence number -1, whereas the
	 * continuous variant below takes both from the caller.
	 */
	public WChatMessage.Meta generatedVoiceMeta(String msgId, String touid,
			byte[] audioData, byte[] padding) {
		if (null == padding) {
			padding = new byte[] { 0 };
		}
		ExtContent contentExt = ExtContent.newBuilder()
				.setContent(ByteString.copyFrom(padding)).build();
		WChatMessage.Meta.Builder metaBuilder = WChatMessage.Meta.newBuilder();
		metaBuilder
				.setFrom(managerCenter.getUid())
				.setId(msgId)
				.setTo(touid)
				.setSpanId(msgId)
				.setSpanSequenceNo(-1)
				.setType(
						ByteString.copyFrom(new byte[] { MetaMessageType.voice
								.toByte() })).setContent(
						ByteString.copyFrom(audioData)).setContentExt(
						contentExt.toByteString());

		logger.debug("generatedVoiceMeta");
		return metaBuilder.build();
	}

	public WChatMessage.Meta generatedContinuousVoiceMeta(String msgId,
			String touid, String spanId, int spanSequenceNo, byte[] audioData,
			byte[] padding) {
		if (null == padding) {
			padding = new byte[] { 0 };
		}
		ExtContent contentExt = ExtContent.newBuilder()
				.setContent(ByteString.copyFrom(padding)).build();
		WChatMessage.Meta.Builder metaBuilder = WChatMessage.Meta.newBuilder();
		metaBuilder
				.setFrom(managerCenter.getUid())
				.setId(msgId)
				.setTo(touid)
				.setSpanId(spanId)
				.setSpanSequenceNo(spanSequenceNo)
				.setType(
						ByteString.copyFrom(new byte[] { MetaMessageType.voice
								.toByte() })).setContent(
						ByteString.copyFrom(audioData)).setContentExt(
						contentExt.toByteString());

		logger.debug("generatedContinuousVoiceMeta");
		return metaBuilder.build();
	}

	/**
	 * Content holds the file id as UTF-8 rather than the file bytes; length, name and piece size
	 * travel in ExtContent instead.
	 */
	public WChatMessage.Meta generatedFileMeta(String msgId, String fileId,
			String touid, MetaMessageType type, byte[] thumbnail,
			byte[] padding, int fileLength, String filename, int pieceSize) {
		ExtContent.Builder contentExt = ExtContent.newBuilder();

		if (null == padding) {
			padding = new byte[] { 0 };
		}
		contentExt.setContent(ByteString.copyFrom(padding));

		contentExt.setLength(fileLength);
		contentExt.setName(filename);
		contentExt.setPiecesize(pieceSize);
		WChatMessage.Meta.Builder metaBuilder = WChatMessage.Meta.newBuilder();
		metaBuilder.setFrom(managerCenter.getUid()).setId(msgId).setTo(touid)
				.setType(ByteString.copyFrom(new byte[] { type.toByte() }))
				.setContent(ByteString.copyFromUtf8(fileId));

		// The thumbnail is optional and is only set when given, so the ExtContent is built after
		// this check.
		if (null != thumbnail) {
			contentExt.setThumbnail(ByteString.copyFrom(thumbnail));
		}
		metaBuilder.setContentExt(contentExt.build().toByteString());
		logger.debug("generatedFileMeta");
		return metaBuilder.build();
	}

	/*
	 * shieldSyncKey may be null; the stored sync key of the folder is used then.
	 */
	public synchronized boolean sync(String folderId, String shieldSyncKey) {

		// The check and the add below run under this instance's lock, so two sync calls on one
		// WChatUtil cannot both claim the folder. This method never removes the entry, so the
		// folder stays blocked after a return of true or false here.
		if (wChatStore.syncFolder.contains(folderId)) {
			logger.info(folderId + " is syncing! return sync key="
					+ shieldSyncKey);
			return false;
		}
		wChatStore.syncFolder.add(folderId);

		logger.debug("doing the sync with folder : " + folderId);
		// isFullSync is sent as false on every request built here, including when the key is
		// freshly set to TAG_SYNC_KEY.
		Boolean isFullSync = false;
		String syncKey;
		// A supplied key overwrites the stored one, so later calls without a key continue from it.
		if (shieldSyncKey != null) {
			syncKey = shieldSyncKey;
			wChatStore.syncKeys.put(folderId, syncKey);
		} else {
			syncKey = wChatStore.syncKeys.get(folderId);

			if (null == syncKey) {
				logger.info("initialize synckey, full");
				syncKey = wChatStore.TAG_SYNC_KEY;
				wChatStore.syncKeys.put(folderId, syncKey);
			}
		}

		SyncReq.Builder syncreqBuilder = SyncReq.newBuilder()
				.setFolderId(folderId).setIsFullSync(isFullSync).setKey(syncKey);

		// remove takes the whole queue out of sendMeta; only the over-20 branch puts the leftover
		// back.
		Queue<Meta> sendQueue = wChatStore.sendMeta.remove(folderId);

		List<String> msgid = new ArrayList<String>();
		if (null != sendQueue) {
			int sendQueueSize = sendQueue.size();
			// At most 20 pending changes per request; the rest are put back for a later sync
			if (sendQueueSize > 20) {
				// Example: 25 pending metas yield 20 client changes and 5 left in the queue, which
				// goes back under folderId. With 20 or fewer, all are added and the queue is not
				// restored, so they leave sendMeta. msgid collects the ids in the same order.
				for (int i = 1; i <= 20; i++) {
					Meta m = sendQueue.poll();
					syncreqBuilder.addClientChanges(m);
					msgid.add(m.getId());
				}
				wChatStore.sendMeta.put(folderId, sendQueue);
			} else {
				for (Meta m : sendQueue) {
					syncreqBuilder.addClientChanges(m);
					msgid.add(m.getId());
				}
			}
		}
		// Room folders are synced with the Room command
		Command command = Command.Sync;
		// The folder id needs at least three dash-separated parts and its second part must equal
		// FolderID.ROOM_TAG; an id like "a-b" has two parts and keeps Command.Sync.
		String[] split = folderId.split("-");
		if (split.length > 2) {
			String stem = split[1];
			if (FolderID.ROOM_TAG.equals(stem)) {
				command = Command.Room;
			}
		}

		byte[] entity = WeimiUtil.generateRequestEntity("7",
				WeimiSort.wchat,
				syncreqBuilder.build().toByteString(), command);
		// The msgid list travels with the entity so the ids of the client changes in this request
		// stay linked to it.
		MessageEntity messageEntity = new MessageEntity(msgid, entity);
		logger.debug(msgid + " sync request");
		// put may block on the queue; if interrupted, the method returns false with the folder
		// still in syncFolder and the dequeued metas not restored.
		try {
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			logger.error("sync put", e);
			return false;
		}
		return true;
	}

	/**
	 * Sends no payload; if the put is interrupted nothing is queued and no error is reported.
	 */
	public void getUnreadItem() {
		byte[] entity = WeimiUtil.generateRequestEntity("14",
				WeimiSort.wchat, null, Command.GetItemUnread);
		MessageEntity messageEntity = new MessageEntity(entity);
		logger.debug("send getUnreadItem request");
		try {
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Uses the same FolderCreate command as folderCreate but with tag "13"; the current user goes
	 * in userChatWith and every member from the set is added as another user.
	 */
	public MessageEntity groupCreate(HashSet<String> groupMembers) {
		FolderCreateReq req = FolderCreateReq.newBuilder()
				.setUserChatWith(managerCenter.getUid())
				.addAllAnotherUser(groupMembers).build();
		logger.debug("groupCreate " + req);

		byte[] entity = WeimiUtil.generateRequestEntity("13",
				WeimiSort.wchat, req.toByteString(),
				Command.FolderCreate);
		return new MessageEntity(entity);
	}

	public MessageEntity groupMemberManager(String groupId,
			HashSet<String> groupMembers, GroupOperationType type, String withtag) {
		MetaSet req = null;
		// Quitting builds one meta naming the current user and never reads groupMembers; other
		// types build one meta per member.
		if (GroupOperationType.quitGroup == type) {
			GroupOperation oper = GroupOperation.newBuilder()
					.setGroupId(groupId)
					.setType(ByteString.copyFrom(new byte[] { type.toByte() }))
					.setUsername(managerCenter.getUid()).build();
			WChatMessage.Meta operMeta = WChatMessage.Meta
					.newBuilder()
					.setId(withtag)
					.setType(
							ByteString.copyFrom(new byte[] { MetaMessageType.operation
									.toByte() }))
					.setFrom(managerCenter.getUid()).setTo("group")
					.setContent(oper.toByteString()).build();
			req = MetaSet.newBuilder().addMeta(operMeta).build();
		} else {
			// All metas share the id withtag and are gathered in a HashSet, so identical metas
			// collapse and addAllMeta receives them in the set's iteration order.
			HashSet<WChatMessage.Meta> metaSet = new HashSet<WChatMessage.Meta>();
			for (String uid : groupMembers) {
				GroupOperation oper = GroupOperation.newBuilder()
						.setGroupId(groupId)
						.setType(
								ByteString.copyFrom(new byte[] { type.toByte() }))
						.setUsername(uid).build();
				WChatMessage.Meta operMeta = WChatMessage.Meta
						.newBuilder()
						.setId(withtag)
						.setType(
								ByteString.copyFrom(new byte[] { MetaMessageType.operation
										.toByte() }))
						.setFrom(managerCenter.getUid()).setTo("group")
						.setContent(oper.toByteString()).build();
				metaSet.add(operMeta);

			}
			req = MetaSet.newBuilder().addAllMeta(metaSet).build();
		}

		logger.debug("groupMemberManager " + req);

		// Every member operation, quit included, is sent as one MetaSet under
		// Command.ItemOperations.
		byte[] entity = WeimiUtil.generateRequestEntity("17",
				WeimiSort.wchat, req.toByteString(),
				Command.ItemOperations);
		return new MessageEntity(entity);
	}

}
