/*
 * Hosts a PreferenceFragment that builds its list in code. For each index it pairs a title from
 * TITLES with an activity class from SCREENS and attaches an Intent, so tapping the entry starts
 * that activity through the standard preference click handling. Entries appear in array order.
 */
package com.synozo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.synozo.android.R;

/**
 * The settings hub: one entry per settings screen, each opening its activity.
 */
public class SettingsActivity extends SettingsMasterActivity {

	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.pref_main_layout);
		setActionBarTitle(getString(R.string.settings));
		// Uses replace rather than add, so running onCreateSub again leaves a single settings
		// fragment in the container.
		getFragmentManager().beginTransaction().replace(R.id.notificationContainer, new SettingsPreferenceFragment()).commit();
	}

	@SuppressWarnings("deprecation")
	public static class SettingsPreferenceFragment extends PreferenceFragment {

		/**
		 * Parallel to SCREENS: entry i uses TITLES[i] and SCREENS[i], so both arrays must keep the
		 * same order and length, and a shorter SCREENS would throw inside the loop.
		 */
		private static final int[] TITLES = {R.string.title_prefs_account, R.string.title_activity_change_number,
				R.string.title_activity_change_email, R.string.title_activity_change_password,
				R.string.prefs_headers_account_delete, R.string.prefs_headers_account_privacy,
				R.string.pref_account_privacy_blocked_title, R.string.title_prefs_chat_settings,
				R.string.title_activity_notification, R.string.title_activity_backup, R.string.prefs_headers_post,
				R.string.title_prefs_about};
		private static final Class<?>[] SCREENS = {AccountSettingsActivity.class, ChangeNumberActivity.class,
				ChangeEmailActivity.class, ChangePasswordActivity.class, DeleteAccountActivity.class,
				AccountPrivacySettingsActivity.class, BlockedContactsActivity.class, ChatSettingsActivity.class,
				NotificationActivity.class, BackupSettingsActivity.class, PostSettingsActivity.class, AboutActivity.class};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
			for (int i = 0; i < TITLES.length; i++) {
				Preference preference = new Preference(getActivity());
				preference.setTitle(TITLES[i]);
				preference.setIntent(new Intent(getActivity(), SCREENS[i]));
				screen.addPreference(preference);
			}
			setPreferenceScreen(screen);
		}
	}
}
