package com.synozo.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.synozo.android.R;

/**
 * Shows the notification settings of a single user, stored in shared
 * preferences named after that user.
 */
public class UserNotificationActivity extends QuickActionBarActivity
{
	/**
	 * Used as the name of the shared preferences file that holds this user's notification
	 * settings.
	 */
	private String userJid;

	@Override
	public void onCreateSub(Bundle savedInstanceState)
	{
		super.onCreateSub(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.pref_main_layout);
		setActionBarTitle(getString(R.string.title_activity_notification));
		if (getIntent() != null)
		{
			// If the intent has no "id" extra, userJid stays null, and that null is still put
			// under "user" below.
			userJid = (String) getIntent().getSerializableExtra("id");
		}

		Bundle prefarg = new Bundle();
		UserNotificationPreferenceFragment prefFrag;

		prefarg.putString("user", userJid);
		prefFrag = new UserNotificationPreferenceFragment();
		prefFrag.setArguments(prefarg);
		// Uses replace rather than add, so a fragment already in the container is swapped out
		// instead of stacked.
		getFragmentManager().beginTransaction().replace(R.id.notificationContainer, prefFrag).commit();
	}

	private void setupActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Returns whether the device has an extra-large screen.
	 */
	private static boolean isXLargeTablet(Context context)
	{
		// Masks out the size bits only. The >= comparison also counts any size constant above
		// XLARGE.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object value)
		{
			// Value must be non-null. bindPreferenceSummaryToValue passes "" as the default for
			// this reason.
			String stringValue = value.toString();

			if (preference instanceof ListPreference)
			{
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// Returns -1 when the stored value is not among the entry values, which clears the
				// summary.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else if (preference instanceof RingtonePreference)
			{
				// For ringtone preferences, look up the correct display value
				// using RingtoneManager.
				if (TextUtils.isEmpty(stringValue))
				{
					// Empty values correspond to 'silent' (no ringtone).
					preference.setSummary(R.string.pref_ringtone_silent);

				} else
				{
					Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

					if (ringtone == null)
					{
						// Clear the summary if there was a lookup error.
						preference.setSummary(null);
					} else
					{
						// Set the summary to reflect the new ringtone display
						// name.
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}

			} else
			{
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the new value be stored. Returning false would reject the
			// change.
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 *
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference, String shared)
	{
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				preference.getContext().getSharedPreferences(shared, Context.MODE_PRIVATE).getString(preference.getKey(), ""));
	}

	/**
	 * This method stops fragment injection in malicious applications. Make sure
	 * to deny any unknown fragments here.
	 */
	protected boolean isValidFragment(String fragmentName)
	{
		// Only these two fragment class names are accepted; any other name returns false.
		return PreferenceFragment.class.getName().equals(fragmentName) || UserNotificationPreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * This fragment shows the notification preferences of the user passed in
	 * the "user" argument.
	 */
	public static class UserNotificationPreferenceFragment extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			String userJid;

			super.onCreate(savedInstanceState);
			Bundle b = getArguments();
			// Arguments must have been set before this runs; the activity always sets them. A
			// missing key falls back to "" as the preferences name.
			if (b.containsKey("user"))
			{
				userJid = b.getString("user");
			} else
			{
				userJid = "";
			}

			// Use shared preferences unique to user
			getPreferenceManager().setSharedPreferencesName(userJid);

			// The preferences file name must be set before the XML is inflated, so the inflated
			// preferences read and write the per-user file.
			addPreferencesFromResource(R.xml.pref_user_notification);
			setHasOptionsMenu(true);

			// Bind the summaries of the ringtone and light preferences to
			// their values. When their values change, their summaries are
			// updated to reflect the new value.
			bindPreferenceSummaryToValue(this.findPreference(getString(R.string.user_notifications_new_message_ringtone)), userJid);
			// Both keys must exist in pref_user_notification, because findPreference's result is
			// used without a null check.
			bindPreferenceSummaryToValue(this.findPreference(getString(R.string.user_notifications_new_message_light)), userJid);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			int id = item.getItemId();
			if (id == android.R.id.home)
			{
				getActivity().finish();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void setActionBarTitle(String title)
	{
		((TextView) findViewById(R.id.titleText)).setText(title);
		((Button) findViewById(R.id.rightButton)).setVisibility(View.INVISIBLE);
		// INVISIBLE rather than GONE keeps the button space in the layout, so the title does not
		// shift.
		findViewById(R.id.rightButtonParent).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onNewReceiver(Context context, Intent intent)
	{ //Do nothing

	}

	@Override
	protected void onUpdateReceiver(Context context, Intent intent)
	{ //Do nothing

	}
}
