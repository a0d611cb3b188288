/*
 * Tracks whether the device can reach the internet and keeps the XMPP connection in step with
 * network changes. A lazily created singleton holds the system ConnectivityManager, while a static
 * reachability flag is shared by all callers. onNetworkChange sets that flag to true as soon as a
 * network connects. ActiveInternetTask then probes a remote host in the background and overwrites
 * the flag with its result from onPostExecute. When the connected network type differs from the
 * last one seen, the XMPP connection is dropped, and ConnectSyncTask reconnects it if the app is
 * in the foreground.
 */
package com.synozo.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;

import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.services.NetworkStateReceiver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.SocketFactory;

/**
 * This is the connectivity utility for xmpp to check for active internet connection
 *
 */
public final class ConnectivityUtility {
	private static ConnectivityUtility instance = null;
	private final static String TAG = ConnectivityUtility.class.getSimpleName();
	private static boolean networkReachable = false;
	/**
	 * Type name of the last connected network. Because it starts empty, the first connected event
	 * always counts as a change and disconnects XMPP before reconnecting.
	 */
	private static String lastNetworkName = "";

	private final ConnectivityManager connectivityManager;
	private final NetworkStateReceiver networkStateReceiver;
	private ActiveInternetTask activeInternetTask;

	public static ConnectivityUtility getInstance() {
		if (instance == null) {
			instance = new ConnectivityUtility();
		}
		return instance;
	}

	private ConnectivityUtility() {
		Context context = ApplicationStateData.getInstance();

		networkStateReceiver = new NetworkStateReceiver();
		this.connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Checks for connectivity to the internet
	 *
	 */
	public final boolean canConnectToInternet(final Context context) {
		// Returns true as soon as a network is attached. The reachability probe it starts only
		// updates networkReachable later, so this result does not mean the host answered.
		final NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		if (null != info && info.isConnected()) {
			hasActiveInternetConnection();
			return true;

		} else {
			LogUtility.info("ConnectivityUtility", "Internet Connection Not Present");
			return false;
		}

	}

	/**
	 * The Exit button casts the context to Activity and finishes it, so callers must pass an
	 * Activity.
	 */
	private void showSettingsIntentDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle("Please enable wifi to continue")
				.setMessage("Enable Wifi")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								showSettings(context);
								dialog.cancel();
							}

						})
				.setNegativeButton("Exit",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.cancel();
								((Activity) context).finish();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	private void showSettings(Context context) {
		context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	public static boolean isNetworkReachable() {
		return networkReachable;
	}

	/**
	 * Same check as canConnectToInternet, but it also shows a network error toast when no network
	 * is attached.
	 */
	private boolean canConnectNotification(final Context mainActivityContext) {
		boolean isUp = canConnectToInternet(mainActivityContext);
		if (!isUp) {
			AlertDialogAndNotificationUtility
					.showToastMessageNetWorkerror(mainActivityContext);
		}
		return isUp;
	}

	public static void setNetworkReachable(boolean networkAvailable) {
		LogUtility.debug(TAG, "ConnectivityUtility::setNetworkAvailable :: " + networkAvailable);
		ConnectivityUtility.networkReachable = networkAvailable;
	}

	public boolean isConnectedWifi(final Context context) {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private boolean isConnectedMobile(Context context) {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 *  Starts a reachability check unless one is already running
	 */
	public void hasActiveInternetConnection() {

		// At most one probe runs at a time. A new task starts only when none exists or the
		// previous one has finished, so repeated calls while a probe is running are ignored.
		if (activeInternetTask == null
				|| activeInternetTask.getStatus() == AsyncTask.Status.FINISHED) {
			activeInternetTask = new ActiveInternetTask();
			activeInternetTask.execute();
		}

	}

	public void onNetworkChange(Context context) {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		LogUtility.info(TAG, "Active network info: " + networkInfo);
		if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {

			/**
			 * network is connected and what is the network name
			 */
			if (!lastNetworkName.equals(networkInfo.getTypeName())) {
				// network type changed, drop the current xmpp connection
				XmppClient.getInstance().disconnectConnection();
			}
			lastNetworkName = networkInfo.getTypeName();
			onAvailable(context);
		} else {
			LogUtility.error(TAG, "There's no network connectivity");
			// Nothing reconnects here; the flag stays false until a later connected event or a
			// successful probe.
			ConnectivityUtility.setNetworkReachable(false);
			// update the network status
		}
	}

	/**
	 * Marks the network reachable before any probe finishes, then starts the probe and an XMPP
	 * connect attempt.
	 */
	private void onAvailable(Context context) {
		// update network status
		ConnectivityUtility.setNetworkReachable(true);
		// reconnection
		hasActiveInternetConnection();
		new ConnectSyncTask().execute(); // sync connection of xmpp
	}

	/**
	 * Connect Sync task for xmpp connection
	 *
	 */
	private class ConnectSyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ApplicationStateData.getInstance();

			// Connects only while the app is in the foreground; otherwise the task does nothing.
			if (ApplicationStateData.IS_APP_IN_FOREGROUND) {
				XmppClient.getInstance().connect();
			}
			return null;
		}
	}

	/**
	 * active internet task 
	 *
	 */
	private class ActiveInternetTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			// Store the network connection status
			boolean isNetworkAvailable = isNetworkAvailable();
			// Final status of the network availability
			boolean status = false;
			// status stays false if no network is attached or if the socket connect throws,
			// including when the 2000 ms timeout expires.
			if (isNetworkAvailable) {
				try {
					// address of a well-known host used as reachability probe
					SocketAddress socketAddress = new InetSocketAddress(
							InetAddress.getByName("www.google.com"), 80);
					SocketFactory socketFactory = SocketFactory.getDefault();
					Socket socket = socketFactory.createSocket();
					// Connect to the network
					socket.connect(socketAddress, 2000);
					// Final status of the network
					status = socket.isConnected();
					// Close the socket connection
					socket.close();
					// Log Status of the socket connection
					LogUtility.debug(TAG, "ALI:: Reachability :: " + status);

				} catch (IOException e) {
					LogUtility.info(TAG,
							"ALI:: Error checking internet connection", e);
				}
			} else {
				LogUtility.info(TAG, "ALI:: No network available!");
			}
			return status;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			// Runs on the main thread after the probe finishes, so the flag reflects the latest
			// completed probe.
			ConnectivityUtility.setNetworkReachable(status);
		}

	}

	/**
	 * Network availability
	 */
	public static boolean isNetworkAvailable() {
		// Static check that fetches its own ConnectivityManager, so the background task can call
		// it without going through the singleton.
		ConnectivityManager cm = (ConnectivityManager) ApplicationStateData.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
			return true;
		return false;
	}

}
