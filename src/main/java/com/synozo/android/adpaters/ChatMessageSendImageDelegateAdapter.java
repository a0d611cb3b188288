/*
 * Builds the list row for an outgoing image message. A new row is inflated and its child views are
 * cached in a ViewHolderImage stored as the view's tag; a recycled row of the same type is reused
 * instead. Each call then binds the caption, bubble background, thumbnail, upload spinner, flag,
 * time, delivery tick and selection checkbox. Thumbnail clicks and long clicks go to the
 * ChatListAdapterCallback given at construction, and in more mode a click also toggles the row's
 * checkbox and the message's selected flag. The thumbnail is loaded by Picasso at a bubble size
 * computed from the media's width and height, with the full image path tried when the thumbnail
 * fails.
 */
package com.synozo.android.adpaters;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.Media;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.RoundedTransformation;
import com.synozo.android.views.custom.RenvetoTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

public class ChatMessageSendImageDelegateAdapter implements DelegateAdapter {

    /**
     * Inflated once for each new row; recycled rows keep the views already found here.
     */
    private int layoutID = R.layout.message_list_row_right_image;
    /**
     * Null when the no-argument constructor is used, so every use checks it first and clicks then
     * reach nobody.
     */
    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;
    /**
     * Chosen anew on each getView from whether the caption is empty, and read later in the same
     * call. Its value only has meaning inside one bind.
     */
    private int sentTickMarkResource;
    private int deliveredTickMarkResource;

    ChatMessageSendImageDelegateAdapter(){
    }

    /**
     * The context argument is not stored; only the callback is kept.
     */
    ChatMessageSendImageDelegateAdapter(WeakReference<Context> mContext, ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback){

        this.expandableChatListAdapterCallback = expandableChatListAdapterCallback;
    }

    /**
     * listItem must be a RenvetoMessage with a non-null Media whose caption is non-null, or the cast
     * and the trim below throw.
     */
    @Override
    public View getView(final int groupPosition, final int position, final View convertView, ViewGroup parent, LayoutInflater inflater, Object listItem, final ChatWindow.ChatType chatType, final boolean isMoreMode) {
        final RenvetoMessage message = (RenvetoMessage) listItem;
        Media media = message.getMedia();
        final View view;
        ViewHolderImage viewHolder;

        // Only reuse a recycled row whose holder belongs to this row type
        if (convertView == null || (convertView != null && !convertView.getTag().getClass().equals(ViewHolderImage.class))){
            // attachToRoot is false because the list attaches the returned row itself.
            view = inflater.inflate(layoutID, parent, false);
            viewHolder = new ViewHolderImage();
            viewHolder.bubbleParent = view.findViewById(R.id.bubble_parent);
            viewHolder.messageTime = (TextView) view.findViewById(R.id.chat_time);
            viewHolder.checkmark = (ImageView) view.findViewById(R.id.checkmark);
            // These starting visibilities only matter until the bind below, which sets most of
            // them again for every message.
            viewHolder.checkmark.setVisibility(View.GONE);
            viewHolder.flag = (ImageView) view.findViewById(R.id.flag);
            viewHolder.flag.setVisibility(View.GONE);
            viewHolder.thumb = (ImageView) view.findViewById(R.id.iv_thumb);
            viewHolder.captionText = (RenvetoTextView) view.findViewById(R.id.tvCaption);
            viewHolder.captionText.setVisibility(View.GONE);
            viewHolder.cboxParent = (RelativeLayout) view.findViewById(R.id.cboxParent);
            viewHolder.cboxParent.setVisibility(View.GONE);
            viewHolder.isSelectedCheckBox = (CheckBox) view.findViewById(R.id.cbSelect);
            viewHolder.isSelectedCheckBox.setVisibility(View.INVISIBLE);
            viewHolder.topSpace = (LinearLayout) view.findViewById(R.id.topSpace);
            viewHolder.topSpace.setVisibility(View.GONE);
            viewHolder.timeParent = (RelativeLayout)view.findViewById(R.id.timeParent);
            viewHolder.videoStripLeft = (ImageView)view.findViewById(R.id.ivVideoStripLeft);
            viewHolder.videoStripRight = (ImageView)view.findViewById(R.id.ivVideoStripRight);
            viewHolder.playIcon = (ImageView)view.findViewById(R.id.ivPlay);
            viewHolder.mediaProgressBar = (ProgressBar)view.findViewById(R.id.pbMedia);
            // The tag lets the reuse test recognise this holder's class and lets the else branch
            // get the cached views back.
            view.setTag(viewHolder);
        }else {
            view = convertView;
            viewHolder = (ViewHolderImage) convertView.getTag();
        }

        // A final copy so the anonymous listeners can reach the holder.
        final ViewHolderImage holder = viewHolder;
        // Set again on every bind so the listener captures this message and position, not those of
        // an earlier message the row showed.
        viewHolder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandableChatListAdapterCallback != null) {
                    expandableChatListAdapterCallback.onOpionClick(view,groupPosition,position,message);
                }

                if(isMoreMode){
                    // Toggles the checkbox first, then copies its new state into the message, so
                    // view and model agree.
                    holder.isSelectedCheckBox.setChecked(!holder.isSelectedCheckBox.isChecked());
                    message.setSelected(holder.isSelectedCheckBox.isChecked());
                }
            }
        });

        viewHolder.thumb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returns true in both modes, so the long press is consumed even when more mode
                // ignores it.
                if(!isMoreMode){
                    if (expandableChatListAdapterCallback != null) {
                        expandableChatListAdapterCallback.onOpionLongClick(view);
                    }
                }
                return true;
            }
        });

        // Fresh params on each bind are needed because addRule adds up. Reusing a row's old params
        // could leave both ALIGN_BOTTOM and BELOW set after the caption state changes. The margins
        // are in pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 12, 8);

        // A caption of only spaces trims to empty and counts as no caption. The time then sits
        // over the image's bottom-right corner with white ticks. Otherwise it sits below the
        // caption with the normal ticks.
        if (media.getCaption().trim().isEmpty()) {
            sentTickMarkResource = R.drawable.msg_tickmark_white;
            deliveredTickMarkResource = R.drawable.msg_tickmark3_white;

            viewHolder.captionText.setVisibility(View.GONE);

            viewHolder.bubbleParent.setBackgroundResource(0);

            viewHolder.messageTime.setTextColor(ContextCompat.getColor(ApplicationStateData.getInstance().getApplicationContext(), R.color.renveto_chat_time_image_color));

            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.imageParent);
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.imageParent);  //For Right Side Bubble
            viewHolder.timeParent.setLayoutParams(params);
        }else{
            sentTickMarkResource = R.drawable.checkmark_1;
            deliveredTickMarkResource = R.drawable.tickmark;

            //For Right Side Bubble
            params.addRule(RelativeLayout.BELOW, R.id.captionParent);
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.imageParent);  //For Right Side Bubble
            viewHolder.timeParent.setLayoutParams(params);

            viewHolder.messageTime.setTextColor(ContextCompat.getColor(ApplicationStateData.getInstance().getApplicationContext(), R.color.renveto_chat_time_color));
            viewHolder.captionText.setText(media.getCaption());
            viewHolder.captionText.setVisibility(View.VISIBLE);
        }


        // One transformation object serves both the thumbnail load and the fallback load below.
        Transformation transformation = new RoundedTransformation(20, 0, 0, 0);

        // This runs after the caption branch, so the bubble background always ends up as one of
        // these two drawables.
        if (message.isShowAvatar()) {
            viewHolder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_full);
        } else {
            viewHolder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_round_full);
        }

        // Image rows never show the video strips or the play icon. They are hidden on every bind
        // in case the row was set up differently before.
        viewHolder.videoStripLeft.setVisibility(View.GONE);
        viewHolder.videoStripRight.setVisibility(View.GONE);
        viewHolder.playIcon.setVisibility(View.GONE);

        File file = new File(media.getThumbnailPath());
        Point newSize = ImageUtility.getMaxMinBubbleImageSize(media.getWidth(), media.getHeight());
        // The height is set before the asynchronous load, so the row takes its final size before
        // the image arrives. The width comes from the resize call.
        viewHolder.thumb.getLayoutParams().height = newSize.y;
        Picasso.get()
                .load(file)
                .resize(newSize.x, newSize.y)
                .transform(transformation)
                .error(R.drawable.broken_image)
                .into(viewHolder.thumb,new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        // Fall back to the full image when the thumbnail can't be loaded
                        File file = new File(media.getRelativePath());
                        Picasso.get()
                                .load(file)
                                .error(R.drawable.broken_image)
                                .transform(transformation)
                                .into(holder.thumb);
                    }
                });

        // The stored status is an int, compared with the ordinal of RUNNING. The spinner shows
        // only while the media transfer runs.
        if(message.getMedia().getStatus() == Media.FileStatus.RUNNING.ordinal()){
            viewHolder.mediaProgressBar.setVisibility(View.VISIBLE);
        }else{
            viewHolder.mediaProgressBar.setVisibility(View.GONE);
        }

        // Extra top spacing is shown when the message is not in the same time group as the one
        // before it.
        if(message.isSameDuration() == false){
            viewHolder.topSpace.setVisibility(View.VISIBLE);
        }else{
            viewHolder.topSpace.setVisibility(View.GONE);
        }

        if (message.isFlag()) {
            viewHolder.flag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.flag.setVisibility(View.GONE);
        }

        // The stored timestamp goes through RenvetoManager.getAdjustedTime before it is shown in
        // 12-hour form.
        viewHolder.messageTime.setText(DateTimeUtility.format12Hour(new Date(RenvetoManager.getAdjustedTime(message.getTimeStamp()))));

        // The drawable depends on the caption branch above. For example, a message with an empty
        // caption in DELIVERED state gets msg_tickmark3_white. Any status other than SENT or
        // DELIVERED hides the tick.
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

        // Handles direct taps on the checkbox. A thumbnail tap in more mode updates the same flag
        // through the listener above.
        viewHolder.isSelectedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cbox = (CheckBox) view;
                message.setSelected(cbox.isChecked());
            }
        });
        // Restores the state from the model because the row may be recycled from another message.
        // setChecked does not call the click listener, so this does not write back.
        viewHolder.isSelectedCheckBox.setChecked(message.isSelected());

        return view;
    }

    /**
     * Its class identity is what the reuse test in getView checks, so each row type needs its own
     * holder class.
     */
    static class ViewHolderImage {
        View bubbleParent;
        ImageView thumb;
        ImageView playIcon;
        RenvetoTextView captionText;
        ImageView videoStripLeft;
        ImageView videoStripRight;
        TextView messageTime;
        ImageView checkmark;
        ImageView flag;
        ProgressBar mediaProgressBar;
        RelativeLayout cboxParent;
        CheckBox isSelectedCheckBox;
        LinearLayout topSpace;
        RelativeLayout timeParent;
    }

}
