/*
 * Drives the backup settings screen: a preference fragment lets the user pick a Google account and
 * start a Drive backup, and shows the time and size of the last backup. A tap on the backup row
 * runs chooseAccount, then getResultsFromApi checks Play services, account, connection and storage
 * permission, then MakeRequestTask lists the user's folder in the Drive appDataFolder, and
 * backupDatabase hands the account and credential to BackupService. Broadcasts arriving in
 * onBackupReciever then drive progress, failure and retry dialogs, and summary updates. Activity
 * results and permission results come back keyed by the request codes below. The account name and
 * last backup time persist as key-value rows in DBAdapter.
 */
package com.synozo.android.activities;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.synozo.android.R;
import com.synozo.android.beans.KeyValuePair;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.services.BackupService;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jxmpp.util.XmppStringUtils;

public class BackupSettingsActivity extends SettingsMasterActivity {

    /**
     * Analytics event key, logged once per screen creation in onCreateSub.
     */
    private final static String ANALYTICS_SETTINGS_BACKUP = "settigns_backup";

    /**
     * Key of the account preference row; the picker results also write the chosen account under
     * this key in the fragment's SharedPreferences, in addition to the DBAdapter row.
     */
    public static final String PREF_ACCOUNT_NAME = "pref_backup_google_accounts";
    /**
     * Request codes for startActivityForResult and permission requests; each case in the
     * fragment's switch statements matches exactly one of them, so the values must stay distinct.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 1000;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    public static final int REQUEST_AUTHORIZATION = 1001;
    public static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    public static final int REQUEST_RESOLVE_ERROR = 1005;
    private static final int REQUEST_GOOGLE_PLAY_SERVICE_UPDATE = 1006;
    private static final int REQUEST_GOOGLE_NEW_CHOOSE_ACCOUNT = 1007;
    public static final int REQUEST_PERMISSION_GET_ACCOUNTS_SHOW = 1008;

    /**
     * Keys of the DBAdapter key-value rows read and written by the static accessors at the end of
     * the class.
     */
    private static final String GOOGLE_DRIVE_ACCOUNT_NAME="ACCOUNT_NAME";
    private static final String  GOOGLE_DRIVE_LAST_BACKUP_DATE = "LAST_BACKUP_DATE";

    private final static String TAG = BackupSettingsActivity.class.getCanonicalName();

    /**
     * Drive scopes for the OAuth credential; the appdata scope is what lets MakeRequestTask query
     * the appDataFolder space.
     */
    public static final String[] SCOPES = {DriveScopes.DRIVE_FILE,DriveScopes.DRIVE_APPDATA};

    /**
     * Created in onCreateSub; the result, permission and broadcast handlers all call through it,
     * so they rely on onCreateSub having run first.
     */
    private BackupPreferenceFragment fragment;

    public enum BackupTYPE {
        TEXT,
        IMAGES,
        VIDEOS
    }

    public enum BackupSystem {
        NONE, CLOUD, GOOGLE_DRIVE
    }
    /**
     * Every result goes to the fragment, whose switch on the request code decides what happens
     * next; super is not called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        fragment.onActivityResult(requestCode,resultCode,data);
    }
    @Override
    protected void onBackupReciever(Context context, Intent intent) {
        // The update action only restarts the progress display; the failed action chooses between
        // a quota message, a retry dialog and the generic failure text.
        if (intent.getAction().equals("com.synozo.backup.update")) {
           fragment.updateProgress();
        } else if(intent.getAction().equals("com.synozo.backup.failed")) {
            String reason = null;
            // Example: an intent with storageQuotaExceeded = 403 and reason "storageQuotaExceeded"
            // gets the quota text formatted with an empty argument; any other code leaves reason
            // null, so backupFailed shows the generic failure string.
            if(intent.hasExtra("storageQuotaExceeded")) {
                int code = intent.getIntExtra("storageQuotaExceeded", 0);
                String expReason = intent.getStringExtra("reason");
                intent.getStringExtra("BACKUP_FILE_SIZE");
                if (code == 403 && expReason.equals("storageQuotaExceeded")) {
                    reason = String.format(getString(R.string.quota_exceeded_text),"");
                }
            } else if(intent.hasExtra("BACKUP_RETRY_ACTION")) {
                fragment.backupRetry();
                return;
            }
            fragment.backupFailed(reason);
        } else if(intent.hasExtra("RESTORE")) {
            fragment.setLastBackupDetails();
        } else if (intent.hasExtra("backup_size")) {
            long size = intent.getLongExtra("backup_size",0);
            fragment.setLastBackupDetails(size);
        }
    }

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        // The layout must be set before the transaction, because the fragment is placed into
        // R.id.notificationContainer from that layout.
        setContentView(R.layout.pref_backup_main_layout);
        String title = getString(R.string.title_activity_backup);
        RenvetoManager.addEvent(this, ANALYTICS_SETTINGS_BACKUP);
        fragment = new BackupPreferenceFragment();
        setActionBarTitle(title);
        // replace rather than add keeps a single fragment in the container; the commit is
        // asynchronous, so the fragment's onCreate runs after this method returns.
        getFragmentManager().beginTransaction().replace(R.id.notificationContainer, fragment).commit();
    }

    /**
     * Owns the account and backup flow; the GoogleApiClient callback interfaces are implemented
     * with empty bodies.
     */
    public static class BackupPreferenceFragment extends PreferenceFragment implements GoogleApiClient.OnConnectionFailedListener,
    GoogleApiClient.ConnectionCallbacks{

        /**
         * Built at the end of onCreate; its selected account is set from the stored name or a
         * picker result, and it is passed both to MakeRequestTask and to BackupService.
         */
        private GoogleAccountCredential mCredential;
        /**
         * One dialog reference at a time; hideProgressDialog dismisses it and resets it to null.
         */
        private ProgressDialog progressDialog;
        private boolean mResolvingError = false;
        /**
         * Loaded from DBAdapter in onCreate and replaced by the account row's change listener;
         * BackupService receives this value in backupDatabase.
         */
        private String accountName;

        private static final String dbFolderTitle = "db_backup";
        private static final String imageFolderTitle = "image_backup";
        private static final String videoFolderTitle = "video_backup";
        private static final String audioFolderTitle = "audio_backup";
        private static final String DIALOG_ERROR = "dialog_error";
        /**
         * Local part of the logged-in user's JID, e.g. "user@host/res" gives "user".
         */
        private String backupFolderTitle;
        private RenvetoPreference preferenceAccountList;
        private RenvetoBackupPreference backupPreference;
        private CharSequence summary;
        private DriveFolder dbBackupFolder;
        private DriveFile mfile;
        private boolean backup = false;
        private final ResultCallback<DriveResource.MetadataResult> metadataCallback = new ResultCallback<DriveResource.MetadataResult>() {
            @Override
            public void onResult( DriveResource.MetadataResult result) {
                if (!result.getStatus().isSuccess()) {
                    LogUtility.error(TAG,"Problem while trying to fetch metadata");
                    return;
                }
                Metadata metadata = result.getMetadata();
                LogUtility.error(TAG,"Metadata successfully fetched. Title: " + metadata.getTitle() );
                LogUtility.error(TAG,"Metadata successfully fetched. metadata: " + metadata);
            }
        };
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Each case matches a request code started by this fragment; results with other codes
            // fall through and are ignored.
            switch (requestCode) {
                case REQUEST_GOOGLE_PLAY_SERVICES:
                    // After Play services are fixed, the whole check chain runs again from the
                    // start.
                    if (resultCode == RESULT_OK) {
                        getResultsFromApi();
                    }
                    break;
                case REQUEST_AUTHORIZATION:
                    // Consent was granted for the Drive scopes, so the backup starts directly
                    // without repeating the folder query.
                    if (resultCode == RESULT_OK) {
                        backupDatabase();
                    }
                    break;
                case REQUEST_ACCOUNT_PICKER:
                    if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                        // This local shadows the field; the account goes to SharedPreferences,
                        // DBAdapter and the credential, and the rerun of getResultsFromApi now
                        // gets past the account check.
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            SharedPreferences settings = getPreferenceManager().getSharedPreferences();
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString(BackupSettingsActivity.PREF_ACCOUNT_NAME, accountName);
                            editor.apply();
                            setAccountName(accountName);
                            mCredential.setSelectedAccountName(accountName);
                            getResultsFromApi();
                        }
                    }
                    break;
                case REQUEST_GOOGLE_NEW_CHOOSE_ACCOUNT:
                    // An account picked from the account row is stored and shown as the summary,
                    // but no backup is started.
                    if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.hasExtra(AccountManager.KEY_ACCOUNT_NAME)) {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            SharedPreferences settings = getPreferenceManager().getSharedPreferences();
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString(BackupSettingsActivity.PREF_ACCOUNT_NAME, accountName);
                            editor.apply();
                            setAccountName(accountName);
                            preferenceAccountList.setSummary(accountName);
                        }
                    }
                    break;
                case REQUEST_RESOLVE_ERROR:
                    // On failure the field is cleared; on success the summary listener is re-bound
                    // and the name stored.
                    if(resultCode != BackupSettingsActivity.RESULT_OK) {
                        accountName = null;
                    } else {
                        SettingsMasterActivity.sBindPreferenceSummaryToValueListener.onPreferenceChange(preferenceAccountList, accountName);
                        setAccountName(accountName);
                    }
                    break;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // grantResults can be empty when the request is interrupted, so each case checks the
            // length before reading the first entry.
            switch (requestCode) {
                case REQUEST_PERMISSION_GET_ACCOUNTS:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Account access granted, so the check chain resumes where it stopped.
                        getResultsFromApi();
                    }
                    break;
                case REQUEST_PERMISSION_GET_ACCOUNTS_SHOW:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The picker opens only on grant; a denial leaves the row unchanged.
                        openGoogleAccountList();
                    }
                    break;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be inflated before any findPreference call below returns a row.
            addPreferencesFromResource(R.xml.pref_backup_settings);
            backupFolderTitle = XmppStringUtils.parseLocalpart(ApplicationStateData.getInstance().getLogin().getUserJid());
            preferenceAccountList = (RenvetoPreference) getPreferenceManager().findPreference(PREF_ACCOUNT_NAME);
            accountName = getAccountName();
            backupPreference = (RenvetoBackupPreference) getPreferenceManager().findPreference(getString(R.string.pref_backup_summary));
            if (backupPreference != null) {
                backupPreference.setExternalListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        backup = true;
                        chooseAccount(REQUEST_ACCOUNT_PICKER);
                        return true;
                    }
                });
            }
            // While a restore runs, the row shows the restoring state instead of the last backup
            // details.
            if(DBAdapter.getInstance().isRestoreServiceRunning()) {
                backupPreference.setSummary("");
                backupPreference.restoringBackup();
            } else {
                setLastBackupDetails();
            }
            if (accountName != null) {
                SettingsMasterActivity.sBindPreferenceSummaryToValueListener.onPreferenceChange(preferenceAccountList, accountName);
            }
            preferenceAccountList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Keeps the field, the credential and the DBAdapter row in step with the
                    // chosen value, then refreshes the summary.
                    accountName = newValue.toString();
                    mCredential.setSelectedAccountName(accountName);
                    setAccountName(accountName);
                    SettingsMasterActivity.sBindPreferenceSummaryToValueListener.onPreferenceChange(preferenceAccountList, accountName);
                    return true;
                }
            });
            preferenceAccountList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returning true consumes the click, so the row's default handling does not
                    // run.
                    openGoogleAccountList();
                    return true;
                }
            });
            SettingsMasterActivity.bindPreferenceSummaryToValue(findPreference("pref_backup_over_options"));
            // The credential is built last; the listeners that use it only fire after onCreate has
            // returned.
            mCredential = GoogleAccountCredential
                    .usingOAuth2(getActivity(), Arrays.asList(BackupSettingsActivity.SCOPES))
                    .setBackOff(new ExponentialBackOff());
        }

        /**
         * Left empty; nothing here reacts to connection events.
         */
        @Override
        public void onConnected( Bundle bundle) {

        }

        @Override
        public void onConnectionSuspended(int i) {

        }


        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

        }

        /**
         * Runs one Drive files.list query off the main thread; the result only decides between
         * success, which starts the backup, and failure, which goes through onCancelled.
         */
        private class MakeRequestTask extends AsyncTask<Void, Void, FileList> {
            private Drive mDriveService = null;
            private Exception mLastError = null;

            public MakeRequestTask(GoogleAccountCredential credential) {
                // The Drive client is built on the calling thread with the Android HTTP transport
                // and the Jackson JSON factory.
                HttpTransport transport = AndroidHttp.newCompatibleTransport();
                JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
                mDriveService = new com.google.api.services.drive.Drive.Builder
                        (transport, jsonFactory, credential).setApplicationName("Localily").build();
            }

            /**
             * Background task to call Drive API.
             * @param params no parameters needed for this task.
             */
            @Override
            protected FileList doInBackground(Void... params) {
                try {
                    return getDataFromApi();
                } catch (Exception e) {
                    LogUtility.error(TAG,"Exception ",e);
                    // The error is stored and the task cancelled, so AsyncTask calls onCancelled
                    // instead of onPostExecute.
                    mLastError = e;
                    cancel(true);
                    return null;
                }
            }

            private FileList getDataFromApi() throws IOException {
                String folderTitle = XmppStringUtils.parseLocalpart(ApplicationStateData.getInstance().getLogin().getUserJid());
                // Example: for local part "user" the query matches folders named 'user' whose
                // parent is appDataFolder, searched only in the appDataFolder space.
                String folderQuery = "name = '"+folderTitle+"' and  'appDataFolder' in parents and mimeType = 'application/vnd.google-apps.folder'";
                return mDriveService.files().list()
                        .setQ(folderQuery)
                        .setSpaces("appDataFolder")
                        .execute();
            }


            @Override
            protected void onPreExecute() {
                // Shows the authenticating dialog on the main thread before the query starts.
                showProgressDialog();
            }

            @Override
            protected void onPostExecute(FileList output) {
                hideProgressDialog();
                // The fragment may have been detached while the query ran; without an activity the
                // backup is not started.
                if (getActivity() == null) {
                    return;
                }
                // The returned list is not examined; any successful query, even one that finds no
                // folder, leads to the backup.
                backupDatabase();
            }

            @Override
            protected void onCancelled() {
                hideProgressDialog();
                if (mLastError != null) {
                    if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                        showGooglePlayServicesAvailabilityErrorDialog(
                                ((GooglePlayServicesAvailabilityIOException) mLastError)
                                        .getConnectionStatusCode());
                    } else if (mLastError instanceof UserRecoverableAuthIOException) {
                        // A consent screen is started; its result returns as
                        // REQUEST_AUTHORIZATION, which starts the backup.
                        startActivityForResult(
                                ((UserRecoverableAuthIOException) mLastError).getIntent(),
                                BackupSettingsActivity.REQUEST_AUTHORIZATION);
                    } else {
                        String error = getString(R.string.drive_connection_error);
                        AlertDialogAndNotificationUtility.showToastMessage(getActivity(),error);
                    }
                } else {
                    AlertDialogAndNotificationUtility.showToastMessage(getActivity(),"Request cancelled.");
                }
            }

            void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

                // The dialog's result comes back as REQUEST_GOOGLE_PLAY_SERVICES, which reruns the
                // check chain.
                Dialog dialog = apiAvailability.getErrorDialog(getActivity(), connectionStatusCode, BackupSettingsActivity.REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        }
        /**
         * The stored date is a millisecond timestamp string parsed with Long.parseLong; with no
         * stored date both the time and the size show the unavailable text.
         */
        private void setLastBackupDetails() {
            if(backupPreference != null) {
                String lastBackup = getLastBackup();
                // The size comes from RenvetoManager, not from DBAdapter.
                double size = RenvetoManager.getBackupSize();
                if(lastBackup != null && !lastBackup.isEmpty()) {
                    Date date = new Date(Long.parseLong(lastBackup));
                    summary = DateTimeUtility.formatCustomDateMap(date, getActivity());
                    summary = String.format(getString(R.string.last_backup_time_size), summary, RenvetoManager.getFileSizeText(size));
                } else {
                    summary = String.format(getString(R.string.last_backup_time_size), getString(R.string.unavailable), getString(R.string.unavailable));
                }
                backupPreference.setSummary(summary);
            }
        }

        /**
         * Called when a backup reports its size: the time shown is now, and the progress display
         * is finished.
         */
        private void setLastBackupDetails(double size) {
            if(backupPreference != null) {
                Date date = new Date(System.currentTimeMillis());
                summary = DateTimeUtility.formatCustomDateMap(date, getActivity());
                summary = String.format(getString(R.string.last_backup_time_size), summary, RenvetoManager.getFileSizeText(size));
                backupPreference.setSummary(summary);
                backupPreference.finishProgress();
            }
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up navigation starts SettingsActivity explicitly, then consumes the event.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        /**
         * Assigns the new dialog to the shared field; the key listener is set only when one is
         * given.
         */
        public ProgressDialog showProgressDialog( String title, String message, boolean indeterminate, boolean cancelable, DialogInterface.OnKeyListener keyListener) {
            progressDialog = ProgressDialog.show(getActivity(), title, message, indeterminate, cancelable);
            if (keyListener != null) {
                progressDialog.setOnKeyListener(keyListener);
            }
            return progressDialog;
        }

        public ProgressDialog showProgressDialog() {
            // Default dialog: empty title, authenticating message.
            return showProgressDialog("", getString(R.string.MESSAGE_AUTHENTICATING));
        }

        public ProgressDialog showProgressDialog(String title, String message) {
            // Indeterminate and not cancelable; the key listener consumes only the search key, and
            // all other keys go on to the dialog as normal.
            return showProgressDialog(title, message, true, false, new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH);
                }
            });
        }

        public void hideProgressDialog() {
            if (progressDialog != null) {
                // The dialog is dismissed only while the activity is alive and not finishing;
                // otherwise the reference is kept.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
        public void updateProgress() {
            backupPreference.startProgress();
        }

        public void backupFailed(String msg) {
            // Progress ends before the dialog opens; a null message selects the generic failure
            // text.
            backupPreference.finishProgress();
            String content;
            if(msg != null) {
                content = msg;
            } else {
                content = getString(R.string.backing_up_failed);
            }
            AlertDialogAndNotificationUtility.showOKDialog(getActivity(),content);
        }
        public void backupRetry() {
            backupPreference.finishProgress();
            // One listener serves both buttons; only the positive button restarts the backup, and
            // cancel just closes the dialog.
            RetryOnClickListener retryOnClickListener = new RetryOnClickListener();
            String content = getString(R.string.backup_media_error);
            AlertDialogAndNotificationUtility.showDialog(getActivity(),content,getString(R.string.permission_retry),getString(R.string.cancel),null,retryOnClickListener,retryOnClickListener,null);
        }
        private class RetryOnClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    backupDatabase();
                }
            }
        }
        /**
         * Marks the backup as in progress in ApplicationStateData, starts BackupService with the
         * current account and credential, and switches the row to its progress display. The dialog
         * is shown and hidden within this same main-thread call.
         */
        public void backupDatabase() {
            showProgressDialog(getString(R.string.backing_up_message_title),getString(R.string.backing_up_message_summary));
            ApplicationStateData.getInstance().setBackupInProgress(true);
            BackupService.startActionBackup(getActivity(),accountName,mCredential);
            backupPreference.startBackupProgress();
            hideProgressDialog();
        }

        /**
         * The checks run in a fixed order: Play services, then account, then connectivity, then
         * storage permission, and only then the Drive call. When RenvetoManager reports no
         * connection, nothing happens and no message is shown.
         */
        private void getResultsFromApi() {
            // Each branch stops the chain; the flow resumes only through a later activity or
            // permission result.
            if (!isGooglePlayServicesAvailable(getActivity())) {
                acquireGooglePlayServices(getActivity());
            } else if (mCredential.getSelectedAccountName() == null) {
                chooseAccount(REQUEST_ACCOUNT_PICKER);
            } else if (RenvetoManager.isConnectedNotification(getActivity())) {
                if(!ImageUtility.checkSelfPermission(getActivity())) {
                    // Request code 114 is the one the activity's onRequestPermissionsResult
                    // handles, and it resumes this chain on a grant.
                    RenvetoManager.showStoragePermissions(getActivity(), 2, 114, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The positive button opens this app's system settings page, so
                                // the user can grant storage access there.
                                i.setData(Uri.parse("package:"+getActivity().getPackageName()));
                                startActivityForResult(i,0);
                            } else if(which == DialogInterface.BUTTON_NEGATIVE) {
                                dialog.cancel();
                            }
                        }
                    });
                } else {
                    new MakeRequestTask(mCredential).execute();
                }
            }
        }

        public static boolean isGooglePlayServicesAvailable(Activity activity) {
            // True only when the availability check returns SUCCESS.
            final int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
            return isAvailable == ConnectionResult.SUCCESS;
        }

        public static void acquireGooglePlayServices(Activity activity) {
            final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            final int status = apiAvailability.isGooglePlayServicesAvailable(activity);
            // Only user-resolvable errors show a toast; any other status shows nothing, and the
            // check chain stops.
            if (apiAvailability.isUserResolvableError(status)) {
               String errMsg = String.valueOf(status);
               // Example: status 2, update required, shows the update text; any other resolvable
               // status shows its numeric code, such as "3".
               if(status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                   errMsg = activity.getString(R.string.backup_error_service_update_required);
               }
               AlertDialogAndNotificationUtility.showToastMessage(activity,errMsg);
            }
        }

        /**
         * result is the request code given to the picker, so the caller chooses how the picked
         * account is handled.
         */
        private void chooseAccount(int result) {
            if (hasPermissions(getActivity(),Manifest.permission.GET_ACCOUNTS)) {
                String accountName = getAccountName();
                // A stored account still on the device skips the picker entirely and goes straight
                // to the API checks.
                if (accountName != null) {
                    mCredential.setSelectedAccountName(accountName);
                }
                // Needs both a stored name and a credential that accepted it.
                if (accountName != null && mCredential.getSelectedAccountName() != null) {
                    getResultsFromApi();
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 the platform picker is used, limited to the "com.google"
                        // account type; older versions use the credential's own picker intent.
                        startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null),result);
                    } else {
                        startActivityForResult(
                                mCredential.newChooseAccountIntent(), result);
                    }
                }
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},BackupSettingsActivity.REQUEST_PERMISSION_GET_ACCOUNTS);
                } else {
                    requestPermissions(getActivity(),
                            "This app needs to access your Google account (via Contacts).",
                            BackupSettingsActivity.REQUEST_PERMISSION_GET_ACCOUNTS,
                            Manifest.permission.GET_ACCOUNTS);
                }
            }
        }

        public static boolean hasPermissions(Context context, String... permissions) {
            // Below API 23 permissions are granted at install time, so this returns true there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }
            // All listed permissions must be granted; an empty list returns true.
            for (String permission : permissions) {
                boolean hasPermission = (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
                if (!hasPermission) {
                    return false;
                }
            }
            return true;
        }
        public static void requestPermissions(Object object, String rationale,
                                              int requestCode, String... perms) {
            ActivityCompat.requestPermissions((Activity) object,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    REQUEST_PERMISSION_GET_ACCOUNTS);
        }

        /**
         * Like chooseAccount but always shows the picker, and the result is handled as
         * REQUEST_GOOGLE_NEW_CHOOSE_ACCOUNT, which stores the account without starting a backup.
         */
        private void openGoogleAccountList() {
            if (hasPermissions(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null),REQUEST_GOOGLE_NEW_CHOOSE_ACCOUNT);
                } else {
                    startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_GOOGLE_NEW_CHOOSE_ACCOUNT);
                }
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The separate code sends the grant back to openGoogleAccountList rather than
                    // to the check chain.
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},BackupSettingsActivity.REQUEST_PERMISSION_GET_ACCOUNTS_SHOW);
                } else {
                    requestPermissions(getActivity(),
                            "This app needs to access your Google account (via Contacts).",
                            BackupSettingsActivity.REQUEST_PERMISSION_GET_ACCOUNTS_SHOW,
                            Manifest.permission.GET_ACCOUNTS);
                }
            }
        }
    }
    /**
     * Returns the value of the first matching row, or null when no account has been stored.
     */
    public static String getAccountName() {
        String name = null;
        List<KeyValuePair> infos = DBAdapter.getInstance().getKeyValuePairs(new String[]{GOOGLE_DRIVE_ACCOUNT_NAME});
        if(infos.size() > 0) {
            name = infos.get(0).getValue();
        }
        return name;
    }

    /**
     * replace overwrites any earlier row with the same key, so only one account name is kept.
     */
    public static void setAccountName(String name) {
        KeyValuePair info = new KeyValuePair(GOOGLE_DRIVE_ACCOUNT_NAME,name);
        DBAdapter.getInstance().replace(info);
    }
    /**
     * Returns the stored timestamp string, or null when no backup has been recorded.
     */
    public static String getLastBackup() {
        String date = null;
        List<KeyValuePair> infos = DBAdapter.getInstance().getKeyValuePairs(new String[]{GOOGLE_DRIVE_LAST_BACKUP_DATE});
        if(infos.size() > 0) {
            date = infos.get(0).getValue();
        }
        return date;
    }

    /**
     * Like setAccountName, this keeps only one last-backup row.
     */
    public static void setLastBackup(String date) {
        KeyValuePair info = new KeyValuePair(GOOGLE_DRIVE_LAST_BACKUP_DATE,date);
        DBAdapter.getInstance().replace(info);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 114 is the storage permission request made in getResultsFromApi; a grant resumes
            // that chain from the start.
            case 114:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   fragment.getResultsFromApi();
                }
        }
    }
}
