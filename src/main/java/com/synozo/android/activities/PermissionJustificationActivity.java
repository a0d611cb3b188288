/*
 * Explains why a permission is needed and offers two ways out. Skip, back and the left button all
 * finish with RESULT_CANCELED. The second button either returns RESULT_OK so the caller can ask
 * again, or opens this app's system settings page. An intent action of ACTION_RETRY picks the
 * retry mode. Optional extras give the button labels, the reason text and a critical flag. All of
 * these are read only when the intent carries an action, and the layout's defaults show otherwise.
 * The receiver callbacks required by the base class do nothing here.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.synozo.android.R;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.generic.MasterActivity;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.views.custom.RenvetoTextView;

public class PermissionJustificationActivity extends MasterActivity
{
	public static final int CAPTURE_PERMISSION_REQUEST_CODE = 9;
	public static final int REQUEST_CODE_APPLICATION_DETAILS_SETTINGS = 10;
	public static final String SKIP_BUTTON_TEXT = "SKIP_BUTTON_TEXT";
	public static final String SETTINGS_BUTTON_TEXT = "SETTINGS_BUTTON_TEXT";
	public static final String REASON_TEXT = "REASON_TEXT";
	public static final String CRITICAL = "CRITICAL";
	public static final String ACTION_RETRY = "ACTION_RETRY";
	public static final String ACTION_SETTINGS = "ACTION_SETTINGS";
	public static final int REQUEST_CODE_CAMERA = 1;
	public static final int REQUEST_CODE_GALLERY = 2;
	public static final int REQUEST_CODE_LOCATION = 3;
	public static final int REQUEST_CODE_AUDIO = 4;
	public static final int REQUEST_CODE_CONTACTS = 5;
	public static final int REQUEST_CODE_DOWNLOAD = 6;
	public static final int REQUEST_CODE_VIDEO = 7;
	public static final int REQUEST_CODE_CALL_PHONE = 7;


	private RenvetoTextView justificationText;

	private Button skipButton;
	private Button settingsButton;

	private View rootView;

	private String skipButtonText;
	private String settingsButtonText;
	private boolean retry;
	private String reasonText;
	private boolean critical;

	public PermissionJustificationActivity()
	{
		super(false);
	}

	@Override
	public void onCreateSub(Bundle savedInstanceState)
	{
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.activity_permission_justification);

		// Reset first so that an intent without an action always means settings mode.
		retry = false;

		Intent intent = getIntent();
		// No action means no extras are read, even if some are present.
		if (intent.getAction() != null)
		{
			retry = intent.getAction().equals(ACTION_RETRY);

			if (intent.hasExtra(SKIP_BUTTON_TEXT))
			{
				skipButtonText = intent.getStringExtra(SKIP_BUTTON_TEXT);
			}

			if (intent.hasExtra(SETTINGS_BUTTON_TEXT))
			{
				settingsButtonText = intent.getStringExtra(SETTINGS_BUTTON_TEXT);
			}

			if (intent.hasExtra(REASON_TEXT))
			{
				reasonText = intent.getStringExtra(REASON_TEXT);
			}

			if (intent.hasExtra(CRITICAL))
			{
				critical = intent.getBooleanExtra(CRITICAL, false);
			}
		}

		initViews();
	}

	private void initViews()
	{
		rootView = findViewById(R.id.mainLayout);
		justificationText = (RenvetoTextView) findViewById(R.id.txtJustification);
		skipButton = (Button) findViewById(R.id.btnSkip);
		settingsButton = (Button) findViewById(R.id.btnSettings);

		// Apply texts passed in the intent

		if (skipButtonText != null)
		{
			skipButton.setText(skipButtonText);
		}

		// Label priority: explicit settings text, then the retry string in retry mode, otherwise
		// the layout's own label.
		if (settingsButtonText != null)
		{
			settingsButton.setText(settingsButtonText);
		}
		else if (retry)
		{
			settingsButton.setText(R.string.permission_retry);
		}

		if (reasonText != null)
		{
			justificationText.setText(reasonText);
		}
	}

	public void OnSkip(View view)
	{
		onBackNavigation();
	}

	public void OnSettings(View view)
	{
		// Retry mode hands control back with RESULT_OK. Settings mode opens system settings and
		// finishes without setting a result, so the caller receives the default RESULT_CANCELED.
		if (retry)
		{
			setResult(RESULT_OK);
			ApplicationStateManagementUtility.finishActivity(this);
		}
		else
		{
			ShowSettings();
			finish();
		}
	}

	/**
	 * Shared cancel path for skip, back and the left button.
	 */
	public void onBackNavigation()
	{
		setResult(RESULT_CANCELED);
		ApplicationStateManagementUtility.finishActivity(this);
	}

	public void leftButtonEvent(View view)
	{
		onBackNavigation();
	}

	@Override
	public void onBackPressed()
	{
		onBackNavigation();
	}

	private void ShowSettings()
	{
		// The "package:" URI opens the details page for this app's own package.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
		startActivity(intent);
	}

	@Override
	protected void onUpdateReceiver(Context context, Intent intent)
	{

	}

	@Override
	protected void onNewReceiver(Context context, Intent intent)
	{

	}

	@Override
	protected void onUpgradeReceiver(Context context, Intent intent)
	{

	}

	@Override
	protected void onNetworkReciever(boolean active)
	{

	}

	@Override
	protected void onCallReciever(Context c, Intent i)
	{

	}

	@Override
	protected void onCallCountReciever(Context c, Intent i)
	{

	}

	@Override
	protected void onCallStateEvent(Boolean action)
	{

	}

	@Override
	protected void onMsgCountReciever(Context c, Intent i)
	{

	}

	@Override
	protected void onChatStateReciever(Context c, Intent i)
	{

	}

	@Override
	protected void onPresenceChangedReciever(Context c, Intent i)
	{

	}

	@Override
	protected void onGroupUpdateReciever(Context c, Intent i)
	{

	}

	@Override
	protected void onNewChatReciever(Context context, Intent intent)
	{

	}

	@Override
	protected void onReceiptReciever(RenvetoMessage msg)
	{

	}

	@Override
	protected void onConnectionEvent(boolean isConnected, boolean isAuthenticated)
	{

	}

	@Override
	protected void onBackupReciever(Context context, Intent intent)
	{

	}
}
