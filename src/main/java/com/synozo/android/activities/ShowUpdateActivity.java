package com.synozo.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.synozo.android.BuildConfig;
import com.synozo.android.R;

/**
 * Shown once over the first screen after the app was updated (the SHOW_UPDATE_VIEW flag): tells
 * the user which new version now runs, and closes on OK.
 */
public class ShowUpdateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.show_update_message, "Localily", BuildConfig.VERSION_NAME))
				.setPositiveButton(R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}
