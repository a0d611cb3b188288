/*
 * Binds a sent chat message with media into a right-aligned image row, reusing rows whose tag is a
 * ViewHolderImage. Whether the caption is blank decides where the time label sits: over the
 * image's bottom-right corner or below the caption. That choice also selects matching tick
 * drawables and time colour. Video media gets side strips, a rounded thumbnail loaded from a local
 * file and a play icon once that load succeeds, and a progress bar shows while the media status is
 * running. Thumbnail clicks and long clicks go to the callback, and in multi-select mode a click
 * also toggles the message's selection.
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
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.Media;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.RoundedTransformation;
import com.synozo.android.views.custom.RenvetoTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

public class ChatMessageSendVideoDelegateAdapter implements DelegateAdapter {
    private int layoutID = R.layout.message_list_row_right_image;
    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;
    /**
     * Chosen on each bind by the caption branch, white variants when the time overlays the image
     * and plain ones when it sits below the caption, then read by the delivery-status check.
     */
    private int sentTickMarkResource;
    private int deliveredTickMarkResource;

    ChatMessageSendVideoDelegateAdapter() {
    }

    /**
     * Only the callback is stored; the context argument is not kept.
     */
    ChatMessageSendVideoDelegateAdapter(WeakReference<Context> mContext, ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback) {
        this.expandableChatListAdapterCallback = expandableChatListAdapterCallback;
    }

    @Override
    public View getView(final int groupPosition, final int position, View convertView, ViewGroup group, LayoutInflater inflater, Object model, ChatWindow.ChatType chatTypes, boolean isMoreMode) {
        final View rowView;
        final ViewHolderImage holder;
        final RenvetoMessage message = (RenvetoMessage) model;
        Media media = message.getMedia();
        // A recycled row is reused only if its tag is a ViewHolderImage; otherwise a new row is
        // inflated and its holder attached as the tag.
        if (convertView == null || !convertView.getTag().getClass().equals(ViewHolderImage.class)) {
            rowView = inflater.inflate(layoutID, group, false);
            holder = new ViewHolderImage();
            holder.bubbleParent = rowView.findViewById(R.id.bubble_parent);
            holder.messageTime = rowView.findViewById(R.id.chat_time);
            holder.checkmark = rowView.findViewById(R.id.checkmark);
            holder.checkmark.setVisibility(View.GONE);
            holder.flag = rowView.findViewById(R.id.flag);
            holder.flag.setVisibility(View.GONE);
            holder.thumb = rowView.findViewById(R.id.iv_thumb);
            holder.captionText = rowView.findViewById(R.id.tvCaption);
            holder.captionText.setVisibility(View.GONE);
            holder.cboxParent = rowView.findViewById(R.id.cboxParent);
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox = rowView.findViewById(R.id.cbSelect);
            holder.isSelectedCheckBox.setVisibility(View.INVISIBLE);
            holder.topSpace = rowView.findViewById(R.id.topSpace);
            holder.topSpace.setVisibility(View.GONE);
            holder.timeParent = rowView.findViewById(R.id.timeParent);
            holder.videoStripLeft = rowView.findViewById(R.id.ivVideoStripLeft);
            holder.videoStripRight = rowView.findViewById(R.id.ivVideoStripRight);
            holder.playIcon = rowView.findViewById(R.id.ivPlay);
            holder.mediaProgressBar = rowView.findViewById(R.id.pbMedia);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolderImage) rowView.getTag();
        }
        final ViewHolderImage finalHolder = holder;
        // The callback is told first; in more mode the click then flips the checkbox and copies
        // its new state into the message, so tapping the image selects it just as tapping the box
        // does.
        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandableChatListAdapterCallback != null) {
                    expandableChatListAdapterCallback.onOpionClick(convertView, groupPosition, position, message);
                }
                if (isMoreMode) {
                    CheckBox cb = finalHolder.isSelectedCheckBox;
                    cb.setChecked(!cb.isChecked());
                    message.setSelected(cb.isChecked());
                }
            }
        });
        // Returning true consumes the long press in both modes; the callback is only told outside
        // more mode.
        holder.thumb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!isMoreMode && expandableChatListAdapterCallback != null) {
                    expandableChatListAdapterCallback.onOpionLongClick(v);
                }
                return true;
            }
        });

        // New parameters are built on each bind because the layout rules differ per branch;
        // setMargins takes pixels, giving 12 on the right and 8 at the bottom.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 12, 8);
        // The caption must be non-null since trim is called on it. Example: a caption of two
        // spaces trims to empty, so the time is aligned to the bottom and right of imageParent,
        // uses the image time colour and white ticks, and the caption is hidden.
        if (media.getCaption().trim().isEmpty()) {
            sentTickMarkResource = R.drawable.msg_tickmark_white;
            deliveredTickMarkResource = R.drawable.msg_tickmark3_white;
            holder.captionText.setVisibility(View.GONE);
            holder.bubbleParent.setBackgroundResource(0);
            holder.messageTime.setTextColor(ContextCompat.getColor(ApplicationStateData.getInstance().getApplicationContext(), R.color.renveto_chat_time_image_color));
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.imageParent);
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.imageParent);
            holder.timeParent.setLayoutParams(params);
        } else {
            // With a caption, the time sits below captionParent, right-aligned with imageParent,
            // in the normal time colour, and the caption text is shown.
            sentTickMarkResource = R.drawable.checkmark_1;
            deliveredTickMarkResource = R.drawable.tickmark;
            params.addRule(RelativeLayout.BELOW, R.id.captionParent);
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.imageParent);
            holder.timeParent.setLayoutParams(params);
            holder.messageTime.setTextColor(ContextCompat.getColor(ApplicationStateData.getInstance().getApplicationContext(), R.color.renveto_chat_time_color));
            holder.captionText.setText(media.getCaption());
            holder.captionText.setVisibility(View.VISIBLE);
        }
        // Shared by both thumbnail loads below.
        RoundedTransformation transformation = new RoundedTransformation(20, 0, 0, 0);
        // The background set here replaces the one cleared in the blank-caption branch, so the
        // bubble always ends with one of these two drawables.
        if (message.isShowAvatar())
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_full);
        else
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_round_full);
        //-----------------Loading Data-----------------------

        if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
            holder.videoStripLeft.setVisibility(View.VISIBLE);
            holder.videoStripRight.setVisibility(View.VISIBLE);
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The bubble size from RenvetoManager is the target size for both the file load and
            // the placeholder load.
            Point size = RenvetoManager.getVideoBubbleSize();
            String imagePath = "file://" + media.getThumbnailPath();
            if (media.getThumbnailPath() != null && new File(media.getThumbnailPath()).exists()) {
                Picasso.get().load(imagePath).resize(size.x, size.y).placeholder(R.drawable.video_thumb_placeholder).centerCrop().error(R.drawable.broken_image).transform(transformation).into(holder.thumb, new Callback() {
                    @Override
                    public void onSuccess() {
                        finalHolder.playIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {
                        finalHolder.playIcon.setVisibility(View.GONE);
                    }
                });
            } else {
                // Without a thumbnail file the placeholder is drawn at bubble size with the same
                // rounding and no play icon.
                holder.playIcon.setVisibility(View.GONE);
                Picasso.get().load(R.drawable.video_thumb_placeholder).resize(size.x, size.y).transform(transformation).into(holder.thumb);
            }
        } else {
            // Non-video media hides all video decorations, since the holder may have last shown a
            // video.
            holder.videoStripLeft.setVisibility(View.GONE);
            holder.videoStripRight.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.GONE);
        }

        // The media status is an int, so it is compared with the ordinal of RUNNING.
        if (message.getMedia().getStatus() == Media.FileStatus.RUNNING.ordinal()) {
            holder.mediaProgressBar.setVisibility(View.VISIBLE);
        } else {
            holder.mediaProgressBar.setVisibility(View.GONE);
        }
        if (!message.isSameDuration()) {
            holder.topSpace.setVisibility(View.VISIBLE);
        } else {
            holder.topSpace.setVisibility(View.GONE);
        }
        if (message.isFlag())
            holder.flag.setVisibility(View.VISIBLE);
        else
            holder.flag.setVisibility(View.GONE);
        // The timestamp passes through RenvetoManager.getAdjustedTime before being formatted as
        // 12-hour time.
        holder.messageTime.setText(DateTimeUtility.format12Hour(new Date(RenvetoManager.getAdjustedTime(message.getTimeStamp()))));
        // SENT and DELIVERED use the tick drawables picked by the caption branch above; any other
        // status hides the tick.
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
        // Set again on every bind so the listener writes into the message currently shown.
        holder.isSelectedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                message.setSelected(cb.isChecked());
            }
        });
        // setChecked does not fire the OnClickListener, so restoring the stored state does not
        // write back into the message.
        holder.isSelectedCheckBox.setChecked(message.isSelected());
        return rowView;
    }

    /**
     * Caches the image row's child views for reuse; its class is also the reuse marker checked in
     * getView.
     */
    static class ViewHolderImage {
        View bubbleParent;
        ImageView thumb;
        TextView messageTime;
        ImageView flag;
        ImageView checkmark;
        CheckBox isSelectedCheckBox;
        RelativeLayout cboxParent;
        LinearLayout topSpace;
        RenvetoTextView captionText;
        RelativeLayout timeParent;
        ImageView videoStripLeft;
        ImageView videoStripRight;
        ImageView playIcon;
        ProgressBar mediaProgressBar;
    }
}
