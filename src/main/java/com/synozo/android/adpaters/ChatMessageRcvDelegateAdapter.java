/*
 * Builds or recycles one chat-list row for a received text message and binds a RenvetoMessage to
 * it, as a DelegateAdapter used by the chat list. getView reuses the incoming row only when its
 * tag is this class's ViewHolder; otherwise it inflates message_list_row and caches its widget
 * lookups in a new holder. It then sets every per-message widget in both directions so a recycled
 * row keeps nothing from its last message. Name clicks go to the optional ChatListAdapterCallback,
 * and the selection state lives on the message, so a recycled row can restore its checkbox.
 */
package com.synozo.android.adpaters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.UIUtility;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.Date;
import java.util.TimeZone;

import org.jxmpp.util.XmppDateTime;
import org.jxmpp.util.XmppStringUtils;

public class ChatMessageRcvDelegateAdapter implements DelegateAdapter {

    /**
     * Layout inflated for every new row, in both the mismatch branch and the null-view branch.
     */
    private int layoutID = R.layout.message_list_row;
    /**
     * Passed to UIUtility.loadContactPhotoThumbnail as the default resource when the sender's
     * avatar is built for a group chat.
     */
    private int default_resource = R.drawable.contact_avatar;
    /**
     * Null when the no-argument constructor was used; each listener checks for null before calling
     * it.
     */
    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;
    /**
     * getView decides the group layout from its own chatType parameter, which shadows this field.
     */
    private ChatWindow.ChatType chatType;

    /**
     * Leaves the callback null, so name clicks on rows from this instance do nothing.
     */
    ChatMessageRcvDelegateAdapter() {
    }

    ChatMessageRcvDelegateAdapter(ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback) {
        this.expandableChatListAdapterCallback = expandableChatListAdapterCallback;
    }

    public void setChatType(ChatWindow.ChatType chatType) {
        this.chatType = chatType;
    }


    @Override
    public View getView(int groupPosition, int position, View view, ViewGroup parent, LayoutInflater inflater, Object object, ChatWindow.ChatType chatType, boolean isMoreMode) {
        // The object must be a RenvetoMessage, or this cast throws ClassCastException.
        final RenvetoMessage message = (RenvetoMessage) object;
        ViewHolder holder;
        if (view != null) {
            // Class equality is exact, so a row tagged with another delegate's holder, such as
            // ChatMessageRcvImageDelegateAdapter.ViewHolder, fails the test and is re-inflated; a
            // non-null view is expected to carry a tag.
            if (view == null || view.getTag().getClass().equals(ViewHolder.class))
                holder = (ViewHolder) view.getTag();
            else {
                // attachToRoot is false because the list, not this method, adds the returned row
                // to parent.
                view = inflater.inflate(layoutID, parent, false);
                holder = new ViewHolder();
                holder.message = (EmojiconTextView) view.findViewById(R.id.chat_message);
                holder.bubbleParent = view.findViewById(R.id.bubble_parent);
                holder.messageTime = (TextView) view.findViewById(R.id.chat_time);
                holder.name = (TextView) view.findViewById(R.id.chat_name);
                holder.flag = (ImageView) view.findViewById(R.id.flag);
                // Optional widgets start hidden; the binding code below shows them per message.
                holder.flag.setVisibility(View.GONE);
                holder.cboxParent = (RelativeLayout) view.findViewById(R.id.cboxParent);
                holder.cboxParent.setVisibility(View.GONE);
                holder.isSelectedCheckBox = (CheckBox) view.findViewById(R.id.cbSelect);
                holder.isSelectedCheckBox.setVisibility(View.GONE);
                holder.photo = (RoundedImageView) view.findViewById(R.id.thumbContact);
                holder.photo.setVisibility(View.GONE);
                holder.topSpace = (LinearLayout) view.findViewById(R.id.topSpace);
                holder.topSpace.setVisibility(View.GONE);
                holder.msgIcon = (ImageView) view.findViewById(R.id.iv_msg_icon);


                // Storing the holder lets the next recycle of this row skip every findViewById
                // call.
                view.setTag(holder);
            }
        } else {
            view = inflater.inflate(layoutID, parent, false);
            holder = new ViewHolder();

            holder.message = (EmojiconTextView) view.findViewById(R.id.chat_message);

            holder.bubbleParent = view.findViewById(R.id.bubble_parent);
            holder.messageTime = (TextView) view.findViewById(R.id.chat_time);
            holder.name = (TextView) view.findViewById(R.id.chat_name);
            holder.flag = (ImageView) view.findViewById(R.id.flag);
            holder.flag.setVisibility(View.GONE);
            holder.cboxParent = (RelativeLayout) view.findViewById(R.id.cboxParent);
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox = (CheckBox) view.findViewById(R.id.cbSelect);
            holder.isSelectedCheckBox.setVisibility(View.GONE);
            holder.photo = (RoundedImageView) view.findViewById(R.id.thumbContact);
            holder.photo.setVisibility(View.GONE);
            holder.topSpace = (LinearLayout) view.findViewById(R.id.topSpace);
            holder.msgIcon = (ImageView) view.findViewById(R.id.iv_msg_icon);
            holder.topSpace.setVisibility(View.GONE);


            view.setTag(holder);
        }
        // Both branches set visibility because a recycled row may still show the previous
        // message's spacing.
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

        if (message.getBody() != null)
            // trailing non-breaking spaces keep room for the time label
            holder.message.setText(message.getBody() + " \u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0");
        else
            holder.message.setText("");

        // show shared contact icon
        if (message.getSharedContact() != null)
            holder.msgIcon.setVisibility(View.VISIBLE);
        else
            holder.msgIcon.setVisibility(View.GONE);

        XmppDateTime.asString(TimeZone.getDefault());


        // The sender's chat window is found by bare JID, so "a@host/phone" is looked up as
        // "a@host"; in group chats it must be non-null, since its nickname, id and color are read.
        ApplicationStateData global = ApplicationStateData.getInstance();
        ChatWindow addChatWindow = global.getAddChatWindow(XmppStringUtils.parseBareJid(message.
                getFrom()));

        // Only group chats show a sender name and avatar.
        if (chatType.equals(ChatWindow.ChatType.GROUP))

        {
            // INVISIBLE rather than GONE keeps the avatar's space, so bubbles line up when this
            // message has no avatar.
            holder.photo.setVisibility(View.INVISIBLE);
            if (message.isShowUserName()) {
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setText(addChatWindow.getNickname());
                // A new listener is set on each bind so it captures this row's current positions
                // and message.
                holder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (expandableChatListAdapterCallback != null) {
                            expandableChatListAdapterCallback.onNameClick(view, groupPosition, position, message);
                        }
                    }
                });
            } else {
                holder.name.setVisibility(View.GONE);
            }
            if (message.isShowAvatar()) {
                holder.photo.setVisibility(View.VISIBLE);
                // Avatar size in pixels is taken from the chat_avatar_width dimension.
                int imageHeight = ApplicationStateData.getInstance().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.chat_avatar_width);
                Drawable draw = UIUtility.loadContactPhotoThumbnail(ApplicationStateData.getInstance().getApplicationContext(), addChatWindow.getChatWindowId(), default_resource, addChatWindow.getNickname(), imageHeight, addChatWindow.getColor());
                holder.photo.setImageDrawable(draw);
            }
        }

        // The avatar-carrying message gets chat_bubble_2; others get the rounded
        // chat_bubble_round_2 background.
        if (message.isShowAvatar()) {
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_2);
        } else {
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_round_2);
        }

        // The timestamp goes through RenvetoManager.getAdjustedTime before being shown in 12-hour
        // form.
        holder.messageTime.setText(DateTimeUtility.format12Hour(new Date(RenvetoManager.getAdjustedTime(message.getTimeStamp()))));

        // In more mode the selection checkbox and its container are shown.
        if (isMoreMode) {
            holder.cboxParent.setVisibility(View.VISIBLE);
            holder.isSelectedCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox.setVisibility(View.GONE);
        }

        // The checked state is copied onto the message, so selection survives when the row is
        // recycled.
        holder.isSelectedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                message.setSelected(checkBox.isChecked());


            }
        });
        // setChecked does not fire the OnClickListener, so restoring the state here does not write
        // back to the message.
        holder.isSelectedCheckBox.setChecked(message.isSelected());

        return view;
    }

    /**
     * Cached child views of one inflated row, kept in the row's tag.
     */
    static class ViewHolder {

        TextView name, messageTime;
        RelativeLayout cboxParent;
        CheckBox isSelectedCheckBox;
        RoundedImageView photo;
        EmojiconTextView message;
        ImageView flag;
        LinearLayout topSpace;
        ImageView msgIcon;
        View bubbleParent;
    }

}
