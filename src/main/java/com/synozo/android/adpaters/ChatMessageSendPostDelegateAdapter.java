/*
 * Binds a sent chat message that carries a post into a right-aligned list row. A row is inflated
 * or reused, and its child views are cached in a ViewHolder stored as the row's tag. The post's
 * thumbnail, price, title and description are then filled in. Message flags then set the top
 * spacer, bubble background, flag icon, time and delivery tick. In multi-select mode a checkbox
 * appears whose state is written back into the message, and bubble clicks and long clicks are
 * forwarded to the callback given at construction.
 */
package com.synozo.android.adpaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.MyPost;
import com.synozo.android.utils.DateTimeUtility;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ChatMessageSendPostDelegateAdapter implements DelegateAdapter {
    /**
     * Assigned only when a row is inflated in getView and read later in the same call when the
     * delivery status picks a tick drawable.
     */
    private int sentTickMarkResource;
    private int deliveredTickMarkResource;
    private int layoutID = R.layout.message_list_row_right_post;
    /**
     * Optional receiver of bubble click and long-click events; every use checks it for null, so
     * rows built with the no-argument constructor ignore bubble clicks.
     */
    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;
    private WeakReference<Context> mContext;


    ChatMessageSendPostDelegateAdapter() {
    }

    ChatMessageSendPostDelegateAdapter(WeakReference<Context> context, ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback) {
        this.expandableChatListAdapterCallback = expandableChatListAdapterCallback;
        this.mContext = context;
    }


    /**
     * Binds one message into a row and returns that row; model must be a RenvetoMessage, and
     * isMoreMode switches on the selection checkbox and suppresses long-press forwarding.
     */
    @Override
    public View getView(final int groupPosition, final int position, View convertView, ViewGroup parent, LayoutInflater inflater, Object model, ChatWindow.ChatType chatTypes, boolean isMoreMode) {
        View rowView = convertView;
        ViewHolder holder;
        final RenvetoMessage message = (RenvetoMessage) model;
        // A recycled row is reused only when its tag is this adapter's ViewHolder; a row recycled
        // from another delegate carries a different holder class and triggers a fresh inflation.
        if (rowView == null || !rowView.getTag().getClass().equals(ViewHolder.class)) {
            sentTickMarkResource = R.drawable.checkmark_1;
            deliveredTickMarkResource = R.drawable.tickmark;
            rowView = inflater.inflate(layoutID, parent, false);
            holder = new ViewHolder();
            holder.bubbleParent = rowView.findViewById(R.id.bubble_parent);
            holder.messageTime = rowView.findViewById(R.id.chat_time);
            holder.checkmark = rowView.findViewById(R.id.checkmark);
            // Optional parts start hidden here, and the binding below sets each one explicitly for
            // every message.
            holder.checkmark.setVisibility(View.GONE);
            holder.flag = rowView.findViewById(R.id.flag);
            holder.flag.setVisibility(View.GONE);
            holder.thumb = rowView.findViewById(R.id.iv_thumb);
            holder.locIcon = rowView.findViewById(R.id.ivLocationIcon);
            holder.title = rowView.findViewById(R.id.tvTitle);
            holder.description = rowView.findViewById(R.id.tvDescription);
            holder.price = rowView.findViewById(R.id.tvPrice);
            holder.cboxParent = rowView.findViewById(R.id.cboxParent);
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox = rowView.findViewById(R.id.cbSelect);
            holder.isSelectedCheckBox.setVisibility(View.INVISIBLE);
            holder.topSpace = rowView.findViewById(R.id.topSpace);
            holder.topSpace.setVisibility(View.GONE);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        //--------------------------Data
        if (message.getPost() != null) {
            MyPost post = message.getPost();
            // A non-empty icon path is loaded, resized to 200 by 200 and center-cropped with a
            // placeholder; a null or empty path loads the placeholder drawable itself at the same
            // size.
            if (post.getIconPath() != null && !post.getIconPath().isEmpty()) {
                String imagePath = post.getIconPath();
                Picasso.get().load(imagePath).resize(200, 200).centerCrop().placeholder(R.drawable.no_image_chat_bubble).into(holder.thumb);
                holder.thumb.setVisibility(View.VISIBLE);
            } else {
                Picasso.get().load(R.drawable.no_image_chat_bubble).resize(200, 200).into(holder.thumb);
            }
            // The price is shown only when a currency is present, formatted from amount and
            // currency; otherwise it is hidden so a reused row does not keep an earlier price.
            if (post.getCurrency() != null) {
                holder.price.setText(RenvetoManager.getCurrencyString(post.getAmount(), post.getCurrency()));
                holder.price.setVisibility(View.VISIBLE);
            } else
                holder.price.setVisibility(View.GONE);
            holder.title.setText(post.getHeading());
            holder.description.setText(post.getDescription());
            holder.description.setVisibility(View.VISIBLE);
        }
        // Both branches set the spacer because the holder is shared across messages; a false
        // isSameDuration shows it.
        if (!message.isSameDuration()) {
            holder.topSpace.setVisibility(View.VISIBLE);
        } else {
            holder.topSpace.setVisibility(View.GONE);
        }
        if (message.isShowAvatar())
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_full);
        else
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_round_full);

        if (message.isFlag())
            holder.flag.setVisibility(View.VISIBLE);
        else
            holder.flag.setVisibility(View.GONE);
        // The timestamp passes through RenvetoManager.getAdjustedTime before being formatted as
        // 12-hour time.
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

        //------------ More mode----------------------
        if (isMoreMode) {
            holder.cboxParent.setVisibility(View.VISIBLE);
            holder.isSelectedCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox.setVisibility(View.GONE);
        }
        // Listeners are set again on every bind so they capture the message currently shown rather
        // than the one bound when the row was created.
        holder.isSelectedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                message.setSelected(cb.isChecked());
            }
        });
        // setChecked does not fire the OnClickListener, so restoring the stored state here does
        // not write back into the message.
        holder.isSelectedCheckBox.setChecked(message.isSelected());
        holder.bubbleParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandableChatListAdapterCallback != null) {
                    expandableChatListAdapterCallback.onOpionClick(convertView, groupPosition, position, message);
                }
            }
        });

        holder.bubbleParent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press in both modes, so no click follows it;
                // the callback is only told outside more mode.
                if (!isMoreMode && expandableChatListAdapterCallback != null) {
                    expandableChatListAdapterCallback.onOpionLongClick(v);
                }
                return true;
            }
        });

        return rowView;
    }


    /**
     * Caches the row's child views so a reused row skips the lookups; its class also serves as the
     * reuse marker checked in getView.
     */
    static class ViewHolder {
        View bubbleParent;
        ImageView thumb;
        ImageView locIcon;
        TextView title;
        TextView price;
        TextView description;
        TextView messageTime;
        ImageView checkmark;
        ImageView flag;
        CheckBox isSelectedCheckBox;
        RelativeLayout cboxParent;
        LinearLayout topSpace;
    }


}
