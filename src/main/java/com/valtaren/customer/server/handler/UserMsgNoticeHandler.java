/*
 * Implements the user side of human customer service: first connection, reconnection, leaving, and
 * forwarding messages. Each path builds a JSON envelope with type, content, from and to fields,
 * sends it to the agent through sendMsgToCustomer, and in the connect paths tells the user through
 * the chat client. First join allots an agent. If none is available, it saves a system history
 * record and moves the session to note mode. Otherwise it binds the session to the agent before
 * handing it over. Forwarded messages are written to history, and the dialog statistics are
 * updated through buildUserDialog.
 */
package com.valtaren.customer.server.handler;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.constant.CustOfficialMsg;
import com.valtaren.constant.CustType;
import com.valtaren.customer.domain.CustomerSession;
import com.valtaren.customer.domain.UserSession;
import com.valtaren.customer.service.CustomerChannelService;
import com.valtaren.customer.service.MsgNoticeBase;
import com.valtaren.customer.service.UserSessionService;
import com.valtaren.wchat.client.WChatClientManager;
import com.valtaren.wchat.message.CustMsgType;
import com.valtaren.wchat.message.CustOperateType;
import com.valtaren.wchat.message.FileMessage;
import com.valtaren.wchat.message.HistoryType;
import com.valtaren.wchat.message.NoticeType;
import com.valtaren.wchat.message.TextMessage;
import com.valtaren.wchat.message.WeimiNotice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 
 * 用户消息通知处理
 * 
 *
 */
@Service("userMsgNoticeHandler")
public class UserMsgNoticeHandler extends MsgNoticeBase {

	private static Logger log = Logger.getLogger(UserMsgNoticeHandler.class);
	@Autowired
	private CustomerChannelService customerChannelService;
	@Autowired
	private UserSessionService userSessionService;
	@Value("${cust.img.server}")
	private String custImageServer;

	@Value("${cust.img.path}")
	private String custImagePath;

	@Value("${cust.thumb.path}")
	private String custThumbPath;
	@Autowired
	private WChatClientManager wChatClient;

	/**
	 * 用户首次进入客服
	 * 
	 * @param userSession
	 */
	@Override
	public void userFirstJoinCustomer(UserSession userSession) {

		// Allotment picks an agent for this user and source; null means no agent can take the user
		// now.
		CustomerSession customerSession = customerChannelService.allotCustomer(userSession.getUserId(),
				userSession.getCustomerFrom());
		if (customerSession == null) {
			wChatClient.sendMessage("", userSession.getUserId(), userSession.getCustomerFrom(),
					CustOfficialMsg.noCustomerAnswer(), userSession.getExtContent());
			messageService.saveHistory("system", userSession.getUserId(), userSession.getUserId(), "system",
					CustOfficialMsg.noCustomerAnswer(), userSession.getExtContent(), HistoryType.system.getType());
			// The type is set to NOTE before robotTransNote, so the session service sees the note
			// state when it moves the session.
			userSession.setCustType(CustType.NOTE.name());
			userSessionService.robotTransNote(userSession);
			return;
		}
		// The session is marked human and given the agent id before the envelope is built, because
		// the "to" field below reads that id.
		userSession.setCustType(CustType.HUMAN.name());
		userSession.setCustomerId(customerSession.getCustomerId());
		// The global session set here is stored with the system history record written after the
		// handover.
		userSession.setGlobalSession(getGlobalSession(userSession.getUserId(), userSession.getCustomerFrom()));

		// The session is handed from the robot to the agent before any message is sent, so later
		// notices for this user reach the human path.
		userSessionService.robotTransCustomer(userSession);
		log.info("allUserSession : " + JSONObject.toJSONString(userSessionService.getAllUserSession()));
		JSONObject jb = new JSONObject();
		jb.put("type", CustOperateType.entercs.name());
		jb.put("content", CustOfficialMsg.getUserConnCustMsg(userSession.getUserId()));
		jb.put("from", userSession.getUserId());
		jb.put("to", userSession.getCustomerId());

		// Ext content, when present, must be JSON object text; it is parsed and attached as an
		// object. When it is blank, a default avatar is sent instead.
		if (StringUtils.isBlank(userSession.getExtContent())) {
			JSONObject avatar = new JSONObject();
			avatar.put("pic", "http://v1.qzone.cc/avatar/201401/17/14/10/52d8c966e1d74080.jpg%21200x200.jpg");
			avatar.put("name", "小熊");
			avatar.put("uid", userSession.getUserId());
			jb.put("ext_content", avatar);
		} else {
			jb.put("ext_content", JSONObject.parseObject(userSession.getExtContent()));
		}
		// 转给客服
		sendMsgToCustomer(jb.toJSONString(), customerSession);

		// 告诉微密客户,已转接到客服
		String msgId = customerSession.getCustomerId() + "customer" + userSession.getUserId();
		String content = CustOfficialMsg.userFirstConnCustAnswer(customerSession.getCustomerInfo().getNickname());
		wChatClient.sendMessage(msgId, userSession.getUserId(), userSession.getCustomerFrom(), content,
				userSession.getExtContent());

		//保存历史
		messageService.saveHistory("system", userSession.getUserId(), userSession.getUserId(),
				userSession.getGlobalSession(), content, userSession.getExtContent(), HistoryType.system.getType());
		// firstBuild marks the start of the dialog; the two trailing arguments are not needed for
		// this status.
		buildUserDialog(userSession, UserSession.SessionStatsStatus.firstBuild, null, null);
	}

	/**
	 * 用户保持与上次客服连接
	 * 
	 * @param userSession
	 */
	@Override
	public void userKeepUpCustomer(UserSession userSession) {

		// The last agent is tried first. Only if it can no longer be found is a new one allotted,
		// and the session's customer id is updated to match.
		CustomerSession customerSession = customerChannelService.getCustomerById(userSession.getCustomerId());
		if (customerSession == null) {
			customerSession = customerChannelService.allotCustomer(userSession.getUserId(),
					userSession.getCustomerFrom());
			if (customerSession == null) {
				wChatClient.sendMessage("", userSession.getUserId(), userSession.getCustomerFrom(),
						CustOfficialMsg.noCustomerAnswer(), userSession.getExtContent());
				// Unlike first join, this path saves no history and leaves the session type
				// unchanged when no agent is free.
				return;
			}
			userSession.setCustomerId(customerSession.getCustomerId());
		}

		JSONObject jb = new JSONObject();
		jb.put("type", CustOperateType.entercs.name());
		jb.put("content", CustOfficialMsg.getUserKeepUpConnCustMsg(userSession.getUserId()));
		jb.put("from", userSession.getUserId());
		jb.put("to", userSession.getCustomerId());

		// Same ext content rule as first join: blank means the default avatar object, and
		// otherwise the text is parsed as a JSON object.
		if (StringUtils.isBlank(userSession.getExtContent())) {
			JSONObject avatar = new JSONObject();
			avatar.put("pic", "http://v1.qzone.cc/avatar/201401/17/14/10/52d8c966e1d74080.jpg%21200x200.jpg");
			avatar.put("name", "小熊");
			avatar.put("uid", userSession.getUserId());
			jb.put("ext_content", avatar);
		} else {
			jb.put("ext_content", JSONObject.parseObject(userSession.getExtContent()));
		}

		// 转给客服
		sendMsgToCustomer(jb.toJSONString(), customerSession);

		// 告诉微密客户,已转接到客服
		String msgId = customerSession.getCustomerId() + "customer" + userSession.getUserId();

		// The user gets the same connected text as on first join, and this path writes no history
		// record.
		wChatClient.sendMessage(msgId, userSession.getUserId(), userSession.getCustomerFrom(),
				CustOfficialMsg.userFirstConnCustAnswer(customerSession.getCustomerInfo().getNickname()),
				userSession.getExtContent());

	}

	/**
	 * 用户离开客服
	 * 
	 * @param userSession
	 */
	@Override
	public void userLeaveCustomer(UserSession userSession) {
		// The agent is looked up by the stored id without allotment, and the user receives no
		// reply on leaving.
		CustomerSession customerSession = customerChannelService.getCustomerById(userSession.getCustomerId());

		JSONObject jb = new JSONObject();
		jb.put("type", CustOperateType.leavecs.name());
		jb.put("content", CustOfficialMsg.getUserLeaveCustMsg(userSession.getUserId()));
		jb.put("from", userSession.getUserId());
		jb.put("to", userSession.getCustomerId());

		// 通知客服，用户离开客服
		sendMsgToCustomer(jb.toJSONString(), customerSession);
	}

	/**
	 * 用户发消息给人工客服
	 */
	@Override
	public void processMsgToCustomer(UserSession userSession, WeimiNotice notice) {

		if (notice.getNoticeType() == NoticeType.textmessage) {
			TextMessage msg = (TextMessage) notice.getObject();
			String content = msg.text;
			String extContent = null;
			try {
				// The padding bytes are decoded as UTF-8 and sent as a plain string, not parsed
				// into an object as in the connect paths.
				extContent = new String(msg.padding, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			JSONObject jb = new JSONObject();
			jb.put("type", CustOperateType.message.name());
			jb.put("ext_content", extContent);
			jb.put("from", userSession.getUserId());
			jb.put("to", userSession.getCustomerId());
			jb.put("id", msg.msgId);
			// The timestamp is taken from the server clock at forwarding time, not from the
			// original message.
			jb.put("time", DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			// The message text must be JSON object text. The agent receives it parsed, while
			// history keeps the raw string.
			jb.put("content", JSONObject.parseObject(msg.text));

			// 发给客服
			CustomerSession customerSession = customerChannelService.getCustomerById(userSession.getCustomerId());
			sendMsgToCustomer(jb.toJSONString(), customerSession);
			// History records the user as sender and the agent as receiver, under the dialog's
			// current value from getWo.
			messageService.saveHistory(userSession.getUserId(), userSession.getCustomerId(),
					userSession.getUserId(), userSession.dialog.getWo(), content, extContent,
					HistoryType.customer.getType());
			// userToCust counts a user-to-agent message in the dialog statistics.
			buildUserDialog(userSession, UserSession.SessionStatsStatus.userToCust, null, null);

		} else if (notice.getNoticeType() == NoticeType.filemessage) {
			FileMessage fileMessage = (FileMessage) notice.getObject();
			// Same thumbnail rule as for notes: a length of 0 or 1 switches to the bundled image,
			// which is re-encoded as JPEG.
			if (fileMessage.thumbData != null && fileMessage.thumbData.length > 1) {
				fileMessage.thumbData = Base64.encodeBase64(fileMessage.thumbData);
			} else {
				URL url = UserMsgNoticeHandler.class.getClassLoader().getResource("lamp.png");
				try {
					BufferedImage bi = ImageIO.read(url);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageIO.write(bi, "jpg", baos);
					fileMessage.thumbData = Base64.encodeBase64(baos.toByteArray());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			String extContent = null;
			try {
				extContent = new String(fileMessage.padding, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			JSONObject jb = new JSONObject();
			jb.put("type", CustOperateType.message.name());
			jb.put("ext_content", extContent);
			jb.put("from", userSession.getUserId());
			jb.put("to", userSession.getCustomerId());
			jb.put("id", fileMessage.msgId);
			jb.put("time", DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));

			JSONObject con = new JSONObject();
			con.put("type", CustMsgType.image.name());
			// Image URLs are built from the configured server and path plus the file id, as in the
			// note handler.
			con.put("image_url", custImageServer + custImagePath + fileMessage.fileId);
			con.put("image_thumb", custImageServer + custThumbPath + fileMessage.fileId);

			jb.put("content", con);

			// 发给客服
			CustomerSession customerSession = customerChannelService.getCustomerById(userSession.getCustomerId());
			sendMsgToCustomer(jb.toJSONString(), customerSession);

			 // For images, history stores the serialized URL object rather than the raw message
			 // text.
			 messageService.saveHistory(userSession.getUserId(), userSession.getCustomerId(), userSession.getUserId(), userSession.dialog.getWo(),
			 con.toJSONString(), extContent, HistoryType.customer.getType());
			buildUserDialog(userSession, UserSession.SessionStatsStatus.userToCust, null, null);
		}
	}

}
