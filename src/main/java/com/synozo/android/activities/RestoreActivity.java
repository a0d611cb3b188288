/*
 * Restores a user's backup from the Drive app folder. It first checks storage permission and the
 * network, then connects a GoogleApiClient and requests a Drive sync. A worker thread then finds
 * the folder titled with the local part of the user's JID, replaces the local database with the
 * downloaded one and unzips the thumbnail archive. If storage permission was granted, the media
 * archive is handed to BackupService to download in the background. Sizes kept in fields are
 * shared between the worker and updateNotification for progress, and every successful or skipped
 * path ends in restoreDone, which opens the next screen and finishes this one.
 */
package com.synozo.android.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.plus.Plus;
import com.synozo.android.R;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.PersistableDeviceInfo;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.db.DBHelper;
import com.synozo.android.services.BackupService;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.ZipUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jxmpp.util.XmppStringUtils;

/**
 * The activity is its own connection callback and failure listener. onConnected starts the sync
 * and restore, and onConnectionFailed starts the resolution whose result returns through
 * onActivityResult.
 */
public class RestoreActivity extends QuickActionBarActivity implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {
    private static final String ANALYTICS_BACKUP_RESTORE_START = "backup_restore_start";
    private static final String ANALYTICS_BACKUP_RESTORE_IN_BACKGROUND = "backup_restore_in_background";
    private static final String ANALYTICS_BACKUP_RESTORE_INIT = "backup_restore_init";
    private static final String ANALYTICS_BACKUP_RESTORE_SKIP = "backup_restore_skip";
    private static final String ANALYTICS_BACKUP_RESTORE = "backup_restore";
    private static final String ANALYTICS_BACKUP_NOT_FOUND = "backup_not_found";
    /**
     * REQUEST_RESTORE_BACKUP is the request code passed to RenvetoManager.showStoragePermissions,
     * and REQUEST_RESOLVE_REQUEST is the one used for startResolutionForResult in
     * onConnectionFailed.
     */
    private static final int REQUEST_RESTORE_BACKUP = 2;
    private static final int REQUEST_RESOLVE_REQUEST = 1005;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 114;
    private GoogleApiClient mGoogleApiClient;
    private View btnSkip, btnGoogleDriveRestore;
    private DriveFolder appFolder;
    /**
     * This worker runs every blocking await() query and download, and onDestroy interrupts it.
     */
    private Thread mediaThread;
    /**
     * These ids are filled by the worker. A non-null mediaThumbBackupFileId also ends the
     * thumbnail search loop early, and the ids keep their values across retries within the same
     * activity instance.
     */
    private DriveId mediaThumbBackupFileId, mediaBackupFileId;
    private DriveFile mediaBackupFile;
    private String accountName;
    /**
     * fileSize first takes the folder's reported size, is then overwritten with the sum of the
     * three file sizes, and is the denominator for every progress percentage.
     */
    private long fileSize, dbFileSize, thumbFileSize, mediaFileSize;
    private String backupFolderTitle;
    private TextView backupDateText, backupSizeText, instrucitonText;
    /**
     * This is cleared when storage permission is denied. After that, initRestore skips the
     * permission gate, media.zip is not handed to BackupService, and restoreDone opens
     * LocalPostingActivity instead of RestoreBackgroundActivity.
     */
    private  boolean downloadMedia = true;

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_RESTORE_BACKUP:
                // Any return from the permission screen retries without prompting again, whatever
                // the response code, so if permission is still missing the restore silently stops.
                initRestore(false);
                break;

            case REQUEST_RESOLVE_REQUEST:
                if (responseCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        // The chosen account is kept here for BackupService.startActionRestore and
                        // is also saved through BackupSettingsActivity.
                        accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        BackupSettingsActivity.setAccountName(accountName);
                    }
                    // The client reconnects only when it is idle, so a connect already under way
                    // is not restarted. The progress dialog is shown again because
                    // onConnectionFailed hid it.
                    if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                        showProgressDialog(getString(R.string.restore_notification_title),
                                getString(R.string.checking_backup), true, false);
                    }
                } else
                {
                    // When the user cancels the resolution, the client stays disconnected and the
                    // screen waits for another button press.
                    accountName = null;
                    hideProgressDialog();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setAllowed(false);
        setContentView(R.layout.activity_restore);
        initViews();
        RenvetoManager.addEvent(this, ANALYTICS_BACKUP_RESTORE);
    }

    private void initViews() {
        btnSkip = findViewById(R.id.btnSkip);
        btnGoogleDriveRestore = findViewById(R.id.btnGoogleDriveRestore);
        backupDateText = (TextView) findViewById(R.id.txtBackupDate);
        backupSizeText = (TextView) findViewById(R.id.txtBackupSize);

        // The skip confirmation uses one RestoreOnClickListener for both buttons, so one answer
        // retries the restore and the other leaves through restoreDone(false).
        btnSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RestoreOnClickListener restoreListener = new RestoreOnClickListener();

                AlertDialogAndNotificationUtility.showConfirmationDialog(RestoreActivity.this,
                        getString(R.string.backup_restore_skip_message), getString(R.string.restore),
                        getString(R.string.skip), restoreListener, restoreListener, "", false);
            }
        });

        btnGoogleDriveRestore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                initRestore();
            }
        });

        // The date and size come from the stored login's backup fields rather than from Drive, so
        // they are shown before any connection is made.
        backupDateText.setText(String.format(getString(R.string.last_backup),
                DateTimeUtility.formatCustomDateMap(applicationStateData.getLogin().getBackupDate())));

        backupSizeText.setText(String.format(getString(R.string.backup_size),
                RenvetoManager.getFileSizeText(applicationStateData.getLogin().getBackupSize())));
    }

    private void initRestore() {
        initRestore(true);
    }


    /**
     * This gate runs before authentication. Without storage permission it shows the permission
     * prompt when checkPermissions is true, or just returns when it is false, which is the case
     * used after coming back from the prompt's settings screen.
     */
    private void initRestore(boolean checkPermissions) {
        if (downloadMedia &&!ImageUtility.checkSelfPermission(this)){
            if (checkPermissions){
                RenvetoManager.showStoragePermissions(this, REQUEST_RESTORE_BACKUP, MY_PERMISSIONS_REQUEST_STORAGE,
                        settingsOnClickListener);
            }
            return;
        }
        // Without a network connection an OK dialog is shown and no client is built or connected.
        if (!RenvetoManager.isConnected(RestoreActivity.this)) {
            AlertDialogAndNotificationUtility.showOKDialog(RestoreActivity.this,
                    getString(R.string.no_networ_try_again));
            return;
        }
        RenvetoManager.addEvent(RestoreActivity.this, ANALYTICS_BACKUP_RESTORE_INIT);
        showProgressDialog(getString(R.string.restore_notification_title),
                getString(R.string.MESSAGE_AUTHENTICATING), true, false);

        // The progress dialog stays up until the sync fails, the connection is suspended or fails,
        // or the worker finishes.
        authorizeAccount();

    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE:
                // A denial still lets the restore go on without media. The initRestore call below
                // then passes the gate because downloadMedia is false.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    downloadMedia = true;
                    // Permission granted
                } else {
                    // Permission denied
                    downloadMedia = false;
                }

                initRestore();
                break;

            default:
                break;
        }
    }


    /**
     * The client is built once with the Drive and Plus APIs and the Drive file and app-folder
     * scopes. A client that is already connected is disconnected first, so connect() fires
     * onConnected again and starts a fresh restore. The method always returns true.
     */
    private boolean authorizeAccount() {
        if (mGoogleApiClient == null) {

            mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addApi(Plus.API)
                    .addScope(Drive.SCOPE_FILE).addScope(Drive.SCOPE_APPFOLDER).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        } else
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient.connect();
        return true;
    }

    @Override
    public void onConnected(Bundle accountInfo) {
        // The in-progress mark and the restore notification are set before the sync starts. They
        // are cleared on a sync failure, on the database-failure path, or at the end of the
        // worker's run.
        ApplicationStateData.getInstance().setBackupInProgress(true);
        BackupService.setRestoreNotification(this, getString(R.string.restoring_chat_messages));

        // Syncs with Drive before the folder and file queries run. On failure the dialog is
        // hidden, the notification removed and the in-progress mark cleared.
        Drive.DriveApi.requestSync(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {

            @Override
            public void onResult(Status status) {
                LogUtility.error(TAG, "requestSync: status: " + status);

                if (status.isSuccess()) {
                    restoreBackup();
                } else {
                    hideProgressDialog();
                    BackupService.removeNotification();
                    ApplicationStateData.getInstance().setBackupInProgress(false);
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspension only hides the dialog and does not reconnect.
        hideProgressDialog();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        hideProgressDialog();

        // When the result has a resolution, the system UI is started and its result comes back to
        // onActivityResult under REQUEST_RESOLVE_REQUEST. Without one, nothing follows the hidden
        // dialog, and a failed launch is ignored.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, REQUEST_RESOLVE_REQUEST);
            } catch (IntentSender.SendIntentException e) {
            }
        }
    }

    /**
     * The restore runs on a new thread because every Drive call in it uses a blocking await(),
     * which Google Play services does not allow on the main thread.
     */
    public void restoreBackup() {
        RenvetoManager.addEvent(RestoreActivity.this, ANALYTICS_BACKUP_RESTORE_START);

        mediaThread = new Thread(new Runnable() {

            @Override
            public void run() {

                appFolder = Drive.DriveApi.getAppFolder(mGoogleApiClient);

                // Querying for backup folder
                backupFolderTitle = XmppStringUtils.parseLocalpart(ApplicationStateData.getInstance().getLogin().getUserJid());

                Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, backupFolderTitle))
                        .build();
                DriveFolder backupFolder = null;
                Date modifiedDate = null;
                DriveApi.MetadataBufferResult folderResult = appFolder.queryChildren(mGoogleApiClient, query).await();

                if (folderResult.getMetadataBuffer() != null) {
                    Iterator<Metadata> iterator = folderResult.getMetadataBuffer().iterator();

                    Metadata metadata = null;
                    // The title filter already matches, but the loop checks the title again and
                    // takes the first equal one, so later folders with the same title are ignored.
                    while (iterator.hasNext()) {
                        metadata = iterator.next();
                        if (metadata.getTitle().equals(backupFolderTitle)) {
                            LogUtility.error(TAG, "Folder Found: " + backupFolderTitle);
                            LogUtility.error(TAG, "Folder SIZE: " + metadata.getFileSize());
                            
                            // This folder size is temporary, because the sum of the three file
                            // sizes replaces it before any progress is shown.
                            fileSize = metadata.getFileSize();
                            metadata.getDriveId();
                            backupFolder = metadata.getDriveId().asDriveFolder();
                            modifiedDate = metadata.getModifiedDate(); // Getting last backup date
                            break;
                        }
                    }
                    // The buffer is released once the id, size and date have been copied out,
                    // since only those values are used afterwards.
                    folderResult.release();
                }

                if (backupFolder != null) {

                    query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, "sqlite_db_backup.db")).build();
                    MetadataBuffer mdLs = null;

                    Metadata data = null;
                    DriveFile dbBackupFile = null;
                    DriveId dbBackupFileId = null;

                    // Each backup file is found by its own title query inside the folder:
                    // sqlite_db_backup.db here, then media_thumbnail.zip and media.zip.
                    folderResult = backupFolder.queryChildren(mGoogleApiClient, query).await();
                    // The thumbnail and media searches, the media path rewrite and restoreDone all
                    // run only when this database query returned a buffer.
                    if (folderResult.getMetadataBuffer() != null) {
                        mdLs = folderResult.getMetadataBuffer();
                        Iterator<Metadata> iterator = mdLs.iterator();
                        while (iterator.hasNext()) {
                            data = iterator.next();
                            if (data.getTitle().equals("sqlite_db_backup.db")) {
                                LogUtility.error(TAG, "File Found: " + "sqlite_db_backup.db");
                                dbFileSize = data.getFileSize();

                                dbBackupFileId = data.getDriveId();
                                dbBackupFile = data.getDriveId().asDriveFile();
                                break;
                            }
                        }
                        mdLs.release();

                        query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.TITLE, "media_thumbnail.zip"))
                                .build();
                        folderResult = backupFolder.queryChildren(mGoogleApiClient, query).await();
                        if (folderResult.getMetadataBuffer() != null) {
                            mdLs = folderResult.getMetadataBuffer();
                            iterator = mdLs.iterator();
                            while (iterator.hasNext() && (mediaThumbBackupFileId == null)) {
                                data = iterator.next();
                                if (data.getTitle().equals("media_thumbnail.zip")) {
                                    LogUtility.error(TAG, "File Found: " + "media_thumbnail.zip");
                                    thumbFileSize = data.getFileSize();
                                    LogUtility.error(TAG, "FILE SIZE: " + data.getFileSize());
                                    mediaThumbBackupFileId = data.getDriveId();
                                    break;
                                }
                            }
                            mdLs.release();
                        }

                        query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.TITLE, "media.zip"))
                                .build();
                        folderResult = backupFolder.queryChildren(mGoogleApiClient, query).await();
                        if (folderResult.getMetadataBuffer() != null) {
                            mdLs = folderResult.getMetadataBuffer();
                            iterator = mdLs.iterator();
                            while (iterator.hasNext()) {
                                data = iterator.next();
                                if (data.getTitle().equals("media.zip")) {
                                    LogUtility.error(TAG, "Media File Found: " + "media.zip");
                                    LogUtility.error(TAG, "Media FILE SIZE: " + data.getFileSize());
                                    mediaFileSize = data.getFileSize();
                                    mediaBackupFileId = data.getDriveId();
                                    mediaBackupFile = data.getDriveId().asDriveFile();
                                    break;
                                }
                            }
                            mdLs.release();
                        }

                        // For example, a 2 MB database, 1 MB of thumbnails and a 7 MB media
                        // archive give fileSize = 10 MB. A file that was not found adds its
                        // field's earlier value, which is 0 on a first run.
                        fileSize = dbFileSize + thumbFileSize + mediaFileSize;

                        // Chat data is cleared only when a database backup exists to replace it.
                        // If the database cannot be restored, the run stops here and the dialog
                        // offers Retry or Cancel, as when no backup is found.
                        if (dbBackupFile != null) {
                            applicationStateData.clearChat();
                            if (!downloadFile(dbBackupFileId)) {
                                BackupService.removeNotification();
                                hideProgressDialog();
                                applicationStateData.setBackupInProgress(false);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RestoreOnClickListener restoreListener = new RestoreOnClickListener();
                                        AlertDialogAndNotificationUtility.showDialog(RestoreActivity.this, getString(R.string.restore_failed), getString(R.string.retry),
                                                getString(R.string.cancel), null, restoreListener, restoreListener, null, getString(R.string.restore_notification_title), -1);
                                    }
                                });
                                return;
                            }
                        }

                        // After the database step the notification shows the database bytes
                        // against the total, for example 2 of 10 MB, which gives 20%. When no
                        // database file was found, this shows 0.
                        updateNotification(dbFileSize);

                        // The thumbnail result is not checked, so the restore goes on whether or
                        // not the archive was extracted.
                        if (mediaThumbBackupFileId != null) {
                            downloadMediaThumbnails(mediaThumbBackupFileId);
                        }

                        // Reports database and thumbnail bytes together against the total.
                        // Example: 3 of 10 MB gives 30%.
                        updateNotification(dbFileSize + thumbFileSize);
                        RenvetoManager.setRestoreDone();
                        mdLs.release();

                        // The bytes restored so far are passed to BackupService together with the
                        // total, the client and the media archive id.
                        long updateProgress = dbFileSize + thumbFileSize;

                        // With storage permission, the rest of the restore is handed to
                        // BackupService, and the flag on DBAdapter is set before the service
                        // starts. Without permission, the notification is removed because nothing
                        // is left to download.
                        if (downloadMedia) {

                            DBAdapter.getInstance().setRestoreServiceRunning(true);

                            BackupService.startActionRestore(RestoreActivity.this, accountName, fileSize, updateProgress,
                                    mGoogleApiClient, mediaBackupFileId);
                            RenvetoManager.addEvent(RestoreActivity.this, ANALYTICS_BACKUP_RESTORE_IN_BACKGROUND);
                        }
                        else {
                            BackupService.removeNotification();
                        }

                        // Setting Last Backup in settings
                        if (modifiedDate != null) {
                            // The last backup is stored as a string of epoch milliseconds, for
                            // example "1500000000000".
                            BackupSettingsActivity.setLastBackup(String.valueOf(modifiedDate.getTime()));

                        }

                        // Point restored media paths at the local media directories
                        DBAdapter adapter = DBAdapter.getInstance();
                        // Restored rows still hold paths from the backed-up device, so each audio,
                        // photo and video path is rebuilt as the local directory for its type plus
                        // the old file name. For example, /old/dir/a.jpg becomes the image path
                        // plus /a.jpg. Photos whose path starts with android.resource, and media
                        // of other types, keep their path.
                        for (Media media : adapter.getAllMedia()) {
                            if (media.getRelativePath() != null) {
                                String newDir = null;
                                if (media.getFileType().equals(Media.FileTypes.AUDIO)) {
                                    newDir = ImageUtility.getAudioPath() + File.separator;
                                }
                                else if (media.getFileType().equals(Media.FileTypes.PHOTO)) {
                                    if (!media.getRelativePath().startsWith("android.resource")) {
                                        newDir = ImageUtility.getImagePath() + File.separator;
                                    }
                                }
                                else if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
                                    newDir = ImageUtility.getVideoPath() + File.separator;
                                }
                                if (newDir != null) {
                                    String newPath = newDir + FilenameUtils.getName(media.getRelativePath());
                                    media.setRelativePath(newPath);
                                    adapter.update(media);
                                }
                            }
                        }

                        hideProgressDialog();

                        // downloadMedia chooses the next screen: RestoreBackgroundActivity while
                        // media still downloads in the service, otherwise LocalPostingActivity.
                        restoreDone(downloadMedia);
                    }
                } else {
                    // When no backup folder is found, the notification and dialog are removed, and
                    // a Retry or Cancel dialog is shown on the UI thread.
                    BackupService.removeNotification();
                    hideProgressDialog();
                    RenvetoManager.addEvent(RestoreActivity.this, ANALYTICS_BACKUP_NOT_FOUND);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            RestoreOnClickListener restoreListener = new RestoreOnClickListener();

                            AlertDialogAndNotificationUtility.showDialog(RestoreActivity.this, getString(R.string.NO_BACKUP_FOUND), getString(R.string.retry),
                                    getString(R.string.cancel), null, restoreListener, restoreListener, null, getString(R.string.restore_notification_title), -1);
                        }
                    });
                }

                // This line is reached after both the success path and the not-found path. The
                // database-failure path returns earlier and clears the mark itself.
                applicationStateData.setBackupInProgress(false);
            }
        });

        mediaThread.start();
    }

    private void updateNotification(long updateProgress) {
        // The percentage is truncated toward zero. For example, 3,500,000 of 10,000,000 bytes
        // gives 0.35 * 100 = 35.
        int progress = (int) (((double) updateProgress / fileSize) * 100);

        String progressString = String.format(getString(R.string.backup_restore_progress),
                RenvetoManager.getFileSizeText(updateProgress),
                RenvetoManager.getFileSizeText(fileSize),
                String.valueOf(progress)
        );

        BackupService.updateNotification(progressString, progress);
    }

    /**
     * Replaces the local database with the downloaded file. It closes the open database, builds a
     * DBHelper from the Drive stream, and then writes the in-memory login and device registration
     * into the new database. It returns false when the file cannot be opened or any step throws.
     */
    private boolean downloadFile(DriveId file) {
        DriveFile databaseFileId = file.asDriveFile();

        DriveApi.DriveContentsResult driveContentsResult = databaseFileId.open(getGoogleApiClient(), DriveFile.MODE_READ_ONLY,
                null).await();
        if (!driveContentsResult.getStatus().isSuccess()) {
            return false;
        }

        DriveContents driveContents = driveContentsResult.getDriveContents();
        InputStream input = null;
        try {

            // The current database is closed before DBHelper is given the download stream.
            DBAdapter.getInstance().closeDB();
            input = driveContents.getInputStream();
            @SuppressWarnings("unused") DBHelper dbHelper = new DBHelper(this, input);

            input.close();

            driveContents.discard(getGoogleApiClient());
            driveContents = null;

            // Restore the current login into the restored database
            LogUtility.error(TAG, "last creds: " + applicationStateData.getLogin());
            // These inserts run after DBHelper, so the current login and device registration end
            // up in the restored database.
            DBAdapter.getInstance().insertLocalUser(applicationStateData.getLogin());

            DBAdapter.getInstance().insertLocalDeviceRegistrationResponse(
                    new PersistableDeviceInfo(applicationStateData.getDeviceRegistrationBean()));

            return true;

        } catch (Exception e) {
            LogUtility.error(TAG, "IOException while reading from the stream", e);
            // On any exception the stream is closed quietly and the contents are discarded if they
            // have not been discarded already.
            IOUtils.closeQuietly(input);
            if (driveContents != null) {
                driveContents.discard(getGoogleApiClient());
            }
        }

        return false;
    }

    /**
     * Saves the thumbnail archive to BackupService.MEDIA_THUMBNAIL_BACKUP_FILE_PATH, replacing any
     * earlier copy, and unzips it into MEDIA_THUMB_BACKUP_LOCATION. The archive is then deleted.
     * The method returns false only when the contents cannot be opened or the file cannot be
     * created, and an exception is logged and returns true.
     */
    private boolean downloadMediaThumbnails(DriveId file) {
        DriveFile databaseFileId = file.asDriveFile();

        DriveApi.DriveContentsResult driveContentsResult = databaseFileId.open(getGoogleApiClient(), DriveFile.MODE_READ_ONLY,
                null).await();
        if (!driveContentsResult.getStatus().isSuccess()) {
            return false;
        }

        DriveContents driveContents = driveContentsResult.getDriveContents();
        try {
            InputStream input = driveContents.getInputStream();

            File mediaTumbnailFile = new File(BackupService.MEDIA_THUMBNAIL_BACKUP_FILE_PATH);

            LogUtility.error(this.getClass().toString(),
                    "Media THUMB File Existance Status : " + mediaTumbnailFile.exists());

            if (mediaTumbnailFile.exists()) {
                // Any old archive is deleted first so that createNewFile can succeed.
                mediaTumbnailFile.delete();
            }

            mediaTumbnailFile.getParentFile().mkdirs();

            // The parent directories are created first; if creation still fails, nothing is
            // downloaded.
            if (!mediaTumbnailFile.createNewFile()) {
                File parent = mediaTumbnailFile.getParentFile();
                parent.mkdirs();
                LogUtility.info(this.getClass().toString(), "Media THUMB File Not Created ");
                input.close();
                driveContents.discard(getGoogleApiClient());
                return false;
            }

            OutputStream output = new FileOutputStream(mediaTumbnailFile);
            try {
                // The archive is copied in 10 KB chunks until read returns 0 or -1. The output
                // stream is closed in the finally block even when a write throws.
                byte[] buffer = new byte[10240];
                int bytesRead = 0;
                while ((bytesRead = input.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }

                output.flush();
            } finally {
                output.close();
            }

            input.close();
            driveContents.discard(getGoogleApiClient());
            // An archive that fails ZipUtility.isValid is not unzipped, but the delete below still
            // removes it.
            if(ZipUtility.isValid(new File(mediaTumbnailFile.getAbsolutePath()))){
                //start the unzip
                ZipUtility zipUtility = new ZipUtility(mediaTumbnailFile.getAbsolutePath(), BackupService.MEDIA_THUMB_BACKUP_LOCATION);
                zipUtility.unzip();
            }

            mediaTumbnailFile.delete(); //Deleting the downloaded thumbnail zip file

            return true;
        } catch (Exception e) {
            LogUtility.error(TAG, "IOException while reading from the stream", e);
            return true;
        }
    }

    /**
     * The two download methods use this getter to open and discard Drive contents.
     */
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Marks the restore done and starts the XMPP service. It then launches the chosen screen with
     * ACTION_INITIALIZE_APP and finishes this activity, so Back does not return to it.
     */
    private void restoreDone(boolean inBackground) {

        RenvetoManager.setRestoreDone();
        RenvetoManager.startXmppService(getApplicationContext());


        Class backgroundActivity = RestoreBackgroundActivity.class;
        Class localPostActivity = LocalPostingActivity.class;

        ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(RestoreActivity.this,
                inBackground ? backgroundActivity : localPostActivity, null, "ACTION_INITIALIZE_APP", ApplicationStateManagementUtility.DEFAULT_ANIMATION);
        RestoreActivity.this.finish();
    }

    /**
     * Shared by the skip confirmation and the backup-not-found and restore-failed dialogs.
     */
    private class RestoreOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // On the positive button, a connected client clears its default account and
            // reconnects, so the user can pick an account and onConnected runs again. Otherwise
            // the full initRestore path runs, including the permission and network checks.
            if (which == DialogInterface.BUTTON_POSITIVE) {

                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.clearDefaultAccountAndReconnect();
                } else {
                    initRestore();
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                RenvetoManager.addEvent(RestoreActivity.this, ANALYTICS_BACKUP_RESTORE_SKIP);
                restoreDone(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaThread != null) {
            // The worker is interrupted when the activity is destroyed, because it holds a
            // reference to the activity.
            mediaThread.interrupt();
        }
    }
}
