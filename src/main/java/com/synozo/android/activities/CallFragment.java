/*
 * Fragment whose only behaviour is to capture its host activity as an OnCallEvents listener on
 * attach. onCreateView returns the base Fragment view. The call lifecycle hooks for init, start,
 * end, timer, focus and full screen have empty bodies.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;

import org.webrtc.RendererCommon;

public class CallFragment extends Fragment {

	/**
	 * Callbacks for call controls that the host activity has to implement, because onAttach casts
	 * the activity to this type.
	 */
	public interface OnCallEvents {
		void onCallHangUp();
		void onCallBack();
		void onCameraSwitch();
		void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);
		void onCaptureFormatChange(int width, int height, int framerate);
		boolean onToggleMic();
		boolean onSpeaker();
		void onMessage();
		void onCancel();
	}

	private TextView contactView;
	private ImageButton cameraSwitchButton;
	private ImageButton videoScalingButton;
	private ImageButton toggleMuteButton;
	private SeekBar captureFormatSlider;
	private OnCallEvents callEvents;
	private RendererCommon.ScalingType scalingType;
	private boolean videoCallEnabled = true;
	private int callTime;	    
	private TextView captureFormatText;
	
	private ImageButton disconnectButton;
	
	private View controlView;


	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement OnCallEvents causes a ClassCastException here.
		callEvents = (OnCallEvents) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	protected void onCallInit() {
	}
	
	protected void onCallStarted() {
	}
	
	protected void onCallEnded(Reason reason) {
	}

	public void updateTime(long time) {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		
	}
	

	public void onFullScreen(boolean isincall) {
	}
}
