/*
 * Lets the user choose a duration with a seek bar and start sharing their location in a chat
 * automatically, through the host activity's OnLocationFragment. The sender JID, the ChatWindow
 * and the RenvetoLocation come from arguments, so setArguments has to run before onCreateView. If
 * LocationUtility reports that an auto share is already valid for the chat, the view opens showing
 * the rounded-up minutes left, with the slider locked and the stop button shown in place of send.
 * Stop clears the share flag, updates ApplicationStateData, resets the slider and sends a "Stop"
 * message carrying location type 3. onAttach sets the listener before onActivityCreated calls
 * resetMap.
 */
package com.synozo.android.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synozo.android.R;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.LocationUtility;

import java.util.ArrayList;

public class LocationAutoShareFragment extends Fragment implements LocationMapListener {

    private ImageButton sendCurrentLocButton;
    private SeekBar seekbarTimer;
    private View rootView;
    /**
     * Set only when the host activity implements OnLocationFragment. onActivityCreated and both
     * send paths call it without a null check, so the host has to implement it.
     */
    private OnLocationFragment listener;
    private Activity activity;
    private String fromJid;
    private ChatWindow chatWindow;
    private RenvetoLocation sharedLocation;
    private TextView sendCurrentLoc;
    private TextView stopLocButton;
    private TextView timerText;
    /**
     * Mirrors the seek bar progress; it starts at 0, which keeps the send button disabled and
     * shows 0 in the timer text.
     */
    private int shareTimeDuration;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The chat fields are filled only when the FROM_JID key is present; otherwise they stay
        // null.
        if (args.containsKey("FROM_JID")) {
            fromJid = args.getString("FROM_JID");
            chatWindow = (ChatWindow) args.getSerializable("CHAT_WINDOW");
            sharedLocation = (RenvetoLocation) args.getSerializable("SHARED_LOCATION");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_location_sahare_map, container, false);
        initViews();
        if (LocationUtility.isAutoSharedValid(chatWindow, true, null)) {
            double duration = sharedLocation.getDuration();
            // The current time is converted to seconds before subtracting startTime. With a
            // duration of 3600 and a share that started 1000 seconds ago, 2600 seconds are left,
            // and ceil(2600 / 60) gives 44.
            double timeFromAutoSharedTiLtNow = (System.currentTimeMillis() / 1000) - sharedLocation.getStartTime();
            double minutes = (duration - timeFromAutoSharedTiLtNow);
            int timeLeft = (int) Math.ceil((minutes / 60));
            // setProgress triggers onProgressChanged, so shareTimeDuration and the timer text
            // follow the remaining minutes.
            seekbarTimer.setProgress(timeLeft);
            seekbarTimer.setEnabled(false);
            stopLocButton.setVisibility(View.VISIBLE);
            sendCurrentLocButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    private void initViews() {
        sendCurrentLocButton = (ImageButton) rootView.findViewById(R.id.sendLocIV);

        sendCurrentLocButton.setOnClickListener(new SendOnClickListner());

        // Stays disabled until the slider moves above 0.
        sendCurrentLocButton.setEnabled(false);
        stopLocButton = (TextView) rootView.findViewById(R.id.btnStop);
        stopLocButton.setVisibility(View.GONE);
        stopLocButton.setOnClickListener(new StopOnClickListner());
        sendCurrentLoc = (TextView) rootView.findViewById(R.id.sendLocTV);
        timerText = (TextView) rootView.findViewById(R.id.tvTimer);
        timerText.setText(String.format(getString(R.string.auto_share_timer_text), shareTimeDuration));
        seekbarTimer = (SeekBar) rootView.findViewById(R.id.sbTimer);
        seekbarTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The fromUser flag is ignored, so changes made in code, such as a setProgress
                // call, also update the duration, the text and the button state.
                shareTimeDuration = i;
                timerText.setText(String.format(getString(R.string.auto_share_timer_text), shareTimeDuration));
                if (i > 0)
                    sendCurrentLocButton.setEnabled(true);
                else
                    sendCurrentLocButton.setEnabled(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void setLocation(Location location) {
    }

    /**
     * Disables only the text label, not the image button, and passes the chosen duration to the
     * host.
     */
    private void updateDuration() {
        sendCurrentLoc.setEnabled(false);
        listener.sendLocation(shareTimeDuration);
    }

    /**
     * Does the same as updateDuration: it disables the label and passes the duration to the host.
     */
    private void sendLocation() {
        sendCurrentLoc.setEnabled(false);
        listener.sendLocation(shareTimeDuration);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnLocationFragment) {
            listener = (OnLocationFragment) activity;
        }
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on onAttach having already set the listener from the host activity.
        listener.resetMap();
    }

    @Override
    public void setPlaces(ArrayList places) {

    }

    private class SendOnClickListner implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The branch depends on whether an auto share is valid for the chat, but both paths
            // end in listener.sendLocation(shareTimeDuration).
            if (LocationUtility.isAutoSharedValid(chatWindow, true, null)) {
                sendLocation();
            } else {
                updateDuration();
            }
        }
    }

    /**
     * A listener class to handle stop button click
     */
    private class StopOnClickListner implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The flag is cleared and the chat window is stored back in the shared state before
            // its shared location is removed.
            chatWindow.setShouldSendLocation(false);
            ApplicationStateData.getInstance().setChatWindow(chatWindow);
            ApplicationStateData.getInstance().removeSharedLocation(chatWindow);
            sendCurrentLocButton.setVisibility(View.VISIBLE);
            stopLocButton.setVisibility(View.GONE);
            // Setting the progress to 0 fires onProgressChanged, which resets the duration and
            // disables the send button again.
            seekbarTimer.setProgress(0);
            seekbarTimer.setEnabled(true);
            RenvetoLocation renvetoLocation = new RenvetoLocation();
            // Type 3, together with the stop flag, forms the stop request sent to the chat partner
            // under the text "Stop".
            renvetoLocation.setLocationType(3);
            renvetoLocation.setStopReceivingLocation(true);
            LocationUtility.sendMessage("Stop", fromJid, chatWindow.getSourceJid(), null, null, renvetoLocation
                    , chatWindow);
        }
    }
}
