/*
 * Implements a settings fragment that reports preference clicks to its host activity through the
 * Callback interface. Every tree click is forwarded with its screen and preference before default
 * handling. onPreferenceClick turns a preference key into an integer code for the host.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public class RenvetoPreferenceFragment extends PreferenceFragment implements
		Preference.OnPreferenceClickListener {

    /** Containing activity must implement this interface to listen to primary and secondary settings. */
    public interface Callback {

        void onNestedPreferenceSelected(PreferenceScreen preferenceScreen, Preference preference);

		void onNestedPreferenceSelected(int key);
    }

	private static final String NESTED_KEY_PRIMARY = "NESTED_KEY1";
	private static final String NESTED_KEY_SECONDARY = "NESTED_KEY1";
	private static final String MEDIA_AUTO_DOWNLOAD_KEY = "prefs_headers_media_auto_download";
	private static final String CHAT_SETTING_KEY = "chat_setting";
	
    private Callback mCallback;

	@Override
	public void onAttach(Activity activity) {
		// Attaching to a host that does not implement Callback throws, so mCallback is set before
		// any click handler can run.
		super.onAttach(activity);
		if (activity instanceof Callback) {
			mCallback = (Callback) activity;
		} else {
			throw new IllegalStateException("Owner must implement Callback interface");
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// The callback runs before the default handling, which may open a nested screen.
		mCallback.onNestedPreferenceSelected(preferenceScreen, preference);
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

    @Override
    public boolean onPreferenceClick(Preference preference) {
		// 1 is the code for chat_setting and any unmatched key; only the media auto-download key
		// maps to 11.
		int key = 1;
    	switch (preference.getKey()) {
			case MEDIA_AUTO_DOWNLOAD_KEY:
				key = 11;
				break;

			case CHAT_SETTING_KEY:
            default:
            break;
        }

		mCallback.onNestedPreferenceSelected(key);

        // Returning false leaves the click unconsumed, so default preference handling still runs.
        return false;
    }

}
