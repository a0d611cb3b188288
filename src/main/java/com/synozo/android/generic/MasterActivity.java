/*
 * Base activity for the app's screens: it routes lifecycle calls, app-wide broadcasts and EventBus
 * events to abstract or empty hook methods that subclasses fill in. onCreate, onResume, onPause,
 * onNewIntent and onOptionsItemSelected are final, so subclasses work through onCreateSub,
 * onResumeSub, onPauseSub and onNewIntentSub instead. Receivers are built and registered in
 * onCreate and unregistered in onDestroy, while EventBus registration lasts from onResume to
 * onPause. Login state is checked on create and on resume, which leads to the login screen or a
 * logged-out dialog, and each successful resume pings the XMPP client on a background thread. It
 * also keeps a single shared progress dialog, date and time picker dialogs keyed by numeric ids,
 * and hides the keyboard when a touch lands outside a focused text field.
 */
package com.synozo.android.generic;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.activities.LoggedOutActivity;
import com.synozo.android.activities.LoginActivity;
import com.synozo.android.bal.SyncServerTimeBAL;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.connection.AccountErrorEvent;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.events.CallStateEvent;
import com.synozo.android.events.ConnectionEvent;
import com.synozo.android.events.MessageUpdateEvent;
import com.synozo.android.services.BackgroundJobService;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ConnectivityUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base Activity class for all known activities. Contains definitions which are
 * necessary for all activities. Also provides useful utility methods.
 *
 */
public abstract class MasterActivity extends AppCompatActivity implements IFocusAwareActivity, HandleServerResponse {
	/**
	 * Bundle key under which the picker show methods store the caller's field id; whether it is
	 * present decides which result overload a picker reports to.
	 */
	private final static String EXTRA_FIELD_ID = "FIELD_ID";
	/**
	 * Holds the concrete subclass's Class.toString text, so logs show the real screen and not this
	 * base class.
	 */
	protected final String TAG = getClass().toString();
	protected SettingsOnClickListener settingsOnClickListener;
	/**
	 * Shared singleton state; its login value decides in onCreate and onResume whether the screen
	 * runs normally or the login screen is launched.
	 */
	protected ApplicationStateData applicationStateData = ApplicationStateData.getInstance();
	private BroadcastReceiver receiver;
	private BroadcastReceiver newChatReceiver;
	private BroadcastReceiver updateReceiver;
	private BroadcastReceiver callCountReceiver;
	private BroadcastReceiver callReceiver;
	private BroadcastReceiver msgCountReceiver;
	private BroadcastReceiver netWorkReceiver;
	/**
	 * Last CONNECTED extra seen by the network receiver, false when the extra is missing; the
	 * subclass hook is given the live reachability instead.
	 */
	protected boolean connected;
	private BroadcastReceiver backupReceiver;
	private BroadcastReceiver chatStateReceiver;
	private BroadcastReceiver presenceChangedReceiver;
	private BroadcastReceiver groupUpdateReceiver;
	private BroadcastReceiver loggedOutReceiver;
	protected XmppClient xmppClient;
	private BroadcastReceiver upgradeReceiver;
	private ProgressDialog progressDialog;
	/**
	 * True from a resume that gets past the finishing check until the next pause.
	 */
	private boolean focused = false;
	/**
	 * Set by finish, so a later onResume skips the login checks, the ping and onResumeSub.
	 */
	private boolean finishing = false;
	/**
	 * Together with the dialog and its arguments, tracks the dialog most recently created or
	 * prepared through onCreateDialog and onPrepareDialog; the picker callbacks read the arguments
	 * to route their result.
	 */
	private int currentDialogId;
	private Dialog currentDialog;
	private Bundle currentDialogArgs;
	/**
	 * When false, dispatchTouchEvent leaves the keyboard open on touches outside the focused text
	 * field.
	 */
	private boolean hideKeyboard = true;
	/**
	 * Request code for the app-settings screen opened by SettingsOnClickListener; it is reset to 0
	 * after each use.
	 */
	private int requestCode;
	/**
	 * Thread of the latest resume-time server ping, interrupted in onDestroy.
	 */
	private Thread thread;
	/**
	 * Root view passed to setContentView, walked in onDestroy to drop its drawables.
	 */
	private ViewGroup mContentView = null;
	/**
	 * When false, onResume returns right after super.onResume, so no login checks, ping or
	 * onResumeSub run; EventBus registration still happens first, which keeps onPause's unregister
	 * balanced.
	 */
	private boolean allowed = true;

	protected MasterActivity(boolean allowed) {
	}

	/**
	 * set whether activity is allowed to run
	 */
	public void setAllowed(boolean allowed) {
		// Takes effect at the next onResume; a resume already past the check is not affected.
		this.allowed = allowed;
	}

	protected int getCurrentDialogId() {
		return currentDialogId;
	}

	protected void setCurrentDialogId(int currentDialogId) {
		this.currentDialogId = currentDialogId;
	}

	protected Dialog getCurrentDialog() {
		return currentDialog;
	}

	protected void setCurrentDialog(Dialog currentDialog) {
		this.currentDialog = currentDialog;
	}

	public Bundle getCurrentDialogArgs() {
		return currentDialogArgs;
	}

	public void setCurrentDialogArgs(Bundle currentDialogArgs) {
		this.currentDialogArgs = currentDialogArgs;
	}

	/**
	 * Registers broadcast and local broadcast receiver classes
	 */
	private void register() {
		// Each receiver only forwards to a hook method, so the concrete activity decides what each
		// broadcast does.
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onUpdateReceiver(context, intent);
			}
		};
		newChatReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onNewChatReciever(context, intent);
			}
		};
		msgCountReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				onMsgCountReciever(context, intent);
			}
		};
		callCountReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				onCallCountReciever(context, intent);
			}
		};
		netWorkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// The stored flag comes from the broadcast extra, but the hook is given
				// ConnectivityUtility's current reachability, and the two can differ.
				connected = intent.getBooleanExtra("CONNECTED", false);
				onNetworkReciever(ConnectivityUtility.isNetworkReachable());
			}
		};
		backupReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				onBackupReciever(context, intent);
			}
		};
		chatStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				onChatStateReciever(context, intent);
			}
		};
		presenceChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onPresenceChangedReciever(context, intent);
			}
		};
		callReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onCallReciever(context, intent);
			}
		};

		loggedOutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra counts as a login on another device; only an explicit false
				// reports otherwise.
				boolean loggedInOtherDevice = true;
				if (intent.hasExtra("LOGGED_IN_OTHER_DEVICE")) {
					loggedInOtherDevice = intent.getBooleanExtra("LOGGED_IN_OTHER_DEVICE", true);
				}
				FirebaseCrashlytics.getInstance().log("MasterActivity :: loggedOutReceiver :: LoggedOut");
				loggedOutUser(loggedInOtherDevice);
			}
		};

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				onNewReceiver(context, intent);
			}
		};

		groupUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				onGroupUpdateReciever(context, intent);
			}
		};

		upgradeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onUpgradeReceiver(context, intent);
			}
		};

		// These receivers are registered as non-exported on the activity context; the upgrade
		// receiver below uses LocalBroadcastManager, so only in-process local broadcasts reach it.
		registerAppReceiver(netWorkReceiver, new IntentFilter("com.synozo.connectivity.action"));
		registerAppReceiver(receiver, new IntentFilter("com.synozo.android.services"));
		registerAppReceiver(updateReceiver, new IntentFilter("ACTION_UPDATE_MESSAGE"));
		registerAppReceiver(callReceiver, new IntentFilter("com.synozo.call"));
		registerAppReceiver(msgCountReceiver, new IntentFilter("com.synozo.message.count"));
		registerAppReceiver(callCountReceiver, new IntentFilter("com.synozo.message.count.call"));
		registerAppReceiver(newChatReceiver, new IntentFilter("com.synozo.message.new.chat"));
		// One receiver serves three actions; the single unregisterReceiver call in onDestroy
		// removes all three registrations at once.
		registerAppReceiver(backupReceiver, new IntentFilter("com.synozo.backup"));
		registerAppReceiver(backupReceiver, new IntentFilter("com.synozo.backup.update"));
		registerAppReceiver(backupReceiver, new IntentFilter("com.synozo.backup.failed"));
		registerAppReceiver(chatStateReceiver, new IntentFilter("com.synozo.chatstate"));
		registerAppReceiver(presenceChangedReceiver, new IntentFilter("com.synozo.chat.presence"));
		registerAppReceiver(groupUpdateReceiver, new IntentFilter("com.synozo.group.update"));
		registerAppReceiver(loggedOutReceiver, new IntentFilter("com.synozo.logged.out"));

		LocalBroadcastManager.getInstance(this).registerReceiver(upgradeReceiver, new IntentFilter("com.renveto.android.UPGRADE_INTENT"));
	}

	/**
	 * Registers a receiver for broadcasts sent from within this application only
	 */
	private void registerAppReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter) {
		ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Perform main Activity initialization and instantiate some utility classes
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtility.info(getClass().toString(), "Master on create");
		// The client is fetched before the login check, so it is set even when the login redirect
		// is taken.
		xmppClient = XmppClient.getInstance(this);

		settingsOnClickListener = new SettingsOnClickListener();

		// A restored state reaches onRestoreInstanceState here, before onCreateSub, in addition to
		// the framework's own call after onStart.
		if (savedInstanceState != null) {
			onRestoreInstanceState(savedInstanceState);
		}
		// Without a login, the login screen is launched with the activities above it closed, and
		// onCreateSub never runs, so anything a subclass sets up there stays unset.
		if (applicationStateData.getLogin() == null) {
			LogUtility.info(getClass().toString(), "Not logged in, re-launching application");
			ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, LoginActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
		} else {
			onCreateSub(savedInstanceState);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		// Registration runs on both branches, so onDestroy always finds the receivers it
		// unregisters.
		register();

	}

	/**
	 * Subclass on create method
	 */
	public void onCreateSub(Bundle savedInstanceState) {

	}

	/** Set the view and keep track of ViewGroup for unbinding on destroy */

	@Override
	public void setContentView(int layoutResID) {
		// Inflating with a null parent drops the root's own layout parameters, and the cast
		// requires the layout root to be a ViewGroup.
		setContentView((ViewGroup) LayoutInflater.from(this).inflate(
				layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// The view must be a ViewGroup or the cast throws; the root is kept for
		// nullViewDrawablesRecursive in onDestroy.
		mContentView = (ViewGroup) view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		mContentView = (ViewGroup) view;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * perform clean-up tasks
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Interrupting only signals the ping thread; onDestroy does not wait for the ping to end.
		if (thread != null) {
			thread.interrupt();
		}
		// If the layout contains a view with id mainLayout, its drawables lose their
		// callbacks and its groups are emptied.
		View mainLayout = findViewById(R.id.mainLayout);
		if (mainLayout != null) {
			unbindDrawables(mainLayout);
		}

		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
		if (msgCountReceiver != null) {
			unregisterReceiver(msgCountReceiver);
		}
		if (callCountReceiver != null) {
			unregisterReceiver(callCountReceiver);
		}
		if (newChatReceiver != null) {
			unregisterReceiver(newChatReceiver);
		}
		if (netWorkReceiver != null) {
			unregisterReceiver(netWorkReceiver);
		}
		if (backupReceiver != null) {
			unregisterReceiver(backupReceiver);
		}
		if (chatStateReceiver != null) {
			unregisterReceiver(chatStateReceiver);
		}
		if (presenceChangedReceiver != null) {
			unregisterReceiver(presenceChangedReceiver);
		}
		if (callReceiver != null) {
			unregisterReceiver(callReceiver);
		}
		if (groupUpdateReceiver != null) {
			unregisterReceiver(groupUpdateReceiver);
		}
		if (loggedOutReceiver != null) {
			unregisterReceiver(loggedOutReceiver);
		}
		// The upgrade receiver must be removed from LocalBroadcastManager, where it was
		// registered, not from the context.
		if (upgradeReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(upgradeReceiver);
		}
		// Dismissing here keeps the dialog's window from outliving the activity;
		// hideProgressDialog leaves the dialog alone while finishing, so this is where it goes.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// A null root, when no content view was set, is skipped by the method's own null check.
		nullViewDrawablesRecursive(mContentView);
		mContentView = null;
		// Only a request to the runtime; nothing here depends on a collection actually happening.
		System.gc();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	public void finish() {
		// -1 marks in the shared state that no screen is current.
		applicationStateData.setCurrentScreen(-1);
		finishing = true;
		super.finish();
	}

	@Override
	public final void onResume() {
		// register for the event bus
		EventBus.getDefault().register(this);

		super.onResume();

		if (!allowed) {
			return;
		}
		LogUtility.info(TAG, "XMPPTCPCONNECTION:: onActivityResumed");
		// Marks the app as foreground for the message service; on Android O and later the job
		// service is told too and a job is scheduled at every resume.
		WivaMessageService.setInBackground(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			BackgroundJobService.setInBackground(false);
			WivaMessageService.scheduleJob(this);
		}

		//checking whether device date and time is synced or not synced
		if (!ApplicationStateData.IS_APP_IN_FOREGROUND && ConnectivityUtility.isNetworkReachable()) {
			// Sent only when the shared flag says the app was not yet in the foreground and the
			// network is reachable.
			new SyncServerTimeBAL(this, this).postServerRequest();
		}

		if (!finishing) {
			// Focus is set before the login checks, so the login redirect and logged-out dialog
			// cases also leave focused true until onPause.
			focused = true;
			// Checks run in order: no login launches the login screen, a stored logged-out flag
			// shows the relogin dialog, and only a logged-in session that is not logged out starts
			// the ping and calls onResumeSub.
			if (applicationStateData.getLogin() == null)
				ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(
						this, LoginActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
			else if (DBAdapter.getInstance().isLoggedOut()) {

				AlertDialogAndNotificationUtility.showLoggedOutDialog(this,
						new ReloginListener());
			} else {
				// A new thread starts at every such resume; the field keeps only the latest, which
				// onDestroy interrupts.
				WeakRunnable runnable = new WeakRunnable(xmppClient);
				thread = new Thread(runnable);
				thread.start();

				onResumeSub();
			}
		}
	}

	public void onResumeSub() {

	}

	@Override
	protected final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtility.info(getClass().toString(), "Master on new intent");
		// A true boolean extra under the resource label means logout: this activity finishes and
		// the login screen starts; any other intent goes to onNewIntentSub.
		if (intent.getBooleanExtra(getText(R.string.LOGOUT_INTENT_EXTRA_LABEL)
				.toString(), false)) {
			finish();
			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivity(loginIntent);
		} else {
			onNewIntentSub(intent);
		}
	}

	protected void onNewIntentSub(Intent intent) {
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported handled here without reaching the default handling;
		// onMenuOptionsItemSelected gives subclasses the framework's handling.
		return true;
	}

	public boolean onMenuOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	protected void onTimePickerDialogResult(TimePicker view, int hourOfDay, int minute, Serializable fieldId) {
	}


	protected void onTimePickerDialogResult(TimePicker timePicker, int hourOfDay, int minute, Bundle args) {
	}


	private void onDatePickerDialogResult(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The arguments were recorded by onCreateDialog or onPrepareDialog; the show methods
		// always store the field key, even for a null id, so their dialogs report through the
		// field-id overload, while other arguments go to the bundle overload.
		if (getCurrentDialogArgs().containsKey(EXTRA_FIELD_ID)) {
			onDatePickerFieldDialogResult(view, year, monthOfYear, dayOfMonth, getCurrentDialogArgs().getSerializable(EXTRA_FIELD_ID));
		} else {
			onDatePickerDialogResult(view, year, monthOfYear, dayOfMonth, getCurrentDialogArgs());
		}
	}

	protected void onDatePickerFieldDialogResult(DatePicker view, int year, int monthOfYear, int dayOfMonth, Serializable fieldId) {
	}

	protected void onDatePickerDialogResult(DatePicker view, int year, int monthOfYear, int dayOfMonth, Bundle args) {
	}

	protected void onDateTimePickerDialogResult(DatePicker datePicker, TimePicker timePicker, int year, int monthOfYear,
			int dayOfMonth, int hourOfDay, int minute, Bundle args) {
	}

	protected void onDateTimePickerDialogResult(DatePicker datePicker, TimePicker timePicker, int year, int monthOfYear,
			int dayOfMonth, int hourOfDay, int minute, Serializable fieldId) {
	}

	private void onTimePickerDialogResult(TimePicker view, int hourOfDay, int minute) {
		// Same routing as the date result, for the time picker.
		if (getCurrentDialogArgs().containsKey(EXTRA_FIELD_ID)) {
			onTimePickerDialogResult(view, hourOfDay, minute, getCurrentDialogArgs().getSerializable(EXTRA_FIELD_ID));
		} else {
			onTimePickerDialogResult(view, hourOfDay, minute, getCurrentDialogArgs());
		}
	}

	protected void showTimePickerDialog(Serializable fieldId) {
		// Passing -1 leaves hour and minute out of the bundle, so the dialog opens at the next
		// full hour.
		showTimePickerDialog(fieldId, -1, -1);
	}

	/**
	 * Values below 0 are left out so the dialog's default applies; 0 is kept as a real hour or
	 * minute.
	 */
	protected void showTimePickerDialog(Serializable fieldId, int selectedHour, int selectedMinute /* start 0 */) {
		Bundle bundle = new Bundle();
		if (selectedHour >= 0) {
			bundle.putInt("hour", selectedHour);
		}
		if (selectedMinute >= 0) {
			bundle.putInt("minute", selectedMinute);
		}
		bundle.putSerializable(EXTRA_FIELD_ID, fieldId);

		// time picker dialog id
		showDialog(1001, bundle);
	}

	protected void showDatePickerDialog(Serializable fieldId) {
		// All -1 values are left out, so the dialog opens on the date of the next full hour.
		showDatePickerDialog(fieldId, -1, -1, -1);
	}

	protected void showDatePickerDialog(Serializable fieldId, int selectedYear, int selectedMonth, int selectedDay) {
		Bundle bundle = new Bundle();
		// Year and day must be positive, while month is kept from 0, since Calendar and DatePicker
		// count months from 0 to 11.
		if (selectedYear > 0) {
			bundle.putInt("year", selectedYear);
		}
		if (selectedMonth >= 0) {
			bundle.putInt("month", selectedMonth);
		}
		if (selectedDay > 0) {
			bundle.putInt("day", selectedDay);
		}
		bundle.putSerializable(EXTRA_FIELD_ID, fieldId);
		// date picker dialog id
		showDialog(1002, bundle);
	}

	protected void showDateTimePickerDialog(Serializable fieldId) {
		showDateTimePickerDialog(fieldId, -1, -1, -1, -1, -1);
	}


	/**
	 * Bundles date and time with the same rules as the separate date and time methods.
	 */
	protected void showDateTimePickerDialog(Serializable fieldId, int selectedYear, int selectedMonth, int selectedDay,
			int selectedHour, int selectedMinute) {
		Bundle bundle = new Bundle();
		if (selectedYear > 0) {
			bundle.putInt("year", selectedYear);
		}
		if (selectedMonth >= 0) {
			bundle.putInt("month", selectedMonth);
		}
		if (selectedDay > 0) {
			bundle.putInt("day", selectedDay);
		}

		if (selectedHour >= 0) {
			bundle.putInt("hour", selectedHour);
		}
		if (selectedMinute >= 0) {
			bundle.putInt("minute", selectedMinute);
		}
		bundle.putSerializable(EXTRA_FIELD_ID, fieldId);
		// date-time picker dialog id
		showDialog(1003, bundle);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// The default is the next full hour: the clock moves forward by 60 minus the current
		// minute, so 14:25 becomes 15:00, 14:00 also becomes 15:00, and at 23:40 the date rolls
		// over to the next day.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, 60 - c.get(Calendar.MINUTE));
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		// Only the picker ids read the arguments; a key present in the bundle overrides the
		// matching default.
		if (id == 1003 || id == 1001 || id == 1002) {
			if (args != null) {
				if (args.containsKey("year")) {
					mYear = args.getInt("year", mYear);
				}
				if (args.containsKey("month")) {
					mMonth = args.getInt("month", mMonth);
				}
				if (args.containsKey("day")) {
					mDay = args.getInt("day", mDay);
				}
				if (args.containsKey("hour")) {
					mHour = args.getInt("hour", mHour);
				}
				if (args.containsKey("minute")) {
					mMinute = args.getInt("minute", mMinute);
				}
			}
			AlertDialog dialog = null;

			switch (id) {
				case 1001:
					LogUtility.log(getClass().toString(),
							"Creating time picker dialog with default value : " + mHour + ":" + mMinute);
					// The final false gives the picker a 12-hour display.
					dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							onTimePickerDialogResult(view, hourOfDay, minute);
						}
					}, mHour, mMinute, false);
					break;


				case 1002:
					LogUtility.log(getClass().toString(),
							"Creating date picker dialog with default value : " + mYear + "-" + mMonth + "-" + mDay);
					dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							onDatePickerDialogResult(view, year, monthOfYear, dayOfMonth);
						}
					}, mYear, mMonth, mDay);
					break;
			}

			// The new picker and its arguments are recorded so the result callbacks can read them.
			if (dialog != null) {
				setCurrentDialogId(id);
				setCurrentDialog(dialog);
				setCurrentDialogArgs(args);
				return dialog;
			}
		}
		// Other ids go to the framework, which returns null unless the older onCreateDialog(int)
		// is overridden, and that result is recorded as current.
		setCurrentDialogId(id);
		setCurrentDialog(super.onCreateDialog(id, args));
		return getCurrentDialog();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// The framework runs this before every showing of a cached dialog, so the picker is reset
		// each time; missing keys fall back to the next-hour defaults through getInt.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, 60 - c.get(Calendar.MINUTE));
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		switch (id) {
			case 1001:
				if (args != null) {
					mHour = args.getInt("hour", mHour);
					mMinute = args.getInt("minute", mMinute);
				}
				LogUtility.log(getClass().toString(),
						"Creating time picker dialog with default value : " + mHour + ":" + mMinute);
				((TimePickerDialog) dialog).updateTime(mHour, mMinute);
				break;


			case 1002:
				if (args != null) {
					mYear = args.getInt("year", mYear);
					mMonth = args.getInt("month", mMonth);
					mDay = args.getInt("day", mDay);

				}
				LogUtility.log(getClass().toString(),
						"Creating date picker dialog with default value : " + mYear + "-" + mMonth + "-" + mDay);
				((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
				break;
		}

		// Recording the arguments here, not only at creation, makes results route with the
		// arguments of the latest showDialog call.
		setCurrentDialogId(id);
		setCurrentDialog(dialog);
		setCurrentDialogArgs(args);
		super.onPrepareDialog(id, dialog, args);
	}

	public ProgressDialog showProgressDialog(String title, String message, boolean indeterminate, boolean cancelable,
											 DialogInterface.OnKeyListener listener) {
		// Only one progress dialog exists at a time: if one is open it is returned unchanged with
		// its old title and message, and while finishing none is made, so the result may be null.
		if (progressDialog == null && !isFinishing()) {
			progressDialog = ProgressDialog.show(this, title, message, indeterminate, cancelable);
			if (listener != null) {
				progressDialog.setOnKeyListener(listener);
			}
		}
		return progressDialog;
	}

	public ProgressDialog showProgressDialog(String message, boolean indeterminate, boolean cancelable,
											 DialogInterface.OnKeyListener listener) {
		return showProgressDialog("", message, indeterminate, cancelable, listener);
	}

	public ProgressDialog showProgressDialog(String title, String message,
											 boolean indeterminate, boolean cancelable) {
		// This overload installs a key listener that consumes the search key and passes every
		// other key through.
		return showProgressDialog(title, message, indeterminate, cancelable,
				new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH) {
							// swallow the search key while the dialog is showing
							return true;
						}
						return false;
					}
				}
		);
	}

	public ProgressDialog showProgressDialog(String message, boolean indeterminate, boolean cancelable) {
		return showProgressDialog("", message, indeterminate, cancelable);
	}

	public ProgressDialog showProgressDialog() {
		// Default dialog: cancelable, indeterminate, with the please-wait text.
		return showProgressDialog(true, this.getString(R.string.MESSAGE_PLEASE_WAIT)); // set message as default in progressDialog
	}

	public ProgressDialog showProgressDialog(boolean cancelable, String message) {
		return showProgressDialog("", message, true, cancelable);
	}

	public void updateProgressDialog(final String message) {
		// Posting to the UI thread lets background threads call this; with no dialog open, a
		// non-cancelable one is created with the message.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.setMessage(message);
				} else {
					// create new one
					MasterActivity.this.showProgressDialog(false, message);
				}
			}
		});
	}

	public void hideProgressDialog() {
		// While finishing, the dialog is left for onDestroy to dismiss.
		if (!isFinishing() && progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected final void onPause() {
		// Unregistering first mirrors onResume, where registration comes before any early return,
		// so each pause removes exactly one registration.
		EventBus.getDefault().unregister(this);
		super.onPause();
		focused = false;
		onPauseSub();
	}

	protected void onPauseSub() {

	}

	@Override
	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public void dismissCurrentDialog() {
		if (getCurrentDialog() != null && getCurrentDialog().isShowing()) {
			// dismissDialog uses the recorded id, so this closes the dialog last created or
			// prepared through this class, and only while it is showing.
			dismissDialog(getCurrentDialogId());
		}
	}

	public void showOKDialog(String title, String message) {
		// The dialog is not kept anywhere; its OK button only closes it.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				}
		);
		dialog.show();
	}

	private void nullViewDrawablesRecursive(View view) {
		if (view != null) {
			try {
				// Leaf views fail this cast and the exception is swallowed, which ends the
				// recursion there; children are cleared before their parent.
				ViewGroup viewGroup = ((ViewGroup) view);
				int childCount = viewGroup.getChildCount();
				for (int index = 0; index < childCount; index++) {
					nullViewDrawablesRecursive(viewGroup.getChildAt(index));
				}
			} catch (Exception e) {
				// ignore
			}
			nullViewDrawable(view);
		}
	}

	private void nullViewDrawable(View view) {
		try {
			// Below JELLY_BEAN the deprecated setter is the one available.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackgroundDrawable(null);
			} else {
				view.setBackground(null);
			}
			// Image views also lose their image drawable; any exception is logged, not rethrown.
			if (view instanceof ImageView) {
				ImageView imageView = (ImageView) view;
				imageView.setImageDrawable(null);
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					view.setBackgroundDrawable(null);
				} else {
					imageView.setBackground(null);
				}
			}
		} catch (Exception e) {
			LogUtility.info(getClass().getSimpleName(), e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onSuccessResult(BaseResponse responseData, Object opType) {
	}

	@Override
	public void onFailureResult(ErrorCode errorvalue, Object opType) {
		// "600" marks a logged-out session
		if (errorvalue.getErrorCode().equals("600")) {
			// The session is treated as ended: crash reporting gets a log line and a recorded
			// exception, and loggedOutUser is told the logout did not come from another device.
			FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
			instance.log("MasterActivity :: onFailureResult :: LoggedOut:: ErrorDetail:: " + errorvalue.getErrorDetail());
			instance.recordException(new Exception("Upload Log exception"));
			loggedOutUser(false);
		}
	}

	public boolean isHideKeyboard() {
		return hideKeyboard;
	}

	public void setHideKeyboard(boolean hideKeyboard) {
		this.hideKeyboard = hideKeyboard;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		final View oldFocusedView = getCurrentFocus();
		View newFocusedView;
		final boolean handled = super.dispatchTouchEvent(ev);
		// Acts only when the focus before the touch was an EditText and keyboard hiding is on; the
		// event is always dispatched first and its result returned unchanged.
		if (oldFocusedView instanceof EditText && hideKeyboard) {
			newFocusedView = getCurrentFocus();
			if (newFocusedView == null) {
				return handled;
			}
			final View viewTmp = newFocusedView;
			int location[] = new int[2];
			viewTmp.getLocationOnScreen(location);
			// The raw screen point is shifted into the parent coordinates of the newly focused
			// view: with the view at screen x 300, left 40 and a touch at raw x 500, x is 240,
			// outside the view if it is narrower than 200.
			float x = ev.getRawX() + viewTmp.getLeft() - location[0];
			float y = ev.getRawY() + viewTmp.getTop() - location[1];
			LogUtility.debug("Activity", "Touch event " + ev.getRawX() + "," + ev.getRawY() + " " + x + "," + y +
					" rect " + viewTmp.getLeft() + "," + viewTmp.getTop() + "," + viewTmp.getRight() + "," + viewTmp.getBottom() + " coords " +
					location[0] + "," + location[1]);

			// Only lifting a finger outside the focused view's bounds closes the keyboard; touches
			// inside it, or other actions, leave it open.
			if (ev.getAction() == MotionEvent.ACTION_UP && (x < viewTmp.getLeft() || x >= viewTmp.getRight() || y < viewTmp.getTop() || y >= viewTmp.getBottom())) {
				closeKeyboard();
			}
		}
		return handled;
	}

	protected void closeKeyboard() {
		// With no focused view in the window there is no token, so nothing is hidden.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = this.getWindow().getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onBackPressed() {
		// Back never uses the default handling: the activity finishes, then the state utility is
		// also told.
		finish();
		ApplicationStateManagementUtility.finishActivity(this);
	}


	/**
	 * Store method invoked request code
	 */
	public void setRequestCode(int code) {
		// Read, then reset to 0, by SettingsOnClickListener when it opens the app settings.
		this.requestCode = code;
	}

	private void unbindDrawables(View view) {

		// Clearing the callback detaches the background drawable from this view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		// AdapterView is skipped because its removeAllViews throws UnsupportedOperationException,
		// so its children keep their drawable callbacks.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {

			ViewGroup viewGroup = (ViewGroup) view;

			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				unbindDrawables(viewGroup.getChildAt(i));
			}
			// Children are cleared first, depth first, and only then removed.
			viewGroup.removeAllViews();

		}


	}

	protected boolean actionAllowed() {
		// Returns false exactly when the connected-notification check, given this activity, fails.
		if (!RenvetoManager.isConnectedNotification(this)) {
			return false;
		}
		return true;
	}

	/**
	 * Default hooks for subclasses: no first navigation launch, no premium items and no top bar
	 * title.
	 */
	protected boolean isFirstNavigationLaunch() {
		return false;
	}

	public boolean isPremiumMenuItem(MenuItem item) {
		return false;
	}

	protected String getTopBarTitle() {
		return null;
	}

	/**
	 * Each abstract receiver hook is called from the matching receiver built in register.
	 */
	protected abstract void onNewReceiver(Context context, Intent intent);

	protected abstract void onUpdateReceiver(Context context, Intent intent);

	protected abstract void onNetworkReciever(boolean connectivityStatus);

	public void onUpdateReceiver(Bundle extras) {

	}

	protected abstract void onCallReciever(Context context, Intent intent);

	protected abstract void onCallCountReciever(Context context, Intent intent);

	protected abstract void onMsgCountReciever(Context context, Intent intent);

	protected abstract void onNewChatReciever(Context context, Intent intent);

	protected abstract void onBackupReciever(Context context, Intent intent);

	protected abstract void onChatStateReciever(Context context, Intent intent);

	protected abstract void onPresenceChangedReciever(Context context, Intent intent);

	protected abstract void onUpgradeReceiver(Context context, Intent intent);

	protected abstract void onGroupUpdateReciever(Context context, Intent intent);

	/**
	 * Called from the ConnectionEvent subscriber with its connected and authenticated flags.
	 */
	protected abstract void onConnectionEvent(boolean applicationConnected, boolean isAuthenticated);

	/**
	 * Called from the MessageUpdateEvent subscriber with the event's message.
	 */
	protected abstract void onReceiptReciever(RenvetoMessage renvetoMessage);

	protected void onListItemSelected(ListView listView, View view, int position, long id) {
	}

	/**
	 * Sticky events are delivered when the activity registers; removing this one keeps later
	 * registrations, here or in other activities, from getting it again.
	 */
	@Subscribe(sticky = true)
	public void onAuthErrorEvent(final AccountErrorEvent event) {
		if (event.getType().equals(AccountErrorEvent.Type.CONNECTION)) {

		}

		// remove the event after reading it
		EventBus.getDefault().removeStickyEvent(event);
	}

	@Subscribe(sticky = false)
	public void onConnectionEvent(final ConnectionEvent event) {
		onConnectionEvent(event.isConnected(), event.isAuthenticated());
	}

	@Subscribe(sticky = true)
	public void onMessageUpdateEvent(final MessageUpdateEvent event) {
		// The message goes to onReceiptReciever, then the sticky copy is removed so a later resume
		// does not deliver it again.
		onReceiptReciever(event.getRenvetoMessage());
		EventBus.getDefault().removeStickyEvent(event);
	}

	@Subscribe(sticky = false)
	public void onCallStateEvent(CallStateEvent event) {
		// Non-sticky, like the connection event, so a call state posted while this activity is
		// paused is not replayed on resume.
		onCallStateEvent(event.isCallInProcess());
	}

	protected abstract void onCallStateEvent(Boolean callInProcess);

	/**
	 * Pings the XMPP server without keeping the client alive
	 */
	private static class WeakRunnable implements Runnable {
		/**
		 * A weak reference, so the started thread does not keep the client reachable.
		 */
		private WeakReference<XmppClient> wXmppClinet;

		public WeakRunnable(XmppClient xmppClinet) {
			wXmppClinet = new WeakReference<XmppClient>(xmppClinet);
		}

		@Override
		public void run() {
			// If the client was collected before the thread ran, the ping is skipped.
			XmppClient xmppClinet = wXmppClinet.get();
			if (xmppClinet != null) {
				LogUtility.info("WeakRunnable", "XMPPTCPCONNECTION:: calling pingServerIfNecessary");
				xmppClinet.pingServerIfNecessary();
			}
		}
	}

	private void loggedOutUser(boolean loggedInOtherDevice) {

		// The connection is removed on every call; the flag and dialog only on the first, so
		// repeated logout signals do not stack dialogs.
		xmppClient.removeConnection();
		if (!DBAdapter.getInstance().isLoggedOut()) {
			DBAdapter.getInstance().setLoggedOut(true);
			ReloginListener reloginListener = new ReloginListener();
			// While finishing, no dialog is shown, but the stored flag makes a later onResume that
			// reaches its login checks show it.
			if (!isFinishing()) {
				AlertDialogAndNotificationUtility.showLoggedOutDialog(this, reloginListener, loggedInOtherDevice);
			}
		}
	}

	/**
	 * Opens the app settings on positive click, cancels on negative click
	 */
	private class SettingsOnClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (which == DialogInterface.BUTTON_POSITIVE) {
				Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				appSettings.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));

				// The code from setRequestCode is used once and then reset to 0.
				startActivityForResult(appSettings, requestCode);
				requestCode = 0;
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				// A negative click sets the result to cancelled and cancels the dialog; other
				// buttons do nothing.
				setResult(RESULT_CANCELED);
				dialog.cancel();
			}

		}

	}

	/**
	 * Click handler for the logged-out dialog
	 */
	private class ReloginListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any button opens the logged-out screen; the dialog itself is not dismissed here.
			Intent intent = new Intent(MasterActivity.this, LoggedOutActivity.class);
			startActivity(intent);

		}

	}

}
