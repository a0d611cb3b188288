/*
 * Builds and rebinds the chat-list row for an outgoing shared-contact message. getView inflates
 * the contact layout when the recycled row is not tagged with this class's ViewHolder. It then
 * binds the contact name, a thumbnail, time, delivery tick, flag and selection state from the
 * RenvetoMessage and its ShareContactBean. A contact with a jid gets a send-message button that
 * calls sendMessage with that jid; one without gets a save-contact button that calls invite with
 * the bean. In selection mode the row tap and both buttons toggle the message's selection instead,
 * and the long press is forwarded only outside that mode.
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
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.UIUtility;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.Date;

public class ChatMessageSendContactDelegateAdapter implements DelegateAdapter {
    /**
     * Null when built with the no-argument constructor; every handler below checks it before
     * calling out.
     */
    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;
    private int layoutID = R.layout.message_list_row_contact_right;

    private int sentTickMarkResource;
    private int deliveredTickMarkResource;
    /**
     * Jid of the last contact bound with one; it is shared by all rows, and the send handler uses
     * it only as a non-null test while reading the jid from its own message.
     */
    private String jitid;

    ChatMessageSendContactDelegateAdapter() {
    }

    ChatMessageSendContactDelegateAdapter(ChatListAdapter.ChatListAdapterCallback callback) {
        this.expandableChatListAdapterCallback = callback;
    }

    @Override
    public View getView(final int groupPosition, final int position, final View convertView, ViewGroup parent, LayoutInflater layoutInflater, Object item, ChatWindow.ChatType chatType, final boolean isMoreMode) {
        final RenvetoMessage message = (RenvetoMessage) item;
        View vi = convertView;
        final ViewHolder holder;
        // Assigned on every call, so a recycled row gets the tick drawables as well as a newly
        // inflated one.
        sentTickMarkResource = R.drawable.checkmark_1;
        deliveredTickMarkResource = R.drawable.tickmark;

        // Reuse needs the exact nested ViewHolder class; a row from another delegate is replaced
        // by a fresh inflate.
        if (convertView == null || (convertView != null && !convertView.getTag().getClass().equals(ViewHolder.class))) {
            vi = layoutInflater.inflate(layoutID, parent, false);
            holder = new ViewHolder();


            holder.message = (EmojiconTextView) vi.findViewById(R.id.chat_message);
            holder.bubbleParent = vi.findViewById(R.id.bubble_parent);
            holder.messageTime = (TextView) vi.findViewById(R.id.chat_time);
            holder.checkmark = (ImageView) vi.findViewById(R.id.checkmark);
            holder.checkmark.setVisibility(View.GONE);
            holder.flag = (ImageView) vi.findViewById(R.id.flag);
            holder.flag.setVisibility(View.GONE);
            holder.cboxParent = (RelativeLayout) vi.findViewById(R.id.cboxParent);
            holder.cboxParent.setVisibility(View.GONE);

            holder.isSelectedCheckBox = (CheckBox) vi.findViewById(R.id.cbSelect);
            holder.isSelectedCheckBox.setVisibility(View.INVISIBLE);

            holder.topSpace = (LinearLayout) vi.findViewById(R.id.topSpace);
            holder.topSpace.setVisibility(View.GONE);

            holder.msgIcon = (ImageView) vi.findViewById(R.id.iv_msg_icon);

            holder.sendMessageButton = (Button) vi.findViewById(R.id.btnMsg);
            holder.saveContactButton = (Button) vi.findViewById(R.id.btnSaveContact);
            holder.buttonSeparator = (ImageView) vi.findViewById(R.id.btnSeparator);
            holder.top = (View) vi.findViewById(R.id.top);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        // Final alias so the tap handler can pass the row itself to onOpionClick.
        final View rowView = vi;
        // In selection mode a tap flips the message's selected flag and mirrors it on the
        // checkbox; otherwise it forwards the row, positions and message to onOpionClick when a
        // callback exists.
        holder.top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMoreMode) {
                    message.setSelected(!message.isSelected());
                    holder.isSelectedCheckBox.setChecked(message.isSelected());
                } else {
                    if (expandableChatListAdapterCallback != null) {
                        expandableChatListAdapterCallback.onOpionClick(rowView, groupPosition, position, message);
                    }
                }
            }
        });

        // getContactJid is called on this bean directly, so a message bound here must carry a
        // shared contact.
        final ShareContactBean shareContactBean = message.getSharedContact();
        // A contact with a jid gets the send-message button; a contact without one gets the
        // save-contact button, and exactly one of the two is visible.
        if (shareContactBean.getContactJid() != null) {
            jitid = shareContactBean.getContactJid();
            holder.sendMessageButton.setVisibility(View.VISIBLE);
            holder.saveContactButton.setVisibility(View.GONE);
        } else {
            holder.sendMessageButton.setVisibility(View.GONE);
            holder.saveContactButton.setVisibility(View.VISIBLE);
        }
        holder.sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMoreMode) {
                    message.setSelected(!message.isSelected());
                    holder.isSelectedCheckBox.setChecked(message.isSelected());
                } else {
                    // The jid sent is read from this message's own contact at tap time.
                    if (jitid != null && expandableChatListAdapterCallback != null) {
                        expandableChatListAdapterCallback.sendMessage(message.getSharedContact().getContactJid());
                    }
                }

            }
        });
        holder.saveContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback check wraps both branches, so without a callback this button does
                // not even toggle selection.
                if (expandableChatListAdapterCallback != null) {
                    if (isMoreMode) {
                        message.setSelected(!message.isSelected());
                        holder.isSelectedCheckBox.setChecked(message.isSelected());
                    } else {
                        expandableChatListAdapterCallback.invite(shareContactBean);
                    }
                }
            }
        });

        // Returning true consumes the long press in every mode, so no click follows it; the
        // callback is told only outside selection mode.
        holder.top.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                if (!isMoreMode && expandableChatListAdapterCallback != null) {
                    expandableChatListAdapterCallback.onOpionLongClick(v);
                }
                return true;
            }
        });
        String displayName;
        // Falls back to the message body when the contact has no display name, and that name also
        // feeds the thumbnail below.
        if (message.getSharedContact().getContactDisplayName() != null) {
            displayName = message.getSharedContact().getContactDisplayName();
        } else {
            displayName = message.getBody();
        }
        // The thumbnail is built from the contact's avatar bitmap and display name, using the
        // application context from ApplicationStateData rather than the parent's context.
        Drawable contactPhoto = UIUtility.loadContactPhotoThumbnail(ApplicationStateData.getInstance().getApplicationContext(), shareContactBean.getAvatarBitmap(), displayName, 0);
        holder.msgIcon.setImageDrawable(contactPhoto);

        // Shows the top spacer when isSameDuration is false and hides it otherwise, resetting a
        // recycled row.
        if (!message.isSameDuration()) {
            holder.topSpace.setVisibility(View.VISIBLE);
        } else {
            holder.topSpace.setVisibility(View.GONE);
        }
        // The avatar flag chooses between the plain bubble and its rounded variant.
        if (message.isShowAvatar()) {
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble);
        } else {
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_round);
        }
        if (message.isFlag()) {
            holder.flag.setVisibility(View.VISIBLE);
        } else {
            holder.flag.setVisibility(View.GONE);
        }
        // The name is followed by a normal space and sixteen non-breaking spaces; those are
        // neither collapsed nor used as wrap points, so the text is always at least that much
        // wider than the name alone.
        holder.message.setText(displayName + " \u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0");
        // The stored timestamp goes through RenvetoManager.getAdjustedTime before 12-hour
        // formatting.
        holder.messageTime.setText(DateTimeUtility.format12Hour(new Date(RenvetoManager.getAdjustedTime(message.getTimeStamp()))));
        // SENT and DELIVERED each get their own tick drawable; any other status hides the tick.
        if (message.getDeliveryStatus() == RenvetoMessage.DeliveryStatus.SENT) {
            holder.checkmark.setImageResource(sentTickMarkResource);
            holder.checkmark.setVisibility(View.VISIBLE);
        } else if (message.getDeliveryStatus() == RenvetoMessage.DeliveryStatus.DELIVERED) {
            holder.checkmark.setImageResource(deliveredTickMarkResource);
            holder.checkmark.setVisibility(View.VISIBLE);
        } else {
            holder.checkmark.setVisibility(View.GONE);
        }
        // The contact icon is shown whenever the message carries a shared contact and hidden
        // otherwise.
        if (message.getSharedContact() != null) {
            holder.msgIcon.setVisibility(View.VISIBLE);
        } else {
            holder.msgIcon.setVisibility(View.GONE);
        }
        // Selection mode shows both the checkbox and its container; leaving it hides both.
        if (isMoreMode) {
            holder.cboxParent.setVisibility(View.VISIBLE);
            holder.isSelectedCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox.setVisibility(View.GONE);
        }
        // Rebound each call so a recycled checkbox writes into the message currently bound.
        holder.isSelectedCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                if (cb.isChecked()) {
                    message.setSelected(true);
                } else {
                    message.setSelected(false);
                }
            }
        });
        // setChecked does not fire the OnClickListener, so restoring the checkbox leaves the
        // message untouched.
        holder.isSelectedCheckBox.setChecked(message.isSelected());
        return vi;
    }

    /**
     * Caches the row's child views; its class identity is what the reuse test in getView compares.
     */
    static class ViewHolder {
        EmojiconTextView message;
        View top;
        Button sendMessageButton;
        Button saveContactButton;
        View bubbleParent;
        TextView messageTime;
        ImageView checkmark;
        ImageView flag;
        RelativeLayout cboxParent;
        CheckBox isSelectedCheckBox;
        LinearLayout topSpace;
        ImageView buttonSeparator;
        ImageView msgIcon;
    }
}
