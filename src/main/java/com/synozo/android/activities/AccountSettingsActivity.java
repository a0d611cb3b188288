/*
 * Hosts the account preference screen. onCreateSub records an analytics event, titles the bar and
 * places the nested preference fragment in the container. That fragment builds its screen from the
 * account preferences XML and routes the home button back to the main settings activity.
 */
package com.synozo.android.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.synozo.android.R;

public class AccountSettingsActivity extends SettingsMasterActivity {
	//-------------------------------------------------------------------------------------------------------------------------------------------
	//	CONSTANTS AND VARIABLES
    private static final String ANALYTICS_SETTINGS_ACCOUNT = "settings_account";

	//-------------------------------------------------------------------------------------------------------------------------------------------
	//	ACTIVITY METHIDS
	@Override
	public void onCreateSub(Bundle savedInstanceState){
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.pref_main_layout);

		//	Init
		String preferenceName 	= getString(R.string.title_prefs_account);
        // The event is recorded each time this method runs, so a recreated activity logs it again.
        RenvetoManager.addEvent(this, ANALYTICS_SETTINGS_ACCOUNT);
		Fragment prefFragment = new AccountSettingsPreferenceFragment();

		//	Set UI
		setActionBarTitle(preferenceName);
		// commit schedules the transaction instead of running it at once, so the fragment is not
		// yet attached when this method returns.
		getFragmentManager().beginTransaction().replace(R.id.notificationContainer, prefFragment).commit();
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------
	//	CLASSES
	@SuppressWarnings("deprecation")
	public static class AccountSettingsPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_account_settings);
			setHasOptionsMenu(true);
		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			// Returning true marks home as handled, and any other item goes to the default
			// handling.
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
}
