/*
 * Drives the on-screen controls of a voice call: it shows the contact's name, avatar and call
 * status, and forwards button presses to the hosting activity through the OnCallEvents reference
 * set in onAttach. The host reports call progress through onCallInit, onCallStarted, onCallEnded
 * and updateTime. These callbacks set flags and switch between the in-call options and the
 * call-back/message options. They can arrive before onCreateView or onStart, so callInitiated,
 * callStarted and currentStatus keep the state until the views exist and can show it.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.UIUtility;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;

import org.jxmpp.util.XmppStringUtils;
import org.webrtc.RendererCommon;

/**
 * Fragment for audio call control.
 */
public class AudioCallFragment extends CallFragment {
    private ChatWindow chatWindow;
    private TextView contactView;
    private ImageButton disconnectButton;
    private ImageButton toggleMuteButton;
    private TextView captureFormatText;
    private SeekBar captureFormatSlider;
    private ImageView avatar;
    private ImageButton speakerButton;
    private View controlView;
    private ImageButton callbackButton;
    private ImageButton messageButton;
    private ImageButton messageCallBackButton;
    private ImageButton cancelButton;
    private View messageOption;
    private View optionsParent;
    private View callBackOptionParent;
    private TextView statusView;
    private RendererCommon.ScalingType scalingType;
    /**
     * Set in onAttach; every click listener calls through it.
     */
    private OnCallEvents callEvents;
    private boolean videoCallEnabled = false;
    private boolean initiator = true;
    private boolean callStarted = false;
    private boolean callInitiated = false;
    private String contactName;
    private String jid;
    /**
     * Status text built from the end reason in onCallEnded; when it is non-null, onStart shows it
     * again for an initiator instead of the calling text.
     */
    private String currentStatus;

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        controlView = inflater.inflate(R.layout.fragment_audeio_call, container, false);

        // Create UI controls.

        contactView = (TextView) controlView.findViewById(R.id.tvName);

        statusView = (TextView) controlView.findViewById(R.id.tvStatus);

        disconnectButton = (ImageButton) controlView.findViewById(R.id.button_call_disconnect);

        toggleMuteButton = (ImageButton) controlView.findViewById(R.id.button_call_toggle_mic);

        messageButton = (ImageButton) controlView.findViewById(R.id.btnMessage);

        speakerButton = (ImageButton) controlView.findViewById(R.id.btnSpeaker);

        messageOption = controlView.findViewById(R.id.messageOption);
        messageOption.setVisibility(View.GONE);

        optionsParent = controlView.findViewById(R.id.optionsParent);
        callBackOptionParent = controlView.findViewById(R.id.callBackOptionParent);

        messageCallBackButton = (ImageButton) controlView.findViewById(R.id.btnMessageCallback);

        cancelButton = (ImageButton) controlView.findViewById(R.id.btnCallCancel);

        callbackButton = (ImageButton) controlView.findViewById(R.id.btnCallBack);

        captureFormatText = (TextView) controlView.findViewById(R.id.capture_format_text_call);


        captureFormatSlider = (SeekBar) controlView.findViewById(R.id.capture_format_slider_call);


        avatar = (ImageView) controlView.findViewById(R.id.avatarPic);

        // The mic button starts selected; after that, its selection mirrors the boolean returned
        // by onToggleMic.
        toggleMuteButton.setSelected(true);

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.onCallHangUp();
            }
        });


        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.onMessage();
            }
        });
        messageCallBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.onMessage();
            }
        });

        // Call back restores the in-call layout that onCallEnded hid: the options row and hang-up
        // button become visible and the call-back row is hidden. It then shows the calling status
        // before asking the host to redial.
        callbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusView.setText(R.string.calling);

                callBackOptionParent.setVisibility(View.GONE);
                optionsParent.setVisibility(View.VISIBLE);
                controlView.setVisibility(View.VISIBLE);
                disconnectButton.setVisibility(View.VISIBLE);
                callEvents.onCallBack();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.onCancel();
            }
        });

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon shows the speaker state that the host reports rather than flipping
                // locally, so it stays in step with the host.
                boolean isSpeakerOn = callEvents.onSpeaker();
                speakerButton.setSelected(isSpeakerOn);
            }
        });

        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        toggleMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enabled = callEvents.onToggleMic();
                toggleMuteButton.setSelected(enabled);
            }
        });


        // onCallInit may fire before the view is inflated; in that case the status starts blank
        // and the controls are shown.
        if (callInitiated) {
            statusView.setText("");
            controlView.setVisibility(View.VISIBLE);
        }

        return controlView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fixed at false, so the capture-format text and slider are always hidden in this audio
        // layout.
        boolean captureSliderEnabled = false;
        // Arguments supply the displayed name (under the room ID key), the peer JID and whether
        // this side placed the call; with no arguments, initiator keeps its default of true.
        Bundle args = getArguments();
        if (args != null) {
            contactName = args.getString("org.appspot.apprtc.ROOMID");
            contactView.setText(contactName);
        }
        args = getArguments();
        if (args != null) {
            contactName = args.getString("org.appspot.apprtc.ROOMID");
            contactView.setText(contactName);
        }
        args = getArguments();
        if (args != null) {
            jid = args.getString("FORWARD_TO_JID");

            if (jid != null) {
                // Only the bare JID is used to fetch the chat window from ApplicationStateData, so
                // "user@host/phone" is looked up as "user@host".
                chatWindow = ApplicationStateData.getInstance().getAddChatWindow(XmppStringUtils.parseBareJid(jid));
            }
        }
        if (args != null) {
            // Bundle.getBoolean returns false when the key is missing, so a missing flag makes
            // this side the receiver.
            initiator = args.getBoolean("INITIATOR");
        }

        captureFormatText.setVisibility(
                captureSliderEnabled ? View.VISIBLE : View.GONE);
        captureFormatSlider.setVisibility(
                captureSliderEnabled ? View.VISIBLE : View.GONE);

        if (chatWindow != null) {
            setAvatar(chatWindow, contactName);
        }

        // The checks run in order. A started call with no end status shows a blank status, leaving
        // room for updateTime. An initiator sees a stored end status or the calling text, and a
        // receiver sees connecting. For example, initiator=true, callStarted=false and
        // currentStatus=null give the calling text.
        if (callStarted && currentStatus == null) {
            statusView.setText("");
        } else if (initiator) {
            if (currentStatus != null) {
                statusView.setText(currentStatus);
            } else {
                statusView.setText(R.string.calling);
            }
        } else {
            statusView.setText(R.string.connecting);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement OnCallEvents.
        callEvents = (OnCallEvents) activity;
    }

    @Override
    public void onCallInit() {
        callInitiated = true;
    }

    @Override
    public void onCallStarted() {
        callStarted = true;
        // messageOption is null until onCreateView runs; callStarted is still recorded so onStart
        // can blank the status later.
        if (messageOption == null) {
            return;
        }
        statusView.setText("");
        messageOption.setVisibility(View.GONE);
    }

    @Override
    public void onCallEnded(Reason reason) {
        // Before the view exists nothing is updated, and currentStatus is not recorded either.
        if (controlView == null) {
            return;
        }

        controlView.setVisibility(View.VISIBLE);


        // CallActivity.getStatusText picks the message from the end reason and which side placed
        // the call; the text is kept for later onStart calls.
        currentStatus = CallActivity.getStatusText(getActivity(), reason, initiator);
        statusView.setText(currentStatus);
        statusView.setVisibility(View.VISIBLE);
        disconnectButton.setVisibility(View.GONE);
        optionsParent.setVisibility(View.GONE);
        messageOption.setVisibility(View.VISIBLE);
        callBackOptionParent.setVisibility(View.VISIBLE);

    }

    @Override
    public void updateTime(long milliseconds) {
        // Each update overwrites the status view with the formatted duration, replacing any
        // earlier status text.
        statusView.setText(DateTimeUtility.formatCallDurationTime(milliseconds));
    }

    private void setAvatar(ChatWindow chatWindow, String nickName) {
        int thumbSize = getResources().getDimensionPixelSize(R.dimen.profile_thumb_round_size);
        String color = null;

        // -1 is the ID when there is no chat window; when one exists, its nickname and colour
        // override the name passed in.
        long id = -1;

        if (chatWindow != null) {
            id = chatWindow.getChatWindowId();

            nickName = chatWindow.getNickname();
            color = chatWindow.getColor();

        }


        Drawable drawable = UIUtility.loadContactPhotoThumbnail(
                getActivity(),
                id, R.drawable.profile_single, nickName, thumbSize, color);
        avatar.setImageDrawable(drawable);

    }

}
