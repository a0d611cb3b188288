/*
 * Builds or recycles a chat row for a received audio message and ties a play/pause/download button
 * and a seek bar to the message's Media state. Unplayed clips use green play, pause and thumb art,
 * and played ones use blue. The button downloads the file while its status is not DOWNLOADED; once
 * downloaded it flips the media's playing flags and calls onAudioPlay or onAudioPause on the
 * ChatListAdapterCallback. When the user finishes dragging the seek bar during playback, the new
 * position is reported through onProgressChanged. Group chats also get the sender's name and
 * avatar, and selection mode shows a checkbox whose state is copied into the message.
 */
package com.synozo.android.adpaters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.Media;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.CustomSeekBar;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.jxmpp.util.XmppStringUtils;

public class ChatMessageRcvdAudioDelegateAdapter implements DelegateAdapter {

    /**
     * Used by the button, name and seek bar listeners; the button and name handlers skip it when
     * it is null.
     */
    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;
    /**
     * Held weakly so the adapter does not keep the Context alive; binding a row with media calls
     * mContext.get() for colours, drawables and the animation, so the Context must still be live
     * at that time.
     */
    private WeakReference<Context> mContext;
    private int layoutID = R.layout.message_list_row_audio;
    private boolean plays = false;
    /**
     * Last seek bar position, shared by every row this adapter binds; it is written on each
     * progress change and sent to the callback when a drag ends.
     */
    private int seekTo;
    /**
     * Written by setProgress.
     */
    private int mCurrentPosition;
    /**
     * Colour set chosen on each bind, green for unplayed media and blue for played media.
     */
    private int playButtonResourceId;
    private int pauseButtonResouceId;
    private int seekbarThumbResourceId;
    private int default_resource = R.drawable.contact_avatar;
 


    /**
     * Leaves the Context and the callback null.
     */
    ChatMessageRcvdAudioDelegateAdapter() {

    }

    ChatMessageRcvdAudioDelegateAdapter(WeakReference<Context> mContext, ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback) {
        this.expandableChatListAdapterCallback = expandableChatListAdapterCallback;
        this.mContext = mContext;


    }


    /**
     * Stores the value in mCurrentPosition; getView fills the seek bar from
     * Media.getCurrentPosition().
     */
    void setProgress(int value) {
        mCurrentPosition = value;
    }

    @Override
    public View getView(final int groupPosition, final int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                        Object object, ChatWindow.ChatType type, boolean isMoreMode) {
        final ViewHolder holder;
        final RenvetoMessage message = (RenvetoMessage) object;
        final Media media = message.getMedia();

        // Reuse the row only when it was built by this adapter
        if (convertView == null || !convertView.getTag().getClass().equals(ViewHolder.class)) {
            // The parameter is reassigned to the new row, and that row is what getView returns.
            convertView = inflater.inflate(layoutID, parent, false);
            holder = new ViewHolder();
            holder.playPauseButton = convertView.findViewById(R.id.playButton);
            holder.seekBar = convertView.findViewById(R.id.seekBar);


            holder.durationTime = convertView.findViewById(R.id.tvDuration);
            holder.bubbleParent = convertView.findViewById(R.id.bubble_parent);
            holder.messageTime = convertView.findViewById(R.id.chat_time);

            // Optional parts start hidden on a new row; the binding code below decides their
            // visibility for each message.
            holder.checkmark = convertView.findViewById(R.id.checkmark);
            holder.checkmark.setVisibility(View.GONE);

            holder.flag = convertView.findViewById(R.id.flag);
            holder.flag.setVisibility(View.GONE);

            holder.photo = convertView.findViewById(R.id.thumbContact);
            holder.photo.setVisibility(View.GONE);

            holder.name = convertView.findViewById(R.id.chat_name);
            holder.cboxParent = convertView.findViewById(R.id.cboxParent);
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox = convertView.findViewById(R.id.cbSelect);
            holder.isSelectedCheckBox.setVisibility(View.INVISIBLE);
            holder.topSpace = convertView.findViewById(R.id.topSpace);
            holder.topSpace.setVisibility(View.GONE);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        // The player controls are bound only when the message has Media; the sender, time and
        // selection code after this block uses only the message.
        if (media != null) {

            if (!media.isPlayed()) {
                playButtonResourceId = R.drawable.play_green;
                pauseButtonResouceId = R.drawable.pause_green;
                seekbarThumbResourceId = R.drawable.audio_thumb_green;
                // SRC_IN tints the progress drawable with the colour and keeps its shape.
                holder.seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(mContext.get(), R.color.audio_progress_color_2), PorterDuff.Mode.SRC_IN);
                holder.seekBar.setThumbColor(ContextCompat.getDrawable(mContext.get(), R.drawable.audio_thumb_green));

            } else {
                playButtonResourceId = R.drawable.play_blue;
                pauseButtonResouceId = R.drawable.pause_blue;
                seekbarThumbResourceId = R.drawable.audio_thumb_blue;
                holder.seekBar.setThumbColor(ContextCompat.getDrawable(mContext.get(), R.drawable.audio_thumb_blue));
                holder.seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(mContext.get(), R.color.audio_progress_color), PorterDuff.Mode.SRC_IN);
            }

            // The seek bar runs from 0 to the clip duration, and its progress comes from the saved
            // position, so a rebound row shows where playback left off.
            holder.seekBar.setMax((int) message.getMedia().getDuration());
            holder.seekBar.setProgress(message.getMedia().getCurrentPosition());
            // The label shows the elapsed position once playback has moved and the total length
            // otherwise; a position of 0 shows the full duration.
            if (message.getMedia().getCurrentPosition() > 0) {
                holder.durationTime.setText(DateTimeUtility.formatDurationTime(message.getMedia().getCurrentPosition()));
            } else {
                holder.durationTime.setText(DateTimeUtility.formatDurationTime(media.getDuration()));
            }


            // Until the file is downloaded the button shows the download icon and spins while the
            // status is RUNNING; clearAnimation in the other cases stops a spin left over from a
            // recycled row.
            if (message.getMedia().getStatus() != Media.FileStatus.DOWNLOADED.ordinal()) {

                holder.playPauseButton.setImageResource(R.drawable.download_icon_audio_1);

                if (message.getMedia().getStatus() == Media.FileStatus.RUNNING.ordinal()) {
                    Animation rotate = AnimationUtils.loadAnimation(mContext.get(), R.anim.anim_download_audio);
                    holder.playPauseButton.startAnimation(rotate);
                } else {
                    holder.playPauseButton.clearAnimation();
                }
            } else {
                holder.playPauseButton.clearAnimation();

                // Pause art appears only when both isPlayEnabled and isPlaying are set; otherwise
                // the play art is shown, in the colour chosen by isPlayed.
                if (message.getMedia().isPlayEnabled() && message.getMedia().isPlaying()) {
                    if (!media.isPlayed()) {
                        holder.playPauseButton.setImageResource(R.drawable.pause_green);
                    } else {
                        holder.playPauseButton.setImageResource(R.drawable.pause_blue);
                    }
                } else {
                    if (!media.isPlayed()) {
                        holder.playPauseButton.setImageResource(R.drawable.play_green);
                    } else {
                        holder.playPauseButton.setImageResource(R.drawable.play_blue);
                    }
                }
            }
            holder.playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection mode ignores the button, so taps there neither download nor play.
                    if (isMoreMode) {
                        return;
                    }
                    if (expandableChatListAdapterCallback != null) {
                        if (message.getMedia().getStatus() != Media.FileStatus.DOWNLOADED.ordinal()) {
                            expandableChatListAdapterCallback.downloadMedia(message, groupPosition, position);
                        } else {
                            // The media flags are updated before the callback runs, so the
                            // callback and any later bind of this row see the new playing state.
                            if (!message.getMedia().isPlaying()) {
                                if (!message.getMedia().isPlayed()) {
                                    holder.playPauseButton.setImageResource(R.drawable.pause_green);
                                } else {
                                    holder.playPauseButton.setImageResource(R.drawable.pause_blue);
                                }
                                message.getMedia().setPlaying(true);
                                message.getMedia().setPlayEnabled(true);
                                // Playback starts from wherever the user left the seek bar,
                                // including a position dragged while the clip was paused.
                                message.getMedia().setCurrentPosition(holder.seekBar.getProgress());
                                expandableChatListAdapterCallback.onAudioPlay(message, groupPosition, position);
                            } else {

                                // Back to play art, coloured by isPlayed, before the pause is
                                // reported.
                                holder.playPauseButton.setImageResource(message.getMedia().isPlayed() ? R.drawable.play_blue : R.drawable.play_green);
                                message.getMedia().setPlaying(false);
                                message.getMedia().setPlayEnabled(false);
                                expandableChatListAdapterCallback.onAudioPause(message, groupPosition, position);
                            }
                        }
                    }
                }
            });

            // Every move updates seekTo, but only the end of a drag is reported, and only while
            // the clip plays; dragging a paused clip just moves the bar.
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekTo = seekBar.getProgress();
                    if (message.getMedia().isPlaying()) {
                        expandableChatListAdapterCallback.onProgressChanged(seekTo);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    seekTo = progress;
                }
            });
        }


        // The sender is looked up by bare JID; in group chats its nickname, id and colour are
        // read, so the lookup must find an entry for group messages.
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
        // Adds a gap above the row when isSameDuration() is false.
        if (!message.isSameDuration()) {
            holder.topSpace.setVisibility(View.VISIBLE);
        } else {
            holder.topSpace.setVisibility(View.GONE);
        }
        // The bubble shape follows isShowAvatar, the same flag that shows the group avatar.
        if (message.isShowAvatar()) {
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_full_2);
        } else {
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_round_full_2);
        }
        if (message.isFlag()) {
            holder.flag.setVisibility(View.VISIBLE);
        } else {
            holder.flag.setVisibility(View.GONE);
        }
        // The timestamp is first adjusted by RenvetoManager.getAdjustedTime and then shown in
        // 12-hour format.
        holder.messageTime.setText(DateTimeUtility.format12Hour(new Date(RenvetoManager.getAdjustedTime(message.getTimeStamp()))));

        // The checkbox and its container appear only in selection mode.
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

        return convertView;
    }

    /**
     * Holds the views looked up once at inflation and is cached in the row tag; its class is how
     * getView recognises rows built by this adapter.
     */
    static class ViewHolder {
        TextView messageTime;
        ImageView checkmark;
        View bubbleParent;
        ImageButton playPauseButton;
        CustomSeekBar seekBar;
        TextView durationTime;
        CheckBox isSelectedCheckBox;
        ImageView flag;
        RoundedImageView photo;
        TextView name;
        RelativeLayout cboxParent;
        LinearLayout topSpace;


    }

}
