/*
 * Drops the XMPP connection once the app is in the background, unless the user is logged out or a
 * call is in progress. onStartJob either calls disconnect at once (app in background, camera
 * closed) or, while the app is in the foreground, schedules one delayed retry on a Timer.
 * disconnect closes a live connection and finishes the job. If the client is not connected, it
 * connects and registers on the EventBus, so onConnectionEvent can disconnect once authentication
 * is reported. The static inBackground flag is set by onStartJob and setInBackground, and read in
 * onConnectionEvent.
 */
package com.synozo.android.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.events.ConnectionEvent;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.xmppservice.StateChangeListener;
import com.synozo.android.xmppservice.WivaMessageService;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.AbstractXMPPConnection;

public class BackgroundJobService extends JobService {
	private static final String TAG = BackgroundJobService.class.getSimpleName();
	/**
	 * Holds the pending retry from retryDisconnect; it is cancelled before a new one is made, when
	 * the job stops, and after an immediate background disconnect.
	 */
	private Timer timer;
	/**
	 * Kept from onStartJob so onConnectionEvent, which gets no job parameters, can still call
	 * jobFinished for this job.
	 */
	private JobParameters params;
	/**
	 * Static, so it is shared by every instance; onConnectionEvent disconnects only while it is
	 * true.
	 */
	private static boolean inBackground = false;

	
	public static void setInBackground(boolean b) {
		inBackground = b;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtility.info(TAG, "Service created");
	}

	@Override
	public void onDestroy() {
		// Unregisters here as well, in case the service is destroyed while still waiting for a
		// ConnectionEvent after disconnect started a connect.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
		LogUtility.info(TAG, "Service destroyed");
	}


	@Override
	public boolean onStartJob(JobParameters params) {
		this.params = params;
		LogUtility.info(TAG, "onStartJob");
		inBackground = true;
		LogUtility.error(TAG, "IS_APP_IN_FOREGROUND:: "+ ApplicationStateData.IS_APP_IN_FOREGROUND);
		// Nothing is closed while the app is in the foreground; the same checks run again one
		// minute later.
		if (ApplicationStateData.IS_APP_IN_FOREGROUND) {
			retryDisconnect(params);
		}
		else {
			// With the camera open, nothing is disconnected now, and returning true keeps the job
			// open.
			if (!WivaMessageService.isCameraOpen()) {
				LogUtility.info(TAG, "app in background, disconnect immediately");
				disconnect(params);
				if (timer != null) {
					LogUtility.info(TAG, "CANCELLING TIMER ");
					timer.cancel();
				}
			}
		}
		// True tells the system the work goes on; disconnect or onConnectionEvent call jobFinished
		// once they decide.
		return true;
	}

	private void retryDisconnect(final JobParameters params) {
		// Keeps at most one retry pending by cancelling an older timer before the new one is made.
		if (timer != null) {
			timer.cancel();
		}
		// app is in foreground: try the disconnect again after a delay
		timer = new Timer();
		// Runs once after 60000 ms on the Timer's own thread; disconnect reads the foreground flag
		// again then, so if the app is still in front the job only finishes with a reschedule
		// request.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				disconnect(params);
			}
		}, 60000);
		
	}

	private void disconnect(JobParameters params) {
		XmppClient xmppClient = XmppClient.getInstance();
		ApplicationStateData applicationState = ApplicationStateData.getInstance();
		
		LogUtility.error(TAG, "calling IS_APP_IN_FOREGROUND:: "+ ApplicationStateData.IS_APP_IN_FOREGROUND);
		LogUtility.info(TAG, "isLoggedOut:: " + DBAdapter.getInstance().isLoggedOut() );
		LogUtility.info(TAG, "callInProcess:: " + applicationState.callInProcess() );
		
		// All three conditions must hold: app in background, user not logged out and no call in
		// progress; otherwise the job ends and asks to be rescheduled.
		if (!ApplicationStateData.IS_APP_IN_FOREGROUND &&
				!DBAdapter.getInstance().isLoggedOut() && 
				!applicationState.callInProcess()) {
			if (xmppClient != null) {
				LogUtility.info(TAG, "xmppClient.isConnected():  "+xmppClient.isConnectedOnly());
				if (xmppClient.isConnectedOnly()) {
					LogUtility.info(TAG, "disconnect connection");
					xmppClient.disconnectConnection();
					// False means the work is done and the job is not rescheduled.
					jobFinished(params, false);
				}
				else {
					// When not connected, it connects first and waits for the authenticated
					// ConnectionEvent, which onConnectionEvent handles by disconnecting; the job
					// stays open meanwhile.
					xmppClient.connect();
					xmppClient.addListener(new BackgroundConnectionListener());
					// The guard avoids a second registration, which EventBus rejects with an
					// exception.
					if (!EventBus.getDefault().isRegistered(this)) {
						EventBus.getDefault().register(this);
					}
				}
			}
		}
		else {
			// app in foreground, logged out or in a call: do not disconnect
			LogUtility.info(TAG, "jobFinished true");
			// True asks JobScheduler to run the job again later under its backoff policy.
			jobFinished(params, true);
		}
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		LogUtility.error(TAG, "onStopJob");
		if (timer != null) {
			timer.cancel();
		}
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		// False means the job is not rescheduled after the system stops it.
		return false;
	}
	
	/**
	 * Only logs connection state changes; the disconnect that follows a connect is driven by the
	 * EventBus event instead.
	 */
	private class BackgroundConnectionListener extends StateChangeListener {
		@Override
		public void disconnected(AbstractXMPPConnection abstractXMPPConnection) {
			LogUtility.error(TAG, "BackgroundConnectionListener :disconnected: ");
		}

		@Override
		public void connected(AbstractXMPPConnection abstractXMPPConnection) {
			LogUtility.error(TAG, "BackgroundConnectionListener :connected: "+ abstractXMPPConnection);
		}
	}
	
	
	@Subscribe(sticky = false)
	public void onConnectionEvent(ConnectionEvent e) {
		LogUtility.error(TAG, "BackgroundConnectionListener :isAuthenticated: "+ e.isAuthenticated());
		if (e.isAuthenticated()) {
			// Unregisters on the first authenticated event so later events are ignored; events
			// that are not authenticated leave the subscription in place.
			EventBus.getDefault().unregister(this);
			// The state is read again because the app may have come to the foreground, logged out
			// or started a call while connecting.
			if (inBackground && !DBAdapter.getInstance().isLoggedOut() && !ApplicationStateData.getInstance().callInProcess()) {
				LogUtility.error(TAG, "BackgroundConnectionListener :Authenticated: ");
				if (inBackground && !DBAdapter.getInstance().isLoggedOut() && !ApplicationStateData.getInstance().callInProcess()) {
					LogUtility.error(TAG, "BackgroundConnectionListener :disconnect: ");
					XmppClient.getInstance().getXMPPConnection().disconnect();
					jobFinished(params, false);
				}
			}
		}
	}
}
