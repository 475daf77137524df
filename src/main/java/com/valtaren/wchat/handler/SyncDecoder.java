/*
 * Turns one synced Meta record into a WeimiNotice for the client, choosing the conversation type
 * and conversation id from the middle part of the dash-separated folder id. process dispatches on
 * that folder part, and basicMetaProcess dispatches on the first byte of the meta's type field.
 * The get*Msg builders then copy the meta's id, sender, recipient and time into the matching
 * message object, parsing the ext content for extra fields. Text-like notices are also logged
 * through one SimpleDateFormat held in a static field. Unrecognized folders or types produce null.
 */
package com.valtaren.wchat.handler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.valtaren.wchat.message.AudioMessage;
import com.valtaren.wchat.message.ConvType;
import com.valtaren.wchat.message.FileMessage;
import com.valtaren.wchat.message.GroupMessage;
import com.valtaren.wchat.message.NoticeType;
import com.valtaren.wchat.message.SystemMessage;
import com.valtaren.wchat.message.TextMessage;
import com.valtaren.wchat.message.WeimiNotice;
import com.valtaren.wchat.protocol.FolderID;
import com.valtaren.wchat.protocol.GroupOperationType;
import com.valtaren.wchat.protocol.MetaMessageType;
import com.valtaren.wchat.protocol.WChatMessage.ExtContent;
import com.valtaren.wchat.protocol.WChatMessage.GroupOperation;
import com.valtaren.wchat.protocol.WChatMessage.Meta;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class SyncDecoder {
    private static final Logger logger = Logger.getLogger(SyncDecoder.class);

    public static String SYSTEM_TAG = "system";
    public static WeimiNotice process(String uid, String folderId, Meta meta) {
        WeimiNotice notice = null;
        // The folder id must have at least three dash-separated parts. For "a-b-c", prefix is "a",
        // stem is "b" and suffix is "c"; with fewer parts this throws
        // ArrayIndexOutOfBoundsException.
        String[] split = folderId.split("-");
        String prefix = split[0];
        String stem = split[1];
        String suffix = split[2];

        String convId = null;
        // sync single meta data packet comes. use the uid which is 'from'
        if (FolderID.CONV_TAG.equals(stem)) {
            convId = meta.getFrom();
            // Within a conversation folder, a "system" suffix yields a system notice built by
            // getSysMsg instead of a typed message.
            if (SYSTEM_TAG.equals(suffix)) {
                notice = new WeimiNotice(NoticeType.system, SyncDecoder.getSysMsg(meta), convId);
            } else {
                notice = basicMetaProcess(uid, meta, convId, ConvType.single);
            }
        } else if (FolderID.GROUP_TAG.equals(stem)) {
            // Group and room folders key the conversation by the recipient, while pub/sub folders
            // below key it by the sender.
            convId = meta.getTo();
            notice = basicMetaProcess(uid, meta, convId, ConvType.group);
        } else if (FolderID.PUB_TAG.equals(stem) || FolderID.SUB_TAG.equals(stem)) {
            convId = meta.getFrom();
            notice = basicMetaProcess(uid, meta, convId, ConvType.sub);
        } else if (FolderID.ROOM_TAG.equals(stem)) {
            convId = meta.getTo();
            notice = basicMetaProcess(uid, meta, convId, ConvType.room);
        } else if (FolderID.PROP_TAG.equals(stem)) {
            // Property folders use the folder-id prefix as the conversation id rather than a meta
            // field, and are treated as group conversations.
            notice = basicMetaProcess(uid, meta, prefix, ConvType.group);
        } else if (FolderID.SIP_TAG.equals(stem)) {
            //TODO: receive SIP message
        } else {
            // Unknown stems return null. SIP folders also end up returning null because notice is
            // never set for them.
            return null;
        }

        return notice;
    }


    /**
     * Shared formatter for log lines; it renders only the time of day (hours, minutes, seconds) of
     * a message.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

    /**
     * Logs one line per text-like message: sender-recipient, message id, time, text, optional ext
     * bytes, notice type and local uid. It casts the notice payload to TextMessage, so it is only
     * called from the text branches.
     */
    private static void printMessage(String uid, WeimiNotice notice) {
        TextMessage msg = (TextMessage) notice.getObject();
        String padding = null;
        // The ext part is appended only when padding holds at least one byte, and those bytes are
        // decoded with the platform default charset.
        if(msg.padding!=null&&msg.padding.length>0)
            padding = new String(msg.padding);

        StringBuilder sb = new StringBuilder();
        sb.append(msg.fromuid).append("-").append(msg.touid).append(" ");
        sb.append(msg.msgId).append(" ");
        sb.append(formatter.format(new Date(msg.time)));
        sb.append(" text=[").append(msg.text).append("]");
        if (padding!=null) {
            sb.append(" ext=[").append(padding).append("] ");
        }
        sb.append(notice.getNoticeType().toString()).append(" ");
        sb.append(uid);

        logger.info(sb.toString());
    }

    /**
     * Maps the meta's type byte to a notice kind and builds its payload; the four text kinds are
     * also logged. Returns null for types not listed here, and for operation metas whose content
     * fails to parse.
     */
    private static WeimiNotice basicMetaProcess(String uid, Meta meta, String convId, ConvType convType) {
        WeimiNotice notice = null;
        // Only the first byte of the type field is read, so an empty type would throw
        // ArrayIndexOutOfBoundsException.
        MetaMessageType type = MetaMessageType.valueOf(meta.getType().toByteArray()[0]);
        if(MetaMessageType.text == type) {
            notice = new WeimiNotice(NoticeType.textmessage, SyncDecoder.getTextMsg(meta, convType) ,convId);
            printMessage(uid, notice);
        } else if(MetaMessageType.customtext == type) {
            notice = new WeimiNotice(NoticeType.textmessage, SyncDecoder.getTextMsg(meta, convType) ,convId);
            printMessage(uid, notice);
        } else if(MetaMessageType.textext == type) {
            notice = new WeimiNotice(NoticeType.textmessage, SyncDecoder.getTextMsg(meta, convType) ,convId);
            printMessage(uid, notice);
        } else if (MetaMessageType.mixed == type) {
            notice = new WeimiNotice(NoticeType.mixedtextmessage, SyncDecoder.getTextMsg(meta, convType) ,convId);
            printMessage(uid, notice);
        } else if (MetaMessageType.voice == type) {
            notice = new WeimiNotice(NoticeType.audiomessage, SyncDecoder.getAudioMsg(meta, convType) ,convId);
        } else if (MetaMessageType.image == type || MetaMessageType.video == type
                || MetaMessageType.file == type || MetaMessageType.audio == type) {
            // Image, video, file and audio all share FileMessage; only voice goes to AudioMessage,
            // carrying raw bytes.
            notice = new WeimiNotice(NoticeType.filemessage, SyncDecoder.getFileMsg(meta, convType) ,convId);
        } else if (MetaMessageType.operation == type) {
            try {
                // Operation metas carry a GroupOperation in their content, and the notice's
                // conversation id is that operation's group id, not convId.
                GroupOperation goper = GroupOperation.parseFrom(meta.getContent());
                notice = new WeimiNotice(NoticeType.groupOperation, SyncDecoder.metaToGroupMessage(goper, meta.getFrom()), goper.getGroupId());
            } catch (InvalidProtocolBufferException e) {
                logger.error("WesyncExtContent ", e);
            }
        }else if (MetaMessageType.property == type) {
            // Property metas yield a GMembers notice whose payload is the meta id itself.
            notice = new WeimiNotice(NoticeType.GMembers, meta.getId(), convId);
        }

        return notice;
    }

    static SystemMessage getSysMsg(Meta meta) {
        SystemMessage sysMsg = new SystemMessage();
        sysMsg.msgId = meta.getId();
        sysMsg.fromuid = meta.getFrom();
        // Meta time is in seconds and is scaled to milliseconds; for example, 1700 becomes
        // 1700000.
        sysMsg.time = meta.getTime()*1000L;
        sysMsg.content = meta.getContent().toStringUtf8();

        return sysMsg;
    }

    /**
     * Content is decoded as UTF-8 text, and the ext content's bytes become padding. If the ext
     * fails to parse, the error is logged and padding stays unset, but the message is still
     * returned.
     */
    public static TextMessage getTextMsg(Meta meta, ConvType convType) {
        TextMessage textMsg = new TextMessage();
        textMsg.convType = convType;
        textMsg.msgId = meta.getId();
        textMsg.touid = meta.getTo();
        textMsg.fromuid = meta.getFrom();
        textMsg.time = meta.getTime() * 1000L;
        textMsg.text = meta.getContent().toStringUtf8();
        try {
            ExtContent contentEx = ExtContent.parseFrom(meta.getContentExt());
            textMsg.padding = contentEx.getContent().toByteArray();
        } catch (InvalidProtocolBufferException e) {
            logger.error("WesyncExtContent ",e);
        }
        return textMsg;
    }

    public static AudioMessage getAudioMsg(Meta meta, ConvType convType) {
        AudioMessage audioMessage = new AudioMessage();
        audioMessage.convType = convType;
        audioMessage.msgId = meta.getId();
        audioMessage.touid = meta.getTo();
        audioMessage.fromuid = meta.getFrom();
        audioMessage.time = meta.getTime() * 1000L;
        // Span fields are copied only when a span id is present; otherwise isSpan keeps its
        // default.
        if (meta.hasSpanId()) {
            audioMessage.isSpan = true;
            audioMessage.spanId = meta.getSpanId();
            audioMessage.spanSequenceNo = meta.getSpanSequenceNo();
        }
        audioMessage.audioData = meta.getContent().toByteArray();// binary format
        try {
            ExtContent contentEx = ExtContent.parseFrom(meta.getContentExt());
            audioMessage.padding = contentEx.getContent().toByteArray();
        } catch (InvalidProtocolBufferException e) {
            logger.error("WesyncExtContent ",e);
        }
        return audioMessage;
    }

    /**
     * Content holds the file id as UTF-8. Name, length, piece size, thumbnail and padding come
     * from the ext content and stay unset if it fails to parse.
     */
    public static FileMessage getFileMsg(Meta meta, ConvType convType){
        FileMessage fileMessage = new FileMessage();
        fileMessage.convType = convType;
        fileMessage.msgId = meta.getId();
        fileMessage.touid = meta.getTo();
        fileMessage.fromuid = meta.getFrom();
        fileMessage.time = meta.getTime() * 1000L;
        byte[] fileType = meta.getType().toByteArray();
        // Records which media kind (image, video, file or audio) the message is, read from the
        // first type byte as in basicMetaProcess.
        fileMessage.type = MetaMessageType.valueOf(fileType[0]);
        fileMessage.fileId = meta.getContent().toStringUtf8();
        try {
            ExtContent contentEx = ExtContent.parseFrom(meta.getContentExt());
            fileMessage.padding = contentEx.getContent().toByteArray();
            fileMessage.thumbData = null;
            if(null != contentEx.getThumbnail().toByteArray())
                fileMessage.thumbData = contentEx.getThumbnail().toByteArray();
            fileMessage.filename = contentEx.getName();
            fileMessage.fileLength = contentEx.getLength();
            fileMessage.pieceSize = contentEx.getPiecesize();
        } catch (InvalidProtocolBufferException e) {
            logger.error("WesyncExtContent ",e);
        }
        return fileMessage;
    }

    /**
     * fromuid is the meta's sender, while uid is the user named in the operation. The operation
     * type is read from the first byte of its type field.
     */
    static GroupMessage metaToGroupMessage(GroupOperation groupOperation, String fromuid) {
        GroupMessage groupMessage = new GroupMessage();
        groupMessage.fromuid = fromuid;
        groupMessage.gid = groupOperation.getGroupId();
        groupMessage.uid = groupOperation.getUsername();
        groupMessage.type = GroupOperationType.valueOf(groupOperation.getType().toByteArray()[0]);

        return groupMessage;
    }
}
