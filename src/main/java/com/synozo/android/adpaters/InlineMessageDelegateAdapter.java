/*
 * Builds one chat-list row for messages drawn as plain lines, picking the content by message type:
 * an unread banner, a post header card, a note, or event text such as call notices. Every call
 * inflates a new row rather than reusing convertView. Only the post header row reacts to taps,
 * passing them to the ChatListAdapterCallback. The context is held weakly and read in the note and
 * event branches, and the no-arg constructor leaves both it and the callback null.
 */
package com.synozo.android.adpaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.constants.GroupNotificationType;
import com.synozo.android.utils.LogUtility;

import java.lang.ref.WeakReference;

public class InlineMessageDelegateAdapter implements DelegateAdapter {

    private WeakReference<Context> mContext;

    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;

    InlineMessageDelegateAdapter(WeakReference<Context> context, ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback) {
        this.expandableChatListAdapterCallback = expandableChatListAdapterCallback;
        mContext = context;
    }

    InlineMessageDelegateAdapter() {

    }

    private class ViewHolder {
        TextView message;
        TextView unreadMessage;
        View postParent;
        ImageView icon;
        ImageView postIcon;
        TextView postTitle;
        TextView postPrice;
        RelativeLayout unreadMessageParent;
        RelativeLayout actionMessage;
    }

    private int layoutID = R.layout.inline_messae_list_row;


    @Override
    public View getView(final int groupPosition, final int childPosition, final View convertView, ViewGroup viewGroup, LayoutInflater inflater, Object object, ChatWindow.ChatType chatType, boolean isMoreMode) {
        // convertView is not reused here; it is only handed to the callback when the row is
        // tapped.
        View rowView = inflater.inflate(layoutID, viewGroup, false);
        ViewHolder holder = new ViewHolder();
        holder.message = (TextView) rowView.findViewById(R.id.inlineMessageText);
        holder.unreadMessage = (TextView) rowView.findViewById(R.id.unreadMessage);
        holder.icon = (ImageView) rowView.findViewById(R.id.ivIcon);
        holder.unreadMessageParent = (RelativeLayout) rowView.findViewById(R.id.unreadMessageParent);
        // The unread banner and the post card start hidden, and only the matching branch below
        // reveals one of them.
        holder.unreadMessageParent.setVisibility(View.GONE);
        holder.actionMessage = (RelativeLayout) rowView.findViewById(R.id.actionMessage);
        holder.postParent = rowView.findViewById(R.id.postParent);
        holder.postParent.setVisibility(View.GONE);
        holder.postIcon = (ImageView) rowView.findViewById(R.id.ivPostIcon);
        holder.postTitle = (TextView) rowView.findViewById(R.id.tvTitle);
        holder.postPrice = (TextView) rowView.findViewById(R.id.tvPrice);
        rowView.setTag(holder);

        // The object must be a RenvetoMessage; any other type fails this cast.
        final RenvetoMessage message = (RenvetoMessage) object;
        if (message.getMessageType() == ListViewItem.UNREAD_MESSAGE) {
            holder.actionMessage.setVisibility(View.GONE);
            holder.unreadMessageParent.setVisibility(View.VISIBLE);
            holder.unreadMessage.setText(message.getBody());
        } else if (message.getMessageType() == ListViewItem.postHeader) {
            holder.actionMessage.setVisibility(View.GONE);
            holder.postParent.setVisibility(View.VISIBLE);
            // A null heading shows as an empty title.
            String title = "";
            if (message.getPost().getHeading() != null) {
                title = message.getPost().getHeading();
            }
            holder.postTitle.setText(title);
            // A price appears only for amounts above zero, formatted with the post's currency;
            // zero or less clears the field.
            if (message.getPost().getAmount() > 0) {
                holder.postPrice.setText(RenvetoManager.getCurrencyString(message.getPost().getAmount(), message.getPost().getCurrency()));
            } else {
                holder.postPrice.setText("");
            }
            String postMediaUrl = message.getPost().getIconPath();
            // The icon is scaled to the contact avatar dimensions and shows no_image until it
            // loads. The callback only logs success or failure.
            Picasso.get().load(postMediaUrl).resizeDimen(R.dimen.contact_avatar_width, R.dimen.contact_avatar_height).placeholder(R.drawable.no_image).into(holder.postIcon, new Callback() {
                @Override
                public void onSuccess() {
                    LogUtility.error("rcv imgage", "image load successfull");
                }

                @Override
                public void onError(Exception e) {
                    LogUtility.error("rcv imgage", "image load failed");
                }
            });

            // The tap reports the original convertView, both positions and the message. With no
            // callback set, the tap does nothing.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (expandableChatListAdapterCallback != null)
                        expandableChatListAdapterCallback.onOpionClick(convertView, groupPosition, childPosition, message);
                }
            });
        } else if (message.getMessageType() == ListViewItem.NoteMessage) {
            // Notes show no icon and take their text size from the note_message_text_size
            // dimension.
            holder.icon.setVisibility(View.GONE);
            holder.message.setText(message.getBody());
            holder.message.setTextSize(mContext.get().getResources().getDimension(R.dimen.note_message_text_size));
        } else {
            holder.message.setText(message.getBody());
            if (!message.isOutGoing()) {
                // Incoming missed video or audio calls are drawn opaque red (0xffff0000).
                // All others, and every outgoing message, use new_list_item_color.
                if (message.getEventItem() == EventItems.MissedVideoCall || message.getEventItem() == EventItems.MissedAudioCall) {
                    holder.message.setTextColor(0xffff0000);
                } else {
                    holder.message.setTextColor(ContextCompat.getColor(mContext.get(), R.color.new_list_item_color));
                }
            } else {
                holder.message.setTextColor(ContextCompat.getColor(mContext.get(), R.color.new_list_item_color));
            }
            // The contact id picks an icon from notificationIconMap, and ids that are not in the
            // map hide the icon.
            if (GroupNotificationType.notificationIconMap.containsKey(message.getContactId())) {
                holder.icon.setImageResource(GroupNotificationType.notificationIconMap.get(message.getContactId()));
            } else {
                holder.icon.setVisibility(View.GONE);
            }
        }
        return rowView;
    }
}
