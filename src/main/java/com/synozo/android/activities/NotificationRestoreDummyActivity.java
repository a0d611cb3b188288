package com.synozo.android.activities;

import android.app.Activity;
import android.os.Bundle;

import com.synozo.android.utils.LogUtility;

/**
 * An empty activity that finishes as soon as it is created.
 */
public class NotificationRestoreDummyActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Finishing immediately
		LogUtility.info(getClass().toString(), "Notification restoration activity launched, finishing immediately");
		finish();
	}
}
