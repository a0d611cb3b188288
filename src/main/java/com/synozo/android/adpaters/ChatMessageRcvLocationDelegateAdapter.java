/*
 * Builds or reuses one chat-list row for a received message that carries a shared location, and
 * binds it to that message. A recycled row is reused only when its tag is this adapter's holder;
 * otherwise a new row is inflated and its views are cached in a holder. getView then fills the row
 * from the message and from the sender's chat window, which is found by the bare address of the
 * sender. It also sets click, long-click and checkbox listeners that either call the list-adapter
 * callback or write the message's selection flag. The location strings need the weak context,
 * which only the two-argument constructor sets.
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

import com.synozo.android.R;
import com.synozo.android.activities.ChatActivity;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.LocationType;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.UIUtility;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.jxmpp.util.XmppStringUtils;

public class ChatMessageRcvLocationDelegateAdapter implements DelegateAdapter {
    /**
     * The two tick-mark resource ids are assigned each time a row is inflated rather than here,
     * and this one instance shares them across every row it binds.
     */
    private int layoutID = R.layout.message_list_row_location, sentTickMarkResource, deliveredTickMarkResource;
    /**
     * Placeholder avatar passed to the thumbnail loader when a group row shows the sender's photo.
     */
    private int default_resource = R.drawable.contact_avatar;
    /**
     * May be null, so every listener below checks it before forwarding a click.
     */
    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;
    private WeakReference<Context> mContext;

    /**
     * Location types CURRENT, RECURRENT and DROP_PIN read their strings through this weak context, so the referent must
     * still be reachable whenever rows are bound.
     */
    ChatMessageRcvLocationDelegateAdapter(WeakReference<Context> context, ChatListAdapter.ChatListAdapterCallback
            callback) {
        this.expandableChatListAdapterCallback = callback;
        this.mContext = context;
    }

    /**
     * Leaves the callback and the context null, so clicks are not forwarded, and the CURRENT,
     * DROP_PIN and RECURRENT branches cannot read their strings.
     */
    ChatMessageRcvLocationDelegateAdapter() {
    }

    // ########################## getView ##########################
    @Override
    public View getView(final int groupPosition, final int position, View convertView, ViewGroup parent,
                        LayoutInflater inflater, Object data, ChatWindow.ChatType type, final boolean isMoreMode) {
        final View rowView;
        final ViewHolder holder;
        final RenvetoMessage message = (RenvetoMessage) data;
        // The tag's exact class must be this ViewHolder, so rows built by other delegate adapters
        // with their own holder types are never reused here and a fresh row is inflated instead.
        if (convertView != null && convertView.getTag().getClass().equals(ChatMessageRcvLocationDelegateAdapter.ViewHolder.class)) {
            // recycle views if this is an old view
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        } else {
            sentTickMarkResource = R.drawable.checkmark_1;
            deliveredTickMarkResource = R.drawable.tickmark;
            // Passing false for attachToRoot lets the parent's layout params apply while leaving
            // it to the list to attach the row.
            rowView = inflater.inflate(layoutID, parent, false);
            holder = new ViewHolder();
            holder.bubbleParent = rowView.findViewById(R.id.bubble_parent);
            holder.messageTime = (TextView) rowView.findViewById(R.id.chat_time);
            holder.checkmark = (ImageView) rowView.findViewById(R.id.checkmark);
            // These initial states hide the optional parts of a new row; most of them are set
            // again for each message further down.
            holder.checkmark.setVisibility(View.GONE);
            holder.flag = (ImageView) rowView.findViewById(R.id.flag);
            holder.flag.setVisibility(View.GONE);
            holder.thumb = (ImageView) rowView.findViewById(R.id.iv_thumb);
            holder.thumb.setVisibility(View.GONE);
            holder.photo = (RoundedImageView) rowView.findViewById(R.id.thumbContact);
            holder.photo.setVisibility(View.GONE);
            holder.name = (TextView) rowView.findViewById(R.id.chat_name);
            holder.locIcon = (ImageView)rowView.findViewById(R.id.ivLocationIcon);
            // Keeps the layout's own icon so that a CURRENT message can put it back after a
            // recycled row showed a PLACE or RECURRENT icon.
            holder.defaultLocIcon = holder.locIcon.getDrawable();
            holder.locationTitle = (TextView)rowView.findViewById(R.id.tvLocation);
            holder.locationAddress = (TextView)rowView.findViewById(R.id.tvAddress);
            holder.cboxParent = (RelativeLayout) rowView.findViewById(R.id.cboxParent);
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox = (CheckBox) rowView.findViewById(R.id.cbSelect);
            holder.isSelectedCheckBox.setVisibility(View.INVISIBLE);
            holder.topSpace = (LinearLayout)rowView.findViewById(R.id.topSpace);
            holder.topSpace.setVisibility(View.GONE);
            // The tag is what the recycle check above reads on later calls.
            rowView.setTag(holder);
        }
        // The bare form drops the resource part of the address, so "a@host/phone" and
        // "a@host/tablet" resolve to the same chat window, whose nickname, id and colour are used
        // below.
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(XmppStringUtils.parseBareJid(message.getFrom()));
        if (message.getRenvetoLocation() != null) {
            RenvetoLocation renvetoLocation = message.getRenvetoLocation();
            holder.thumb.setVisibility(View.VISIBLE);

            // CURRENT uses the sender's nickname in the title. PLACE shows place and address.
            // DROP_PIN shows a fixed label with no address. RECURRENT shows a duration.
            if (renvetoLocation.getLocationType() == LocationType.CURRENT) {
                holder.locIcon.setImageDrawable(holder.defaultLocIcon);
                holder.locationTitle.setText((String.format(mContext.get().getString(R.string.title_activity_location_map_viewer), chatWindow.getNickname())));
                holder.locationAddress.setVisibility(View.GONE);
            } else if (renvetoLocation.getLocationType() == LocationType.PLACE) {
                holder.locIcon.setImageResource(R.drawable.nearby_icon_buuble);
                holder.locationTitle.setText(message.getRenvetoLocation().getPlace());
                holder.locationAddress.setText(message.getRenvetoLocation().getAddress());
                holder.locationAddress.setVisibility(View.VISIBLE);
            }else if (renvetoLocation.getLocationType() == LocationType.DROP_PIN) {
                holder.locIcon.setImageResource(R.drawable.nearby_icon_buuble);
                holder.locationTitle.setText(mContext.get().getString(R.string.shared_location));
                holder.locationAddress.setVisibility(View.GONE);
            }else if (renvetoLocation.getLocationType() == LocationType.RECURRENT) {
                holder.locIcon.setImageResource(R.drawable.timer_icon_bubble);
                holder.locationTitle.setSingleLine(false);
                holder.locationAddress.setVisibility(View.GONE);
                // Divides the stored duration by 60 and truncates toward zero, so 150 gives 2.5
                // and then "2", and any value below 60 gives "0".
                String duration = String.valueOf((int) ((renvetoLocation.getDuration()) / 60.0));
                holder.locationTitle.setText((String.format(mContext.get().getString(R.string.auto_shared_location_rcv), chatWindow.getNickname(),duration)));
            }


            // Animation runs only for a RECURRENT share that is still in progress. It is cleared in
            // every other case so a recycled row stops the previous message's animation.
            if (renvetoLocation.getLocationType() == LocationType.RECURRENT && renvetoLocation.isAutoShareInProgress()){
                // Both views share the single animation object held by ChatActivity.
                holder.locIcon.startAnimation(ChatActivity.animation);
                holder.locationTitle.startAnimation(ChatActivity.animation);
            }
            else {
                holder.locIcon.clearAnimation();
                holder.locationTitle.clearAnimation();
            }
        }
        // The spacer adds a gap above the row only when isSameDuration is false.
        if (!message.isSameDuration()){
            holder.topSpace.setVisibility(View.VISIBLE);
        }
        else {
            holder.topSpace.setVisibility(View.GONE);
        }
        // Messages that show an avatar get the full bubble shape, and all others get the rounded
        // one.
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
        // The stamp is adjusted by RenvetoManager before it is formatted in 12-hour time.
        holder.messageTime.setText(DateTimeUtility.format12Hour(new Date(RenvetoManager.getAdjustedTime(message.getTimeStamp()))));
        // SENT shows the single checkmark and DELIVERED shows the tick mark; any other status
        // hides the mark. Setting visibility in every branch stops a recycled row keeping the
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

        // In more mode both the checkbox and its container are shown so that rows can be selected.
        if (isMoreMode) {
            holder.cboxParent.setVisibility(View.VISIBLE);
            holder.isSelectedCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind so that it writes to the current message rather
        // than to the message the recycled row showed before.
        holder.isSelectedCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                message.setSelected(cb.isChecked());
            }
        });
        // setChecked does not fire an OnClickListener, so restoring the saved state here does not
        // write back into the message.
        holder.isSelectedCheckBox.setChecked(message.isSelected());

        // Only group chats show the sender's name and avatar; INVISIBLE keeps the photo's space so
        // that bubbles stay aligned when no avatar is drawn.
        if (type.equals(ChatWindow.ChatType.GROUP)) {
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


            if (message.isShowAvatar()){
                holder.photo.setVisibility(View.VISIBLE);
                // Takes the application context for resources and thumbnail loading instead of the
                // weak one; the width is the chat_avatar_width dimension converted to pixels.
                Context context = ApplicationStateData.getInstance().getApplicationContext();
                int width = context.getResources().getDimensionPixelSize(R.dimen.chat_avatar_width);
                Drawable drawable = UIUtility.loadContactPhotoThumbnail(context, chatWindow.getChatWindowId(), default_resource, chatWindow.getNickname(), width, chatWindow.getColor());
                holder.photo.setImageDrawable(drawable);
            }

        }
        // The callback receives the whole row, not the bubble that was clicked, together with the
        // row's group and child positions.
        holder.bubbleParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (expandableChatListAdapterCallback != null) {
                    expandableChatListAdapterCallback.onOpionClick(rowView, groupPosition, position, message);
                }
            }
        });
        holder.bubbleParent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press in both modes, so the bubble's click
                // listener does not also run; in more mode the press is swallowed without reaching
                // the callback.
                if (!isMoreMode) {
                    if (expandableChatListAdapterCallback != null) {
                        expandableChatListAdapterCallback.onOpionLongClick(v);
                    }
                }
                return true;
            }
        });
        return rowView;
    }

    /**
     * Caches the row's views and its original location icon so that a rebind avoids repeated
     * findViewById lookups.
     */
    static class ViewHolder {
        public ImageView locIcon;
        Drawable defaultLocIcon;
        TextView messageTime, name;
        public TextView locationTitle,locationAddress;
        ImageView checkmark, thumb, flag;
        public RoundedImageView photo;
        View bubbleParent;
        CheckBox isSelectedCheckBox;
        RelativeLayout cboxParent;
        LinearLayout topSpace;
    }
}
