/*
 * Handles backup and restore requests on an IntentService worker, one intent at a time.
 * startActionBackup and startActionRestore put the credential, Play services client, sizes and
 * DriveId in static fields, and onHandleIntent then picks a branch from the intent action. A
 * backup measures the local database and zips audio, the chosen photos and videos, and thumbnails.
 * It then finds or creates a per-user folder in the Drive app data space and uploads the database,
 * the thumbnail zip and the media zip in that order, stopping at the first failure. A restore
 * streams one media zip into the shared backup path and unzips it. Progress lives in the static
 * fileSize and updatedSize counters, which drive a single shared notification and the broadcasts.
 */
package com.synozo.android.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.synozo.android.R;
import com.synozo.android.activities.BackupSettingsActivity;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.bal.BackupUpdateBAL;
import com.synozo.android.beans.KeyValuePair;
import com.synozo.android.beans.Media;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.db.DBHelper;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ConnectivityUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.ZipUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

/**
 * Backs up the database and media to the Google Drive app data folder and
 * restores media from a Drive backup.
 */
public class BackupService extends IntentService implements GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks, HandleServerResponse {

	/**
	 * Every backup, restore and retry message is posted under this one id, so each notify replaces
	 * what was shown before and removeNotification clears whichever message is current.
	 */
	public static final int BACKUP_NOTIFICATION_ID = 1;

	private static final String ACTION_BACKUP = "com.synozo.android.services.action.BACKUP";
	private static final String ACTION_RESTORE = "com.synozo.android.services.action.RESTORE";

	/**
	 * Extra key for the account name; onHandleIntent copies the value into accountName only when
	 * the extra is present.
	 */
	private static final String ACCOUNT_NAME = "com.synozo.android.services.extra.ACCOUNT_NAME";
	private static final String TAG = BackupService.class.getCanonicalName();
	public static final String GOOGLE_DRIVE_DB_BACKUP_FILE_DRIVE_ID = "google_drive_file_id";
	public static final String GOOGLE_DRIVE_DB_BACKUP_FOLDER_DRIVE_ID = "DB_BACKUP_FOLDER_DRIVE_ID";
	public static final String GOOGLE_DRIVE_USER_BACKUP_FOLDER_DRIVE_ID = "google_drive_folder_id";
	public static final String GOOGLE_DRIVE_MEDIA_FILE_DRIVE_ID = "google_drive_media_folder_id";
	public static final String GOOGLE_DRIVE_MEDIA_THUMB_FILE_DRIVE_ID = "google_drive_media_folder_id";

	/**
	 * The same path holds the media zip built for upload and the zip downloaded during a restore;
	 * finishBackup and a completed download each delete it when done.
	 */
	public static final String MEDIA_BACKUP_FILE_PATH = ImageUtility.getBackup() + File.separator + "media" + ".zip";
	public static final String MEDIA_THUMBNAIL_BACKUP_FILE_PATH =
			ImageUtility.getBackup() + File.separator + "media_thumbnail" + ".zip";

	/**
	 * Restored archives are unzipped under this directory, which is the media path with a trailing
	 * separator.
	 */
	public static final String MEDIA_BACKUP_LOCATION = ImageUtility.getMediaPath() + File.separator;
	public static final String MEDIA_THUMB_BACKUP_LOCATION = ImageUtility.thumbPath;

	public static final String GOOGLE_DRIVE_DB_FILE_NAME = "sqlite_db_backup.db";
	public static final String GOOGLE_DRIVE_MEDIA_FILE_NAME = "media.zip";
	public static final String GOOGLE_DRIVE_MEDIA_THUMBNAIL_FILE_NAME = "media_thumbnail.zip";
	private static final String ANALYTICS_BACKUP_RESTORE_COMPLETED = "backup_restore_completed";
	/**
	 * Set by startActionBackup before the intent is queued; only the account name travels in the
	 * intent, so a later call replaces the credential for any intent still waiting.
	 */
	private static GoogleAccountCredential mCredential;
	public final static String GOOGLE_JSON_EXCEPTION_ERRORS = "errors";
	public static final String GOOGLE_JSON_EXCEPTION_STATUS_CODE = "storageQuotaExceeded";
	public static final String GOOGLE_JSON_EXCEPTION_REASON = "reason";
	public static final String BACKUP_RESTORE_STATUS = "BACKUP_RESTORE_STATUS";
	public static final String BACKUP_FILE_SIZE = "BACKUP_FILE_SIZE";
	public static final String RESTORE = "RESTORE";
	public static final String REASON_QUOTA_EXCEEDED = "storageQuotaExceeded";
	/**
	 * Total bytes of the current job and bytes done so far, static so getFileSize and
	 * getUpdatedSize can report progress outside the service. A backup resets both to zero and
	 * grows fileSize in prepareBackup, while a restore takes both from startActionRestore.
	 */
	private static long fileSize = 0;
	private static long updatedSize = 0;
	/**
	 * Status code and first error reason from the last Drive error handled by parseException; they
	 * go out with the failure broadcast and stay null and 0 on a fresh instance until an error is
	 * parsed.
	 */
	private String reason;
	private int code;
	private DriveFile mediaBackupFile;
	private File dbFileLocal;
	private static int notificationColor;
	private ArrayList<String> fileListLocal;
	private ArrayList<String> thumbnailListLocal;
	private File mediaZipFileLocal;
	private File mediaThumbsZipFileLocal;
	private String mediaBackupFileId;
	private String mediaThumbBackupFileId;
	private String dbBackupFileId;
	/**
	 * Output slot of fileExist: it is cleared on each search and set to the first match's id, so
	 * callers must read it right after the check, before another search overwrites it.
	 */
	private String fileId;
	private String accountName;
	private Drive mDriveService;
	/**
	 * Builder and manager are created together in setNotification and reused by every update and
	 * finish method, so those methods need setNotification to have run first in this process.
	 */
	private static NotificationCompat.Builder mBuilder;
	private String backupFolderDriveId;
	private String backupFolderTitle;
	/**
	 * Connected Play services client handed over by startActionRestore; onHandleIntent runs a
	 * restore only while this client reports connected.
	 */
	private static GoogleApiClient mGoogleApiClient;
	private static NotificationManager mNotifyManager;
	private Context mContext;
	/**
	 * DriveId of the media zip to restore; when it is null, handleActionRestore only finishes the
	 * restore bookkeeping and downloads nothing.
	 */
	private static DriveId mediaBackupRestoreFileId;
	private boolean backupPhotos;
	private boolean backupVideos;
	private long dbFileSize;
	/**
	 * Action of the intent being handled, static so isBackup can report it; onConnected also
	 * dispatches on this value.
	 */
	private static String action;
	private static DriveFolder backupFolder;
	private DriveFolder appFolder;
	private DriveFile dbBackupFile;
	/**
	 * Set when the built media zip fails validation; finishBackup then posts the retry
	 * notification and the retry broadcast instead of the plain failure broadcast.
	 */
	private boolean backupMediaCorrupt = false;

	public BackupService() {
		super("BackupService");
	}

	/**
	 * onHandleIntent runs the backup only if this credential has a selected account when the
	 * intent is handled.
	 */
	public static void startActionBackup(Context context, String accountName, GoogleAccountCredential credential) {
		mCredential = credential;
		Intent intent = new Intent(context, BackupService.class);
		intent.putExtra(ACCOUNT_NAME, accountName);
		intent.setAction(ACTION_BACKUP);
		context.startService(intent);
	}

	/**
	 * totalFileSize and restoreSize seed fileSize and updatedSize, so restore progress starts at
	 * restoreSize out of totalFileSize; for example, 0 of 8,000,000 bytes shows 0%.
	 */
	public static void startActionRestore(Context context, String accountName, long totalFileSize, long restoreSize,
			GoogleApiClient mApiClient, DriveId mediaDriveId) {
		mGoogleApiClient = mApiClient;
		fileSize = totalFileSize;
		updatedSize = restoreSize;
		mediaBackupRestoreFileId = mediaDriveId;
		Intent intent = new Intent(context, BackupService.class);
		intent.putExtra(ACCOUNT_NAME, accountName);
		intent.setAction(ACTION_RESTORE);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			action = intent.getAction();

			mContext = getApplicationContext();

			// The Drive folder title is the local part of the logged-in user's JID, so a login
			// must already be held by ApplicationStateData when any intent is handled.
			backupFolderTitle = XmppStringUtils
					.parseLocalpart(ApplicationStateData.getInstance().getLogin().getUserJid());

			if (intent.hasExtra(ACCOUNT_NAME)) {
				accountName = intent.getStringExtra(ACCOUNT_NAME);
			}

			// Restore needs both a connected client and the restore action, while backup needs a
			// credential with a selected account and the backup action; an intent that meets
			// neither condition is dropped without a notification.
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && ACTION_RESTORE.equals(action)) {
				String restoringMessage = mContext.getString(R.string.restoring_media);
				setRestoreNotification(mContext, restoringMessage);
				handleActionRestore();
			} else if (mCredential != null && mCredential.getSelectedAccountName() != null && ACTION_BACKUP.equals(action)) {
				doBackup();
			}
		}
	}

	private void handleActionBackup() {
		doBackup();
	}

	/**
	 * Downloads and unpacks the media backup on a background thread.
	 */
	private void handleActionRestore() {

		// The restore runs on the calling thread, so onHandleIntent returns only after it ends.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A true result means downloadMedia has already run finishRestore, so returning
				// here avoids finishing twice.
				if (mediaBackupRestoreFileId != null && downloadMedia(mediaBackupRestoreFileId)) {
					return;
				}

				// Runs when no media id was supplied or the download failed, so the restoring flag
				// is cleared even with nothing to download.
				finishRestore();
				// The corrupt-media text is posted after finishRestore has cancelled the
				// notification, so it is the message left on screen when a download was attempted
				// and failed.
				if (mediaBackupRestoreFileId != null) {
					finishNotification(getString(R.string.restore_with_corrupt_media_error));
				}
			}
		}).run();

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		// The failure broadcast carries whatever code and reason the last parseException stored.
		LogUtility.error(TAG, "connection failed");
		sendBackupFailedBroadcast();
	}

	@Override
	public void onConnected(Bundle bundle) {
		LogUtility.error(TAG, "connected");
		// Dispatches on the static action of the last handled intent.
		if (ACTION_BACKUP.equals(action)) {
			handleActionBackup();
		} else if (ACTION_RESTORE.equals(action)) {
			handleActionRestore();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		LogUtility.error(TAG, "connection suspended");
	}

	private void chooseAccount() {
	}

	private boolean saveFileToDrive(final DriveContents driveContents, final File fileLocal) {
		return true;
	}

	private boolean createBackupFolder() {
		// Creates a folder-type file whose only parent is the appDataFolder alias and asks for
		// just the id field in the reply; that id becomes backupFolderDriveId, the parent for
		// every later upload in this run, and is stored in the key/value table.
		com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
				.setName(backupFolderTitle).setParents(Collections.singletonList("appDataFolder")).setMimeType
						("application/vnd.google-apps.folder");
		try {
			metadata = mDriveService.files().create(metadata).setFields("id").execute();
			backupFolderDriveId = metadata.getId();
			setUserBackupFolderDriveId(backupFolderDriveId);
			return true;

		} catch (IOException e) {
			// Creation errors are not passed to parseException, so a failure broadcast after this
			// carries the earlier code and reason.
			return false;
		}
	}

	private boolean createDbBackupFile(String fileId) {

		String fileType = "db";
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);

		com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model
				.File().setName
				(GOOGLE_DRIVE_DB_FILE_NAME).setMimeType
				(mimeType);

		DBHelper dbHelper = new DBHelper(getApplicationContext());
		String dbPathLocal = getApplicationContext().getDatabasePath(dbHelper.getDatabaseName()).getAbsolutePath();
		File dbFileLocal = new File(dbPathLocal);

		FileContent mediaContent = null;
		mediaContent = new FileContent(mimeType, dbFileLocal);

		try {

			// With an existing id, the file's content and metadata are replaced in place and
			// addParents keeps it in the backup folder; without one, a new file is created under
			// that folder. Either way the returned id is stored for later runs.
			if (fileId != null) {

				metadata = mDriveService.files().update(fileId, metadata, mediaContent).set
						("addParents",backupFolderDriveId).execute();

			} else {
				metadata = metadata.setParents(Collections.singletonList(backupFolderDriveId));
				metadata = mDriveService.files().create(metadata, mediaContent).execute();
			}



			dbBackupFileId = metadata.getId();
			setDbBackupFolderDriveId(dbBackupFileId);
			return true;

		} catch (IOException e) {
			// parseException records code and reason so that finishBackup(false) can include them
			// in the failure broadcast.
			parseException(e);
			return false;
		}
	}

	private boolean createMediaBackupFile(String fileId) {

		// A null media zip means there is nothing to upload, which counts as success so the backup
		// goes on.
		if (mediaZipFileLocal == null) {
			return true;
		}

		String fileType = "zip";
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);

		com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model
				.File()
				.setName
				(GOOGLE_DRIVE_MEDIA_FILE_NAME).setMimeType(mimeType);

		FileContent mediaContent = null;
		mediaContent = new FileContent(mimeType, mediaZipFileLocal);

		try {
			if (fileId != null) {

				metadata = mDriveService.files().update(fileId, metadata, mediaContent).set
						("addParents",backupFolderDriveId).execute();

			} else {
				metadata = metadata.setParents(Collections.singletonList(backupFolderDriveId));
				metadata = mDriveService.files().create(metadata, mediaContent).execute();
			}

			mediaBackupFileId = metadata.getId();
			setMediaBackupFileDriveId(mediaBackupFileId);
			return true;

		} catch (IOException e) {
			parseException(e);
			return false;
		}
	}

	private boolean createMediaThumbBackupFile(String fileId) {
		// A null thumbnail zip means prepareBackup listed no thumbnails, and the upload step is
		// skipped as a success.
		if (mediaThumbsZipFileLocal == null) {
			return true;
		}

		String fileType = "zip";
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);

		com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model
				.File()
				.setName
				(GOOGLE_DRIVE_MEDIA_THUMBNAIL_FILE_NAME).setMimeType(mimeType);

		FileContent mediaContent = null;

		try {

			mediaContent = new FileContent(mimeType, mediaThumbsZipFileLocal);
			if (fileId != null) {

				metadata = mDriveService.files().update(fileId, metadata, mediaContent).set
						("addParents",backupFolderDriveId).execute();

			} else {
				metadata = metadata.setParents(Collections.singletonList(backupFolderDriveId));
				metadata = mDriveService.files().create(metadata, mediaContent).execute();
			}

			mediaThumbBackupFileId = metadata.getId();
			setMediaThumbBackupFileDriveId(mediaThumbBackupFileId);

			return true;

		} catch (IOException e) {
			parseException(e);
			return false;
		}
	}

	/**
	 * Reads the status code and the first error reason from a Drive exception.
	 */
	private void parseException(IOException e) {
		GoogleJsonResponseException jsonException = null;
		// Only Google JSON errors carry a status code and a body; any other IOException leaves
		// code and reason as they were.
		if (e instanceof GoogleJsonResponseException) {
			jsonException = (GoogleJsonResponseException) e;
		}
		try {
			if (jsonException != null) {
				code = jsonException.getStatusCode();
				// The body is read for an errors array, and the first entry that has a reason
				// wins; a body whose first such entry reads storageQuotaExceeded sets reason to
				// that string, matching REASON_QUOTA_EXCEEDED.
				JSONObject response = new JSONObject(jsonException.getContent());
				JSONArray errors = response.getJSONArray(GOOGLE_JSON_EXCEPTION_ERRORS);
				for (int i = 0; i < errors.length(); i++) {
					JSONObject error = errors.getJSONObject(i);
					if (error.has(GOOGLE_JSON_EXCEPTION_REASON)) {
						reason = error.getString(GOOGLE_JSON_EXCEPTION_REASON);
						break;
					}
				}
			}
		} catch (JSONException e1) {

		}
		return;
	}

	private void doBackup() {

		if (mCredential.getSelectedAccountName() == null) {
			return;
		} else {

			// The ongoing preparing notification is posted before the network check, so an early
			// return leaves it ongoing until onDestroy removes it.
			setBackupNotification(mContext);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			// When the stored option string is "2" and Wi-Fi is not connected, the run stops with
			// a toast before any file or network work.
			boolean backupOverWifi =
					pref.getString("pref_backup_over_options", "").equals("2");

			if (backupOverWifi && !ConnectivityUtility.getInstance().isConnectedWifi(mContext)) {
				AlertDialogAndNotificationUtility
						.showToastMessage(mContext, getString(R.string.backup_network_only_wifi));
				return;
			}

			// run() executes this body on the current IntentService worker thread rather than
			// starting a new one, so the whole backup finishes before onHandleIntent returns.
			new Thread(new Runnable() {
				@Override
				public void run() {

					// The stored folder id is only logged; the folder actually used comes from the
					// name search below.
					String userBackupFolderDriveId = getUserBackupFolderDriveId();

					LogUtility.error(TAG, "user backup folder driveId Found: " + userBackupFolderDriveId);

					// The counters are reset so the static totals describe only this run;
					// prepareBackup then adds the database and zip sizes to fileSize.
					fileSize = 0;
					updatedSize = 0;

					prepareBackup();

					// A media zip that fails validation ends the run with backupMediaCorrupt set,
					// before any network call, and this sends finishBackup down its retry path.
					if (mediaZipFileLocal != null) {
						if (!ZipUtility.isValid(mediaZipFileLocal)) {
							backupMediaCorrupt = true;
							finishBackup(false);
							return;
						}
					}

					updateNotification();

					// The Drive REST client is built from the static credential, and every later
					// search and upload in this run goes through mDriveService.
					HttpTransport transport = AndroidHttp.newCompatibleTransport();
					JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
					mDriveService = new Drive.Builder(transport, jsonFactory, mCredential).setApplicationName
							("Localily").build();

					// The folder lookup must come first because it leaves the folder id in fileId,
					// and the three file searches below are scoped to backupFolderDriveId. A
					// failed search looks the same as a missing folder, so a new folder is
					// created.
					if (!backupFolderExist()) {
						if (!createBackupFolder()) {
							LogUtility.error(TAG, "BACKUP STOPPED: backupFolder not created.");
							finishBackup(false);
							return;
						}
					} else {
						backupFolderDriveId = fileId;
					}

					// Each file is looked up by name inside the backup folder. A hit reuses its id
					// so the upload updates that file, and a miss uploads a new one.
					if (!dbFileExist()) {
						dbBackupFileId = null;
					} else {
						dbBackupFileId = fileId;
					}

					if (!createDbBackupFile(dbBackupFileId)) {
						LogUtility.error(TAG, "BACKUP STOPPED: db backup File not created.");
						finishBackup(false);
						return;
					} else {
						// Progress example: with a 2 MB database, a 1 MB thumbnail zip and a 5 MB
						// media zip, fileSize is 8 MB and the notification steps through 25%, 37%
						// and 100% as each upload completes.
						updatedSize = dbFileSize;
						updateNotification();
						// The last-backup time is stored as soon as the database upload succeeds,
						// even if a later media upload fails.
						BackupSettingsActivity.setLastBackup(String.valueOf(System.currentTimeMillis()));
					}

					if (!mediaThumbFileExist()) {
						mediaThumbBackupFileId = null;
					} else {
						mediaThumbBackupFileId = fileId;
					}

					if (!createMediaThumbBackupFile(mediaThumbBackupFileId)) {
						LogUtility.error(TAG, "BACKUP STOPPED: media thumb backup File not created.");
						finishBackup(false);
						return;
					} else {
						if (mediaThumbsZipFileLocal != null) {
							// This is an absolute sum, because updatedSize equals the database
							// size at this point.
							updatedSize = dbFileSize + mediaThumbsZipFileLocal.length();
							updateNotification();
						}
					}

					if (!mediaFileExist()) {
						mediaBackupFileId = null;
					} else {
						mediaBackupFileId = fileId;
					}

					if (!createMediaBackupFile(mediaBackupFileId)) {
						LogUtility.error(TAG, "BACKUP STOPPED: media backup File not created.");
						finishBackup(false);
						return;
					} else {
						if (mediaZipFileLocal != null) {
							updatedSize = updatedSize + mediaZipFileLocal.length();
							updateNotification();
						}
					}

					finishBackup(true);
				}
			}).run();
		}

	}

	private boolean backupFolderExist() {
		// Looks for a folder named after the JID local part directly under appDataFolder; on a
		// hit, fileExist leaves its id in fileId.
		return folderExist(XmppStringUtils.parseLocalpart(ApplicationStateData.getInstance().getLogin().getUserJid())
				, "appDataFolder");
	}

	private boolean mediaFileExist() {

		return fileExist(GOOGLE_DRIVE_MEDIA_FILE_NAME, backupFolderDriveId);

	}

	private boolean mediaThumbFileExist() {

		return fileExist(GOOGLE_DRIVE_MEDIA_THUMBNAIL_FILE_NAME, backupFolderDriveId);

	}

	private boolean dbFileExist() {

		return fileExist(GOOGLE_DRIVE_DB_FILE_NAME, backupFolderDriveId);

	}

	private boolean fileExist(String fileName, String parentFolderId) {
		return fileExist(fileName, parentFolderId, null);
	}

	private boolean folderExist(String folderName, String parentFolderId) {

		return fileExist(folderName, parentFolderId, "application/vnd.google-apps.folder");

	}

	private boolean fileExist(String fileName, String parentFolderId, String mimeType) {

		String query;
		fileId = null;

		// Builds a Drive query such as name = 'media.zip' and '<folderId>' in parents, and appends
		// a mimeType clause when one is given.
		query = "name = '" + fileName + "' and " + " '" + parentFolderId + "' in parents ";

		if (mimeType != null) {
			query += " and mimeType = '" + mimeType + "' ";
		}

		FileList fileList = searchFile(query);

		// Only the first match counts; if the folder holds several files with the same name, the
		// others are ignored.
		if (fileList != null && fileList.getFiles().size() > 0) {
			fileId = fileList.getFiles().get(0).getId();
			return true;
		}

		return false;
	}

	private FileList searchFile(String query) {

		try {
			// Searches only the appDataFolder space; an IOException returns null, which fileExist
			// treats as not found.
			return mDriveService.files().list().setQ(query).setSpaces("appDataFolder").execute();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Order matters here. The finished text is posted, the restore flag is cleared, and the size
	 * is saved and broadcast only when fileSize is positive. Then the notification is cancelled,
	 * and a backup broadcast with RESTORE set to true and an analytics event follow.
	 */
	private void finishRestore() {
		finishRestoreNotification();
		DBAdapter.getInstance().setRestoreServiceRunning(false);

		if (fileSize > 0) {
			RenvetoManager.setBackupSize(String.valueOf(fileSize));
			sendBackupCompleteBroadcast();
		}

		removeNotification();

		Intent resultIntent = new Intent("com.synozo.backup");
		resultIntent.putExtra(RESTORE, true);
		mContext.sendBroadcast(resultIntent);

		RenvetoManager.addEvent(mContext, ANALYTICS_BACKUP_RESTORE_COMPLETED);
	}

	/**
	 * Clears the in-progress flag and posts the final text before reporting the outcome, then
	 * deletes the local zips whether the run succeeded or failed.
	 */
	private void finishBackup(boolean complete) {
		ApplicationStateData.getInstance().setBackupInProgress(false);
		finishNotification(complete);
		// A successful run with a positive size saves the size, broadcasts it and posts the backup
		// record to the server, with this service as the response handler whose callbacks ignore
		// the result.
		if (complete) {
			if (fileSize > 0) {
				RenvetoManager.setBackupSize(String.valueOf(fileSize));
				sendBackupCompleteBroadcast();
				new BackupUpdateBAL(this, this).postServerRequest(BackupSettingsActivity.BackupSystem.GOOGLE_DRIVE
								.ordinal(),
						BackupSettingsActivity.BackupTYPE.TEXT.ordinal(), fileSize, new Date());
			}
		} else {
			// A corrupt media zip gets a tappable retry notification and a failed broadcast
			// carrying BACKUP_RETRY_ACTION, while other failures send code and reason instead.
			if (backupMediaCorrupt) {
				sendRetryNotification();
				Intent retryIntent = new Intent("com.synozo.backup.failed");
				retryIntent.putExtra("BACKUP_RETRY_ACTION", true);
				mContext.sendBroadcast(retryIntent);
			} else {
				sendBackupFailedBroadcast();
			}
		}
		if (mediaZipFileLocal != null) {
			mediaZipFileLocal.delete();
			mediaBackupFile = null;
		}
		if (mediaThumbsZipFileLocal != null) {
			mediaThumbsZipFileLocal.delete();
			mediaThumbsZipFileLocal = null;
		}
	}

	/**
	 * Starts a fresh indeterminate, ongoing notification. The builder and manager stored here are
	 * the ones every later update and finish call reuses, and the channel is created before
	 * posting because newer Android versions drop notifications without a channel.
	 */
	public static void setNotification(Context context, String title, String message) {
		notificationColor = ContextCompat.getColor(context, R.color.notification_color);
		mNotifyManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(context, "wiva_channel_id");
		mBuilder.setContentTitle(title) // title for notification
				.setContentText(message) // message for notification
				.setSmallIcon(R.drawable.android_status_notification).setColor(notificationColor).setProgress(0, 0,
				true).setAutoCancel(false).setOngoing(true);

		AlertDialogAndNotificationUtility.createNotificationChannel(context, mNotifyManager);
		mNotifyManager.notify(BACKUP_NOTIFICATION_ID, mBuilder.build());
	}

	public static void setBackupNotification(Context context) {
		String title = context.getString(R.string.backup_notification_title);
		String message = context.getString(R.string.preparing_backup);
		setNotification(context, title, message);

	}

	public static void setRestoreNotification(Context context, String message) {
		String title = context.getString(R.string.restore_notification_title);
		setNotification(context, title, message);

	}

	/**
	 * Uses the static manager, so setNotification must already have run in this process.
	 */
	public static void removeNotification() {
		mNotifyManager.cancel(BACKUP_NOTIFICATION_ID);
	}

	/**
	 * Turns the shared notification into a dismissible final message by clearing the progress bar
	 * and the ongoing flag.
	 */
	private void finishNotification(String message) {
		mBuilder.setProgress(0, 0, false);
		mBuilder.setSmallIcon(R.drawable.android_status_notification);
		mBuilder.setContentText(message);
		mBuilder.setAutoCancel(true);
		mBuilder.setOngoing(false);
		mBuilder.setColor(notificationColor);
		mNotifyManager.notify(BACKUP_NOTIFICATION_ID, mBuilder.build());
	}

	private void finishRestoreNotification() {
		finishNotification(getString(R.string.restore_finished));
	}

	private void finishNotification(boolean complete) {
		String message = getString(R.string.backup_finished);
		if (!complete) {
			message = getString(R.string.backup_not_completed);
		}

		finishNotification(message);
	}

	/**
	 * The percent is computed in double: 3,000,000 of 12,000,000 bytes gives 25. With both
	 * counters at 0 the quotient is NaN and the int cast yields 0. The raw byte counts are also
	 * broadcast for screens that show progress.
	 */
	private void updateNotification() {
		int progress = (int) ((double) updatedSize / (double) fileSize * 100);
		updateNotification(String.format(getString(R.string.backup_upload_progress),
				RenvetoManager.getFileSizeText(updatedSize), RenvetoManager.getFileSizeText(fileSize),
				String.valueOf(progress)), progress);

		sendUpdateBroadcast();
	}

	/**
	 * Switches the bar to determinate with a maximum of 100 and keeps the notification ongoing so
	 * it cannot be swiped away mid-transfer.
	 */
	public static void updateNotification(String message, int progress) {
		// Updating Notification
		mBuilder.setProgress(100, progress, false);
		mBuilder.setSmallIcon(R.drawable.android_status_notification);
		mBuilder.setContentText(message);
		mBuilder.setAutoCancel(false);
		mBuilder.setOngoing(true);
		mBuilder.setColor(notificationColor);
		mNotifyManager.notify(BACKUP_NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Same percent formula as the backup update but with restore wording and no update broadcast;
	 * downloadMedia calls it after every chunk.
	 */
	private void updateRestoreNotification() {
		int progress = (int) ((double) updatedSize / (double) fileSize * 100);

		updateNotification(
				String.format(getString(R.string.backup_restore_progress), RenvetoManager.getFileSizeText(updatedSize),
						RenvetoManager.getFileSizeText(fileSize),
						String.valueOf(progress)), progress);
	}

	private void sendBackupFailedBroadcast() {
		Intent intent = new Intent("com.synozo.backup.failed");
		// The int status code travels under the key GOOGLE_JSON_EXCEPTION_STATUS_CODE and the
		// reason under "reason", with the total size as readable text.
		intent.putExtra(GOOGLE_JSON_EXCEPTION_STATUS_CODE, code);
		intent.putExtra(GOOGLE_JSON_EXCEPTION_REASON, reason);
		intent.putExtra(BACKUP_FILE_SIZE, RenvetoManager.getFileSizeText(fileSize));
		mContext.sendBroadcast(intent);
	}

	private void sendBackupCompleteBroadcast() {
		Intent resultIntent = new Intent("com.synozo.backup");
		// Sends the total byte count of the run under backup_size.
		resultIntent.putExtra("backup_size", fileSize);
		mContext.sendBroadcast(resultIntent);
	}

	private void sendUpdateBroadcast() {
		Intent resultIntent = new Intent("com.synozo.backup.update");
		resultIntent.putExtra("backup_size", fileSize);
		resultIntent.putExtra("UPDATED_SIZE", updatedSize);
		mContext.sendBroadcast(resultIntent);
	}

	private boolean saveMediaBackupOnDrive(DriveContents driveContents) {
		if (mediaZipFileLocal != null && fileListLocal.size() > 0) {
			return saveFileToDrive(driveContents, mediaZipFileLocal);
		}

		return true;
	}

	private boolean saveMediaThumbBackupOnDrive(DriveContents driveContents) {
		if (mediaThumbsZipFileLocal != null && thumbnailListLocal.size() > 0) {
			return saveFileToDrive(driveContents, mediaThumbsZipFileLocal);
		}

		return true;
	}

	private boolean saveDbBackupOnDrive(DriveContents driveContents) {
		return saveFileToDrive(driveContents, dbFileLocal);
	}

	public static long getUpdatedSize() {
		return updatedSize;
	}

	public static long getFileSize() {
		return fileSize;
	}

	/**
	 * Before any intent has been handled, action is null, and that counts as a backup.
	 */
	public static boolean isBackup() {
		if (action == null) {
			return true;
		} else {
			return action.equals(ACTION_BACKUP);
		}
	}

	public String getUserBackupFolderDriveId() {

		// Returns the first value stored under the user folder key, or null when the key has no
		// row.
		List<KeyValuePair> keyValuePairs = DBAdapter.getInstance().getKeyValuePairs(new String[]{
				GOOGLE_DRIVE_USER_BACKUP_FOLDER_DRIVE_ID
		});

		return (keyValuePairs.size() > 0) ? keyValuePairs.get(0).getValue() : null;

	}

	/**
	 * createBackupFolder stores a newly created folder's id through this setter.
	 */
	public void setUserBackupFolderDriveId(String folderDriveId) {
		KeyValuePair pair = new KeyValuePair(GOOGLE_DRIVE_USER_BACKUP_FOLDER_DRIVE_ID, folderDriveId);

		DBAdapter.getInstance().replace(pair);
	}

	public String getDbBackupFolderDriveId() {

		List<KeyValuePair> keyValuePairs = DBAdapter.getInstance().getKeyValuePairs(new String[]{
				GOOGLE_DRIVE_DB_BACKUP_FOLDER_DRIVE_ID
		});

		return (keyValuePairs.size() > 0) ? keyValuePairs.get(0).getValue() : null;

	}

	public void setMediaThumbBackupFileDriveId(String folderDriveId) {
		KeyValuePair pair = new KeyValuePair(GOOGLE_DRIVE_MEDIA_THUMB_FILE_DRIVE_ID, folderDriveId);

		DBAdapter.getInstance().replace(pair);
	}

	public String getMediaThumbBackupFileDriveId() {

		List<KeyValuePair> keyValuePairs = DBAdapter.getInstance().getKeyValuePairs(new String[]{
				GOOGLE_DRIVE_MEDIA_THUMB_FILE_DRIVE_ID
		});

		return (keyValuePairs.size() > 0) ? keyValuePairs.get(0).getValue() : null;

	}

	public void setMediaBackupFileDriveId(String folderDriveId) {
		KeyValuePair pair = new KeyValuePair(GOOGLE_DRIVE_MEDIA_FILE_DRIVE_ID, folderDriveId);

		DBAdapter.getInstance().replace(pair);
	}

	public String getMediaBackupFileDriveId() {

		List<KeyValuePair> keyValuePairs = DBAdapter.getInstance().getKeyValuePairs(new String[]{
				GOOGLE_DRIVE_MEDIA_FILE_DRIVE_ID
		});

		return (keyValuePairs.size() > 0) ? keyValuePairs.get(0).getValue() : null;

	}

	/**
	 * createDbBackupFile stores the uploaded database file's id through this setter.
	 */
	public void setDbBackupFolderDriveId(String folderDriveId) {
		KeyValuePair pair = new KeyValuePair(GOOGLE_DRIVE_DB_BACKUP_FOLDER_DRIVE_ID, folderDriveId);

		DBAdapter.getInstance().replace(pair);
	}

	public String getDbBackupFileDriveId() {

		List<KeyValuePair> keyValuePairs = DBAdapter.getInstance().getKeyValuePairs(new String[]{
				GOOGLE_DRIVE_DB_BACKUP_FILE_DRIVE_ID
		});

		return (keyValuePairs.size() > 0) ? keyValuePairs.get(0).getValue() : null;

	}

	public void setDbBackupFileDriveId(String folderDriveId) {
		KeyValuePair pair = new KeyValuePair(GOOGLE_DRIVE_DB_BACKUP_FILE_DRIVE_ID, folderDriveId);

		DBAdapter.getInstance().replace(pair);
	}

	private void prepareBackup() {
		// The photo and video choices are read only when their keys exist; otherwise the fields
		// keep their current values, which are false on a fresh instance.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (pref.contains(mContext.getString(R.string.backup_photos))) {
			backupPhotos = pref.getBoolean(mContext.getString(R.string.backup_photos), false);
		}

		if (pref.contains(mContext.getString(R.string.backup_videos))) {
			backupVideos = pref.getBoolean(mContext.getString(R.string.backup_videos), false);
		}

		// The database size is counted as the first part of fileSize and is also kept separately
		// in dbFileSize for the progress steps in doBackup.
		DBHelper dbHelper = new DBHelper(mContext);
		String dbPathLocal = mContext.getDatabasePath(dbHelper.getDatabaseName()).getAbsolutePath();
		dbFileLocal = new File(dbPathLocal);
		dbFileSize = dbFileLocal.length();
		fileSize += dbFileLocal.length();

		fileListLocal = new ArrayList<>();
		thumbnailListLocal = new ArrayList<>();
		String zipFileName = MEDIA_BACKUP_FILE_PATH;
		String thumbFileName = MEDIA_THUMBNAIL_BACKUP_FILE_PATH;

		// Audio files are always included, whatever the photo and video settings, and are
		// deduplicated by relative path.
		List<Media> allAudios = DBAdapter.getInstance().getAllMedia(Media.FileTypes.AUDIO);

		if (allAudios.size() > 0) {
			for (Media media : allAudios) {
				if (fileListLocal.contains(media.getRelativePath()) == false) {
					fileListLocal.add(media.getRelativePath());
				}
			}
		}

		List<Media> allImages = DBAdapter.getInstance().getAllMedia(Media.FileTypes.PHOTO);

		if (allImages.size() > 0) {
			for (Media media : allImages) {
				// A photo goes into the media list only when photos are enabled and its path does
				// not start with android.resource, but its thumbnail is listed either way.
				if (backupPhotos
						&& fileListLocal.contains(media.getRelativePath()) == false
						&& media.getRelativePath().startsWith("android.resource") == false) {
					fileListLocal.add(media.getRelativePath());
				}

				String thumbnailPath = ImageUtility.getMediaThumbnailPath(media);

				if (thumbnailListLocal.contains(thumbnailPath) == false) {
					thumbnailListLocal.add(ImageUtility.getMediaThumbnailPath(media));
				}
			}
		}

		List<Media> allVideos = DBAdapter.getInstance().getAllMedia(Media.FileTypes.VIDEO);

		if (allVideos.size() > 0) {
			for (Media media : allVideos) {
				// Videos with FAILED status are left out of the media zip, yet their thumbnails
				// are still collected below.
				if (backupVideos && media.getStatus() != Media.FileStatus.FAILED.ordinal()) {
					if (fileListLocal.contains(media.getRelativePath()) == false
							&& media.getRelativePath().startsWith("android.resource") == false) {
						fileListLocal.add(media.getRelativePath());
					}

				}

				String thumbnailPath = ImageUtility.getMediaThumbnailPath(media);

				if (thumbnailListLocal.contains(thumbnailPath) == false) {
					thumbnailListLocal.add(ImageUtility.getMediaThumbnailPath(media));
				}
			}
		}

		// Zipping writes MEDIA_BACKUP_FILE_PATH, and its size joins fileSize; for example, a 2 MB
		// database plus a 5 MB media zip gives 7 MB before thumbnails are added.
		if (fileListLocal.size() > 0) {
			// No need to create the zip file if there are no media files
			ZipUtility zipUtility = new ZipUtility(fileListLocal, zipFileName);
			zipUtility.zip();
			mediaZipFileLocal = new File(zipFileName);
			fileSize += mediaZipFileLocal.length();

		} else {
			// With no media files, ZipUtility.createDirectory is called on the zip path and
			// mediaZipFileLocal is still set, without adding anything to fileSize.
			ZipUtility.createDirectory(MEDIA_BACKUP_FILE_PATH, "Localily Image");
			mediaZipFileLocal = new File(zipFileName);
		}
		// With no thumbnails, mediaThumbsZipFileLocal keeps its value; finishBackup sets it to
		// null after each run, so the thumbnail upload is then skipped.
		if (thumbnailListLocal.size() > 0) {

			// No need to create the zip file if there are no media files
			ZipUtility zipUtility = new ZipUtility(thumbnailListLocal, thumbFileName);
			zipUtility.zip();
			mediaThumbsZipFileLocal = new File(thumbFileName);
			fileSize += mediaThumbsZipFileLocal.length();

		}

		LogUtility.error(TAG, "backup size: " + fileSize);

	}


	/**
	 * Blocks on await, so it must run off the main thread; handleActionRestore calls it from the
	 * service's worker thread. It returns false when the open fails, the file cannot be created
	 * or a later exception occurs.
	 */
	private boolean downloadMedia(DriveId fileId) {

		DriveFile file = fileId.asDriveFile();

		DriveApi.DriveContentsResult result = file.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();

		// An unsuccessful open returns false, and handleActionRestore then finishes the restore
		// and shows the corrupt-media message.
		if (!result.getStatus().isSuccess()) {
			return false;
		}
		DriveContents driveContents;

		driveContents = result.getDriveContents();

		try {

			InputStream is = driveContents.getInputStream();

			File f = new File(MEDIA_BACKUP_FILE_PATH);

			LogUtility.error(getClass().toString(), "Media File Existance Status : " + f.exists());

			// A leftover zip from an earlier run is removed so that createNewFile can succeed.
			if (f.exists()) {
				f.delete();
			}

			// The parent directories are created first. If the file still cannot be created, this
			// call returns false, so the restore ends without retrying.
			f.getParentFile().mkdirs();
			if (!f.createNewFile()) {
				f.getParentFile().mkdirs();
				LogUtility.info(getClass().toString(), "Media File Not Created ");

				return false;
			}

			FileOutputStream stream = new FileOutputStream(f);

			int read = 0;
			byte[] bytes = new byte[1024 * 10];

			// Copies in 10,240-byte chunks until read returns -1 at end of stream, adding each
			// chunk to updatedSize; from a start of 0, five full chunks against a fileSize of
			// 1,024,000 show 5%.
			while ((read = is.read(bytes)) > 0) {
				stream.write(bytes, 0, read);
				updatedSize = updatedSize + read;
				updateRestoreNotification();
			}

			stream.flush();
			stream.close();
			is.close();

			//Create missing directories and unzip archives
			ImageUtility.createDirectoryStructure();

			// Check if backup media is valid then unzip media files
			boolean validBackupMedia = false;
			File zipFile = new File(f.getAbsolutePath());
			// An archive that fails validation is not unzipped but is still deleted. The method
			// still returns true after posting the corrupt-media message, so the caller does not
			// finish the restore a second time.
			if (ZipUtility.isValid(zipFile)) {
				ZipUtility zipUtility = new ZipUtility(f.getAbsolutePath(), MEDIA_BACKUP_LOCATION);
				zipUtility.unzipMedia();
				validBackupMedia = true;
			}

			f.delete();

			// finishRestore cancels the notification, so the corrupt-media text posted next is the
			// one left visible.
			finishRestore();
			if (!validBackupMedia) {
				finishNotification(getString(R.string.restore_with_corrupt_media_error));
			}

		} catch (Exception e1) {
			// Any exception, including one thrown while unzipping, returns false; the caller then
			// runs finishRestore and shows the corrupt-media message.
			LogUtility.error(TAG, "media restore failed", e1);
			return false;
		}


		return true;
	}

	private boolean hasPermissions(Context context, String... permissions) {
		// Below API 23 permissions are granted at install time, so the check returns true. From
		// API 23 it returns false at the first permission not granted, and an empty list gives
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			for (String permission : permissions) {

				boolean hasPermission = (ContextCompat.checkSelfPermission(context, permission) ==
						PackageManager.PERMISSION_GRANTED);
				if (!hasPermission) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * AsyncTask that builds its own Drive client from the given credential and lists folders named
	 * after the user under appDataFolder.
	 */
	private class MakeRequestTask extends AsyncTask<Void, Void, FileList> {
		private Drive mDriveService = null;
		private Exception mLastError = null;

		public MakeRequestTask(GoogleAccountCredential credential) {
			HttpTransport transport = AndroidHttp.newCompatibleTransport();
			JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
			mDriveService = new Drive.Builder(
					transport, jsonFactory, credential)
					.setApplicationName("Localily")
					.build();
		}

		/**
		 * Background task to call Drive API.
		 *
		 * @param params no parameters needed for this task.
		 */
		@Override
		protected FileList doInBackground(Void... params) {
			// Any exception is kept in mLastError and the task is cancelled, so AsyncTask calls
			// onCancelled instead of onPostExecute.
			try {
				return getDataFromApi();
			} catch (Exception e) {
				LogUtility.error(TAG, "Exception ", e);
				mLastError = e;
				cancel(true);
				return null;
			}
		}

		/**
		 * Searches the app data folder for the user's backup folder.
		 *
		 * @return the matching files.
		 * @throws java.io.IOException
		 */
		private FileList getDataFromApi() throws IOException {
			String name = XmppStringUtils
					.parseLocalpart(ApplicationStateData.getInstance().getLogin().getUserJid());

			String query = "name = '" + name + "' and 'appDataFolder' in parents and mimeType = " +
					"'application/vnd.google-apps.folder'";

			return mDriveService.files().list()
					.setQ(query)
					.execute();
		}


		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(FileList output) {


		}

		@Override
		protected void onCancelled() {
			if (mLastError != null) {

			}
		}
	}

	/**
	 * Turns the shared notification into a dismissible error that opens BackupSettingsActivity
	 * when tapped; FLAG_UPDATE_CURRENT refreshes any earlier PendingIntent with request code 0 for
	 * that activity.
	 */
	private void sendRetryNotification() {

		String message = getString(R.string.backup_media_error);

		mBuilder.setProgress(0, 0, false);
		mBuilder.setSmallIcon(R.drawable.android_status_notification);
		mBuilder.setContentText(message);
		mBuilder.setAutoCancel(true);
		mBuilder.setOngoing(false);
		mBuilder.setColor(notificationColor);

		Intent resultIntent = new Intent(this, BackupSettingsActivity.class);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent
				.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);

		mNotifyManager.notify(BACKUP_NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Removes the shared notification while it is still ongoing and clears the restoring flag
	 * whenever the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// mNotifyManager and mBuilder are set together in setNotification, so a non-null manager
		// means the builder exists; finished notifications are not ongoing and stay for the user.
		if (mNotifyManager != null && (mBuilder.build().flags & Notification.FLAG_ONGOING_EVENT) != 0) {
			removeNotification();
		}
		DBAdapter.getInstance().setRestoreServiceRunning(false);
	}

	/**
	 * Callbacks for the server request sent from finishBackup; both ignore the result.
	 */
	@Override
	public void onSuccessResult(BaseResponse responseBean, Object object) {

	}

	@Override
	public void onFailureResult(ErrorCode errorCode, Object object) {

	}
}
