/*
 * Builds and rebinds the chat-list row for a plain outgoing text message. getView inflates the
 * text layout when the recycled view is not tagged with this class's ViewHolder. On every call it
 * then sets the spacer, bubble shape, flag, padded body text, time, delivery tick, contact icon
 * and selection checkbox from the RenvetoMessage. The only interaction it wires up is the
 * selection checkbox, which writes its state into the message.
 */
package com.synozo.android.adpaters;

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
import com.synozo.android.utils.DateTimeUtility;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.Date;

public class ChatMessageSendDelegateAdapter implements DelegateAdapter {
    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;
    private int layoutID = R.layout.message_list_row_right;

    private int sentTickMarkResource;
    private int deliveredTickMarkResource;

    ChatMessageSendDelegateAdapter() {
    }

    ChatMessageSendDelegateAdapter(ChatListAdapter.ChatListAdapterCallback callback) {
        this.expandableChatListAdapterCallback = callback;
    }

    @Override
    public View getView(int groupPosition, int position, View convertView, ViewGroup parent, LayoutInflater layoutInflater, Object item, ChatWindow.ChatType chatType, boolean isMoreMode) {
        final RenvetoMessage message = (RenvetoMessage) item;
        final ViewHolder holder;
        // Assigned on every call, so recycled rows get the tick drawables as well as newly
        // inflated ones.
        sentTickMarkResource = R.drawable.checkmark_1;
        deliveredTickMarkResource = R.drawable.tickmark;

        // Reuse needs the exact nested ViewHolder class; otherwise convertView is replaced by a
        // freshly inflated row, and that row is what getView returns.
        if (convertView == null || (convertView != null && !convertView.getTag().getClass().equals(ViewHolder.class))) {
            convertView = layoutInflater.inflate(layoutID, parent, false);
            holder = new ViewHolder();

            holder.message = (EmojiconTextView) convertView.findViewById(R.id.chat_message);
            holder.bubbleParent = convertView.findViewById(R.id.bubble_parent);
            holder.messageTime = (TextView) convertView.findViewById(R.id.chat_time);
            holder.checkmark = (ImageView) convertView.findViewById(R.id.checkmark);
            // Freshly inflated rows start with these views hidden; the binding below sets their
            // real visibility.
            holder.checkmark.setVisibility(View.GONE);
            holder.flag = (ImageView) convertView.findViewById(R.id.flag);
            holder.flag.setVisibility(View.GONE);
            holder.cboxParent = (RelativeLayout) convertView.findViewById(R.id.cboxParent);
            holder.cboxParent.setVisibility(View.GONE);

            holder.isSelectedCheckBox = (CheckBox) convertView.findViewById(R.id.cbSelect);
            holder.isSelectedCheckBox.setVisibility(View.INVISIBLE);

            holder.topSpace = (LinearLayout) convertView.findViewById(R.id.topSpace);
            holder.topSpace.setVisibility(View.GONE);
            holder.msgIcon = (ImageView)convertView.findViewById(R.id.iv_msg_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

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
        // The body is followed by a normal space and sixteen non-breaking spaces, which are
        // neither collapsed nor used as wrap points, so the text is always at least that much
        // wider than the body.
        holder.message.setText(message.getBody() + " \u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0");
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
        // The icon is shown whenever the message carries a shared contact, even though this row
        // draws only the body text.
        if (message.getSharedContact() != null) {
            holder.msgIcon.setVisibility(View.VISIBLE);
        } else {
            holder.msgIcon.setVisibility(View.GONE);
        }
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
        return convertView;
    }

    /**
     * Caches the row's child views; its class identity is what the reuse test in getView compares.
     */
    static class ViewHolder {
        EmojiconTextView message;
        View bubbleParent;
        TextView messageTime;
        ImageView checkmark;
        ImageView flag;
        RelativeLayout cboxParent;

        CheckBox isSelectedCheckBox;
        LinearLayout topSpace;
        ImageView msgIcon;
    }
}
