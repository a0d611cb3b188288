/*
 * Builds and rebinds the chat-list row for an outgoing audio message, acting as one delegate
 * behind the DelegateAdapter getView contract. getView inflates the audio layout when no reusable
 * row tagged with this class's ViewHolder is passed in. On every call it then rebinds the widgets
 * from the RenvetoMessage and its Media. Play/pause taps and seek-bar drags write playback flags
 * and positions into that Media and pass the message with its group and child positions to
 * ChatListAdapterCallback. The last seek value is kept in one instance field shared by every row
 * this delegate draws.
 */
package com.synozo.android.adpaters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.Media;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.views.custom.CustomSeekBar;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ChatMessageSendAudioDelegateAdapter implements DelegateAdapter {
    /**
     * Receives play, pause and seek events; it is null when the no-argument constructor is used,
     * and the play/pause handler checks for that before doing anything.
     */
    private ChatListAdapter.ChatListAdapterCallback expandableChatListAdapterCallback;
    /**
     * Layout inflated for a new row; a recycled row of the right kind keeps its existing views.
     */
    private int layoutID = R.layout.message_list_row_audio_right;

    /**
     * Set in the inflate branch of getView and read when the delivery status is bound, so they
     * hold values once any row has been inflated.
     */
    private int sentTickMarkResource;
    private int deliveredTickMarkResource;

    private int mCurrentPosition;
    /**
     * Overwritten by every seek bar this delegate has bound, so it holds the progress of whichever
     * bar changed last, not a per-row value.
     */
    private int seekTo;

    ChatMessageSendAudioDelegateAdapter() {
    }

    /**
     * Held weakly; getView dereferences it to read the progress colour, so the context must still
     * be alive whenever a row with media is bound.
     */
    private WeakReference<Context> mContext;

    /**
     * Stores both arguments as given; the callback may be null.
     */
    ChatMessageSendAudioDelegateAdapter(WeakReference<Context> context, ChatListAdapter.ChatListAdapterCallback callback) {
        this.expandableChatListAdapterCallback = callback;
        mContext = context;
    }

    void setProgress(int progress) {
        this.mCurrentPosition = progress;
    }

    @Override
    public View getView(final int groupPosition, final int position, View convertView, ViewGroup parent, LayoutInflater layoutInflater, Object item, ChatWindow.ChatType chatType, boolean isMoreMode) {
        View vi = convertView;
        final RenvetoMessage message = (RenvetoMessage) item;
        ViewHolder holder;
        final Media media = message.getMedia();
        // A recycled row is reused only when its tag is exactly this nested ViewHolder class; rows
        // built by the other delegates carry their own ViewHolder classes with the same simple
        // name, so class equality tells them apart and forces a fresh inflate.
        if (convertView == null || (convertView != null && !convertView.getTag().getClass().equals(ViewHolder.class))) {
            sentTickMarkResource = R.drawable.checkmark_1;
            deliveredTickMarkResource = R.drawable.tickmark;
            vi = layoutInflater.inflate(layoutID, parent, false);
            holder = new ViewHolder();

            holder.playPauseButton = (ImageButton) vi.findViewById(R.id.playButton);
            holder.seekBar = (CustomSeekBar) vi.findViewById(R.id.seekBar);
            holder.durationTime = (TextView) vi.findViewById(R.id.tvDuration);

            holder.bubbleParent = vi.findViewById(R.id.bubble_parent);
            holder.messageTime = (TextView) vi.findViewById(R.id.chat_time);
            holder.checkmark = (ImageView) vi.findViewById(R.id.checkmark);
            // Freshly inflated rows start with these views hidden; the binding further down sets
            // their real visibility for the message.
            holder.checkmark.setVisibility(View.GONE);
            holder.flag = (ImageView) vi.findViewById(R.id.flag);
            holder.flag.setVisibility(View.GONE);
            holder.cboxParent = (RelativeLayout) vi.findViewById(R.id.cboxParent);
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox = (CheckBox) vi.findViewById(R.id.cbSelect);
            holder.isSelectedCheckBox.setVisibility(View.INVISIBLE);
            holder.topSpace = (LinearLayout) vi.findViewById(R.id.topSpace);
            holder.topSpace.setVisibility(View.GONE);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // The player controls are bound only when the message has media. Without media, the seek
        // bar, duration label and listeners are reset so a recycled view shows no earlier state.
        if (media != null) {
            // SRC_IN keeps the progress drawable's shape and alpha but replaces its colour with
            // the audio progress colour.
            holder.seekBar.getProgressDrawable().setColorFilter(mContext.get().getResources().getColor(R.color.audio_progress_color), PorterDuff.Mode.SRC_IN);
            // Max is the media duration cast to int and progress is the stored position in the
            // same units, so a duration of 30000 with position 15000 draws a half-filled bar.
            holder.seekBar.setMax((int) message.getMedia().getDuration());
            holder.seekBar.setProgress(message.getMedia().getCurrentPosition());
            // The label shows elapsed position once playback has moved past zero, otherwise the
            // total length: position 0 on a clip of duration 42 shows the formatted 42.
            if (message.getMedia().getCurrentPosition()>0){
                holder.durationTime.setText(DateTimeUtility.formatDurationTime(message.getMedia().getCurrentPosition()));
            }
            else {
                holder.durationTime.setText(DateTimeUtility.formatDurationTime(media.getDuration()));
            }
            // The pause icon needs both flags true; a media that is playing but not play-enabled
            // still shows play.
            if (message.getMedia().isPlayEnabled() && message.getMedia().isPlaying()) {
                holder.playPauseButton.setImageResource(R.drawable.pause_blue);
            } else {
                holder.playPauseButton.setImageResource(R.drawable.play_blue);
            }
            // Final copy so the anonymous click listener can reach this row's views.
            final ViewHolder finalHolder = holder;
            holder.playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode the play button ignores taps entirely.
                    if (isMoreMode) {
                        return;
                    }

                    if (expandableChatListAdapterCallback != null) {
                        // The toggle follows Media.isPlaying, not the icon currently shown, so
                        // state set elsewhere on the Media decides whether this tap plays or
                        // pauses.
                        if (!message.getMedia().isPlaying()) {
                            finalHolder.playPauseButton.setImageResource(R.drawable.pause_blue);
                            message.getMedia().setPlaying(true);
                            message.getMedia().setPlayEnabled(true);
                            // Records where the user left the bar before onAudioPlay, so playback
                            // can start from the dragged position rather than from zero.
                            message.getMedia().setCurrentPosition(finalHolder.seekBar.getProgress());
                            expandableChatListAdapterCallback.onAudioPlay(message, groupPosition, position);
                        } else {
                            finalHolder.playPauseButton.setImageResource(R.drawable.play_blue);
                            // Both flags are cleared so the next rebind of this row draws the play
                            // icon.
                            message.getMedia().setPlaying(false);
                            message.getMedia().setPlayEnabled(false);
                            expandableChatListAdapterCallback.onAudioPause(message, groupPosition, position);
                        }
                    }
                }
            });

            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Fires for user drags and for the programmatic setProgress during binding, so
                    // binding a row also overwrites seekTo.
                    seekTo = progress;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                // A seek is forwarded only while this message's media is playing; when paused, the
                // new bar position is picked up by the next play tap through getProgress.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekTo = seekBar.getProgress();
                    if (message.getMedia().isPlaying()) {
                        expandableChatListAdapterCallback.onProgressChanged(seekTo);
                    }
                }
            });

        } else {
            holder.seekBar.setOnSeekBarChangeListener(null);
            holder.playPauseButton.setOnClickListener(null);
            holder.seekBar.setProgress(0);
            holder.durationTime.setText(DateTimeUtility.formatDurationTime(0));
            holder.playPauseButton.setImageResource(R.drawable.play_blue);
        }
        // Shows the top spacer when isSameDuration is false and hides it otherwise, resetting
        // whatever a recycled row showed.
        if (!message.isSameDuration()) {
            holder.topSpace.setVisibility(View.VISIBLE);
        } else {
            holder.topSpace.setVisibility(View.GONE);
        }
        // The avatar flag chooses between the full bubble and its rounded variant.
        if (message.isShowAvatar()) {
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_full);
        } else {
            holder.bubbleParent.setBackgroundResource(R.drawable.chat_bubble_round_full);
        }
        if (message.isFlag()) {
            holder.flag.setVisibility(View.VISIBLE);
        } else {
            holder.flag.setVisibility(View.GONE);
        }
        // The stored timestamp goes through RenvetoManager.getAdjustedTime before being formatted
        // as 12-hour time.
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
        if (isMoreMode) {
            holder.cboxParent.setVisibility(View.VISIBLE);
            holder.isSelectedCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.cboxParent.setVisibility(View.GONE);
            holder.isSelectedCheckBox.setVisibility(View.GONE);
        }
        // Rebound on every call so a recycled checkbox writes into the message currently bound,
        // not the one from an earlier bind.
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
        // setChecked does not fire the OnClickListener, so restoring the checkbox from the message
        // never writes back into it.
        holder.isSelectedCheckBox.setChecked(message.isSelected());
        return vi;
    }


    /**
     * Caches the row's child views; its class identity is what the reuse test in getView compares.
     */
    static class ViewHolder {
        View bubbleParent;
        TextView messageTime;
        ImageView checkmark;
        ImageView flag;
        RelativeLayout cboxParent;

        CheckBox isSelectedCheckBox;
        LinearLayout topSpace;
        ImageButton playPauseButton;
        CustomSeekBar seekBar;
        TextView durationTime;
    }
}
