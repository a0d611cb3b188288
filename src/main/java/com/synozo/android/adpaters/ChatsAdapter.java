package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.constants.ApplicationConstants;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.AdUtility;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.utils.UIUtility;

import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smackx.chatstates.ChatState;

/**
 * Adapter for the chat list; BASE_OBJECT items become chat rows, and every other object type
 * becomes an ad container row.
 */
public class ChatsAdapter extends RenvetoContactsBaseAdapter{


	private int layoutID;
	private ChatsAdapterCallback callback;

	/**
	 * Receives taps on a row's more and delete buttons, along with the row position.
	 */
	public interface ChatsAdapterCallback
	{
		void displayAd(int position, ViewGroup viewHolder);
		void rowClicked(int position, View view);
		void more(int position, View view);
		void delete(int position, View view);
	}

	public ChatsAdapter(Context context, int layoutResourceId, ArrayList<ContactBean> data) {
		super(context, layoutResourceId, data);
		layoutID = layoutResourceId;
	}
	
	@Override
	public View getView(final int position, View row, ViewGroup parent)
	{
		ViewHolder holder = null;

		// When position is at or past the end of filteredContacts, the incoming row is returned
		// untouched, and it may be null.
		if (position < filteredContacts.size()) {

			final ContactBean contact = getItem(position);
			switch (contact.getObjectType())
			{
				case BASE_OBJECT:
				{
					// Recycle only rows tagged with this ViewHolder, because ad rows carry a
					// NativeExpressAdViewHolder tag and would fail the cast.
					if(row == null || !(row.getTag() instanceof ViewHolder))
					{
						LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
						row = inflater.inflate(layoutID, parent, false);
						holder = new ViewHolder();
						holder.photo = (RoundedImageView)row.findViewById(R.id.thumbContact);
						holder.name = (TextView) row.findViewById(R.id.tvContactName);
						holder.senderName = (TextView) row.findViewById(R.id.tvSenderName);
						holder.status = (TextView) row.findViewById(R.id.tvContactMessage);
						holder.date=(TextView) row.findViewById(R.id.tvDate);
						holder.counter = (TextView) row.findViewById(R.id.tvNotification);
						holder.moreButton = row.findViewById(R.id.moreButton);
						holder.deleteButton = row.findViewById(R.id.deleteButton);
						holder.counter.setVisibility(View.VISIBLE);
						holder.isSelectedCheckBox = row.findViewById(R.id.contactSelect);
						holder.isSelectedCheckBox.setVisibility(View.GONE);
						holder.timerIcon = row.findViewById(R.id.ivTimer);
						row.setTag(holder);
					}
					else
					{
						holder = (ViewHolder)row.getTag();
					}

					// Starts empty so that rows without a chat window show a blank status.
					String statusText = "";
					holder.name.setText(contact.getName());

                    if (contact.getChatWindow() != null)
                    {
						if(contact.getChatWindow().isIndividualChat())
						{
							holder.name.setText((RenvetoManager.getContactDisplayName(contact.getChatWindow())));
						}
						else if(contact.getChatWindow().isGroupChat())
						{
							holder.name.setText(contact.getChatWindow().getNickname());
						}
					}

					if(contact.getMessageCount() > 0)
					{
						holder.counter.setVisibility(View.VISIBLE);
						holder.counter.setText(String.valueOf(contact.getMessageCount()));
						holder.date.setTextColor(ContextCompat.getColor(getContext().getApplicationContext(), R.color.list_row_date_unread_color));
					}
					else
					{
						holder.counter.setVisibility(View.GONE);
					}

					if(contact.getChatWindow() != null)
                    {
                        if(contact.getChatWindow().getLastMessage() != null)
                        {
                            statusText = contact.getChatWindow().getLastMessage();
                        }

                        // A composing chat state replaces the last message with the typing text.
                        if(ChatState.composing.equals(contact.getChatWindow().getChatState()))
                        {
							statusText = getContext().getApplicationContext().getString(R.string.typing_status);
                        }

						final int defaultImageResourceID;
						final String nickName;

						if(contact.getChatWindow().isGroupChat())
						{
							String senderName = contact.getChatWindow().getLastMessageSender();

							// In group chats a non-empty sender is folded into the status through
							// the chat_list_sender_name format string, taking the sender then the
							// text.
							if(senderName == null || senderName.isEmpty())
							{
								holder.senderName.setVisibility(View.GONE);
							}
							else
							{
								statusText = String.format(getContext().getApplicationContext().getString(R.string.chat_list_sender_name), senderName,statusText);
							}

							defaultImageResourceID = R.drawable.group_chat_list_icon;
						}
						else if(contact.getChatWindow().isBroadCastChat())
						{
							defaultImageResourceID = R.drawable.broadcast_chat_list_icon;
						}
						else
						{
							defaultImageResourceID = R.drawable.contact_avatar;
						}

						// Stays empty for group and broadcast chats, so the thumbnail loader gets
						// an empty name for them.
						String sFirstName = "";

						if(contact.getChatWindow().isIndividualChat())
						{
							sFirstName = contact.getChatWindow().getNickname();
							holder.senderName.setVisibility(View.GONE);
						}

						nickName = sFirstName;

						// The timer icon shows when either variant of the auto-share check holds.
						if (LocationUtility.isAutoSharedValid(contact.getChatWindow(),true, null) || LocationUtility.isAutoSharedValid(contact.getChatWindow(),false, null))
						{
							holder.timerIcon.setVisibility(View.VISIBLE);
						}
						else
						{
							holder.timerIcon.setVisibility(View.GONE);
						}

						// Case-insensitive match against the bot JID; getSourceJid must not be
						// null here.
						if(contact.getChatWindow().getSourceJid().equalsIgnoreCase(ApplicationConstants.WIVA_BOT))
						{
							holder.photo.setImageResource(R.drawable.bot_logo);
						}
						else
						{
							Drawable photoDrawable = UIUtility.loadContactPhotoThumbnail(getContext().getApplicationContext(),
									contact.getChatWindow().getChatWindowId(), defaultImageResourceID, nickName,contact.getChatWindow().getColor());
							holder.photo.setImageDrawable(photoDrawable);
						}
                    }

					if(statusText != null)
					{
						holder.status.setText(statusText);
					}
					else
					{
						holder.status.setText("");
					}

					// A date is shown only for a positive last-message time, which is passed
					// through getAdjustedTime before formatting.
					if(contact.getChatWindow() != null && contact.getChatWindow().getLastMessageTime() >0)
					{
						holder.date.setText(DateTimeUtility.formatChatListDate(new Date(RenvetoManager.getAdjustedTime(contact.getChatWindow().getLastMessageTime())),getContext().getApplicationContext(), false));
					}
					else
					{
						holder.date.setText("");
					}

					// Listeners are rebound on every call so that a recycled row reports its
					// current position, not the one it was inflated for.
					holder.moreButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(callback != null)
							{
								callback.more(position, v);
							}
						}
					});

					holder.deleteButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(callback != null)
							{
								callback.delete(position, v);
							}
						}
					});

					break;
				}
				// Ad rows are inflated fresh every time and never reuse the incoming row.
				default:
				{
					LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
					row = inflater.inflate(R.layout.native_express_ad_container, parent, false);
					NativeExpressAdViewHolder holder1 =
							new NativeExpressAdViewHolder(row, AdUtility.AD_UNIT_ID_CHATS);
					row.setTag(holder1);
					break;
				}
			}
		}
        return row;
	}

	/**
	 * With a null callback, more and delete taps are ignored.
	 */
	public void setCallback(ChatsAdapterCallback callback)
	{
		this.callback = callback;
	}

	private class ViewHolder
	{
		RoundedImageView photo;
		TextView name;
		TextView date;
		TextView counter;
		TextView status;
		CheckBox isSelectedCheckBox;
		public ImageView timerIcon;
		TextView senderName;
		Button moreButton;
		Button deleteButton;
	}

}
