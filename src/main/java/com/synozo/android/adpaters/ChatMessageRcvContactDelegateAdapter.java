/*
 * Inflates and binds a received shared-contact row for ChatListAdapter, showing the body with a
 * contact icon, the sent time, the flag and, in group chats, the sender's nickname and avatar.
 * Views are cached in a ViewHolder on the row's tag, and a recycled row is reused only when it
 * carries this holder type. Taps are routed by isMoreMode: in selection mode, taps on the bubble
 * and on either button toggle the message's selection and checkbox; otherwise they go to the
 * ChatListAdapterCallback as option, send-message and save-contact events, with name taps and long
 * presses forwarded as well.
 */
package com.synozo.android.adpaters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.ShareContactBean;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.UIUtility;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.Date;
import java.util.TimeZone;

import org.jxmpp.util.XmppDateTime;
import org.jxmpp.util.XmppStringUtils;

public class ChatMessageRcvContactDelegateAdapter implements DelegateAdapter {
	private int layoutID;
	/**
	 * Fallback drawable for the sender avatar in group chats.
	 */
	private int default_resource;
	private ChatWindow.ChatType chatType;
	private String jitid;
	private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;

	static class ViewHolder {
		View bubbleParent, top;
		EmojiconTextView message;
		TextView name;
		ImageView flag, msgIcon, buttonSeparator;
		RoundedImageView photo;
		TextView messageTime;
		Button sendMessageButton;
		Button saveContactButton;

		RelativeLayout cboxParent;
		CheckBox isSelectedCheckBox;
		LinearLayout topSpace;
	}

	/**
	 * Without a callback, clicks do nothing beyond selection toggling.
	 */
	ChatMessageRcvContactDelegateAdapter() {
		layoutID = R.layout.message_list_row_contact;
		default_resource = R.drawable.contact_avatar;
	}

	ChatMessageRcvContactDelegateAdapter(ChatListAdapter.ChatListAdapterCallback callback) {
		layoutID = R.layout.message_list_row_contact;
		default_resource = R.drawable.contact_avatar;
		expandableChatListAdapterCallback = callback;
	}

	public void setChatType(ChatWindow.ChatType type) {
		this.chatType = type;
	}

	@Override
	public View getView(final int groupPosition, final int position, final View convertView, ViewGroup parent, LayoutInflater inflater, Object object, final ChatWindow.ChatType chatType, final boolean isMoreMode) {
		final RenvetoMessage message = (RenvetoMessage) object;
		final ViewHolder holder;
		final View rowView;
		// Reuses a recycled row only when its tag is this class's ViewHolder, so rows inflated by
		// other delegates get a new view.
		if (convertView != null && (convertView != null && convertView.getTag().getClass().equals(ViewHolder.class))) {
			holder = (ViewHolder) convertView.getTag();
			rowView = convertView;
		} else {
			rowView = inflater.inflate(layoutID, parent, false);
			holder = new ViewHolder();
			holder.message = (EmojiconTextView) rowView.findViewById(R.id.chat_message);
			holder.bubbleParent = (View) rowView.findViewById(R.id.bubble_parent);
			holder.messageTime = (TextView) rowView.findViewById(R.id.chat_time);
			holder.name = (TextView) rowView.findViewById(R.id.chat_name);
			holder.flag = (ImageView) rowView.findViewById(R.id.flag);
			// Optional parts start hidden on a new row; the bind below sets each one for the
			// message.
			holder.flag.setVisibility(View.GONE);
			holder.cboxParent = (RelativeLayout) rowView.findViewById(R.id.cboxParent);
			holder.cboxParent.setVisibility(View.GONE);
			holder.isSelectedCheckBox = (CheckBox) rowView.findViewById(R.id.cbSelect);
			holder.isSelectedCheckBox.setVisibility(View.GONE);
			holder.photo = (RoundedImageView) rowView.findViewById(R.id.thumbContact);
			holder.photo.setVisibility(View.GONE);
			holder.topSpace = (LinearLayout) rowView.findViewById(R.id.topSpace);
			holder.topSpace.setVisibility(View.GONE);

			holder.msgIcon = (ImageView) rowView.findViewById(R.id.iv_msg_icon);

			holder.sendMessageButton = (Button) rowView.findViewById(R.id.btnMsg);
			holder.saveContactButton = (Button) rowView.findViewById(R.id.btnSaveContact);
			holder.buttonSeparator = (ImageView) rowView.findViewById(R.id.btnSeparator);

			holder.top = (View) rowView.findViewById(R.id.top);
			rowView.setTag(holder);

		}
		// Listeners are set on every bind, not only on inflate, so they capture this message and
		// position rather than those of the row's first use.
		holder.top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isMoreMode) {
					message.setSelected(!message.isSelected());
					holder.isSelectedCheckBox.setChecked(message.isSelected());
					return;
				}

				if (expandableChatListAdapterCallback != null) {
					expandableChatListAdapterCallback.onOpionClick(rowView, groupPosition, position, message);
				}
			}
		});

		// Expects a non-null shared contact on every message routed here.
		final ShareContactBean shareContactBean = message.getSharedContact();

		// The send-message button and its separator appear only when the contact has a jid.
		if (shareContactBean.getContactJid() != null) {
			jitid = shareContactBean.getContactJid();
			holder.sendMessageButton.setVisibility(View.VISIBLE);
			holder.buttonSeparator.setVisibility(View.VISIBLE);
		} else {
			holder.sendMessageButton.setVisibility(View.GONE);
			holder.buttonSeparator.setVisibility(View.GONE);
		}

		holder.sendMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isMoreMode) {
					message.setSelected(!message.isSelected());
					holder.isSelectedCheckBox.setChecked(message.isSelected());
					return;
				}
				// Use this row's contact, not the one bound last
				String contactJid = shareContactBean.getContactJid();
				if(contactJid!=null && expandableChatListAdapterCallback!=null){
					expandableChatListAdapterCallback.sendMessage(contactJid);
				}
			}
		});

		holder.saveContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isMoreMode) {
					message.setSelected(!message.isSelected());
					holder.isSelectedCheckBox.setChecked(message.isSelected());
					return;
				}
				if(expandableChatListAdapterCallback!=null){
					expandableChatListAdapterCallback.saveContact(shareContactBean);
				}
			}
		});



		// Returns true in every case so the long press is consumed, including in selection mode,
		// where nothing is forwarded.
		holder.top.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!isMoreMode && expandableChatListAdapterCallback != null) {
					expandableChatListAdapterCallback.onOpionLongClick(v);
				}
				return true;
			}
		});

		Drawable avatarPic = UIUtility.loadContactPhotoThumbnail(ApplicationStateData.getInstance().getApplicationContext(), shareContactBean.getAvatarBitmap(), message.getBody(), 0);
		holder.msgIcon.setImageDrawable(avatarPic);
		// sameDuration, set by processMessageList for a same-sender message within a minute of the
		// previous one, removes the top spacing.
		if (!message.isSameDuration()) {
			holder.topSpace.setVisibility(View.VISIBLE);
		} else {
			holder.topSpace.setVisibility(View.GONE);
		}

		if (message.isFlag()) {
			holder.flag.setVisibility(View.VISIBLE);
		} else {
			holder.flag.setVisibility(View.GONE);
		}
		if (message.getBody() != null) {
			// Appends a plain space and fourteen non-breaking spaces, which extend the last line
			// of the body.
			holder.message.setText(message.getBody() + " " +
					"\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0" +
					"\u00a0\u00a0\u00a0\u00a0");
		} else {
			holder.message.setText("");
		}

		if (message.getSharedContact() != null) {
			holder.msgIcon.setVisibility(View.VISIBLE);
		} else {
			holder.msgIcon.setVisibility(View.GONE);
		}
		XmppDateTime.asString(TimeZone.getDefault());

		// The group branch below reads this window's nickname, id and color, so it must be found
		// for the sender's bare jid.
		ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(XmppStringUtils.parseBareJid(message.getFrom()));
		// In group chats the photo starts INVISIBLE, keeping its space, and shows only when
		// showAvatar is set; other chat types leave it as inflated.
		if (chatType.equals(ChatWindow.ChatType.GROUP)) {
			holder.photo.setVisibility(View.INVISIBLE);
			if (message.isShowUserName()) {
				holder.name.setVisibility(View.VISIBLE);
				holder.name.setText(chatWindow.getNickname());
				holder.name.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (expandableChatListAdapterCallback != null) {
							expandableChatListAdapterCallback.onNameClick(v, groupPosition, position, message);
						}
					}
				});
			} else {
				holder.name.setVisibility(View.GONE);
			}
			if (message.isShowAvatar()) {
				holder.photo.setVisibility(View.VISIBLE);
				int width = ApplicationStateData.getInstance().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.chat_avatar_width);
				Drawable drawPhoto = UIUtility.loadContactPhotoThumbnail(ApplicationStateData.getInstance().getApplicationContext(),
						chatWindow.getChatWindowId(), default_resource, chatWindow.getNickname(), width, chatWindow.getColor());
				holder.photo.setImageDrawable(drawPhoto);
			}
		}
		// showAvatar marks the last message in a run from one sender, which gets the chat_bubble_2
		// background; earlier ones get the rounded one.
		if (message.isShowAvatar()) {
			holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_2);
		} else {
			holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_round_2);
		}

		// The timestamp is adjusted through RenvetoManager before being shown in 12-hour form.
		Date date = new Date(RenvetoManager.getAdjustedTime(message.getTimeStamp()));
		holder.messageTime.setText(DateTimeUtility.format12Hour(date));

		if (isMoreMode) {
			holder.cboxParent.setVisibility(View.VISIBLE);
			holder.isSelectedCheckBox.setVisibility(View.VISIBLE);
		} else {
			holder.cboxParent.setVisibility(View.GONE);
			holder.isSelectedCheckBox.setVisibility(View.GONE);
		}
		// A checkbox click writes its state straight to the message; setChecked below doesn't fire
		// this click listener, so binding never changes the selection.
		holder.isSelectedCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = ((CheckBox) v).isChecked();
				message.setSelected(checked);
			}
		});
		// Restores the checkbox from the message because the row may have been showing another
		// one.
		holder.isSelectedCheckBox.setChecked(message.isSelected());
		return rowView;
	}
}
