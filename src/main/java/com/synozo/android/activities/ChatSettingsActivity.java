/*
 * Shows chat settings by placing ChatSettingsPreferenceFragment into the notificationContainer of
 * pref_main_layout, after recording an analytics event and setting the title. The fragment loads
 * its preferences from pref_chat_settings, binds the summaries of the three media-download
 * preferences, and sends the home button back to SettingsActivity.
 */
package com.synozo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.synozo.android.R;

public class ChatSettingsActivity extends SettingsMasterActivity {

    private static final String ANALYTICS_SETTINGS_CHAT = "settings_chatsettings";

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        this.setContentView(R.layout.pref_main_layout);

        String title = getString(R.string.title_prefs_chat_settings);
        RenvetoManager.addEvent(this, ANALYTICS_SETTINGS_CHAT);

        ChatSettingsPreferenceFragment chatSettingsPreferenceFragment = new ChatSettingsPreferenceFragment();
        this.setActionBarTitle(title);
        // Using replace rather than add leaves a single fragment in the container even if this
        // runs again.
        this.getFragmentManager().beginTransaction()
                .replace(R.id.notificationContainer, chatSettingsPreferenceFragment)
                .commit();

    }

    public static class ChatSettingsPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_chat_settings);
            setHasOptionsMenu(true);

            // bind the img, audio, video preference summary to its summary value
            bindPreferenceSummaryToValue(findPreference("pref_media_download_images_options"));
            bindPreferenceSummaryToValue(findPreference("pref_media_download_audios_options"));
            bindPreferenceSummaryToValue(findPreference("pref_media_download_videos_options"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Home explicitly starts SettingsActivity and returns true to consume the event;
                // any other item falls through to the default handling.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

}
