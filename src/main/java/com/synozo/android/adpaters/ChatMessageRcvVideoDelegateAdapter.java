/*
 * Builds or recycles a chat row for a received media message and fills it with a rounded Picasso
 * thumbnail for videos, an optional caption that also decides where the timestamp sits, and
 * download and progress indicators driven by the media status. In group chats the row also shows
 * the sender's name and avatar, looked up in ApplicationStateData by bare JID. Taps on the
 * thumbnail, the download button and the sender name go to the ChatListAdapterCallback given at
 * construction, and each of those handlers does nothing when no callback was given. Most
 * conditions set a view in both branches, so a recycled row does not keep what the previous
 * message left in it.
 */
package com.synozo.android.adpaters;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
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
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.RoundedTransformation;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.RenvetoTextView;

import java.util.Date;
import java.util.TimeZone;

import org.jxmpp.util.XmppDateTime;
import org.jxmpp.util.XmppStringUtils;

public class ChatMessageRcvVideoDelegateAdapter implements DelegateAdapter {

    /**
     * Receives the thumbnail, long-press, download and name taps; it is null after the no-argument
     * constructor, and every handler here checks for that before calling it.
     */
    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;
    /**
     * The layout named for image rows is the one inflated for these video rows.
     */
    private int layoutID = R.layout.message_list_row_image;

    /**
     * Fallback drawable handed to UIUtility.loadContactPhotoThumbnail for the group sender avatar.
     */
    private int default_resource = R.drawable.contact_avatar;


    /**
     * Leaves the callback null, so taps on this adapter's rows are ignored.
     */
    ChatMessageRcvVideoDelegateAdapter() {

    }

    ChatMessageRcvVideoDelegateAdapter(ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback) {
        this.expandableChatListAdapterCallback = expandableChatListAdapterCallback;
    }

    /**
     * Stored by setChatType; getView takes the chat type from its own type argument.
     */
    private ChatWindow.ChatType chatType;

    public void setChatType(ChatWindow.ChatType chatType) {
        this.chatType = chatType;
    }

    @Override
    public View getView(final int groupPosition, final int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                        Object object, ChatWindow.ChatType type, boolean isMoreMode) {
        // Final because the click listeners and the Picasso callback capture it.
        final ViewHolder holder;
        // The row item arrives as Object and must be a RenvetoMessage whose Media is non-null,
        // because media is dereferenced below without a check.
        final RenvetoMessage message = (RenvetoMessage) object;
        final Media media = message.getMedia();
        // The row goes into rowView, which is assigned once in each branch, so rowView stays
        // effectively final and the thumbnail click listener can capture it.
        View rowView;

        // Reuse the row only when it was built by this adapter
        if (convertView == null || !convertView.getTag().getClass().equals(ViewHolder.class)) {
            // attachToRoot is false: the list adds the row itself, and the parent only supplies
            // layout params.
            rowView = inflater.inflate(layoutID, parent, false);

            holder = new ViewHolder();

            holder.bubbleParent = rowView.findViewById(R.id.bubble_parent);
            holder.messageTime = rowView.findViewById(R.id.chat_time);

            holder.name = rowView.findViewById(R.id.chat_name);
            holder.flag = rowView.findViewById(R.id.flag);
            // Optional parts start hidden on a new row; the binding code below decides their
            // visibility for each message.
            holder.flag.setVisibility(View.GONE);

            holder.cboxParent = rowView.findViewById(R.id.cboxParent);
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox = rowView.findViewById(R.id.cbSelect);
            holder.isSelectedCheckBox.setVisibility(View.GONE);

            holder.photo = rowView.findViewById(R.id.thumbContact);
            holder.photo.setVisibility(View.GONE);

            holder.thumb = rowView.findViewById(R.id.iv_thumb);
            holder.downloadButton = rowView.findViewById(R.id.ivDownload);
            holder.downloadButton.setVisibility(View.GONE);
            holder.captionText = rowView.findViewById(R.id.tvCaption);
            holder.captionText.setVisibility(View.GONE);

            holder.topSpace = rowView.findViewById(R.id.topSpace);
            holder.topSpace.setVisibility(View.GONE);

            holder.timeParent = rowView.findViewById(R.id.timeParent);
            holder.videoStripLeft = rowView.findViewById(R.id.ivVideoStripLeft);
            holder.videoStripRight = rowView.findViewById(R.id.ivVideoStripRight);
            holder.playIcon = rowView.findViewById(R.id.ivPlay);
            holder.mediaProgressBar = rowView.findViewById(R.id.pbMedia);

            // Storing the holder in the tag is what the reuse test above looks for on the next
            // call.
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }
        // Listeners are attached again on every bind so that the captured message and positions
        // belong to the current item, not to the one this recycled row showed before.
        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandableChatListAdapterCallback != null) {
                    // The whole row, not the tapped thumbnail, is passed to the callback.
                    expandableChatListAdapterCallback.onOpionClick(rowView, groupPosition, position, message);
                    // In selection mode a tap also flips the checkbox and copies the new state
                    // into the message, so the selection survives recycling; this only happens
                    // when a callback is set.
                    if (isMoreMode) {
                        holder.isSelectedCheckBox.setChecked(!(holder.isSelectedCheckBox.isChecked()));
                        message.setSelected(holder.isSelectedCheckBox.isChecked());
                    }
                }

            }
        });
        holder.thumb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Outside selection mode a long press opens the options; returning true consumes
                // it in both modes, so no click follows the long press.
                if (!isMoreMode) {
                    if (expandableChatListAdapterCallback != null) {
                        expandableChatListAdapterCallback.onOpionLongClick(view);
                    }
                }
                return true;
            }
        });
        // A fresh params object on each bind keeps the rules added for one caption state off a
        // recycled row that is bound to the other state.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // setMargins takes pixels, so this right margin is 8 px whatever the screen density.
        params.setMargins(0, 0, 8, 0);
        // getCaption() must be non-null. An empty caption puts the time over the image's
        // bottom-right corner in the image time colour; a caption puts the time below the caption,
        // right-aligned with the image.
        if (media.getCaption().isEmpty()) {
            holder.messageTime.setTextColor(ContextCompat.getColor(ApplicationStateData.getInstance().getApplicationContext(), R.color.renveto_chat_time_image_color));
            holder.captionText.setVisibility(View.GONE);
            holder.bubbleParent.setBackgroundResource(0);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.imageParent);
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.imageParent);
            holder.timeParent.setLayoutParams(params);

        } else {
            params.addRule(RelativeLayout.BELOW, R.id.captionParent);
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.imageParent);
            holder.timeParent.setLayoutParams(params);
            holder.messageTime.setTextColor(ContextCompat.getColor(ApplicationStateData.getInstance().getApplicationContext(), R.color.renveto_chat_time_color));
            holder.captionText.setText(media.getCaption());
            holder.captionText.setVisibility(View.VISIBLE);

        }

        // Applied to the Picasso request below to round the thumbnail corners.
        RoundedTransformation thumbTransformation = new RoundedTransformation(20, 0, 0,1);
        // The bubble shape follows isShowAvatar, the same flag that shows the group avatar.
        if (message.isShowAvatar()) {
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_full_2);
        } else {
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_round_full_2);
        }

        // Only VIDEO file types show the side strips and load a thumbnail here.
        if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
            holder.videoStripLeft.setVisibility(View.VISIBLE);
            holder.videoStripRight.setVisibility(View.VISIBLE);
            String path = "file://" + media.getThumbnailPath();
            // centerCrop in Picasso needs a resize target, so the shared video bubble size is used
            // for both.
            Point size = RenvetoManager.getVideoBubbleSize();
            // The play icon stays hidden until the thumbnail loads, and then it appears only if
            // the video is downloaded.
            holder.playIcon.setVisibility(View.GONE);
            Picasso.get().load(path).resize(size.x, size.y)
                    .placeholder(R.drawable.video_thumb_placeholder)
                    .error(R.drawable.broken_image)
                    .centerCrop()
                    .transform(thumbTransformation)
                    .into(holder.thumb, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Status is kept as an int and compared with the enum ordinal, so
                            // reordering FileStatus would change what these checks match.
                            if (media.getStatus() == Media.FileStatus.DOWNLOADED.ordinal()) {
                                holder.playIcon.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            holder.playIcon.setVisibility(View.GONE);
                        }
                    });
        }
        // The download button shows for any status other than DOWNLOADED or RUNNING; a RUNNING
        // file shows the progress bar below instead.
        if (message.getMedia().getStatus() != Media.FileStatus.DOWNLOADED.ordinal()
                && message.getMedia().getStatus() != Media.FileStatus.RUNNING.ordinal()
        ) {
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expandableChatListAdapterCallback != null) {
                        expandableChatListAdapterCallback.downloadMedia(message, groupPosition, position);
                    }
                }
            });

        } else {
            holder.downloadButton.setVisibility(View.GONE);
        }

        if (message.getMedia().getStatus() == Media.FileStatus.RUNNING.ordinal()) {
            holder.mediaProgressBar.setVisibility(View.VISIBLE);
        } else {
            holder.mediaProgressBar.setVisibility(View.GONE);
        }
        // Adds a gap above the row when isSameDuration() is false.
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
        XmppDateTime.asString(TimeZone.getDefault());

        // The sender is looked up by bare JID, with the resource part dropped; in group chats its
        // nickname, id and colour are read, so the lookup must find an entry for group messages.
        ChatWindow addChatWindow = ApplicationStateData.getInstance().getAddChatWindow(XmppStringUtils.parseBareJid(message.getFrom()));
        if (type.equals(ChatWindow.ChatType.GROUP)) {
            // INVISIBLE rather than GONE keeps the avatar's space even when no avatar is drawn.
            holder.photo.setVisibility(View.INVISIBLE);
            if (message.isShowUserName()) {
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setText(addChatWindow.getNickname());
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
                // The avatar is sized in pixels from the chat_avatar_width dimension and built
                // from the sender's id, nickname and colour, with default_resource as the
                // fallback.
                int size = ApplicationStateData.getInstance()
                        .getApplicationContext().getResources()
                        .getDimensionPixelSize(R.dimen.chat_avatar_width);

                Drawable avatar = UIUtility.loadContactPhotoThumbnail(ApplicationStateData
                                .getInstance().
                                getApplicationContext(),
                        addChatWindow.getChatWindowId(),
                        default_resource, addChatWindow.getNickname(),
                        size, addChatWindow.getColor()
                );

                holder.photo.setImageDrawable(avatar);
            }

        }
        // The timestamp is first adjusted by RenvetoManager.getAdjustedTime and then shown in
        // 12-hour format.
        holder.messageTime.setText(DateTimeUtility.format12Hour(new Date(RenvetoManager.getAdjustedTime(message.getTimeStamp()))));

        if (isMoreMode) {
            holder.cboxParent.setVisibility(View.VISIBLE);
            holder.isSelectedCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox.setVisibility(View.GONE);
        }
        // A direct tap on the checkbox writes its new checked state into the message.
        holder.isSelectedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                message.setSelected(cb.isChecked());

            }
        });
        // setChecked does not fire an OnClickListener, so restoring the saved selection here does
        // not write back into the message.
        holder.isSelectedCheckBox.setChecked(message.isSelected());
        return rowView;
    }

    /**
     * Holds the views looked up once at inflation and is cached in the row tag; its class is how
     * getView recognises rows built by this adapter.
     */
    static class ViewHolder {
        View bubbleParent;
        TextView messageTime;
        TextView name;
        RoundedImageView photo;
        RelativeLayout cboxParent;
        CheckBox isSelectedCheckBox;
        ImageView flag;
        RenvetoTextView captionText;
        ImageView thumb;
        ImageView downloadButton;
        LinearLayout topSpace;
        ImageView videoStripLeft;
        ImageView videoStripRight;
        ImageView playIcon;
        RelativeLayout timeParent;
        ProgressBar mediaProgressBar;


    }

}
