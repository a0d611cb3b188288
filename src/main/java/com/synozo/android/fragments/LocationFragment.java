/*
 * Shows the accuracy of the latest location fix and a send image in a map screen. The host
 * activity pushes fixes in through setLocation, and a tap on the image asks the host, through
 * OnLocationFragment, to send the current location. setPlaces does nothing. The listener is taken
 * from the activity in onAttach, which has to happen before onActivityCreated calls resetMap.
 */
package com.synozo.android.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synozo.android.R;

import java.util.ArrayList;

public class LocationFragment extends Fragment implements LocationMapListener {

    private View rootView;
    private ImageView sendCurrentLocImage;
    /**
     * Set only if the host implements OnLocationFragment; it is used later without a null check.
     */
    private OnLocationFragment listener;
    private Activity activity;
    private TextView sendCurrentLoc;
    private TextView accuracyText;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_location_map, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        sendCurrentLocImage = (ImageView) rootView.findViewById(R.id.sendLocIV);

        sendCurrentLocImage.setOnClickListener(new SendOnClickListner());

        accuracyText = (TextView) rootView.findViewById(R.id.acuracyTV);
        // The accuracy text stays empty until the first setLocation call.
        accuracyText.setText("");
        sendCurrentLoc = (TextView) rootView.findViewById(R.id.sendLocTV);
    }


    @Override
    public void setLocation(Location location) {
        // Location.getAccuracy is in meters and is formatted through the accuracy string resource.
        accuracyText.setText(String.format(getString(R.string.accuracy), location.getAccuracy()));
    }

    private void sendLocation() {
        // Disables only the label, so the image can still be tapped and send again.
        sendCurrentLoc.setEnabled(false);
        listener.sendLocation();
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
        listener.resetMap();
    }

    @Override
    public void setPlaces(ArrayList places) {

    }

    private class SendOnClickListner implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            sendLocation();
        }
    }

}
