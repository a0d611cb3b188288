/*
 * Drives the phone-number step of registration: it records the number on the shared login, saves
 * that login locally and posts a verification request whose reply returns through onSuccessResult
 * or onFailureResult. The launch intent's action decides whether later navigation goes to restore
 * and whether the panel starts hidden. After a successful reply, or when skip is tapped, routing
 * depends on the login's names: missing names lead to the profile screen, otherwise to restore or
 * to local posting after starting the XMPP service. A touch override hides the keyboard when a tap
 * ends outside a focused text field.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.bal.VerifyPhoneBAL;
import com.synozo.android.beans.Login;
import com.synozo.android.beans.Profile;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.LogUtility;

public class VerifyPhoneNumberActivity extends AppCompatActivity implements HandleServerResponse
{

	// Constants
	private static final String ANALYTICS_VERIFY_PHONE_NUMBER = "verify_phone_number";

	// Models
	private ApplicationStateData applicationStateData;
	/**
	 * Set only when the launch action is ACTION_RESTORE_BACKUP; both navigation paths then pick
	 * RestoreActivity instead of starting the service and opening LocalPostingActivity.
	 */
	private boolean launchRestore = false;

	public static final int APP_REQUEST_CODE = 99;

	/**
	 * Remembered by the private processNumber so that onSuccessResult can save it in a new local
	 * profile; it stays null if only the static overload is used.
	 */
	private String phoneNumberString;

	// UI Plugins
	private View mPanel;
	private Button verifyNumberButton;
	private ProgressDialog progressDialog;
	private TextView skipButton;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void processNumber(String number, String OTP)
	{
		// The indeterminate, non-cancelable dialog is shown before the request is sent so that
		// either reply callback can dismiss it.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.MESSAGE_PLEASE_WAIT), true, false);
		phoneNumberString = number;
		processNumber(number, OTP, this, this);
	}

	/**
	 * Usable without an instance: it changes the login held by the ApplicationStateData singleton
	 * in place, and the reply goes to l rather than to this activity. A null OTP leaves the
	 * login's previous setAccountKitId value untouched.
	 */
	public static void processNumber(String number, String OTP, Context context, HandleServerResponse l)
	{

		ApplicationStateData state = ApplicationStateData.getInstance();
		Login newLogin = state.getLogin();
		state.getLogin().setPhoneNumber(number);
		if (OTP != null)
		{
			newLogin.setAccountKitId(OTP);
		}

		// The login is written locally before the request is posted, so it is saved even if the
		// server later rejects the number.
		DBAdapter.getInstance().insertLocalUser(newLogin);
		VerifyPhoneBAL verifyPhoneBAL = new VerifyPhoneBAL(context, l);
		verifyPhoneBAL.postServerRequest(number, OTP);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_phone_number_layout);
		applicationStateData = ApplicationStateData.getInstance();
		mPanel = findViewById(R.id.mLayout);

		verifyNumberButton = (Button) findViewById(R.id.auth_button);
		skipButton = (TextView) findViewById(R.id.btnSkip);

		// Only these two action strings are recognised; any other action, or none, leaves the
		// panel visible and launchRestore false.
		if (getIntent() != null && getIntent().getAction() != null)
		{
			if ("ACTION_RESTORE_BACKUP".equals(getIntent().getAction()))
			{
				launchRestore = true;
			} else if ("ACTION_VERIFY_SUCCESS".equals(getIntent().getAction()))
			{
				mPanel.setVisibility(View.GONE);
			}
		}

		verifyNumberButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				verifyNumber();
			}

		});

		skipButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Login login = applicationStateData.getLogin();
				// Only when both names are null does skipping lead to profile entry; a single set
				// name is enough to go straight on to restore or posting.
				if (login.getFirstName() == null && login.getLastName() == null)
				{
					Bundle params = new Bundle();
					params.putBoolean("failure", false);
					RenvetoManager.addEvent(VerifyPhoneNumberActivity.this, ANALYTICS_VERIFY_PHONE_NUMBER, params);
					applicationStateData.setLastRegistrationState(4);
					ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(VerifyPhoneNumberActivity.this,
							ProfileInfoActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
				} else
				{
					Class<?> activityClass = null;
					if (launchRestore)
					{
						activityClass = RestoreActivity.class;
					} else
					{
						//Start connector
						RenvetoManager.startXmppService(getApplicationContext());
						activityClass = LocalPostingActivity.class;
					}
					ApplicationStateManagementUtility.launchActivityAndCloseEverything(VerifyPhoneNumberActivity.this, activityClass,
							ApplicationStateManagementUtility.DEFAULT_ANIMATION);
				}
			}
		});
	}

	private void verifyNumber()
	{
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{

		View view = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(ev);

		if (view instanceof EditText)
		{
			View w = getCurrentFocus();
			int[] scrcoords = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Shifts the raw screen touch into the same coordinates as the field's left, top,
			// right and bottom; for example, a field with left 20 at screen x 50 touched at raw x
			// 40 gives x = 40 + 20 - 50 = 10, which is left of 20 and so outside.
			float x = ev.getRawX() + w.getLeft() - scrcoords[0];
			float y = ev.getRawY() + w.getTop() - scrcoords[1];

			LogUtility.debug("Activity", "Touch event " + ev.getRawX() + "," + ev.getRawY() + " " + x + "," + y + " rect " + w.getLeft() + "," + w
					.getTop() + "," + w.getRight() + "," + w.getBottom() + " coords " + scrcoords[0] + "," + scrcoords[1]);

			// Hide the keyboard when the touch ends outside the focused field
			if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y >= w.getBottom()))
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		}

		return ret;
	}

	@Override
	public void onSuccessResult(BaseResponse resultData, Object optionalData)
	{
		if (progressDialog != null) if (!this.isFinishing())
		{
			progressDialog.dismiss();
		}

		Login login = applicationStateData.getLogin();

		Profile profile = new Profile();
		profile.setPhoneNumber(phoneNumberString);
		DBAdapter.getInstance().insertLocalProfile(profile);

		// Unlike the skip path, this checks only the first name, treats a missing login the same
		// way, and lets a restore launch bypass profile entry; the other branch records
		// registration state 3 instead of 4.
		if (!launchRestore && (login == null || login.getFirstName() == null))
		{
			Bundle params = new Bundle();
			params.putBoolean("failure", false);
			RenvetoManager.addEvent(this, ANALYTICS_VERIFY_PHONE_NUMBER, params);
			applicationStateData.setLastRegistrationState(4);
			ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(VerifyPhoneNumberActivity.this, ProfileInfoActivity.class,
					ApplicationStateManagementUtility.DEFAULT_ANIMATION);
		} else
		{
			applicationStateData.setLastRegistrationState(3);
			Class<?> activityClass = null;
			if (launchRestore)
			{
				activityClass = RestoreActivity.class;
			} else
			{
				//StartConnector
				RenvetoManager.startXmppService(getApplicationContext());
				activityClass = LocalPostingActivity.class;
			}
			ApplicationStateManagementUtility.launchActivityAndCloseEverything(this, activityClass, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
		}
	}

	@Override
	public void onFailureResult(ErrorCode errorCode, Object optionalData)
	{
		if (progressDialog != null) if (!this.isFinishing())
		{
			progressDialog.dismiss();
		}

		// The code is compared as a string; on 204 the too-many-registrations message is shown and
		// the panel made visible again, and every other code goes to the generic failure dialog.
		if (errorCode.getErrorCode().equals("204"))
		{
			AlertDialogAndNotificationUtility.showOKDialog(VerifyPhoneNumberActivity.this, getString(R.string.too_many_registration));
			mPanel.setVisibility(View.VISIBLE);
		} else
		{
			RenvetoManager.showFailureDialog(this, errorCode);
		}

	}

}
