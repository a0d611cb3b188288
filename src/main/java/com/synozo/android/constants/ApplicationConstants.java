package com.synozo.android.constants;

import com.synozo.android.BuildConfig;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.utils.LogUtility.LogLevel;

import java.io.File;

/**
 * App-wide settings: the bot and announcement JIDs, the debug and log levels, and the folders
 * (under external storage) where the app keeps its files.
 */
public class ApplicationConstants {

    public static final boolean DEBUG = BuildConfig.DEBUG;
    /** Release builds log errors only. */
    public static final LogLevel LOG_LEVEL = DEBUG ? LogLevel.VERBOSE : LogLevel.ERROR;

    /** The app's own bot contact. */
    public static final String WIVA_BOT = "bot" + RenvetoManager.getJidPart();
    /** Server announcements come from the XMPP domain itself; they are shown as the bot's. */
    public static final String ANNOUNCEMENT_JID = RenvetoManager.getXmppDomain();

    /** The folder name that UpdateReceiver moves the media to and ZipUtility.unzipMedia restores them under. */
    private static final String DIR_NAME = "Localily";
    public static final String APP_CONTENT_DIR_PATH = File.separator + DIR_NAME;
    public static final String BACKUP_DIR_PATH = APP_CONTENT_DIR_PATH + File.separator + "Backup";
    public static final String MEDIA_DIR_PATH = APP_CONTENT_DIR_PATH + File.separator + "Media";
    public static final String IMAGE_DIR_PATH = MEDIA_DIR_PATH + File.separator + DIR_NAME + " Image";
    public static final String IMAGE_THUMB_DIR_PATH = IMAGE_DIR_PATH + File.separator + ".thumbnails";
    public static final String AUDIO_DIR_PATH = MEDIA_DIR_PATH + File.separator + DIR_NAME + " Audio";
    public static final String VIDEO_DIR_PATH = MEDIA_DIR_PATH + File.separator + DIR_NAME + " Video";
    /** Ends with a separator: file names are appended directly. */
    public static final String POST_MEDIA_DIR_PATH = MEDIA_DIR_PATH + File.separator + DIR_NAME + " Posts" + File.separator;
    /** The working file of the image editor and its tool fragments. */
    public static final String EDIT_IMAGE_PATH = MEDIA_DIR_PATH + File.separator + "edit_image.jpg";
}
