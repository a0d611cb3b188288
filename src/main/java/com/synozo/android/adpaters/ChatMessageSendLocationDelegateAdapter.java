/*
 * Builds the list row for an outgoing location message, using the same inflate-or-reuse pattern
 * with a ViewHolder kept in the view's tag. The location part is filled by location type: a fixed
 * or place title, an address or a time range, and an icon. A pulsing shared animation is added
 * while a recurring share is running. The bubble, flag, time, delivery tick and selection checkbox
 * are bound the same way as in the image row. Clicks and long clicks on the bubble go to the
 * callback passed at construction. The tick drawable fields are assigned only when a new row is
 * inflated.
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

import com.synozo.android.R;
import com.synozo.android.activities.ChatActivity;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.LocationType;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.utils.DateTimeUtility;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ChatMessageSendLocationDelegateAdapter implements DelegateAdapter{

    private int layoutID= R.layout.message_list_row_right_location;
    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;
    /**
     * Used only to look up the title strings. Both constructor arguments are kept.
     */
    private WeakReference<Context> mContext;
    private int sentTickMarkResource;
    private int deliveredTickMarkResource;

    ChatMessageSendLocationDelegateAdapter(){

    }

    /**
     * The context is held weakly. It must still be reachable whenever a location of type CURRENT, RECURRENT or DROP_PIN
     * is bound, because get() is dereferenced directly.
     */
    ChatMessageSendLocationDelegateAdapter(WeakReference<Context> mContext, ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback){

        this.expandableChatListAdapterCallback = expandableChatListAdapterCallback;
        this.mContext = mContext;
    }

    @Override
    public View getView(final int groupPosition, final int position, final View convertView, ViewGroup parent, LayoutInflater inflater, Object listItem, final ChatWindow.ChatType chatType, final boolean isMoreMode) {
        final RenvetoMessage message = (RenvetoMessage) listItem;
        final View view;
        ViewHolder viewHolder;

        // Only reuse a recycled row whose holder belongs to this row type
        if (convertView == null || (convertView != null && !convertView.getTag().getClass().equals(ViewHolder.class))) {
            // Fixed values assigned only in the inflate branch. Every later bind reads them,
            // including binds of recycled rows.
            sentTickMarkResource = R.drawable.checkmark_1;
            deliveredTickMarkResource = R.drawable.tickmark;

            view = inflater.inflate(layoutID, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.bubbleParent = view.findViewById(R.id.bubble_parent);
            viewHolder.messageTime = (TextView) view.findViewById(R.id.chat_time);
            viewHolder.checkmark = (ImageView) view.findViewById(R.id.checkmark);
            viewHolder.checkmark.setVisibility(View.GONE);
            viewHolder.flag = (ImageView) view.findViewById(R.id.flag);
            viewHolder.flag.setVisibility(View.GONE);
            viewHolder.thumb = (ImageView) view.findViewById(R.id.iv_thumb);
            viewHolder.thumb.setVisibility(View.GONE);
            viewHolder.locIcon = (ImageView) view.findViewById(R.id.ivLocationIcon);
            // Keeps the layout's original icon so a CURRENT location can restore it after the row
            // was reused for a type that swapped the icon.
            viewHolder.defaultLocIcon = viewHolder.locIcon.getDrawable();
            viewHolder.locationTitle = (TextView) view.findViewById(R.id.tvLocation);
            viewHolder.locationAddress = (TextView) view.findViewById(R.id.tvAddress);
            viewHolder.cboxParent = (RelativeLayout) view.findViewById(R.id.cboxParent);
            viewHolder.cboxParent.setVisibility(View.GONE);
            viewHolder.isSelectedCheckBox = (CheckBox) view.findViewById(R.id.cbSelect);
            viewHolder.isSelectedCheckBox.setVisibility(View.INVISIBLE);
            viewHolder.topSpace = (LinearLayout) view.findViewById(R.id.topSpace);
            viewHolder.topSpace.setVisibility(View.GONE);

            view.setTag(viewHolder);
        }else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (message.getRenvetoLocation() != null) {
            RenvetoLocation location = message.getRenvetoLocation();
            // When the message has no location, none of the location views are touched, and a
            // reused row keeps what it showed before.
            viewHolder.thumb.setVisibility(View.VISIBLE);
            // CURRENT shows a fixed title, PLACE the place and address, DROP_PIN a fixed title without
            // an address, and RECURRENT a duration with a time range. Other types only make the thumbnail
            // visible.
            if(location.getLocationType() == LocationType.CURRENT){
                viewHolder.locIcon.setImageDrawable(viewHolder.defaultLocIcon);
                viewHolder.locationTitle.setText(mContext.get().getString(R.string.title_activity_location_map));
                viewHolder.locationAddress.setVisibility(View.GONE);
            }else if(location.getLocationType() == LocationType.PLACE){
                viewHolder.locIcon.setImageResource(R.drawable.nearby_icon_buuble);
                viewHolder.locationTitle.setText(message.getRenvetoLocation().getPlace());
                viewHolder.locationAddress.setText(message.getRenvetoLocation().getAddress());
                viewHolder.locationAddress.setVisibility(View.VISIBLE);
            }else if(location.getLocationType() == LocationType.DROP_PIN){
                viewHolder.locIcon.setImageResource(R.drawable.nearby_icon_buuble);
                viewHolder.locationTitle.setText(mContext.get().getString(R.string.shared_location));
                viewHolder.locationAddress.setVisibility(View.GONE);
            }else if(location.getLocationType() == LocationType.RECURRENT){
                viewHolder.locIcon.setImageResource(R.drawable.timer_icon_bubble);
                // A recurring share needs two lines for the duration text.
                viewHolder.locationTitle.setSingleLine(false);
                // The duration is in seconds and is truncated to whole minutes. For example, 5400
                // gives "90" and 119 gives "1".
                String duration = String.valueOf((int)(location.getDuration()/60.0));
                viewHolder.locationTitle.setText(String.format(mContext.get().getString(R.string.auto_shared_location), duration));

                String startTime = DateTimeUtility.formatCustomDateMap(new Date(RenvetoManager.getAdjustedTime(location.getStartTime())));
                // The end is the adjusted start in milliseconds plus the duration times 1000. For
                // example, a duration of 3600 adds 3,600,000 ms, one hour, and the sum is cast to
                // long.
                String endTime = DateTimeUtility.formatCustomDateMap(new Date((long)(RenvetoManager.getAdjustedTime(location.getStartTime())+location.getDuration()*1000.0)));
                String dateTime=startTime+" - "+endTime;

                viewHolder.locationAddress.setVisibility(View.VISIBLE);
                viewHolder.locationAddress.setText(dateTime);
            }
            // ChatActivity.animation is one shared object. It runs only while a RECURRENT share is in
            // progress and is cleared otherwise, so a reused row stops animating.
            if( (location.getLocationType() == LocationType.RECURRENT) && location.isAutoShareInProgress() ){
                // The same Animation object is started on both the icon and the title.
                viewHolder.locIcon.startAnimation(ChatActivity.animation);
                viewHolder.locationTitle.startAnimation(ChatActivity.animation);
            }else{
                viewHolder.locIcon.clearAnimation();
                viewHolder.locationTitle.clearAnimation();
            }
        }

        // Extra top spacing is shown when the message is not in the same time group as the one
        // before it.
        if(message.isSameDuration() == false){
            viewHolder.topSpace.setVisibility(View.VISIBLE);
        }else{
            viewHolder.topSpace.setVisibility(View.GONE);
        }

        if (message.isShowAvatar()) {
            viewHolder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_full);
        } else {
            viewHolder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_round_full);
        }

        if (message.isFlag()) {
            viewHolder.flag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.flag.setVisibility(View.GONE);
        }

        // The timestamp is adjusted by RenvetoManager.getAdjustedTime and then shown in 12-hour
        // form.
        viewHolder.messageTime.setText(DateTimeUtility.format12Hour(new Date(RenvetoManager.getAdjustedTime(message.getTimeStamp()))));

        // Only SENT and DELIVERED show a tick. Any other status hides it so a reused row does not
        // keep an old tick.
        if (message.getDeliveryStatus() == RenvetoMessage.DeliveryStatus.SENT) {
            viewHolder.checkmark.setImageResource(sentTickMarkResource);
            viewHolder.checkmark.setVisibility(View.VISIBLE);
        } else if(message.getDeliveryStatus() == RenvetoMessage.DeliveryStatus.DELIVERED){
            viewHolder.checkmark.setImageResource(deliveredTickMarkResource);
            viewHolder.checkmark.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkmark.setVisibility(View.GONE);
        }

        if(isMoreMode){
            viewHolder.cboxParent.setVisibility(View.VISIBLE);
            viewHolder.isSelectedCheckBox.setVisibility(View.VISIBLE);
        }else{
            viewHolder.cboxParent.setVisibility(View.GONE);
            viewHolder.isSelectedCheckBox.setVisibility(View.GONE);
        }

        // Writes direct checkbox taps into the message, so selection survives row recycling.
        viewHolder.isSelectedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cbox = (CheckBox) view;
                message.setSelected(cbox.isChecked());
            }
        });
        // Restores the state from the model for the message now bound. setChecked does not call
        // the click listener above.
        viewHolder.isSelectedCheckBox.setChecked(message.isSelected());

        // Unlike the image row, a bubble click here does not toggle the selection checkbox in more
        // mode.
        viewHolder.bubbleParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandableChatListAdapterCallback != null) {
                    expandableChatListAdapterCallback.onOpionClick(view,groupPosition,position,message);
                }
            }
        });
        viewHolder.bubbleParent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returns true in both modes, so the long press is always consumed even when more
                // mode ignores it.
                if(!isMoreMode){
                    if (expandableChatListAdapterCallback != null) {
                        expandableChatListAdapterCallback.onOpionLongClick(view);
                    }
                }
                return true;
            }
        });

        return view;
    }

    /**
     * Its class is compared in the reuse test, so a row built by another adapter type is never
     * cast to it.
     */
    static class ViewHolder {
        View bubbleParent;
        ImageView thumb;
        ImageView locIcon;
        android.graphics.drawable.Drawable defaultLocIcon;
        TextView locationTitle;
        TextView locationAddress;
        TextView messageTime;
        ImageView checkmark;
        ImageView flag;
        RelativeLayout cboxParent;
        CheckBox isSelectedCheckBox;
        LinearLayout topSpace;
    }
}
