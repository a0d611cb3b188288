/*
 * Shows the post settings screen: on creation it records an analytics event, sets the action bar
 * title and puts a preference fragment into the layout's container. The fragment builds its
 * preferences from XML. It reads the last stored home location from the database on create and
 * again on every resume. Clicking the saved-location preference uses that value: with no location
 * stored, a yes/cancel dialog leads to the map viewer; otherwise the stored location is handed to
 * the map viewer under the key "returnedMedia". The up button opens the general settings screen.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.synozo.android.R;
import com.synozo.android.beans.PostHomeLocation;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;

import java.util.HashMap;

public class PostSettingsActivity extends SettingsMasterActivity {

    /**
     * Event key sent each time this screen is created, through addEvent in onCreateSub.
     */
    private static final String ANALYTICS_SETTINGS_POST = "settings_post";

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.pref_main_layout);
        String titleText = getString(R.string.prefs_headers_post);

        RenvetoManager.addEvent(this, ANALYTICS_SETTINGS_POST);

        PostSettingsPreferenceFragment preferenceFragment = new PostSettingsPreferenceFragment();

        setActionBarTitle(titleText);
        // replace swaps out any fragment already in the container, so the container holds only the
        // fragment built on this call.
        getFragmentManager().beginTransaction().replace(R.id.notificationContainer, preferenceFragment).commit();
    }

    @Override
    public void onResumeSub() {

    }

    /**
     * Static nested so the framework can re-create the fragment without an enclosing activity
     * instance.
     */
    public static class PostSettingsPreferenceFragment extends PreferenceFragment {

        /**
         * Null means no home location is stored. It is reloaded in onResume, so after returning
         * from the map viewer the click handler sees a newly saved location.
         */
        private PostHomeLocation postHomeLocation;
        private ProgressDialog dialog;
        private Preference savedLocaitonPreference, setLocationPreference;


        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_post_settings);

            savedLocaitonPreference = findPreference("pref_post_home_locaiton");
            savedLocaitonPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // No stored location: ask first, and open the map viewer empty only if the
                    // user agrees.
                    if (postHomeLocation == null) {
                        OnSetLocationListener listener = new OnSetLocationListener();
                        AlertDialogAndNotificationUtility.showDialog(getActivity(), getString(R.string.pref_home_location_confirm_message),
                                getString(R.string.textYes), getString(R.string.cancel), null, listener, listener, null);
                    } else {
                        // A location exists: pass it to the viewer in the data map so the viewer
                        // can show it.
                        HashMap<String, Object> dataHashMap = new HashMap<>();
                        dataHashMap.put("returnedMedia", postHomeLocation);

                        ApplicationStateManagementUtility.launchActivity(getActivity(), HomeLocationMapViewerActivity.class, dataHashMap);
                    }
                    // Returning false marks the click as not consumed, so the preference's default
                    // click handling still runs.
                    return false;
                }
            });

            setLocationPreference = findPreference("pref_post_set_home_locaiton");

            // The click listener reads this field when a click happens, so loading it after the
            // listener is attached is enough.
            postHomeLocation = DBAdapter.getInstance().getLastHomeLocation();

            setHasOptionsMenu(true);
        }

        @Override
        public void onResume() {
            super.onResume();
            postHomeLocation = DBAdapter.getInstance().getLastHomeLocation();
            // Once a location exists the summary is blanked; nothing here sets it back.
            if (postHomeLocation != null)
                savedLocaitonPreference.setSummary("");
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            final int id = item.getItemId();
            // The up button starts SettingsActivity with a new intent instead of finishing this
            // screen.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Launches the map viewer only when the dialog closed with a confirmation; a cancel does
         * nothing.
         */
        private class OnDialogCloseListener implements CustomDialogPreference.CustomDialgCallback {

            @Override
            public void onDialogClosed(boolean isConfirmed) {
                if (isConfirmed) {
                    ApplicationStateManagementUtility.launchActivity(getActivity(), HomeLocationMapViewerActivity.class);
                }
            }
        }

        /**
         * Receives the button clicks of the confirmation dialog. Yes opens the map viewer without
         * location data; cancel does nothing, and closing the dialog is left to the dialog.
         */
        private class OnSetLocationListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ApplicationStateManagementUtility.launchActivity(getActivity(), HomeLocationMapViewerActivity.class);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        }
    }
}
