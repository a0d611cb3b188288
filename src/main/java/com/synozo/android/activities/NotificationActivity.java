/*
 * Shows the notification settings. onCreateSub sets the layout and title, logs an analytics event
 * and places NotificationPreferenceFragment in notificationContainer. The fragment loads
 * pref_notification and binds the summaries of the ringtone and light preferences for messages and
 * groups. Its reset entry removes every key on the screen from the default SharedPreferences,
 * writes the XML defaults back, binds the summaries again and refreshes the two vibrate
 * checkboxes.
 */
package com.synozo.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synozo.android.R;

public class NotificationActivity extends SettingsMasterActivity {
	private static final String ANALYTICS_SETTINGS_NOTIFICATION = "settings_notifications";

	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.pref_main_layout);
		String title = getString(R.string.title_activity_notification);

		// Setting action bar title
		setActionBarTitle(title);

		RenvetoManager.addEvent(this, ANALYTICS_SETTINGS_NOTIFICATION);
		android.app.FragmentManager fragmentManager = getFragmentManager();
        android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        NotificationPreferenceFragment notificationPreferenceFragment = new NotificationPreferenceFragment();
        // commit() schedules the transaction rather than running it at once.
        transaction.replace(R.id.notificationContainer, notificationPreferenceFragment).commit();

	}

	@Override
	public void setActionBarTitle(String title) {
		TextView textview = (TextView) findViewById(R.id.titleText);
		textview.setText(title);
		Button rightButton = (Button) findViewById(R.id.rightButton);
		// INVISIBLE hides the right button but keeps its space in the title bar, and the same is
		// done to its parent.
		rightButton.setVisibility(View.INVISIBLE);
		findViewById(R.id.rightButtonParent).setVisibility(View.INVISIBLE);
	}

	/**
	 * Static so the framework can recreate the fragment without an activity instance.
	 */
	public static class NotificationPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_notification);
			// Needed for onOptionsItemSelected to receive the home item.
			setHasOptionsMenu(true);

			// Bind the summaries of the ringtone and light preferences
			// to their values.
			bindPreferenceSummaryToValue(findPreference(getString(R.string.notifications_new_message_ringtone)));
			bindPreferenceSummaryToValue(findPreference(getString(R.string.notifications_new_message_light)));
			bindPreferenceSummaryToValue(findPreference(getString(R.string.group_notifications_new_message_ringtone)));
			bindPreferenceSummaryToValue(findPreference(getString(R.string.group_notifications_new_message_light)));

			// Reset to default button Listener. 
			Preference resetToDefaultPreference = findPreference(getString(R.string.notifications_reset_to_default));
			// The reset runs in a fixed order: remove the stored keys, write the defaults back,
			// then refresh what is on screen from the new values.
			resetToDefaultPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					CheckBoxPreference messageVibrate = (CheckBoxPreference) findPreference(getString(R.string.notifications_new_message_vibrate));

					CheckBoxPreference groupMessageVibrate = (CheckBoxPreference) findPreference(getString(R.string.group_notifications_new_message_vibrate));

					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

					SharedPreferences.Editor editor = sharedPreferences.edit();
					// Only the keys of the preferences on this screen are removed. apply() updates
					// the in-memory values at once, so the defaults below are written over them.
					removePreferenceKeys(getPreferenceScreen(), editor);
					editor.apply();

					// With readAgain set to true, defaults are applied even if they were applied
					// before, and every key removed above gets its XML default back.
					PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_notification, true);

					// Bound again so the summaries show the restored values.
					bindPreferenceSummaryToValue(findPreference(getString(R.string.notifications_new_message_ringtone)));
					bindPreferenceSummaryToValue(findPreference(getString(R.string.notifications_new_message_light)));
					bindPreferenceSummaryToValue(findPreference(getString(R.string.group_notifications_new_message_ringtone)));
					bindPreferenceSummaryToValue(findPreference(getString(R.string.group_notifications_new_message_light)));

					// The checkbox is set from the stored value; true is the fallback when the key
					// is missing.
					messageVibrate.setChecked(sharedPreferences.getBoolean(messageVibrate.getKey(), true));

					groupMessageVibrate.setChecked(sharedPreferences.getBoolean(groupMessageVibrate.getKey(), true));

					// Returning true marks the click as handled.
					return true;
				}
			});

		}

		/**
		 * Descends into nested groups and removes only the keys of leaf preferences; a group's own
		 * key is not removed, and entries without a key are skipped.
		 */
		private void removePreferenceKeys(PreferenceGroup group, SharedPreferences.Editor editor) {
			for (int i = 0; i < group.getPreferenceCount(); i++) {
				Preference child = group.getPreference(i);
				if (child instanceof PreferenceGroup) {
					removePreferenceKeys((PreferenceGroup) child, editor);
				} else if (child.getKey() != null) {
					editor.remove(child.getKey());
				}
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				// Home closes the screen, back to the one that opened it.
				getActivity().finish();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}


}
