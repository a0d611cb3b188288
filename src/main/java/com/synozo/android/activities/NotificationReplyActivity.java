/*
 * Shows one chat message that arrived through a notification, either the inline reply text or a
 * forwarded text, above the chat's header and a text input. The user can send a reply through the
 * inherited chat send path, close the screen, or open the full chat. The JITID_VALUE extra
 * identifies the chat, and without it the activity finishes. Views are bound before
 * super.onCreateSub runs. The message text, header and count broadcast, which read chatWindow and
 * toJid, are set only after that call. The two send listeners call sendMessage only while
 * textButtonEnabled is set.
 */
package com.synozo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.RemoteInput;

import com.synozo.android.R;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.UIUtility;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.util.HashMap;

public class NotificationReplyActivity extends ChatBaseActivity
{
	int mRequestCode = 1000;
	private TextView chatMessage;
	private Button closeButton, viewButton;

	@Override
	public void onCreateSub(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_notificaiton_reply);
		final Intent intent = getIntent();
		// Without the chat id the activity finishes, but the connection check and client lookup
		// below still run.
		if (intent.hasExtra("JITID_VALUE"))
		{
			jitid = intent.getStringExtra("JITID_VALUE");
			initViews();
			super.onCreateSub(savedInstanceState);
			// A null result from getMessageText leaves the message view empty.
			chatMessage.setText(getMessageText(getIntent()));

			setActionBarTitle();
			RenvetoManager.broadcastChatCountIntent(this, toJid.toString());
		}
		else
		{
			finish();
		}
		connected = RenvetoManager.isConnectedNotification(this, false);
		xmppClient = XmppClient.getInstance(this);
	}

	/**
	 * Returns the inline reply text of the given intent, or the forwarded
	 * message text if there is no reply, or null if neither is present.
	 */

	private CharSequence getMessageText(Intent intent)
	{
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
		if (remoteInput != null)
		{
			// Once a RemoteInput result bundle exists, its value is returned even if that key is
			// missing. The forwarded text is then never read.
			return remoteInput.getCharSequence("key_text_reply");
		}
		if (intent.hasExtra("FORWARD_MESSAGE_TEXT"))
		{
			return intent.getStringExtra("FORWARD_MESSAGE_TEXT");
		}

		return null;
	}

	private void initViews()
	{
		setHideKeyboard(false);
		rootView = findViewById(R.id.mainLayout);
		chatMessage = (TextView) findViewById(R.id.chat_message);
		emojiconEditText = (EmojiconEditText) findViewById(R.id.txtMessage);
		micIcon = (ImageView) findViewById(R.id.micIcon);
		micIconParent = (LinearLayout) findViewById(R.id.micIconParent);
		bottomToolbarParent = (View) findViewById(R.id.bottomToolbarParent);
		bottomToolbarAudio = findViewById(R.id.bottomToolbarAudio);
		// The audio recording bar and its timer stay hidden, so only the text input is offered.
		bottomToolbarAudio.setVisibility(View.GONE);
		timeBarParent = findViewById(R.id.timeBarParent);
		timeBarParent.setVisibility(View.GONE);
		// The mic icon and its parent share the same send behaviour, so a tap on either one sends.
		micIconParent.setOnClickListener(new SendOnClickListener());
		micIcon.setOnClickListener(new SendOnClickListener());
		bottomPlayButton = (ImageButton) findViewById(R.id.bottomPlayButton);
		bottomPlayButton.setEnabled(false);
		bottomSendButton = (ImageButton) findViewById(R.id.bottomSendButton);
		// Play and send start disabled.
		bottomSendButton.setEnabled(false);
		bottomRecordButton = (ImageButton) findViewById(R.id.bottomRecordButton);
		recordTimerText = (TextView) findViewById(R.id.tvTimer);
		closeButton = (Button) findViewById(R.id.btnClose);
		viewButton = (Button) findViewById(R.id.btnView);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		viewButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Opens the full chat for the same id with a CHAT_LIST marker, then closes this
				// screen so it does not stay under the chat.
				HashMap<String, String> extra = new HashMap<String, String>();
				extra.put("JITID_VALUE", jitid);
				extra.put("CHAT_LIST", "CHAT_LIST");
				ApplicationStateManagementUtility.launchActivity(NotificationReplyActivity.this, ChatActivity.class, extra);
				finish();
			}
		});
		finishActivityOnMsg = true;
	}

	private class SendOnClickListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// A tap is ignored while the text send mode is off.
			if (textButtonEnabled)
				sendMessage();
		}
	};

	@Override
	public void setActionBarTitle()
	{
		TextView tvContactName = (TextView) findViewById(R.id.tvContactName);
		tvContactName.setText(chatWindow.getNickname());
		RoundedImageView avtar = (RoundedImageView) findViewById(R.id.thumbContact);
		int defaultProfileImage = 0;
		String userNickname = "";
		// The chat kind picks the subtitle and fallback avatar. A group lists its participants by
		// source jid, a broadcast lists them by chat window id, and any other chat uses the
		// contact avatar with no subtitle here.
		if (chatWindow.isGroupChat())
		{
			lastSeenText = RenvetoManager.getGroupParticipantNames(chatWindow.getSourceJid());
			defaultProfileImage = R.drawable.group_chat_icon;
		}
		else if (chatWindow.isBroadCastChat())
		{
			lastSeenText = RenvetoManager.getBroadCastParticipantNames(chatWindow.getChatWindowId());
			defaultProfileImage = R.drawable.broadcast_chat_list_icon;
		}
		else
		{
			defaultProfileImage = R.drawable.contact_avatar;
		}
		tvContactMessage = (TextView) findViewById(R.id.tvContactMessage);
		// Only individual chats replace the nickname with the contact display name and load
		// last-seen status. userNickname stays empty for every other kind when the thumbnail is
		// built.
		if (chatWindow.getChatType().equals(ChatWindow.ChatType.INDIVIDUAL))
		{
			userNickname = chatWindow.getNickname();
			tvContactName.setText(RenvetoManager.getContactDisplayName(chatWindow));
			setLastSeenStatus();
		}
		tvContactMessage.setText(lastSeenText);
		int largeIconSize = getResources().getDimensionPixelSize(R.dimen.contact_avatar_toolbar_width);
		avtar.setImageDrawable(UIUtility.loadContactPhotoThumbnail(this, chatWindow.getChatWindowId(), defaultProfileImage, userNickname, largeIconSize, chatWindow.getColor()));
		// The left and right toolbar buttons are hidden, so the header shows only the avatar, name
		// and subtitle.
		View leftButtonParent = findViewById(R.id.leftButtonParent);
		View tvLeftParent = findViewById(R.id.leftParentText);
		tvLeftParent.setVisibility(View.GONE);
		leftButtonParent.setVisibility(View.GONE);
		View btnRightParent = findViewById(R.id.rightButtonParent);
		View rightParentButton = findViewById(R.id.rightButton);
		btnRightParent.setVisibility(View.GONE);
		rightParentButton.setVisibility(View.GONE);
	}

	@Override
	public void onResumeSub()
	{
	}

	@Override
	public void onPauseSub()
	{
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
