/*
 * Handles an inline reply typed into a notification. For a REPLY_ACTION broadcast carrying
 * JITID_VALUE, it reads the RemoteInput text, resolves sender and recipient JIDs and the chat
 * window, and stores the reply as an outgoing message. It then updates the chat window, starts
 * MessageSendingIService to send it and broadcasts the recipient's chat count. onReceive fills the
 * instance fields first, and the later methods read them, so they depend on that order.
 */
package com.synozo.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;

import org.jxmpp.util.XmppStringUtils;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

	private Context mContext;
	private String jitid;
	private String replyMessage;
	private String fromJid;
	/**
	 * Per-broadcast state set in onReceive; sendTextMessage and saveRenvetoMessge read these fields.
	 */
	private String toJid;private ChatWindow chatWindow;
	@Override
	public void onReceive(Context context, Intent intent) {
		// pickup action intent

		if ("REPLY_ACTION".equals(intent.getAction())) {
			mContext = context;
			// Reads the text stored under key_text_reply, which is the key the notification's
			// RemoteInput must use.
			replyMessage = getReplyMessage(intent).toString();
			intent.getStringExtra("FORWARD_MESSAGE_TEXT");
			if (intent.hasExtra("JITID_VALUE")) {
				jitid = intent.getStringExtra("JITID_VALUE");
				fromJid = ApplicationStateData.getInstance().getLogin().getUserJid();
				// Strips the resource part, so user@host/phone becomes user@host, and the chat
				// window and stored message use the bare JID.
				toJid = XmppStringUtils.parseBareJid(jitid);
				chatWindow  = ApplicationStateData.getInstance().getAddChatWindow(toJid);
				sendTextMessage(context, replyMessage);
				RenvetoManager.broadcastChatCountIntent(context,toJid);
			}

		}
	}

	/**
	 * Returns null when the intent carries no RemoteInput results.
	 */
	private CharSequence getReplyMessage(Intent intent) {
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
		if (remoteInput != null) {
			return remoteInput.getCharSequence("key_text_reply");
		}
		return null;
	}

	/**
	 * Cuts the text to at most 2048 characters, stores it and sends it.
	 */
	protected void sendTextMessage(Context context, String messageBody) {
		if (messageBody.length() > 2048) {
			messageBody = messageBody.substring(0, Math.min(messageBody.length(), 2048));
		}

		RenvetoMessage renvetoMessage = saveRenvetoMessge(messageBody, fromJid, toJid);
		sendMessage(renvetoMessage);
	}

	private RenvetoMessage saveRenvetoMessge(String messageBody, String fromJid, String toJid) {
		// insert locally
		RenvetoMessage renvetoMessage = new RenvetoMessage();
		renvetoMessage.setBody(messageBody);
		renvetoMessage.setFrom(fromJid);
		renvetoMessage.setTo(toJid);
		renvetoMessage.setTimeStamp(RenvetoManager.getCurrentTime());
		renvetoMessage.setChatWindow(chatWindow);
		renvetoMessage.setMessageType(1);
		renvetoMessage.setOutGoing(true);
		renvetoMessage.setReceiptId("");

		// Stores the message locally before the send service is started.
		DBAdapter.getInstance().insertLocalChat(ApplicationStateData.getInstance().getLogin(), renvetoMessage);

		// Fills the window's last-message fields from this reply and writes the window back to
		// ApplicationStateData.
		chatWindow.setLastAccess(RenvetoManager.getCurrentTime());
		chatWindow.setLastMessageTime(RenvetoManager.getCurrentTime());
		chatWindow.setStarted(true);
		chatWindow.setLastMessage(renvetoMessage.getBody());
		chatWindow.setLastMessageSender("");
		chatWindow.setSent(true);

		ApplicationStateData.getInstance().setChatWindow(chatWindow);

		return renvetoMessage;

	}

	protected void sendMessage(RenvetoMessage payload) {
		// Uses mContext from onReceive; the message travels as the MESSAGE extra, which needs
		// RenvetoMessage to be Serializable or Parcelable.
		final Intent intent = new Intent(mContext, MessageSendingIService.class);
		intent.putExtra("MESSAGE", payload);
		mContext.startService(intent);
	}
}
