/*
 * Builds or reuses one chat-list row for a received message that carries a post, and binds it to
 * that message. A recycled row is reused only when its tag is this adapter's holder; otherwise a
 * new row is inflated and its views are cached. getView then fills the row from the post: a
 * thumbnail loaded through Picasso, an optional price, a heading and a description. It also
 * applies the sender's chat window, found by the sender's bare address, for the name and avatar in
 * group chats. Clicks and long presses are forwarded to the list-adapter callback when one was
 * given, and the checkbox writes the message's selection flag.
 */
package com.synozo.android.adpaters;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.UIUtility;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.jxmpp.util.XmppStringUtils;

public class ChatMessageRcvPostDelegateAdapter implements DelegateAdapter{
    /**
     * The tick-mark resource ids are assigned on each inflation and shared by every row this
     * instance binds.
     */
    private int layoutID = R.layout.message_list_row_post, sentTickMarkResource, deliveredTickMarkResource;
    private int default_resource = R.drawable.contact_avatar;
    /**
     * May be null, so each listener checks it before forwarding.
     */
    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;
    private WeakReference<Context> mContext;

    ChatMessageRcvPostDelegateAdapter(WeakReference<Context> context, ChatListAdapter.ChatListAdapterCallback
            callback) {

        this.expandableChatListAdapterCallback = callback;
        this.mContext = context;
    }

    /**
     * Leaves the callback null, so rows built through this constructor forward no clicks.
     */
    ChatMessageRcvPostDelegateAdapter() {
    }

    // ########################## getView ##########################
    @Override
    public View getView(final int groupPosition, final int position, View convertView, ViewGroup parent,
                        LayoutInflater inflater, Object data, ChatWindow.ChatType type, final boolean isMoreMode){

        final View rowView;
        final ViewHolder holder;
        final RenvetoMessage message = (RenvetoMessage) data;
        // Reuse depends on the tag being exactly this class's ViewHolder, so rows from other
        // delegate adapters are never rebound here and a new row is inflated instead.
        if (convertView != null && convertView.getTag().getClass().equals(ChatMessageRcvPostDelegateAdapter.ViewHolder.class)) {
            // recycle views if this is an old view
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        } else {
            sentTickMarkResource = R.drawable.checkmark_1;
            deliveredTickMarkResource = R.drawable.tickmark;
            rowView = inflater.inflate(layoutID, parent, false);
            holder = new ViewHolder();
            holder.bubbleParent = rowView.findViewById(R.id.bubble_parent);
            holder.messageTime = (TextView) rowView.findViewById(R.id.chat_time);
            holder.checkmark = (ImageView) rowView.findViewById(R.id.checkmark);
            holder.checkmark.setVisibility(View.GONE);
            holder.flag = (ImageView) rowView.findViewById(R.id.flag);
            holder.flag.setVisibility(View.GONE);
            holder.thumb = (ImageView) rowView.findViewById(R.id.iv_thumb);
            holder.thumb.setVisibility(View.GONE);
            holder.photo = (RoundedImageView) rowView.findViewById(R.id.thumbContact);
            holder.photo.setVisibility(View.GONE);
            holder.name = (TextView) rowView.findViewById(R.id.chat_name);
            holder.locIcon = (ImageView)rowView.findViewById(R.id.ivLocationIcon);
            // The holder's location-named fields are reused here to hold the post's title and
            // description views.
            holder.locationTitle = (TextView)rowView.findViewById(R.id.tvTitle);
            holder.locationAddress = (TextView)rowView.findViewById(R.id.tvDescription);
            holder.price = (TextView) rowView.findViewById(R.id.tvPrice);
            holder.cboxParent = (RelativeLayout) rowView.findViewById(R.id.cboxParent);
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox = (CheckBox) rowView.findViewById(R.id.cbSelect);
            holder.isSelectedCheckBox.setVisibility(View.INVISIBLE);
            holder.topSpace = (LinearLayout)rowView.findViewById(R.id.topSpace);
            holder.topSpace.setVisibility(View.GONE);
            rowView.setTag(holder);
        }
        // The bare address drops the resource part, so every device of one sender maps to the same
        // chat window.
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(XmppStringUtils.parseBareJid(message.getFrom()));

        if (message.getPost() != null) {
            MyPost post = message.getPost();
            holder.thumb.setVisibility(View.VISIBLE);
            // A null or empty icon path loads the placeholder drawable directly instead of a
            // remote image.
            String key = post.getIconPath();
            if(key!=null && !key.isEmpty()) {
                // The image is resized to 200 by 200 pixels and then center-cropped to fill
                // without distortion; the placeholder shows while it loads. Calling into on the
                // same view replaces any request already pending for that view.
                Picasso.get()
                        .load(key)
                        .resize(200, 200)
                        .placeholder(R.drawable.no_image_chat_bubble)
                        .centerCrop()
                        .into(holder.thumb);

            }
            else {
                // The fallback drawable is only resized, without centerCrop.
                Picasso.get()
                        .load(R.drawable.no_image_chat_bubble)
                        .resize(200, 200)
                        .into(holder.thumb);
            }

            // The price shows only when the amount is positive; zero or a negative amount hides
            // it. The text comes from RenvetoManager combining the amount and the currency.
            if(post.getAmount()>  0){
                holder.price.setText(RenvetoManager.getCurrencyString(post.getAmount(),post.getCurrency()));
                holder.price.setVisibility(View.VISIBLE);

            }else{
                holder.price.setVisibility(View.GONE);
            }
            holder.locationTitle.setText(post.getHeading());
            holder.locationAddress.setText(post.getDescription());
            holder.locationAddress.setVisibility(View.VISIBLE);
        }
        // The top spacer is shown only when isSameDuration is false.
        if (!message.isSameDuration()){
            holder.topSpace.setVisibility(View.VISIBLE);
        }
        else {
            holder.topSpace.setVisibility(View.GONE);
        }
        // The bubble shape follows isShowAvatar, the same way as in the other receive adapters.
        if (message.isShowAvatar()){
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_full_2);
        }
        else {
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_round_full_2);
        }
        if (message.isFlag()) {
            holder.flag.setVisibility(View.VISIBLE);
        } else {
            holder.flag.setVisibility(View.GONE);
        }
        holder.messageTime.setText(DateTimeUtility.format12Hour(new Date(RenvetoManager.getAdjustedTime(message.getTimeStamp()))));
        // Every status branch sets the mark's visibility, so a recycled row never keeps the
        // previous message's mark.
        if (message.getDeliveryStatus() == RenvetoMessage.DeliveryStatus.SENT) {
            holder.checkmark.setImageResource(sentTickMarkResource);
            holder.checkmark.setVisibility(View.VISIBLE);
        } else if (message.getDeliveryStatus() == RenvetoMessage.DeliveryStatus.DELIVERED) {
            holder.checkmark.setImageResource(deliveredTickMarkResource);
            holder.checkmark.setVisibility(View.VISIBLE);
        } else {
            holder.checkmark.setVisibility(View.GONE);
        }

        if (isMoreMode) {
            holder.cboxParent.setVisibility(View.VISIBLE);
            holder.isSelectedCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox.setVisibility(View.GONE);
        }

        // Rebinding the listener ties it to the current message rather than to the one the
        // recycled row held before.
        holder.isSelectedCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                message.setSelected(cb.isChecked());
            }
        });
        // setChecked does not trigger the click listener, so restoring the state does not write
        // back into the message.
        holder.isSelectedCheckBox.setChecked(message.isSelected());

        // Only group chats show a name and avatar; INVISIBLE keeps the photo's slot so that bubble
        // alignment does not change.
        if (type.equals(ChatWindow.ChatType.GROUP)) {
            holder.photo.setVisibility(View.INVISIBLE);
            if (message.isShowUserName()){
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setText(chatWindow.getNickname());
                holder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (expandableChatListAdapterCallback != null) {
                            expandableChatListAdapterCallback.onNameClick(v,groupPosition,position,message);
                        }
                    }
                });
            } else {
                holder.name.setVisibility(View.GONE);
            }
            if (message.isShowAvatar()){
                holder.photo.setVisibility(View.VISIBLE);
                // The avatar width is the chat_avatar_width dimension in pixels; the thumbnail is
                // built from the chat window's id, nickname and colour, with the default avatar as
                // a fallback.
                Context context = ApplicationStateData.getInstance().getApplicationContext();
                int width = context.getResources().getDimensionPixelSize(R.dimen.chat_avatar_width);
                Drawable drawable = UIUtility.loadContactPhotoThumbnail(context,chatWindow.getChatWindowId(), default_resource, chatWindow.getNickname(), width, chatWindow.getColor());
                holder.photo.setImageDrawable(drawable);
            }

        }

        // The callback receives the whole row along with its group and child positions.
        holder.bubbleParent.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {

                                                       if(expandableChatListAdapterCallback != null) {
                                                           expandableChatListAdapterCallback.onOpionClick(rowView,groupPosition,position,message);
                                                       }
                                                   }
                                               });
        // The long press is consumed even in more mode, where it is not forwarded, so no click
        // follows it.
        holder.bubbleParent.setOnLongClickListener(new View.OnLongClickListener() {
                                                       @Override
                                                       public boolean onLongClick(View v) {
                                                           if (!isMoreMode){
                                                               if(expandableChatListAdapterCallback != null) {
                                                                   expandableChatListAdapterCallback.onOpionLongClick(v);
                                                               }
                                                           }

                                                           return true;
                                                       }
                                                   });

        return rowView;
    }


    /**
     * Caches the row's views once per inflation, including the price view, which location rows
     * lack.
     */
    static class ViewHolder {
        TextView messageTime, name, price;
        public ImageView locIcon;
        public TextView locationTitle , locationAddress;
        ImageView checkmark, thumb, flag;
        public RoundedImageView photo;
        View bubbleParent;
        CheckBox isSelectedCheckBox;
        RelativeLayout cboxParent;
        LinearLayout topSpace;
    }
}
