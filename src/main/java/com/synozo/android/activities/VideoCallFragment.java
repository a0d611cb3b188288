/*
 * Reuses the view built by AudioCallFragment and adjusts it in place. The background becomes
 * transparent so the video behind it stays visible, the avatar is hidden, and a camera button is
 * appended to the options row.
 */
package com.synozo.android.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.synozo.android.R;

/**
 * Fragment for video call control: the audio call's controls over the video, without the avatar
 * and with a camera switch.
 */
public class VideoCallFragment extends AudioCallFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View controlView = super.onCreateView(inflater, container, savedInstanceState);
        controlView.setBackgroundColor(Color.TRANSPARENT);
        controlView.findViewById(R.id.avatarPic).setVisibility(View.GONE);

        // Built in code with the platform camera icon, so no layout file holds it.
        ImageButton cameraSwitchButton = new ImageButton(getActivity());
        cameraSwitchButton.setImageResource(android.R.drawable.ic_menu_camera);
        cameraSwitchButton.setBackgroundColor(Color.TRANSPARENT);
        // The host activity must implement OnCallEvents, or the cast throws when the button is
        // tapped.
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnCallEvents) getActivity()).onCameraSwitch();
            }
        });
        ((ViewGroup) controlView.findViewById(R.id.optionsParent)).addView(cameraSwitchButton);
        return controlView;
    }
}
