/*
 * Builds or recycles one chat-list row for a received media message, showing its thumbnail,
 * optional caption, download state and the usual sender, time and selection widgets. getView
 * reuses the incoming row only when its tag is this class's ViewHolder, else inflates
 * message_list_row_image and caches lookups in a new holder. Binding runs in order: thumbnail
 * click handlers, caption-dependent placement of the time label, the thumbnail load through
 * Picasso, download button and progress bar from the media status, then spacing, flag, group
 * sender info, time and selection. Clicks and download requests go to the optional
 * ChatListAdapterCallback, checked for null before each call, and selection is stored on the
 * message itself.
 */
package com.synozo.android.adpaters;

import android.content.ContentResolver;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.RoundedTransformation;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.RenvetoTextView;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

import org.jxmpp.util.XmppDateTime;
import org.jxmpp.util.XmppStringUtils;

public class ChatMessageRcvImageDelegateAdapter implements DelegateAdapter {

    /**
     * Layout inflated for every new row in both inflation branches.
     */
    private int layoutID = R.layout.message_list_row_image;
    /**
     * Passed to UIUtility.loadContactPhotoThumbnail as the default resource for the sender avatar
     * in group chats.
     */
    private int default_resource = R.drawable.contact_avatar;
    /**
     * Null when the no-argument constructor was used; clicks and download requests are then
     * ignored.
     */
    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;

    /**
     * getView decides the group layout from its own chatType parameter, which shadows this field.
     */
    private ChatWindow.ChatType chatType;


    ChatMessageRcvImageDelegateAdapter() {
    }

    ChatMessageRcvImageDelegateAdapter(ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback) {
        this.expandableChatListAdapterCallback = expandableChatListAdapterCallback;
    }

    public void setChatType(ChatWindow.ChatType chatType) {
        this.chatType = chatType;
    }

    @Override
    public View getView(final int groupPosition, final int position, final View view, ViewGroup parent, LayoutInflater inflater, Object object, ChatWindow.ChatType chatType, final boolean isMoreMode) {
        final RenvetoMessage message = (RenvetoMessage) object;
        // The message must carry media; its caption, paths, size and status are all read below.
        final Media media = message.getMedia();
        final View convertView;
        final ViewHolder holder;
        if (view != null) {
            // Exact class equality means a row tagged by another delegate, such as
            // ChatMessageRcvDelegateAdapter.ViewHolder, is re-inflated instead of reused.
            if (view == null || view.getTag().getClass().equals(ViewHolder.class)) {
                convertView = view;
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(layoutID, parent, false);
                holder = new ViewHolder();
                holder.bubbleParent = convertView.findViewById(R.id.bubble_parent);
                holder.messageTime = (TextView) convertView.findViewById(R.id.chat_time);
                holder.name = (TextView) convertView.findViewById(R.id.chat_name);
                holder.flag = (ImageView) convertView.findViewById(R.id.flag);
                holder.flag.setVisibility(View.GONE);
                holder.cboxParent = (RelativeLayout) convertView.findViewById(R.id.cboxParent);
                holder.cboxParent.setVisibility(View.GONE);
                holder.isSelectedCheckBox = (CheckBox) convertView.findViewById(R.id.cbSelect);
                holder.isSelectedCheckBox.setVisibility(View.GONE);
                holder.photo = (RoundedImageView) convertView.findViewById(R.id.thumbContact);
                holder.photo.setVisibility(View.GONE);
                holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
                holder.downloadButton = (ImageView) convertView.findViewById(R.id.ivDownload);
                holder.downloadButton.setVisibility(View.GONE);
                holder.captionText = (RenvetoTextView) convertView.findViewById(R.id.tvCaption);
                holder.captionText.setVisibility(View.GONE);
                holder.topSpace = (LinearLayout) convertView.findViewById(R.id.topSpace);
                holder.topSpace.setVisibility(View.GONE);
                holder.timeParent = convertView.findViewById(R.id.timeParent);
                holder.videoStripLeft = convertView.findViewById(R.id.ivVideoStripLeft);
                holder.videoStripRight = convertView.findViewById(R.id.ivVideoStripRight);
                holder.playIcon = convertView.findViewById(R.id.ivPlay);
                holder.mediaProgressBar = convertView.findViewById(R.id.pbMedia);
                // Caching the holder in the tag lets later recycles skip the lookups.
                convertView.setTag(holder);
            }
        } else {
            // No row to recycle, so a fresh one is inflated and its lookups cached.
            convertView = inflater.inflate(layoutID, parent, false);
            holder = new ViewHolder();
            holder.bubbleParent = convertView.findViewById(R.id.bubble_parent);
            holder.messageTime = (TextView) convertView.findViewById(R.id.chat_time);
            holder.name = (TextView) convertView.findViewById(R.id.chat_name);
            holder.flag = (ImageView) convertView.findViewById(R.id.flag);
            holder.flag.setVisibility(View.GONE);
            holder.cboxParent = (RelativeLayout) convertView.findViewById(R.id.cboxParent);
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox = (CheckBox) convertView.findViewById(R.id.cbSelect);
            holder.isSelectedCheckBox.setVisibility(View.GONE);
            holder.photo = (RoundedImageView) convertView.findViewById(R.id.thumbContact);
            holder.photo.setVisibility(View.GONE);
            holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
            holder.downloadButton = (ImageView) convertView.findViewById(R.id.ivDownload);
            holder.downloadButton.setVisibility(View.GONE);
            holder.captionText = (RenvetoTextView) convertView.findViewById(R.id.tvCaption);
            holder.captionText.setVisibility(View.GONE);
            holder.topSpace = (LinearLayout) convertView.findViewById(R.id.topSpace);
            holder.topSpace.setVisibility(View.GONE);
            holder.timeParent = convertView.findViewById(R.id.timeParent);
            holder.videoStripLeft = convertView.findViewById(R.id.ivVideoStripLeft);
            holder.videoStripRight = convertView.findViewById(R.id.ivVideoStripRight);
            holder.playIcon = convertView.findViewById(R.id.ivPlay);
            holder.mediaProgressBar = convertView.findViewById(R.id.pbMedia);
            convertView.setTag(holder);
        }

        // The click is forwarded through onOpionClick with the view argument of getView; in more
        // mode it also flips the checkbox and mirrors the result onto the message, but only when a
        // callback exists.
        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandableChatListAdapterCallback != null) {
                    expandableChatListAdapterCallback.onOpionClick(view, groupPosition, position, message);
                    if (isMoreMode) {
                        holder.isSelectedCheckBox.setChecked(!holder.isSelectedCheckBox.isChecked());
                        message.setSelected(holder.isSelectedCheckBox.isChecked());
                    }
                }
            }
        });
        // Long clicks are forwarded only outside more mode; returning true consumes the event
        // either way so no click follows it.
        holder.thumb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!isMoreMode) {
                    if (expandableChatListAdapterCallback != null) {
                        expandableChatListAdapterCallback.onOpionLongClick(view);
                    }
                }
                return true;
            }
        });
        // Fresh layout params on each bind drop the rules left by the row's previous message; the
        // right margin is 8 pixels.
        final RelativeLayout.LayoutParams timeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        timeLayoutParams.setMargins(0, 0, 8, 0);
        // With an empty caption the time sits over the image's bottom-right corner in the image
        // time color; with a caption it sits below the caption, right-aligned to the image.
        // getCaption must not return null.
        if (media.getCaption().isEmpty()) {
            holder.messageTime.setTextColor(ContextCompat.getColor(ApplicationStateData.getInstance().getApplicationContext(), R.color.renveto_chat_time_image_color));
            holder.captionText.setVisibility(View.GONE);
            holder.bubbleParent.setBackgroundResource(0);
            timeLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.imageParent);
            timeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.imageParent);
            holder.timeParent.setLayoutParams(timeLayoutParams);
        } else {
            timeLayoutParams.addRule(RelativeLayout.BELOW, R.id.captionParent);
            timeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.imageParent);
            holder.timeParent.setLayoutParams(timeLayoutParams);
            holder.messageTime.setTextColor(ContextCompat.getColor(ApplicationStateData.getInstance().getApplicationContext(), R.color.renveto_chat_time_color));
            holder.captionText.setText(media.getCaption());
            holder.captionText.setVisibility(View.VISIBLE);
        }

        RoundedTransformation trans;
        // One transformation instance is shared by the normal load and the broken-image fallback.
        trans = new RoundedTransformation(20, 0, 0, 1);

        // The avatar-carrying message gets chat_bubble_full_2; others get
        // chat_bubble_round_full_2, replacing any background cleared above.
        if (message.isShowAvatar()) {
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_full_2);
        } else {
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_round_full_2);
        }
        // Video strips and the play icon are hidden on every bind.
        holder.videoStripLeft.setVisibility(View.GONE);
        holder.videoStripRight.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.GONE);
        // Any exception while loading, for example from a null path, is logged and the
        // broken_image drawable is shown instead.
        try {
            File file = new File(media.getThumbnailPath());
            // android.resource URIs are set directly on the view, without resizing or the rounding
            // transformation.
            if (media.getRelativePath().startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
                Uri uri = Uri.parse(media.getRelativePath());
                holder.thumb.setImageURI(uri);
            } else {
                // Height is applied to the layout params before the load starts, so the row has
                // its final height before the bitmap arrives.
                Point displaySize = ImageUtility.getMaxMinBubbleImageSize(media.getWidth(), media.getHeight());
                holder.thumb.getLayoutParams().height = displaySize.y;
                // Picasso decodes the file at displaySize, applies the rounding, and shows
                // broken_image if decoding fails; both callbacks are empty.
                Picasso.get().load(file).resize(displaySize.x, displaySize.y).transform(trans).error(R.drawable.broken_image).into(holder.thumb, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }
        } catch (Exception ex) {
            LogUtility.error(ChatMessageRcvImageDelegateAdapter.class.getCanonicalName(), "ex: " + ex);
            Picasso.get().load(R.drawable.broken_image).transform(trans).into(holder.thumb, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }


        // Status is compared with enum ordinals, so the stored int depends on the declaration
        // order of Media.FileStatus; downloaded or in-progress media hide the download button.
        if (message.getMedia().getStatus() == Media.FileStatus.DOWNLOADED.ordinal() || message.getMedia().getStatus() == Media.FileStatus.RUNNING.ordinal()) {
            holder.downloadButton.setVisibility(View.GONE);
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);
            // The download request carries the message and both positions so the callback can
            // locate the row.
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expandableChatListAdapterCallback != null) {
                        expandableChatListAdapterCallback.downloadMedia(message, groupPosition, position);
                    }
                }
            });
        }
        // The progress bar shows only while the status equals RUNNING.
        if (message.getMedia().getStatus() == Media.FileStatus.RUNNING.ordinal()) {
            holder.mediaProgressBar.setVisibility(View.VISIBLE);
        } else {
            holder.mediaProgressBar.setVisibility(View.GONE);
        }

        // Both branches set visibility because a recycled row may still carry the previous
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



        XmppDateTime.asString(TimeZone.getDefault());


        // The sender's chat window is found by bare JID, so "a@host/phone" becomes "a@host"; in
        // group chats it must be non-null.
        ApplicationStateData global = ApplicationStateData.getInstance();
        ChatWindow addChatWindow = global.getAddChatWindow(XmppStringUtils.parseBareJid(message.
                getFrom()));

        // Only group chats show the sender's name and avatar.
        if (chatType.equals(ChatWindow.ChatType.GROUP))

        {
            // INVISIBLE keeps the avatar's space so bubbles without an avatar still line up.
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
                // Avatar size in pixels comes from the chat_avatar_width dimension.
                int imageHeight = ApplicationStateData.getInstance().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.chat_avatar_width);
                Drawable draw = UIUtility.loadContactPhotoThumbnail(ApplicationStateData.getInstance().getApplicationContext(), addChatWindow.getChatWindowId(), default_resource, addChatWindow.getNickname(), imageHeight, addChatWindow.getColor());
                holder.photo.setImageDrawable(draw);
            }
        }

        // The timestamp is adjusted by RenvetoManager.getAdjustedTime before 12-hour formatting.
        holder.messageTime.setText(DateTimeUtility.format12Hour(new Date(RenvetoManager.getAdjustedTime(message.getTimeStamp()))));

        if (isMoreMode) {
            holder.cboxParent.setVisibility(View.VISIBLE);
            holder.isSelectedCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox.setVisibility(View.GONE);
        }

        // The checked state is copied onto the message so it survives row recycling.
        holder.isSelectedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                message.setSelected(checkBox.isChecked());
            }
        });
        // setChecked does not trigger the OnClickListener, so restoring state here does not write
        // back to the message.
        holder.isSelectedCheckBox.setChecked(message.isSelected());
        return convertView;
    }

    /**
     * Cached child views of one inflated media row, kept in the row's tag.
     */
    static class ViewHolder {

        TextView messageTime, name;
        CheckBox isSelectedCheckBox;
        RoundedImageView photo;
        ImageView thumb, flag, downloadButton, videoStripLeft, videoStripRight, playIcon;
        RelativeLayout cboxParent, timeParent;
        LinearLayout topSpace;
        RenvetoTextView captionText;
        ProgressBar mediaProgressBar;
        View bubbleParent;
    }

}
