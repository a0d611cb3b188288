/*
 * Settings screen support: a screen that plays a start transition when it is created and sets its
 * own action-bar title, plus static helpers that keep a preference's summary in step with its
 * stored value and recolor a preference title. bindPreferenceSummaryToValue installs the shared
 * listener and then calls it once with the value read from the default SharedPreferences. That
 * first call makes the summary correct before the user changes anything.
 */
package com.synozo.android.activities;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.TextView;

import com.synozo.android.R;

public class SettingsMasterActivity extends QuickActionBarActivity
{
	@Override
	public void onCreateSub(Bundle bundle)
	{
		super.onCreateSub(bundle);

		// Called after the base creation, so the start_enter and start_exit animations replace the
		// default transition for this screen.
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
	}

	@Override
	public void setActionBarTitle(String title) 
	{
		// The base call receives this class's simple name, not the argument; the visible title
		// text is then set from the argument on the next line.
		super.setActionBarTitle(SettingsMasterActivity.class.getSimpleName());

		((TextView)findViewById(R.id.titleText)).setText(title);
		
		Button right = (Button)findViewById(R.id.rightButton);
		setRightButton(right);
		findViewById(R.id.rightButtonParent);
	}
	
	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	public static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object value)
		{
			// value must be non-null here because toString is called on it without a check.
			String stringValue = value.toString();

			if (preference instanceof ListPreference)
			{
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 when the string is not one of the list's entry
				// values, and then the summary is cleared instead of indexing the entries array.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			}
			else
				if (preference instanceof RingtonePreference)
				{
					// For ringtone preferences, look up the correct display value
					// using RingtoneManager.
					if (TextUtils.isEmpty(stringValue))
					{
						// Empty values correspond to 'silent' (no ringtone).
						preference.setSummary(R.string.pref_ringtone_silent);

					}
					else
					{
						Ringtone ringtone = RingtoneManager.getRingtone(	preference.getContext()
																			,Uri.parse(stringValue));

						// getRingtone gives null for a URI it cannot resolve, and the summary is
						// then cleared.
						if (ringtone == null)
							preference.setSummary(null);
						else
						{
							String name = ringtone.getTitle(preference.getContext());
							preference.setSummary(name);
						}
					}
				}
				else
				{
					// Any other preference type shows the raw string value as its summary.
					preference.setSummary(stringValue);
				}
			// Always returning true lets every new value be stored; this listener only updates the
			// display and never rejects a change.
			return true;
		}
	};
	public static void bindPreferenceSummaryToValue(Preference preference)
	{
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// The stored string is read with an empty default, so an unset key goes through the
		// listener as empty: a ringtone preference shows silent, and a list preference finds no
		// index and clears its summary.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(	preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}
	
    public static void setColorPreferencesTitle(Preference  p, int color)  
    {
        CharSequence t = p.getTitle();

        // The whole title range is copied to a plain string, so the span below covers every
        // character from 0 to the length.
        CharSequence colorT = t.subSequence(0, t.length());
        String colortit = colorT.toString();
        Spannable s = new SpannableString(colortit);
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        p.setTitle(s);
    } 
}
