/*
 * Hosts the account-privacy preference screen. onCreateSub sets the settings layout, titles the
 * bar and swaps the nested preference fragment into the container. That fragment inflates its
 * preferences from XML, binds the clear-all-chats summary and turns on its options menu, so the
 * home button returns to the main settings activity.
 */
package com.synozo.android.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.synozo.android.R;

public class AccountPrivacySettingsActivity extends SettingsMasterActivity{

	//-----------------------------------------------------------------------
	//					  		 ACTIVITY METHIDS
	//-----------------------------------------------------------------------
	/**
	 * On Create 
	 */
	@Override
	public void onCreateSub(Bundle savedInstanceState){
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.pref_main_layout);
		
		//	Init
		String preferenceName 	= getString(R.string.prefs_headers_account_privacy);
		Fragment prefFragment 	= new AccountPrivacySettingsPreferenceFragment();
		
		//	Set UI
		setActionBarTitle(preferenceName);
		// replace, not add, leaves only this fragment in the container even if another was already
		// there.
		getFragmentManager().beginTransaction().replace(R.id.notificationContainer, prefFragment).commit();		
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------
	//	CLASSES
	@SuppressWarnings("deprecation")
	public static class AccountPrivacySettingsPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);	
			addPreferencesFromResource(R.xml.pref_account_privacy_settings);
			bindPreferenceSummaryToValue(findPreference("pref_account_privacy_clear_all_chats"));
			// Without this, the fragment's onOptionsItemSelected is not called for menu items.
			setHasOptionsMenu(true);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			// Home starts the settings activity and consumes the event, and other items fall
			// through to the default handling.
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
}
