package com.valtaren.wchat.message;

public enum NoticeType { 
	/**
	 * ConversationList 所有会话
	 */
	conversation(1),

	/**
	 * Exception 异常消息通知
	 */
	exception(2),

	/**
	 * SendBack 消息发送回执
	 */
	sendback(3),

	/**
	 * TextMessage 收到一条文本消息
	 */
	textmessage(4),

	/**
	 * FileMessage 收到一条文件消息
	 */
	filemessage(5),

	/**
	 * AudioMessage 收到一条语音消息
	 */
	audiomessage(6),

	/**
	 * FileMessage 文件上传进度
	 */
	sendfile(7),

	/**
	 * FileMessage 文件下载进度
	 */
	downloadfile(8),

	/**
	 * WeimiUser 微密用户信息更新
	 */
	weibo(9),

	/**
	 * GroupMessage 群组相关操作，详细查看GroupOperationType
	 */
	groupOperation(10),

	/**
	 * SystemMessage 系统通知消息
	 */
	system(11),

	/**
	 * GMember 群用户状态更新
	 */
	GMembers(12),

	/**
	 * Contact 联系人相关操作，详细查看ContactOperationType
	 */
	contact(13),

	/**
	 * 无 认证过期
	 */
	authLapse(14),

	/**
	 * 无 收到一条混合消息
	 */
	mixedtextmessage(15),

	/**
	 * String 收到一个html消息
	 */
	notice(16),

	/**
	 * 无 与服务器重新连接
	 */
	reconnected(17),

	/**
	 * 无 与服务器连接中
	 */
	connecting(18),

	/**
	 * 无 与服务器连接建立成功
	 */
	connected(19),

	/**
	 * 无 正在接收消息
	 */
	recieving(20),

	/**
	 * 无 正在登录
	 */
	logging(21),

	/**
	 * 无 网络中断
	 */
	networkInterruption(22),

	/**
	 * FileMessage 上传完成通知
	 */
	sendfinished(23),

	/**
	 * MediaFileMessage 多媒体下载进度
	 */
	downloadfileprogress(24),

	/**
	 * 无 获取多媒体文件状态
	 */
	wmediastate(25),

	/**
	 * WeimiContacts 音视频未接来电
	 */
	misscall(26),

	/**
	 * WNetWorkType 网络类型，连接类型：WeimiConnectType
	 */
	networkType(27),

	/**
	 * String 离线消息
	 */
	historymessage(28),

	/**
	 * ConferenceResources 音视频，邀请加入多人会议资源信息通知
	 */
	conferenceResources(29),
	
	/**
	 * ConferenceResources 会议不存在
	 */
	roominvalid(30),
	
	/**
	 * String 发送消息失败，返回编码
	 */
	senderror(31),
	

	/**
	 * String 收取未读消息数 
	 */
	recvUnreadNum(32),
	
	/**
	 * String 接收被屏蔽的uid数目
	 */
	recvShieldNum(33),

	/**
	 * Returned by valueOf for any number without a match; keep 99 apart from real codes.
	 */
	unknown(99);

	/**
	 * Numbers must stay unique, because valueOf returns the first constant that matches.
	 */
	private final int value;
	private NoticeType(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}

	/**
	 * Matches the assigned number, not ordinal(). For example,
	 * 14 gives authLapse and 0 gives unknown.
	 */
	public static NoticeType valueOf(int value) {
		for (NoticeType t : NoticeType.values()) {
			if (value == t.value)
				return t;
		}
		return unknown;
	}
}
