/*
 * Lets the user enter the PIN sent to a phone number and reacts to the server's replies. The
 * number arrives inside a map extra and is handed to VerifyPinActivityHolder, which owns the views
 * and receives this activity as both its server-response and action-bar listener. A
 * UserPinResponse records registration state 4, initialises the app, starts a category sync whose
 * reply comes back into the same callback, and opens the profile screen; error code 600 also opens
 * the profile screen, while other errors show a failure dialog.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.UserPinResponse;
import com.renveto.posting.clientapi.beans.response.CategoryListResponse;
import com.synozo.android.R;
import com.synozo.android.adpaters.CustomActionBar;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.generic.MasterActivity;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.views.holders.VerifyPinActivityHolder;

import java.util.HashMap;

public class VerifyPinActivity extends MasterActivity implements HandleServerResponse, CustomActionBar
{
	private VerifyPinActivityHolder verifyPinActivityHolder;
	private String number;

	public VerifyPinActivity()
	{
		super(false);
		// Defaults to an empty string so the holder gets a non-null number when the intent lacks
		// the map or its NUMBER key.
		number = "";
	}

	@Override
	public void onCreateSub(Bundle savedInstanceState)
	{
		super.onCreateSub(savedInstanceState);

		setContentView(R.layout.verify_pin);
		Intent intent = getIntent();
		if (intent != null)
		{
			Object object = intent.getSerializableExtra("id");

			if (object != null)
			{
				// The unchecked cast assumes the id extra is a HashMap of strings; any other
				// serializable type throws ClassCastException here.
				HashMap<String, String> hashMap = (HashMap<String, String>) object;
				if (hashMap.containsKey("NUMBER"))
				{
					number = hashMap.get("NUMBER");
				}
			}
		}

		// Called after setContentView because setActionBarTitle looks up titleText in the inflated
		// layout.
		setActionBarTitle();
		verifyPinActivityHolder = new VerifyPinActivityHolder(this, number);
		verifyPinActivityHolder.setListeners(this, this);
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
			// The raw touch is shifted into the field's parent coordinates; only an ACTION_UP
			// landing outside the field's bounds hides the keyboard.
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

		// Three kinds of reply share this callback: the category list from the sync started below,
		// the PIN confirmation, and anything else, which is taken as a resend and only shows a
		// toast.
		if (resultData instanceof CategoryListResponse)
		{

			CategoryListResponse categoryListResponse = (CategoryListResponse) resultData;
			RenvetoManager.saveCategoryList(categoryListResponse);
		} else if (resultData instanceof UserPinResponse)
		{

			verifyPinActivityHolder.completeServerProgress();
			ApplicationStateData.getInstance().setLastRegistrationState(4);
			RenvetoManager.initializeApp(this);

			// Passing this activity as the listener routes the resulting CategoryListResponse back
			// into the first branch above.
			RenvetoManager.SyncPostCategories(this, this);

			verifyPinActivityHolder.hideOverlay();
			ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, ProfileInfoActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
		} else
		{
			AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, this.getText(R.string.RESEND_PIN).toString());
		}

	}

	@Override
	public void onFailureResult(ErrorCode errorCode, Object optionalData)
	{
		LogUtility.error_crash(TAG, errorCode.getErrorDetail().toString());
		// Code 600 leads to the profile screen like a success, but unlike the UserPinResponse path
		// it sets no registration state and skips initialisation and the category sync.
		if (errorCode.getErrorCode().equals("600"))
		{
			verifyPinActivityHolder.completeServerProgress();
			ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, ProfileInfoActivity.class, ApplicationStateManagementUtility.START_ANIMATION);
		} else
		{
			RenvetoManager.showFailureDialog(this, errorCode);
			verifyPinActivityHolder.completeServerProgress();
		}
	}

	@Override
	public void setActionBarTitle()
	{
		TextView titleTextView = (TextView) findViewById(R.id.titleText);
		titleTextView.setText(getString(R.string.title_activity_VERIFY_PIN));
	}

	@Override
	public void rightButtonEvent(View v)
	{
	}

	public void titleButtonEvent(View v)
	{
	}

	@Override
	public void leftButtonEvent(View v)
	{
		// Back leads to the phone-number screen, and this activity is also finished explicitly.
		ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, VerifyPhoneNumberActivity.class,
				ApplicationStateManagementUtility.FINISH_ANIMATION);
		this.finish();

	}

	/**
	 * None of the broadcast or connection hooks from MasterActivity are used here; this and each
	 * following receiver override is empty.
	 */
	@Override
	protected void onNewReceiver(Context context, Intent intent)
	{
	}

	@Override
	protected void onUpdateReceiver(Context context, Intent intent)
	{
	}

	@Override
	protected void onNewChatReciever(Context context, Intent intent)
	{
	}

	@Override
	protected void onChatStateReciever(Context context, Intent intent)
	{
	}

	@Override
	protected void onMsgCountReciever(Context context, Intent intent)
	{
	}

	@Override
	protected void onUpgradeReceiver(Context context, Intent intent)
	{
	}

	@Override
	protected void onCallCountReciever(Context context, Intent intent)
	{
	}

	@Override
	protected void onGroupUpdateReciever(Context context, Intent intent)
	{
	}

	@Override
	protected void onPresenceChangedReciever(Context context, Intent intent)
	{
	}

	@Override
	protected void onCallReciever(Context context, Intent intent)
	{
	}

	@Override
	protected void onCallStateEvent(Boolean callState)
	{
	}

	@Override
	protected void onNetworkReciever(boolean connected)
	{
	}

	@Override
	protected void onConnectionEvent(boolean connected, boolean authenticated)
	{
	}

	@Override
	protected void onReceiptReciever(RenvetoMessage msg)
	{
	}


	@Override
	protected void onBackupReciever(Context context, Intent intent)
	{
	}


}
