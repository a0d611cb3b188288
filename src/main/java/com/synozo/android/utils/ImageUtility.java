/*
 * Static helpers for the app's media files. They build storage paths under external storage and a
 * private thumbnail folder, decode and scale bitmaps to chat-bubble and thumbnail sizes, write
 * JPEG and PNG copies, encrypt and decrypt shared media with AES256Cipher, and queue downloads
 * through the platform DownloadManager. Decoding goes through calculateInSampleSize to keep memory
 * low, then through geResizeImageSize for an aspect-preserving target, with getMaxBubbleSize
 * setting the bubble box from the device width in ApplicationStateData. Writers and readers share
 * fixed file-name patterns such as "chat_thumb_" + name, "avatar-" + id and "thumb_loc_" + id, so
 * both sides must change together. Tracked downloads are stored in ApplicationStateData's download
 * map by download id, and two AsyncTask subclasses fetch URLs on a background thread and report
 * back on the main thread.
 */
package com.synozo.android.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.renveto.clientapi.bean.AvatarUploadResponse;
import com.renveto.clientapi.bean.GroupPictureResponse;
import com.soundcloud.android.crop.CropUtil;
import com.synozo.android.R;
import com.synozo.android.bal.UploadFileBAL;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.Media;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.constants.ApplicationConstants;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppStringUtils;

public final class ImageUtility {

    public static final long MAX_VIDEO_SIZE = 10;
    /**
     * Byte counts: 1024 * 40 = 40,960 here and 1024 * 1024 = 1,048,576 on the next line.
     */
    public static final long MAX_THUMB_LENGTH = 1024 * 40;
    public static final long REDUCED_IMAGE_MAX_LENGTH = 1024 * 1024;
    /**
     * resizeCameraImage and createThumbnail use this 1200 both as the sampling request and, in
     * resizeCameraImage, as the cap on the longest edge.
     */
    public static final int REDUCED_IMAGE_MAX_WIDTH_HEIGHT = 1200;
    public static final String TAG = ImageUtility.class.getCanonicalName();
    /**
     * Values stored in the download-option preferences that saveMediaFromUrl compares against.
     * Only "1" (never) and "2" (Wi‑Fi only) have branches there, so "3", the empty default and any
     * other value allow a download on any network.
     */
    public final static String AUTO_DOWNLOAD_WIFI = "2";
    private final static String AUTO_DOWNLOAD_WIFI_CELLULAR = "3";
    private final static String AUTO_DOWNLOAD_NEVER = "1";
    /**
     * JPEG quality used by resizeCameraImage and by the bubble thumbnail in
     * createThumbnail(String).
     */
    private static final int COMPRESSION_QUALITY = 80;
    /**
     * Box for vCard avatars and Base64 thumbnails. geResizeImageSize fits images into it keeping
     * aspect, while the createScaledBitmap calls that pass it directly stretch to exactly 64x64.
     */
    private static final Point MAX_THUMB_SIZE = new Point(64, 64);
    /**
     * Evaluated once at class load from the device size known at that moment. Only x is read
     * anywhere, so it acts as a square side equal to the bubble width.
     */
    private static final Point MIN_THUMB_SIZE = new Point(getMaxBubbleSize().x, getMaxBubbleSize().x);
    private static final int IV_LENGTH = 16;
    /**
     * Thumbnail folder with a trailing separator, computed once at class load. The parameters
     * named thumbPath in createThumbnail(Bitmap, ...) and getThumbBitmap hide this field inside
     * those methods.
     */
    public static final String thumbPath = ImageUtility.getThumbnailPath() + File.separator;

    public ImageUtility() {
    }

    /**
     * Encodes as JPEG into memory. A negative quality is raised to 0. A value above 100 makes
     * Bitmap.compress throw IllegalArgumentException, which, like a null bitmap, ends in the catch
     * and returns null, so every caller must check for null.
     */
    public final static byte[] bitmapToByteArray(Bitmap bitmap, int quality) {

        try {
            if (quality < 0) {
                quality = 0;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            byte[] byteArray = stream.toByteArray();
            stream.flush();
            stream.close();
            return byteArray;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lives under the app's private data directory, not external storage, and is not created here.
     * Writers such as saveEncodedThumb and createImageFile call mkdirs themselves.
     */
    public static String getThumbnailPath() {
        return Environment.getDataDirectory() + "/data/com.synozo.android/.thumbnails";
    }


    /**
     * Plain string concatenation with no check that the folder exists. The same holds for the
     * media, backup, audio, video and image-thumb getters below.
     */
    public static String getAPPContentPath() {

        String pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + ApplicationConstants.APP_CONTENT_DIR_PATH;
        return pathName;
    }

    /**
     * Creates the backup folder on demand. If mkdirs fails, the path is still returned, so callers
     * can receive a folder that does not exist.
     */
    public static String getBackup() {

        File backup = new File(getBackupPath());
        if (!backup.exists()) {
            backup.mkdirs();
        }

        return backup.getAbsolutePath();
    }

    public static String getMediaPath() {

        String pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + ApplicationConstants.MEDIA_DIR_PATH;
        return pathName;
    }


    public static String getBackupPath() {

        String pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + ApplicationConstants.BACKUP_DIR_PATH;
        return pathName;
    }

    public static String getAudioPath() {

        String pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + ApplicationConstants.AUDIO_DIR_PATH;
        return pathName;
    }



    /**
     * Uses the application context held in ApplicationStateData, so it must be set before this
     * overload is called.
     */
    public static boolean checkSelfPermission() {
        return checkSelfPermission(ApplicationStateData.getInstance().getAppContext());
    }

    /**
     * Passes when either the write or the read storage permission is granted; one of the two is
     * enough.
     */
    public static boolean checkSelfPermission(Context context) {

        return (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Unlike checkSelfPermission, both the write-storage and the camera permission must be
     * granted.
     */
    public static boolean checkCameraPermission(Context context) {

        return (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Creates the folder on demand and returns null when it is missing and mkdirs fails, so
     * callers must handle null.
     */
    public static String getImagePath() {

        String pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + ApplicationConstants.IMAGE_DIR_PATH;
        File file = new File(pathName);
        if (!file.exists() && !file.mkdirs()) {

            pathName = null;
        }
        return pathName;
    }

    /**
     * Same create-or-null behaviour as getImagePath, for post media.
     */
    public static String getPostMediaPath() {

        String pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + ApplicationConstants.POST_MEDIA_DIR_PATH;
        File file = new File(pathName);
        if (!file.exists() && !file.mkdirs()) {

            pathName = null;
        }
        return pathName;
    }

    public static String getVideoPath() {

        String pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + ApplicationConstants.VIDEO_DIR_PATH;
        return pathName;
    }

    public static String getImageThumbPath() {

        String pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + ApplicationConstants.IMAGE_THUMB_DIR_PATH;
        return pathName;
    }


    /**
     * Returns null only when the thumbnail folder cannot be created. Otherwise it returns the File
     * for "chat_thumb_<fileName>.jpg" without creating it; for example, "IMG_7" maps to
     * chat_thumb_IMG_7.jpg. getMediaThumbnailPath builds the same name for readers.
     */
    public static File getOutputImageThumbFile(String fileName) {
        File mediaStorageDir = new File(getThumbnailPath());

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        String extension = ".jpg";

        String tempName = "chat_thumb_" + fileName + extension;

        File retval = new File(mediaStorageDir.getPath(), tempName);
        return retval;

    }

    /**
     * Decodes the whole image, stretches it to 64x64, encodes it as JPEG at quality 50 and stores
     * it as the vCard avatar. It returns the avatar hash, or null when the file is missing or any
     * step throws.
     */
    public static String saveVcard(XMPPConnection Connection, String imagefilepath) {
        File imageFile = new File(imagefilepath);
        LogUtility.error(TAG, "imagefilepath === " + imageFile.getAbsolutePath());
        LogUtility.error(TAG, "image exists === " + imageFile.exists());
        if (imageFile.exists()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                Bitmap resized_bitmap = Bitmap.createScaledBitmap(bitmap, MAX_THUMB_SIZE.x, MAX_THUMB_SIZE.y, false);
                byte byteArray[] = bitmapToByteArray(resized_bitmap, 50);

                VCard vcard = new VCard();

                VCardManager manager = VCardManager.getInstanceFor(Connection);
                // The existing vCard is loaded first so that its other fields are kept when saved.
                // When one exists it is fetched twice, once by isVcardAvailable as a probe and
                // once here.
                if (ImageUtility.isVcardAvailable(Connection, null)) {
                    vcard = manager.loadVCard();
                }
                vcard.setAvatar(byteArray, "image/jpeg");
                manager.saveVCard(vcard);
                String avatarHash = vcard.getAvatarHash();
                return avatarHash;
            } catch (Exception e) {
                LogUtility.debug(TAG, e);
            }
        }
        return null;
    }


    /**
     * A null or blank jid loads the connected user's own vCard. Returns false when loading
     * fails; failures other than ClassCastException are logged.
     */
    public static boolean isVcardAvailable(XMPPConnection Connection, String jid) {
        try {
            if (jid == null || jid.trim().isEmpty()) {

                VCardManager.getInstanceFor(Connection).loadVCard();
            } else {
                // An unparsable jid throws inside the try and reaches the generic catch, so it
                // yields false like a missing vCard.
                EntityBareJid xmppID = JidCreate.entityBareFrom(jid);
                VCardManager.getInstanceFor(Connection).loadVCard(xmppID);
            }
        } catch (ClassCastException cce) {
            return false;

        } catch (Exception e) {
            LogUtility.error(TAG, e);
            return false;
        }
        return true;
    }

    /**
     * Order: the vCard on the live XMPP connection is updated first, then the same unscaled file
     * is uploaded twice under two keys. For a jid "u1@host", the keys are "u1_pic.jpg" (with the
     * caller's handler) and "u1_thumbnail.jpg" (with no handler). The returned hash is null if the
     * vCard step failed, even though both uploads were still started.
     */
    public static String uploadAvatar(Context context, String imagefilepath, HandleServerResponse handleServerResponse) {
        File imageFile = new File(imagefilepath);
        LogUtility.error(TAG, "imagefilepath === " + imageFile.getAbsolutePath());
        LogUtility.error(TAG, "image exists === " + imageFile.exists());
        if (imageFile.exists()) {
            XMPPConnection xmppConnection = XmppClient.getInstance().getXMPPConnection();
            String avatarHash = ImageUtility.saveVcard(xmppConnection, imagefilepath);

            LogUtility.error(TAG, "UPLOADING SAVED FACEBOOK PICTURE AS AVATAR:hash:: " + avatarHash);

            String key = getAvatarKey();

            AwsUtil.uploadMedia(context, imageFile, AwsUtil.getBucketDisplayPic(), key, handleServerResponse, new AvatarUploadResponse());

            LogUtility.error(TAG, "UPLOADING SAVED FACEBOOK PICTURE AS AVATAR:AwsUtil.getBucketDisplayPic():: " + AwsUtil.getBucketDisplayPic() + " key:: " + key);


            //for thumb_nail
            key = XmppStringUtils.parseLocalpart(ApplicationStateData.getInstance().getLogin().getUserJid()) + "_thumbnail.jpg";

            AwsUtil.uploadMedia(context, imageFile, AwsUtil.getBucketDisplayPic(), key, null, null);

            LogUtility.error(TAG, "UPLOADING SAVED FACEBOOK PICTURE AS AVATAR:AwsUtil.getBucketDisplayPic():: " + AwsUtil.getBucketDisplayPic() + " thumbKey:: " + key);

            return avatarHash;
        }
        return null;
    }

    /**
     * Key for the logged-in user, taken from ApplicationStateData's login jid.
     */
    public static String getAvatarKey() {
        String myJID = ApplicationStateData.getInstance().getLogin().getUserJid();
        return getAvatarKey(myJID);
    }

    /**
     * Local part plus "_thumbnail.jpg"; getAvatarThumbServerUrl uses it to build the download
     * link.
     */
    private static String getAvatarThumbKey(String Jid) {
        String key = XmppStringUtils.parseLocalpart(Jid) + "_thumbnail.jpg";
        return key;
    }


    /**
     * Local part plus "_pic.jpg". The group upload and getGroupAvatarServerUrl also use this key,
     * so group pictures follow the same naming in their own bucket.
     */
    private static String getAvatarKey(String userJid) {
        String key = XmppStringUtils.parseLocalpart(userJid) + "_pic.jpg";
        return key;
    }

    /**
     * With isRename, the source file is moved into the thumbnail folder as "avatar-<grupId>.jpg",
     * replacing any file there. File.renameTo is tried first and FileUtils.moveFile (copy then
     * delete, which works across filesystems) second. If both fail, the original file is used from
     * there on.
     */
    public static void uploadGroupAvatar(String imagefilepath, String groupJid, long grupId, HandleServerResponse handleServerResponse, Context context
            , boolean isRename) {
        File imageFile = new File(imagefilepath);
        LogUtility.error(TAG, "imagefilepath === " + imageFile.getAbsolutePath());
        LogUtility.error(TAG, "image exists === " + imageFile.exists());
        if (imageFile.exists()) {

            String filepath = imagefilepath;
            File selectedImage = imageFile;

            if (isRename) {

                String path = getThumbnailPath();
                String fileName = "avatar-" + grupId + ".jpg";

                File renameTo = new File(path, fileName);
                if (renameTo.exists()) {
                    renameTo.delete();
                }

                boolean moved = selectedImage.renameTo(renameTo);
                if (!moved) {
                    try {
                        FileUtils.moveFile(selectedImage, renameTo);
                        moved = true;
                    } catch (IOException e) {
                        LogUtility.error(TAG, e);
                    }
                }

                if (moved) {
                    selectedImage = renameTo;
                    filepath = selectedImage.getAbsolutePath();
                }
            }


            // A 64x64 request samples by powers of two. For example, 1024x768 gives halves
            // 512x384, so inSampleSize reaches 8 and decodes 128x96 before the stretch to 64x64
            // below.
            Bitmap resized_bitmap = decodeSampledBitmap(new File(filepath), 64, 64);
            String tmp = "avatar-tmp" + grupId + ".jpg";
            String path = ImageUtility.getThumbnailPath();
            File tmpFile = new File(path);
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }


            // The temporary file receives a 64x64 JPEG at quality 50, while the upload below sends
            // selectedImage.
            tmpFile = new File(tmpFile, tmp);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            try {

                FileOutputStream out = new FileOutputStream(tmpFile);
                resized_bitmap = Bitmap.createScaledBitmap(resized_bitmap, 64, 64, false);
                resized_bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);

                String key = getAvatarKey(groupJid);
                AwsUtil.uploadMedia(context, selectedImage, AwsUtil.getBucketGroupDp(), key, handleServerResponse, new GroupPictureResponse());

                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                LogUtility.error(TAG, e);
            } catch (IOException e) {
                LogUtility.error(TAG, e);
            }
        }
    }

    /**
     * Does nothing for null bytes. Otherwise UploadFileBAL posts the bytes and reports through
     * handleServerResponse.
     */
    public static void shareFile(final Context context, byte[] fileBytes, HandleServerResponse handleServerResponse, String toJid, final long chatId, ChatWindow.ChatType chatType, String name) {

        if (fileBytes != null) {

            UploadFileBAL uploadFileBAL = new UploadFileBAL(context, handleServerResponse);
            uploadFileBAL.postServerRequest(fileBytes, toJid, chatId, chatType, name);
        }

    }

    /**
     * Writes to media.getRelativePath() and returns that path whether or not writing succeeded.
     * With a non-empty key, it reads the whole uri stream into memory, Base64-decodes the key and
     * decrypts in one buffer. Without a key, it copies the file descriptor raw in 1 KB chunks.
     * Only one of uri and fileDescriptor is read, depending on the key.
     */
    public static String saveEncryptedAudio(Context context, FileDescriptor fileDescriptor, Media media, Uri uri) {
        File file = new File(media.getRelativePath());
        if (media.getEncyptionKey() != null && !media.getEncyptionKey().isEmpty()) {
            try {
                InputStream is = context.getContentResolver().openInputStream(uri);
                byte[] image = IOUtils.toByteArray(is);
                is.close();
                byte[] keyBytes = Base64.decode(media.getEncyptionKey());

                byte[] dec_bytes = AES256Cipher.decrypt(keyBytes, image);

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                bos.write(dec_bytes);
                bos.flush();
                bos.close();
            } catch (Exception e) {
                LogUtility.error(TAG, e);
            }
        } else {
            InputStream inputStream = new FileInputStream(fileDescriptor);
            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                int read = 0;
                byte[] bytes = new byte[1024];
                while ((read = inputStream.read(bytes)) > 0) {
                    outputStream.write(bytes, 0, read);
                }
            } catch (FileNotFoundException e) {
                LogUtility.error(TAG, e);
            } catch (IOException e) {
                LogUtility.error(TAG, e);
            }
            try {
                inputStream.close();
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
                LogUtility.error(TAG, e);
            }
        }
        return media.getRelativePath();
    }

    /**
     * Reads the whole stream, decrypts it with the Base64-decoded key, decodes it to a Bitmap and
     * re-encodes it through saveEditedImage, which writes a JPEG plus its bubble thumbnail. The
     * original bytes and format are therefore not kept. Any failure, including undecodable data,
     * is logged and returns null.
     */
    public static String saveEncryptedImage(Context context, InputStream is, Media media) {
        String saveFile = null;
        try {

            byte[] image = IOUtils.toByteArray(is);
            byte[] keyBytes = Base64.decode(media.getEncyptionKey());
            is.close();

            byte[] dec_bytes = AES256Cipher.decrypt(keyBytes, image);

            Bitmap b = BitmapFactory.decodeByteArray(dec_bytes, 0, dec_bytes.length);
            Uri savefile = ImageUtility.saveEditedImage(context, b);
            saveFile = savefile.getPath();
            b.recycle();
        } catch (Exception e) {
            LogUtility.error(TAG, e);
        }
        return saveFile;
    }

    public static String saveEncryptedVideo(Context context, InputStream is, Media media) {
        String suffix = media.getFileExtension();

        String parsedPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + ApplicationConstants.VIDEO_DIR_PATH;

        String fname = "dwn_" + System.currentTimeMillis() + "." + suffix;

        String saveFile = null;

        try {
            byte[] image = IOUtils.toByteArray(is);
            byte[] keyBytes = Base64.decode(media.getEncyptionKey());
            is.close();

            byte[] dec_bytes = AES256Cipher.decrypt(keyBytes, image);

            // The decrypted bytes go to the video file CameraUtility picks for media.getName();
            // the path is returned only when that file was obtained and written.
            File outputMediaFile = CameraUtility.getOutputMediaFile(CameraUtility.MEDIA_TYPE_VIDEO, media.getName());
            if (outputMediaFile != null) {
                FileOutputStream fos = new FileOutputStream(outputMediaFile);
                fos.write(dec_bytes);
                fos.flush();
                fos.close();
                saveFile = outputMediaFile.getPath();
            }

        } catch (Exception e) {
            LogUtility.error(TAG, e);
        }
        return saveFile;
    }

    /**
     * Copies the source bytes unchanged to "<thumbnail folder>/<destinationPath>.jpg", so the
     * ".jpg" extension does not mean the content was converted. The returned path is the same when
     * the resolver gives no stream or copying fails, so a caller cannot tell from it whether the
     * file exists. The thumbnail folder is not created here.
     */
    public static String savefile(Context context, Uri sourceUri, String destinationPath) {
        sourceUri.getPath();
        destinationPath = getThumbnailPath() + File.separatorChar + destinationPath + ".jpg";
        InputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(sourceUri);
            if (in == null) {
                return destinationPath;
            }

            // First, open the source image stream
            BufferedInputStream bufferedInputStream = new BufferedInputStream(in);

            // Open the destination file for writing image data
            out = new BufferedOutputStream(new FileOutputStream(destinationPath, false));
            byte[] bytes = new byte[1024];
            int read;
            while ((read = bufferedInputStream.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
        } catch (IOException e) {
            LogUtility.error(TAG, "avatar not saved: " + e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {

            }
        }
        return destinationPath;
    }

    /**
     * Copies the descriptor to getPostMediaPath() + name + ".jpg", deleting any existing file
     * first. If the copy decodes as an image, it then re-encodes the full bitmap as JPEG 90 into
     * that directory joined with a separator. The extention parameter is not read. The first path
     * is returned even after a failure.
     */
    public static String savePostFile(Media media, FileDescriptor fileDescriptor, String extention) {

        String fileName = media.getName() + "." + "jpg";
        String destinationPath = getPostMediaPath() + fileName;
        File destinationFile = new File(destinationPath);
        if (destinationFile.exists()) {
            destinationFile.delete();
        }
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {

            inputStream = new FileInputStream(fileDescriptor);
            outputStream = new FileOutputStream(destinationFile);
            int read = 0;
            byte[] bytes = new byte[1024];
            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
            }
            // FileOutputStream has no buffer, so every byte written above is already on disk when
            // decodeFile reads it, before the stream is closed.
            Bitmap original_bitmap = BitmapFactory.decodeFile(destinationFile.getAbsolutePath(), new BitmapFactory.Options());
            if (original_bitmap != null) {
                File mediaFilesDir = new File(getPostMediaPath());
                if (!mediaFilesDir.exists()) {
                    mediaFilesDir.mkdirs();
                }

                Point resized_point = geResizeImageSize(original_bitmap.getWidth(), original_bitmap.getHeight(), MAX_THUMB_SIZE);
                Bitmap resized_bitmap = Bitmap.createScaledBitmap(original_bitmap, resized_point.x, resized_point.y, true);
                try {
                    FileOutputStream out = new FileOutputStream(mediaFilesDir + File.separator + fileName);
                    original_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                    original_bitmap.recycle();
                    resized_bitmap.recycle();
                } catch (Exception e) {
                    LogUtility.error(TAG, e);
                }
            }
        } catch (Exception ex) {
            LogUtility.error(TAG, ex);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
                LogUtility.error(TAG, ex);
            }
        }
        return destinationPath;
    }

    /**
     * Copies the descriptor into media.getThumbnailPath(). If that copy decodes, it writes a JPEG
     * 90 re-encode to "avatar-<chatWindowId>.jpg" in the thumbnail folder. It returns only that
     * file name, not a path, and returns null when the copy is not an image or an earlier step
     * failed. The destinationPath parameter is not read.
     */
    public static String savefile(Media media, FileDescriptor fileDescriptor, String destinationPath) {

        String fileName = null;
        File destinationFile = new File(media.getThumbnailPath());
        if (destinationFile.exists()) {
            destinationFile.delete();
        }
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {

            inputStream = new FileInputStream(fileDescriptor);
            outputStream = new FileOutputStream(destinationFile);
            int read = 0;
            byte[] bytes = new byte[1024];
            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
            }
            Bitmap original_bitmap = BitmapFactory.decodeFile(destinationFile.getAbsolutePath(), new BitmapFactory.Options());
            if (original_bitmap != null) {
                fileName = "avatar-" + media.getChatWindowId() + ".jpg";

                File mediaFilesDir = new File(getThumbnailPath());
                if (!mediaFilesDir.exists()) {
                    mediaFilesDir.mkdirs();
                }

                Point resized_point = geResizeImageSize(original_bitmap.getWidth(), original_bitmap.getHeight(), MAX_THUMB_SIZE);
                Bitmap resized_bitmap = Bitmap.createScaledBitmap(original_bitmap, resized_point.x, resized_point.y, true);
                try {
                    FileOutputStream out = new FileOutputStream(mediaFilesDir + File.separator + fileName);
                    original_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                    original_bitmap.recycle();
                    resized_bitmap.recycle();
                } catch (Exception e) {
                    LogUtility.error(TAG, e);
                }
            }
        } catch (Exception ex) {
            LogUtility.error(TAG, ex);
        } finally {
            // The input stream is closed only when the output stream was opened.
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    inputStream.close();
                    outputStream.close();
                }
            } catch (Exception ex) {
                LogUtility.error(TAG, ex);
            }
        }
        return fileName;
    }

    /**
     * Generates a fresh 128-bit AES key on each call, encrypts the whole file in memory and hands
     * the ciphertext to shareFile. It returns the raw key as Base64 so the caller can send it with
     * the message; receivers Base64-decode it in the saveEncrypted* methods. It returns null when
     * the file is missing or key generation or encryption fails.
     */
    public static String shareEncryptedImage(Context context, String filePath, HandleServerResponse handleServerResponse, String toJid, long chatWindowId, ChatWindow.ChatType chatType, String name) {
        String key = null;
        File file = new File(filePath);
        if (file.exists()) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                byte[] bytesArray = convertStreamToByteArray(fileInputStream);
                KeyGenerator kgen = KeyGenerator.getInstance("AES");
                kgen.init(128);
                SecretKey skey = kgen.generateKey();

                byte[] raw = skey.getEncoded();
                byte[] enc_byte_array = AES256Cipher.encrypt(skey, bytesArray);
                // The key is assigned before shareFile, so it is still returned if shareFile
                // throws.
                key = Base64.encodeToString(raw);
                ImageUtility.shareFile(context, enc_byte_array, handleServerResponse, toJid, chatWindowId, chatType, name);
            } catch (Exception e) {
                LogUtility.error(TAG, e);
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return key;
    }

    /**
     * Reads in 10 KB chunks until read returns 0 or -1. Closing the source stream is left to the
     * caller.
     */
    public static byte[] convertStreamToByteArray(InputStream is) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 10];
        int len;

        while ((len = is.read(buffer, 0, buffer.length)) > 0) {
            baos.write(buffer, 0, len);
        }
        byte[] bytes = baos.toByteArray();
        baos.flush();
        baos.close();

        return bytes;
    }

    /**
     * Runs DownloadAvatarTask on the AsyncTask executor; the listener receives the saved path, or
     * null, on the main thread.
     */
    public static void downloadAvatar(Context context, String fileUrl, long chatWindowId, OnDownloadListener listener) {
        new DownloadAvatarTask(context, fileUrl, chatWindowId, listener).execute();
    }

    /**
     * Drops the folders and the extension, so "…/u1_pic.jpg" becomes "u1_pic".
     */
    public static String getFileName(String path) {
        return FilenameUtils.getBaseName(path);
    }

    /**
     * Only the DATA column is projected. The resolver may return null, and closing the cursor is
     * left to the caller.
     */
    public static Cursor getMediaStoreCursor(Activity activity, Uri contentURI) {
        String[] projection = {MediaStore.Images.Media.DATA};
        return activity.getContentResolver().query(contentURI, projection, null, null, null);
    }

    /**
     * Creates the backup, audio, image-thumb and video folders and ignores mkdirs failures. The
     * image and post-media folders are created on demand by their own getters instead.
     */
    public static void createDirectoryStructure() {

        File content = new File(getBackupPath());
        if (!content.exists()) {
            content.mkdirs();
        }

        File audio = new File(getAudioPath());
        if (!audio.exists()) {
            audio.mkdirs();
        }

        File imageThumb = new File(getImageThumbPath());
        if (!imageThumb.exists()) {
            imageThumb.mkdirs();
        }

        File video = new File(getVideoPath());
        if (!video.exists()) {
            video.mkdirs();
        }
    }

    /**
     * Removes the app content folder recursively. IOException is swallowed, so a partial deletion
     * goes unreported.
     */
    public static void deleteAllMedia() {

        File appContentDir = new File(getAPPContentPath());
        try {
            FileUtils.deleteDirectory(appContentDir);
        } catch (IOException e) {
        }

    }

    /**
     * ThumbnailUtils.extractThumbnail centre-crops to exactly width x height. With
     * OPTIONS_RECYCLE_INPUT it recycles the input bitmap, so the caller must not use it
     * afterwards. A null bitmap writes nothing.
     */
    public static void createThumbnail(Bitmap bitmap, int width, int height, String thumbPath) {

        if (bitmap != null) {
            Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            try {
                FileOutputStream fos = new FileOutputStream(thumbPath);
                ThumbImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                // Let's flush the stream
                fos.flush();
                // Let's close the stream
                fos.close();
                ThumbImage.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts a Bitmap or a file path. A path is decoded at full size and centre-cropped to the
     * display size, which recycles the decoded image. The result is saved as "wallpaper0.jpg" in
     * the thumbnail folder, overwriting the last wallpaper, and the method returns its path, or
     * null when the source is null or saving fails.
     */
    public static String createWallPaper(Object imageObj) {

        String path = null;
        Point size = ImageUtility.getDeviceDisplaySize();

        Bitmap sourceBitMap;

        if (imageObj instanceof Bitmap) {
            sourceBitMap = (Bitmap) imageObj;
        } else {
            String imagePath = (String) imageObj;

            BitmapFactory.Options options = new BitmapFactory.Options();

            Bitmap b = BitmapFactory.decodeFile(imagePath, options);
            int dimension = Math.min(b.getWidth(), b.getHeight());
            sourceBitMap = ThumbnailUtils.extractThumbnail(b, size.x, size.y, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        if (sourceBitMap == null) {
            return null;
        }

        float width = size.x;
        float height = size.y;

        float rotatedWidth = sourceBitMap.getWidth();
        float rotatedHeight = sourceBitMap.getHeight();

        float current_ratio = rotatedWidth / rotatedHeight;
        float resized_ratio = width / height;

        try {
            // Only a bitmap passed in directly can differ from the display size here. It is scaled
            // to fit inside the screen: on 1080x1920 (ratio 0.5625), a 1000x1000 image has ratio
            // 1, so height = 1080/1000*1000 and the output is 1080x1080.
            if ((rotatedHeight != height) || (rotatedWidth != width)) {

                if (current_ratio < resized_ratio) {
                    width = (height / rotatedHeight) * rotatedWidth;
                } else if (current_ratio > resized_ratio) {
                    height = (width / rotatedWidth) * rotatedHeight;
                }

                sourceBitMap = Bitmap.createScaledBitmap(sourceBitMap, (int) width, (int) height, false);


            }

            File mediaFilesDir = new File(ImageUtility.getThumbnailPath());
            if (!mediaFilesDir.exists()) {
                mediaFilesDir.mkdirs();
            }

            File final_file = new File(mediaFilesDir + File.separator + "wallpaper0" + ".jpg");
            FileOutputStream out = new FileOutputStream(final_file);

            sourceBitMap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            sourceBitMap.recycle();
            path = final_file.getPath();
        } catch (Exception e) {
            LogUtility.error(TAG, "Image not resized and saved: " + e.toString());
        }

        return path;
    }

    /**
     * Calculate the size to scale the bitmap down to in order to fit the image to the process's maximum OpenGL texture
     * size. Returns 1, if no scale down is needed
     *
     * @param context application context
     * @param uri     Image file URI
     * @return the power-of-two sample size
     * @throws IOException if the image cannot be opened
     */
    public static int calculateBitmapSampleSize(Context context, Uri uri) throws IOException {

        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {

            is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options); // Just get image size

        } finally {
            CropUtil.closeSilently(is);
        }

        int maxSize = getMaxImageSize();

        int inSampleSize = 1;

        // Doubles until both sides fit the limit; for example, 6000x4000 with a limit of 4096
        // gives 2, decoding 3000x2000.
        while (options.outHeight / inSampleSize > maxSize || options.outWidth / inSampleSize > maxSize) {
            inSampleSize = inSampleSize << 1;
        }

        return inSampleSize;
    }

    /**
     * The max texture size of the device capped at 4096, or 2560 if it is unknown.
     */
    public static int getMaxImageSize() {
        int textureLimit = getMaxTextureSize();

        // getMaxTextureSize leaves its array at the initial 0 when GL reports nothing, and that 0
        // selects the 2560 fallback.
        if (textureLimit == 0) {
            return 2560;

        } else {
            return Math.min(textureLimit, 4096);
        }
    }

    public static int getMaxPostItemHeight() {

        // A quarter of the display height, truncated; 1920 gives 480. getDeviceDisplaySize returns
        // 0x0 without an app context, which gives 0.
        double height = ImageUtility.getDeviceDisplaySize().y;

        height = height * 0.25;
        return (int) (height);
    }


    /**
     * Queries OpenGL for the max texture size
     */
    public static int getMaxTextureSize() {

        int[] maxSize = new int[1];

        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

        return maxSize[0];
    }

    /**
     * Decodes with power-of-two sampling, which can leave an image up to about twice the 1200
     * request. The longest edge is then scaled down to 1200. For example, 4000x3000 samples by 2
     * to 2000x1500, then scales to 1200x900. The result is written as JPEG 80 into the image
     * folder under the source's file name, and its path is returned, or null on failure.
     */
    public static String resizeCameraImage(String filePath) {
        Bitmap original_bitmap = decodeSampledBitmap(new File(filePath), REDUCED_IMAGE_MAX_WIDTH_HEIGHT, REDUCED_IMAGE_MAX_WIDTH_HEIGHT);
        if (original_bitmap == null) {
            return null;
        }
        float width = original_bitmap.getWidth();

        float height = original_bitmap.getHeight();

        float current_ratio = width / height;

        float resized_ratio = 1;

        float max_width_height = REDUCED_IMAGE_MAX_WIDTH_HEIGHT;

        FileOutputStream fos = null;
        String saveFilePath = null;
        try {
            if ((height > max_width_height) || (width > max_width_height)) {
                if (current_ratio < resized_ratio) {
                    width = (max_width_height / height) * width;
                    height = max_width_height;
                } else if (current_ratio > resized_ratio) {
                    height = (max_width_height / width) * height;
                    width = max_width_height;
                } else {
                    width = max_width_height;
                    height = max_width_height;
                }

                original_bitmap = Bitmap.createScaledBitmap(original_bitmap, (int) width, (int) height, false);
            }

            File final_file = new File(ImageUtility.getImagePath(), FilenameUtils.getName(filePath));
            fos = new FileOutputStream(final_file);
            original_bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, fos);
            fos.flush();
            fos.close();
            original_bitmap.recycle();
            saveFilePath = final_file.getPath();
        } catch (Exception e) {
            LogUtility.error(TAG, "Image not resized and saved: " + e.toString());

        } finally {
            // Recycles the bitmap on the failure path; on success it was already recycled.
            if (original_bitmap != null && !original_bitmap.isRecycled()) {
                original_bitmap.recycle();
            }
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
        return saveFilePath;
    }

    /**
     * Acts as a cache: an existing chat_thumb file for the same base name is returned as is and is
     * not rebuilt, even if the source has changed. Otherwise the source is decoded sampled to
     * 1200, scaled into the bubble box and written as JPEG 80. The method returns null if the
     * decode fails or writing throws.
     */
    public static String createThumbnail(String path) {
        String saveFilePath = null;

        File imageFile = getOutputImageThumbFile(FilenameUtils.getBaseName(path));
        if (imageFile.exists()) {
            saveFilePath = imageFile.getPath();
            return saveFilePath;
        }


        Bitmap original_bitmap = decodeSampledBitmap(new File(path), REDUCED_IMAGE_MAX_WIDTH_HEIGHT, REDUCED_IMAGE_MAX_WIDTH_HEIGHT);
        if (original_bitmap == null) {
            return null;
        }


        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(imageFile);


            Point resized_Point = getMaxBubbleImageSize(original_bitmap.getWidth(), original_bitmap.getHeight());
            Bitmap resized_bitmap = Bitmap.createScaledBitmap(original_bitmap, resized_Point.x, resized_Point.y, false);


            resized_bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, fos);
            resized_bitmap.recycle();
            fos.flush();
            fos.close();
            original_bitmap.recycle();
            saveFilePath = imageFile.getPath();

        } catch (Exception e) {
            LogUtility.error(TAG, "Image not resized and saved: " + e.toString());
        }

        return saveFilePath;
    }


    /**
     * The bitmap's memory size in bytes: rows times height before API 12, getByteCount afterwards.
     * A 100x100 ARGB_8888 bitmap gives 40,000 either way.
     */
    protected static int sizeOf(final Bitmap data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return data.getRowBytes() * data.getHeight();
        } else {
            return data.getByteCount();
        }
    }

    /**
     * Inserts a new MediaStore image row pointing at the file. The title and description come from
     * string resources, the bucket id is the hash of the lowercased full path and the bucket name
     * is the lowercased file name. Nothing checks for an existing row for the same path.
     */
    public static void setImageValues(String fileName, Context applicationContext) {
        File file = new File(fileName);

        ContentValues image = new ContentValues();

        String title = applicationContext.getString(R.string.picture_title), description = applicationContext.getString(R.string.picture_description);

        image.put(MediaStore.Images.Media.TITLE, title);
        image.put(MediaStore.Images.Media.DESCRIPTION, description);
        image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        image.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
        image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
        image.put("_data", file.getAbsolutePath());

        applicationContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

    }

    /**
     * A null mime-type array lets the scanner infer the type from the extension; the completion
     * callback only logs.
     */
    public static void scanFile(Context context, String filePath) {
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        LogUtility.error("ExternalStorage", "Scanned " + path + ":");
                        LogUtility.error("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    /**
     * A fixed name, "avatar-1.jpg", in the thumbnail folder. It shares the "avatar-<id>.jpg"
     * pattern used for chat windows, so chat window id 1 resolves to the same file in removeAssets
     * and createImageFile.
     */
    public static String getUserAvatarPath() {
        return getThumbnailPath() + File.separator + getUserAvatarFileName() + ".jpg";
    }

    /**
     * Null input returns null. The name "chat_thumb_<media name>.jpg" matches what
     * getMediaThumbnailPath and getThumbBitmap look for.
     */
    public static String saveEncodedThumb(Context context, String encodedImage, Media media) {
        if (encodedImage == null || media == null) {
            return null;
        }
        String fileName = "chat_thumb_" + media.getName() + ".jpg";
        return saveEncodedThumb(context, encodedImage, fileName);
    }

    /**
     * Stores the location's map thumbnail as "thumb_loc_<location id>.png", the name
     * getEncodedLocationSnapShot reads.
     */
    public static String saveMapEncodedThumb(Context context, RenvetoLocation location) {
        if (location == null) {
            return null;
        }
        String fileName = "thumb_loc_" + location.getId() + ".png";
        return saveEncodedThumb(context, location.getMapThumb(), fileName);
    }

    /**
     * Writes a group picture under the same "avatar-<id>.jpg" name that DownloadAvatarTask and
     * removeAssets use.
     */
    public static String saveGroupEncodedThumb(Context context, String encodedImage, long id) {
        if (encodedImage == null) {
            return null;
        }
        String fileName = "avatar-" + id + ".jpg";
        return saveEncodedThumb(context, encodedImage, fileName);
    }

    /**
     * Writes the Base64-decoded bytes as they are, without checking the image format, to the
     * thumbnail folder and returns the absolute path. It returns null when Filename would resolve
     * outside that folder or the write fails.
     */
    public static String saveEncodedThumb(Context context, String encodedImage, String Filename) {

        File imageFile = new File(getThumbnailPath());
        if (!imageFile.exists()) {
            imageFile.mkdirs();
        }

        String path_url = null;

        byte[] byteImage = Base64.decode(encodedImage);
        try {

            // Stops names such as "../x" from reaching files outside the thumbnail folder; they
            // return null and nothing is written.
            if (!isInsideDirectory(imageFile, new File(imageFile, Filename))) {
                return null;
            }

            FileOutputStream stream = new FileOutputStream(imageFile + File.separator + Filename);
            stream.write(byteImage);
            stream.flush();
            stream.close();
            path_url = imageFile.getAbsolutePath() + File.separator + Filename;
        } catch (Exception e) {
            LogUtility.error(TAG, e);
        }
        return path_url;
    }


    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The separator
     * appended to the base stops a sibling such as ".thumbnails2" from passing as a prefix match
     * of ".thumbnails".
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * The thumbnail name is the video file's base name, so "clip.mp4" gives chat_thumb_clip.jpg.
     */
    public static String saveMediaThumb(String videofilepath) {
        String baseName = FilenameUtils.getBaseName(videofilepath);
        return saveMediaThumb(videofilepath, baseName);
    }

    /**
     * Tries the MINI_KIND frame first and falls back to MICRO_KIND when that yields nothing. It
     * returns the path even when neither produced a bitmap and so no file was written; null comes
     * back only when writing fails. The thumbnail folder is not created here.
     */
    public static String saveMediaThumb(String videofilepath, String baseName) {
        String ImagePath = ImageUtility.getThumbnailPath() + File.separatorChar + "chat_thumb_" + baseName + ".jpg";
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videofilepath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            bitmap = ThumbnailUtils.createVideoThumbnail(videofilepath, MediaStore.Images.Thumbnails.MICRO_KIND);
        }

        FileOutputStream out = null;
        if (bitmap != null) {
            try {
                out = new FileOutputStream(ImagePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                bitmap.recycle();
            } catch (Exception e) {
                return null;
            } finally {
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        LogUtility.error(TAG, e);
                    }
                }
            }
        }

        return ImagePath;
    }


    /**
     * Saves the full snapshot as PNG under Filename; PNG is lossless, so the 90 does not affect
     * it. It returns Base64 of a separate 128x128 JPEG at quality 90, stretched without keeping
     * aspect, for sending with the location. It returns null on failure.
     */
    public static String saveLocMapSnapShot(Bitmap snapshotBitmap, String Filename) {
        String encodedString = null;
        try {

            File imageFile = new File(getThumbnailPath());
            if (!imageFile.exists()) {
                imageFile.mkdirs();
            }

            FileOutputStream stream = new FileOutputStream(imageFile + File.separator + Filename);
            Bitmap resized_bitmap = Bitmap.createScaledBitmap(snapshotBitmap, 128, 128, false);
            snapshotBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
            byte byteArrayImage[] = bitmapToByteArray(resized_bitmap, 90);

            LogUtility.error(TAG, "byteArrayImage size === " + byteArrayImage.length);

            encodedString = Base64.encodeToString(byteArrayImage);
            stream.flush();
            stream.close();
        } catch (Exception e) {

            LogUtility.error(TAG, e);

        }

        return encodedString;

    }

    /**
     * Reads the saved "thumb_loc_<id>.png" bytes as they are and Base64-encodes them. It returns
     * null when the file does not exist.
     */
    public static String getEncodedLocationSnapShot(RenvetoLocation location) {
        String encodedString = null;
        try {

            String fileName = "thumb_loc_" + location.getId() + ".png";

            File imageFile = new File(getThumbnailPath());
            if (!imageFile.exists()) {
                imageFile.mkdirs();
            }

            File imgFile = new File(imageFile + File.separator + fileName);

            if (imgFile.exists()) {


                byte[] byteArrayImage = FileUtils.readFileToByteArray(imgFile);

                LogUtility.error(TAG, "byteArrayImage size === " + byteArrayImage.length);

                encodedString = Base64.encodeToString(byteArrayImage);

            }

        } catch (Exception e) {

            LogUtility.error(TAG, e);

        }

        return encodedString;

    }

    /**
     * Link for the "<localpart>_thumbnail.jpg" key in the display-picture bucket.
     */
    public static String getAvatarThumbServerUrl(String friendJid) {
        return AwsUtil.getLink(getAvatarThumbKey(friendJid), AwsUtil.getBucketDisplayPic());
    }

    public static String getAvatarServerUrl(String userJid) {
        return AwsUtil.getLink(getAvatarKey(userJid), AwsUtil.getBucketDisplayPic());
    }

    /**
     * Uses the "_pic.jpg" key in the group bucket; callers pass a group jid here.
     */
    public static String getGroupAvatarServerUrl(String userJid) {
        return AwsUtil.getLink(getAvatarKey(userJid), AwsUtil.getBucketGroupDp());
    }

    /**
     * A null context returns false. The URL comes from the user's "_pic.jpg" key.
     */
    public static boolean saveUserAvatarFromServerUrl(Context context, String userJid, long chatId) {
        if (context == null) {
            return false;
        }
        String fileUrl = ImageUtility.getAvatarServerUrl(userJid);
        String key = XmppStringUtils.parseLocalpart(userJid);
        return saveAvatarFromServerUrl(context, key, fileUrl, chatId);
    }

    public static boolean saveGroupAvatarFromServerUrl(Context context, String groupJid, long chatId) {
        String fileUrl = ImageUtility.getGroupAvatarServerUrl(groupJid);
        return saveAvatarFromServerUrl(context, groupJid, fileUrl, chatId);
    }

    /**
     * The file name is the URL's base name, for example "u1_pic" from ".../u1_pic.jpg". The Media
     * built here carries that name, the thumbnail-folder path with ".jpg" and the chat id, and it
     * is passed on to file_download as the tracked record.
     */
    public static boolean saveAvatarFromServerUrl(Context context, String key, String fileUrl, long chatId) {

        String parsedPath = getThumbnailPath();
        File file = new File(parsedPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        String fileName = ImageUtility.getFileName(fileUrl);
        Media media = new Media();
        media.setFileType(Media.FileTypes.AVATAR);
        media.setThumbnailPath(parsedPath + File.separatorChar + fileName + ".jpg");
        media.setName(fileName);
        media.setChatWindowId(chatId);

        return saveImageFromUrl(context, fileUrl, parsedPath, fileName, media);
    }

    /**
     * Returns false without write-storage permission. The file type selects both the preference
     * key and the folder. AVATAR uses the thumbnail folder with the images preference read before
     * the switch. "1" stops every download, while "2" stops it unless Wi‑Fi is connected.
     */
    public static boolean saveMediaFromUrl(Context context, String fileUrl, Media media) {
        boolean reusult = false;

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return reusult;
        }

        SharedPreferences sh_Pref = PreferenceManager.getDefaultSharedPreferences(context);

        String parsedPath;
        String AutoDownloadNetworkType = sh_Pref.getString("pref_media_download_images_options", "");


        switch (media.getFileType()) {

            case AUDIO:
                AutoDownloadNetworkType = sh_Pref.getString("pref_media_download_audios_options", "");
                parsedPath = ImageUtility.getAudioPath();
                break;
            case VIDEO:
                AutoDownloadNetworkType = sh_Pref.getString("pref_media_download_videos_options", "");
                parsedPath = ImageUtility.getVideoPath();
                break;
            case AVATAR:
                parsedPath = ImageUtility.getThumbnailPath();
                break;
            default:
                AutoDownloadNetworkType = sh_Pref.getString("pref_media_download_images_options", "");
                parsedPath = ImageUtility.getImagePath();
                break;
        }


        if (AutoDownloadNetworkType.equals(AUTO_DOWNLOAD_NEVER)) {
            return reusult;
        }

        if (AutoDownloadNetworkType.equals(AUTO_DOWNLOAD_WIFI)) {
            if (ConnectivityUtility.getInstance().isConnectedWifi(context)) {
                //do download from wifi
            } else {
                return reusult;
            }
        }


        File file = new File(parsedPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The local name is the last segment of the media URL with its extension, even though the
        // download itself uses fileUrl.
        String fileName = FilenameUtils.getName(media.getMediaUrl());

        return saveImageFromUrl(context, fileUrl, parsedPath, fileName, media);
    }

    /**
     * Targets the app folder under the public Pictures directory with the name
     * "dwn_<millis>.<ext>", where the extension comes from the URL or defaults to jpg. The boolean
     * result is dropped.
     */
    public static void saveImageFromUrl(Context context, String fileUrl, Media media) {

        String parsedPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + ApplicationConstants.IMAGE_DIR_PATH;

        File file = new File(parsedPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        String suffix = "jpg";

        if (!FilenameUtils.getExtension(fileUrl).isEmpty()) {
            suffix = FilenameUtils.getExtension(fileUrl);
        }

        String fname = "dwn_" + System.currentTimeMillis() + "." + suffix;

        saveImageFromUrl(context, fileUrl, parsedPath, fname, media);
    }

    /**
     * Requests a 200x200 static map image at zoom 15 for the coordinates and saves it as
     * "thumb_loc_<chatId>.png". With a null Media, the file is written straight into the thumbnail
     * folder.
     */
    public static void saveStaticLocation(Context context, RenvetoLocation renvetoLocation) {
        String saveFileUrl = getThumbnailPath();
        String fileName = "thumb_loc_" + renvetoLocation.getChatId() + ".png";
        String url = "http://maps.google.com/maps/api/staticmap?center=" + renvetoLocation.getLatitude() + "," + renvetoLocation.getLongitude() + "&zoom=15&size=200x200&sensor=false";
        saveImageFromUrl(context, url, saveFileUrl, fileName, null);
    }


    private static boolean saveImageFromUrl(Context context, String fileUrl, String parsedPath, String fileName, Media media) {

        return file_download(context, fileUrl, parsedPath, fileName, media);
    }

    /**
     * Creates the folder and returns false for an empty URL. The request allows Wi‑Fi and mobile
     * but not roaming. When the downloads provider is disabled, nothing is queued and the result
     * stays true.
     */
    public static boolean file_download(Context context, String fileUrl, String parsedPath, String fileName, Media media) {

        File file = new File(parsedPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        Uri uri = Uri.parse(fileUrl);
        if (uri == null || uri.toString().isEmpty()) {
            return false;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);

        long downloadId = 0;
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle(context.getString(R.string.downloading_title))
                .setDescription(context.getString(R.string.downloading_title));
        // DownloadReceiver saves a tracked media download to the media's own path. Any other
        // download is written straight to parsedPath/fileName.
        if (media == null) {
            request.setDestinationUri(Uri.fromFile(new File(parsedPath, fileName)));
        }

        boolean r = true;

        try {
            if (downloadManagerEnabled(context) == true) {
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadId = dm.enqueue(request);

                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadId);

                // Reads the status right after enqueue and treats FAILED or PAUSED as failure
                // before the Media is registered, so a failed request never enters the download
                // map.
                Cursor c = dm.query(q);
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    LogUtility.debug("DM Sample", "Status Check: " + status + " Reason: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
                    if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_PAUSED) {
                        c.close();
                        return false;
                    }
                    if (media != null) {
                        media.setStatus(Media.FileStatus.RUNNING.ordinal());
                    }
                }
                c.close();

                if (media != null) {
                    // The download map is keyed by downloadId, which is how a completed download
                    // is matched back to its Media later.
                    ApplicationStateData.getInstance().getDownloadMediaMap().put(downloadId, media);
                    media.setDownloadId(downloadId);
                }
            }
        } catch (Exception e) {

            r = false;
        }


        return r;
    }

    /**
     * DEFAULT and ENABLED states pass. For a package that does not exist,
     * getApplicationEnabledSetting throws IllegalArgumentException, which file_download's catch
     * turns into false.
     */
    private static boolean downloadManagerEnabled(Context context) {
        int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }

    public static Uri saveEditedImage(Context context, Bitmap b) {
        return saveEditedImage(context, b, false);
    }

    /**
     * Writes the bitmap as JPEG 90, either to the fixed user-avatar path or to a new camera image
     * file, then asks the media scanner to index it. For images that are not avatars, it also
     * writes a bubble-sized "chat_thumb_<base>.jpg" that createThumbnail and getThumbBitmap later
     * find. It returns the file Uri, even when writing failed.
     */
    public static Uri saveEditedImage(Context context, Bitmap b, boolean isUserAvatarPath) {
        File file = null;
        if (isUserAvatarPath) {
            String uaPath = getUserAvatarPath();
            file = new File(uaPath);
        } else {
            file = CameraUtility.getOutputMediaFile(CameraUtility.MEDIA_TYPE_IMAGE);
        }
        Uri intentUri = Uri.fromFile(file);

        LogUtility.debug("ImageUtility: intentUri 1-> ", intentUri.getPath());
        try {
            FileOutputStream fos = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();


            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", intentUri);
            context.sendBroadcast(mediaScanIntent);
            intentUri = mediaScanIntent.getData();
            LogUtility.debug("ImageUtility: intentUri 2-> ", intentUri.getPath());


            // Makes sure a MediaStore row exists for the file; the returned Uri is not used here.
            getImageContentUri(context, file.getAbsolutePath());

            if (!isUserAvatarPath) {
                File imageFile = getOutputImageThumbFile(FilenameUtils.getBaseName(file.getPath()));
                if (imageFile != null) {

                    FileOutputStream mediaFileOutputStream = new FileOutputStream(imageFile);
                    Point resized_Point = getMaxBubbleImageSize(b.getWidth(), b.getHeight());
                    Bitmap resized_bitmap = Bitmap.createScaledBitmap(b, resized_Point.x, resized_Point.y, false);
                    resized_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, mediaFileOutputStream);
                    mediaFileOutputStream.flush();
                    mediaFileOutputStream.close();

                }
            }
        } catch (FileNotFoundException e) {
            LogUtility.error(TAG, e);
        } catch (IOException e) {
            LogUtility.error(TAG, e);
        }
        return intentUri;
    }

    /**
     * Looks up the Files table by _data. When the path is found, it returns an images content Uri
     * for that row's _ID. Otherwise, for a non-empty path, it inserts a row with DATA set and
     * returns the insert Uri; for an empty path it returns null.
     */
    public static Uri getImageContentUri(Context context, String absPath) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{MediaStore.Files.FileColumns._ID}, "_data=? ", new String[]{absPath}, null);
        if (cursor != null && cursor.moveToFirst()) {

            int pidColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            int _ID = cursor.getInt(pidColumn);


            LogUtility.debug("ImageUtility: _ID", _ID + "");
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(_ID));
        } else {
            if (!absPath.isEmpty()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, absPath);
                LogUtility.debug("ImageUtility: _ID", "Does not exist");
                cursor.close();
                return context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            }
            LogUtility.debug("ImageUtility: _ID", "null");
        }

        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Videos use a MICRO_KIND frame, while other files are decoded sampled into an 800 box, so the
     * width and height stored on media are those of the decoded bitmap. That bitmap is fitted into
     * 64x64 keeping aspect, so 800x600 becomes 64x48, then encoded as JPEG 50 and Base64. The
     * method returns null when the file is missing or nothing decodes.
     */
    public static String getBase64EncodedThumb(Media media) {

        String imagefilepath = media.getRelativePath();

        File imageFile = new File(imagefilepath);
        LogUtility.error(TAG, "imagefilepath === " + imageFile.getAbsolutePath());
        LogUtility.error(TAG, "image exists === " + imageFile.exists());
        if (imageFile.exists()) {

            Bitmap bitmap = null;
            if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
                bitmap = ThumbnailUtils.createVideoThumbnail(media.getRelativePath(), MediaStore.Images.Thumbnails.MICRO_KIND);

            } else {
                bitmap = decodeSampledBitmapForChatBubble(imagefilepath);
            }

            if (bitmap != null) {
                media.setWidth(bitmap.getWidth());
                media.setHeight(bitmap.getHeight());

                Point resized_Point = geResizeImageSize(bitmap.getWidth(), bitmap.getHeight(), MAX_THUMB_SIZE);
                Bitmap resized_bitmap = Bitmap.createScaledBitmap(bitmap, resized_Point.x, resized_Point.y, false);
                byte byteArray[] = bitmapToByteArray(resized_bitmap, 50);

                String encodedString = null;

                if (byteArray != null) {
                    encodedString = Base64.encodeToString(byteArray);
                }
                bitmap.recycle();
                resized_bitmap.recycle();
                return encodedString;
            }
        }

        return null;
    }


    /**
     * Builds a Base64 thumbnail from the stored "avatar-<id>.jpg": it samples for 64x64, fits into
     * 64x64 keeping aspect and encodes JPEG at quality 100. It returns null when no such file
     * exists.
     */
    public static String getBase64EncodedThumb(long chatWindowId) {
        String fileName = "avatar-" + chatWindowId;
        String parsedPath = getThumbnailPath() + File.separator + fileName + ".jpg";
        File file = new File(parsedPath);
        if (file.exists()) {
            Bitmap imageBitmap = decodeSampledBitmap(file, 64, 64);
            Point resized_Point = geResizeImageSize(imageBitmap.getWidth(), imageBitmap.getHeight(), MAX_THUMB_SIZE);
            Bitmap resized_bitmap = Bitmap.createScaledBitmap(imageBitmap, resized_Point.x, resized_Point.y, false);
            byte byteArrayImage[] = bitmapToByteArray(resized_bitmap, 100);
            String encodedString = null;

            if (byteArrayImage != null) {
                encodedString = Base64.encodeToString(byteArrayImage);
            }
            imageBitmap.recycle();
            resized_bitmap.recycle();

            return encodedString;
        }
        return null;
    }


    /**
     * Writes no file. Like getBase64EncodedThumb(Media) without the video branch, it records the
     * decoded size on media and returns a 64x64-fitted JPEG 50 as Base64.
     */
    public static String saveGroupThumb(Media media) {

        String imagefilepath = media.getRelativePath();

        File imageFile = new File(imagefilepath);
        LogUtility.error(TAG, "imagefilepath === " + imageFile.getAbsolutePath());
        LogUtility.error(TAG, "image exists === " + imageFile.exists());
        if (imageFile.exists()) {

            Bitmap imageBitmap = decodeSampledBitmapForChatBubble(imagefilepath);
            media.setWidth(imageBitmap.getWidth());
            media.setHeight(imageBitmap.getHeight());

            Point resized_Point = geResizeImageSize(imageBitmap.getWidth(), imageBitmap.getHeight(), MAX_THUMB_SIZE);
            Bitmap resized_bitmap = Bitmap.createScaledBitmap(imageBitmap, resized_Point.x, resized_Point.y, false);
            byte byteArrayImage[] = bitmapToByteArray(resized_bitmap, 50);
            String encodedString = null;

            if (byteArrayImage != null) {
                encodedString = Base64.encodeToString(byteArrayImage);
            }
            imageBitmap.recycle();
            resized_bitmap.recycle();

            return encodedString;
        }

        return null;
    }

    /**
     * Decodes at full size without sampling. It returns null for a missing file or when the decode
     * or drawable creation throws.
     */
    public static Drawable getDrawable(Context context, String filePath) {
        Drawable d = null;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                Bitmap imageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                d = new BitmapDrawable(context.getResources(), imageBitmap);
            }

            return d;
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * The caller passes the name after the "chat_thumb_" prefix, including its extension. The
     * result is decoded no larger than roughly the square bubble box.
     */
    public static Bitmap getThumbBitmap(String thumbPath) {


        int requestWidth = 0, requestHeight = 0;
        Point size = getMaxBubbleSize();
        if (size != null) {
            requestWidth = size.x;
            requestHeight = size.y;
        }


        String thumbPathResolved = "chat_thumb_" + thumbPath;
        return decodeSampledBitmapForChatBubble(new File(ImageUtility.getThumbnailPath(), thumbPathResolved), requestWidth, requestHeight);
    }

    /**
     * Returns the smallest power of two at which both halved dimensions fit the request, so the
     * decoded image stays above the request on at least one side. For example, 3000x2000 against
     * 800x800 gives halves 1500x1000; inSampleSize 2 gives 750x500, so 2 is returned and 1500x1000
     * is decoded. An image already inside the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, float requestWidth, float requestHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > requestHeight || width > requestWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize until both half dimensions fit within the requested size.
            while ((halfHeight / inSampleSize) > requestHeight
                    || (halfWidth / inSampleSize) > requestWidth) {
                inSampleSize *= 2;
            }

        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapForChatBubble(String pathName) {
        return decodeSampledBitmapForChatBubble(new File(pathName));
    }

    public static Bitmap decodeSampledBitmapForChatBubble(File imageFile) {
        return decodeSampledBitmapForChatBubble(imageFile, 0, 0);
    }

    /**
     * Reads the bounds first without allocating pixels. It then fits them into an 800x800 box, or
     * into the request when both sides are positive, and samples from that target. For example,
     * 4000x3000 becomes a target of 800x600; inSampleSize 4 then decodes 1000x750. It returns null
     * if the file is missing or undecodable.
     */
    public static Bitmap decodeSampledBitmapForChatBubble(File imageFile, int requestWidth, int requestHeight) {
        try {
            // Decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(imageFile);
            BitmapFactory.decodeStream(boundsStream, null, options);
            CropUtil.closeSilently(boundsStream);
            float height = options.outHeight;
            float width = options.outWidth;
            float current_ratio = width / height;


            float REQ_HEIGHT = 800, REQ_WIDTH = 800;

            if (requestWidth > 0 && requestHeight > 0) {
                REQ_WIDTH = requestWidth;
                REQ_HEIGHT = requestHeight;
            }

            // Comparing the ratio with 1 treats the box as square. getMaxBubbleSize always returns
            // equal sides, as does the 800 default.
            if ((height > REQ_HEIGHT) || (width > REQ_WIDTH)) {
                if (current_ratio < 1) {
                    width = (REQ_HEIGHT / height) * width;
                    height = REQ_HEIGHT;
                } else if (current_ratio > 1) {
                    height = (REQ_WIDTH / width) * height;
                    width = REQ_WIDTH;
                } else {
                    width = REQ_WIDTH;
                    height = REQ_HEIGHT;
                }
            }


            // Bounds that could not be read leave outWidth and outHeight at -1; falling back to
            // the box keeps the sample-size step positive.
            if (width <= 0) {
                width = REQ_WIDTH;
            }

            if (height <= 0) {
                height = REQ_HEIGHT;
            }

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, width, height);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            FileInputStream decodeInput = new FileInputStream(imageFile);
            try {
                return BitmapFactory.decodeStream(decodeInput, null, options);
            } finally {
                CropUtil.closeSilently(decodeInput);
            }
        } catch (FileNotFoundException e) {
            LogUtility.error(TAG, e);
        }
        return null;
    }

    /**
     * Two passes over the same path: first bounds, then a sampled decode. An unreadable or
     * non-image file returns null, and any exception is logged and also gives null.
     */
    public static Bitmap decodeSampledBitmap(File imageFile, int REQUIRED_SIZE1, int REQUIRED_SIZE2) {
        String stringUrl = null;
        Bitmap b = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            stringUrl = imageFile.getAbsolutePath();
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            options.inSampleSize = calculateInSampleSize(options, REQUIRED_SIZE1, REQUIRED_SIZE2);

            options.inJustDecodeBounds = false;
            b = BitmapFactory.decodeFile(stringUrl, options);
        } catch (Exception e) {
            LogUtility.error(TAG, e);

        }
        return b;
    }

    /**
     * Reads the file into memory once so both decode passes use the same bytes without reopening
     * the file. I/O errors are thrown to the caller.
     */
    public static Bitmap getFitSampleBitmap(File imageFile, int REQUIRED_SIZE1, int REQUIRED_SIZE2) throws Exception {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream is = new FileInputStream(imageFile);

        byte[] chunk = readStream(is);
        BitmapFactory.decodeByteArray(chunk, 0, chunk.length, options);

        options.inSampleSize = calculateInSampleSize(options, REQUIRED_SIZE1, REQUIRED_SIZE2);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(chunk, 0, chunk.length, options);


        return bitmap;
    }

    /**
     * Closes the caller's stream as well as its own buffer once -1 is reached.
     */
    public static byte[] readStream(InputStream is) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int i = 0;
        while ((i = is.read(buff)) != -1) {
            os.write(buff, 0, i);
        }
        os.close();
        is.close();

        return os.toByteArray();
    }


    /**
     * Returns 0x0 when ApplicationStateData has no application context yet.
     */
    public static Point getDeviceDisplaySize() {

        Point size = new Point();
        Context applicationContext = ApplicationStateData.getInstance().getAppContext();
        if (applicationContext != null) {
            Display display = ((WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            size = getSize(display);
        }
        return size;
    }


    /**
     * Calls hidden raw-size getters by reflection. Any Throwable, such as a missing method, gives
     * null so getSize falls back to the next branch.
     */
    public static Point getRealSize(Display display) {
        Point pt = new Point();
        try {
            Method getRawH = Display.class.getMethod("getRawHeight");
            Method getRawW = Display.class.getMethod("getRawWidth");
            pt.x = (Integer) getRawW.invoke(display);
            pt.y = (Integer) getRawH.invoke(display);
        } catch (Throwable t) {
            pt = null;
        }
        return pt;
    }

    /**
     * Picks by API level. API 17+ uses getRealMetrics and 14–16 tries the reflected raw size; both
     * report the full panel, including system bars. Older levels use display.getSize or the
     * deprecated getWidth/getHeight, which report the app area.
     */
    public static Point getSize(Display display) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point size = new Point();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);

            size.x = displayMetrics.widthPixels;
            size.y = displayMetrics.heightPixels;

            return size;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            Point size = getRealSize(display);
            if (size != null) {
                return size;
            }
        }

        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        return size;
    }

    /**
     * Takes 70% of the device width, truncated, capped at 800 and used for both sides. 1080 gives
     * 756x756, 1440 gives 800x800, and a zero width keeps 800. The Point returned by getDeviceSize
     * is set in place and returned.
     */
    public static Point getMaxBubbleSize() {

        Point mPoint = ApplicationStateData.getDeviceSize();

        double width = mPoint.x;
        width = width * 0.7;
        int resized_width = (int) width;
        float REQ_HEIGHT = 800, REQ_WIDTH = 800;

        if (resized_width > 0) {
            if (resized_width < REQ_WIDTH) {
                REQ_WIDTH = resized_width;
                REQ_HEIGHT = resized_width;
            }
        }
        mPoint.set((int) REQ_WIDTH, (int) REQ_HEIGHT);
        return mPoint;
    }

    /**
     * If either side is below the minimum, the image is scaled up so its shorter side equals it
     * and then fitted into the bubble box. With a minimum of 756, 300x600 becomes 756x1512 and is
     * fitted to 378x756.
     */
    public static Point getMaxMinBubbleImageSize(double imageWidth, double imageHeight) {

        if (imageWidth < MIN_THUMB_SIZE.x || imageHeight < MIN_THUMB_SIZE.x) {


            double ratio = imageWidth / imageHeight;
            if (ratio < 1) {
                imageWidth = MIN_THUMB_SIZE.x;
                imageHeight = MIN_THUMB_SIZE.x / ratio;

            } else {
                imageHeight = MIN_THUMB_SIZE.x;
                imageWidth = ratio * MIN_THUMB_SIZE.x;
            }

        }
        Point size = geResizeImageSize(imageWidth, imageHeight, getMaxBubbleSize());
        return size;
    }

    public static Point getMaxBubbleImageSize(double imageWidth, double imageHeight) {

        Point size = geResizeImageSize(imageWidth, imageHeight, getMaxBubbleSize());
        return size;
    }

    /**
     * Only shrinks, keeping aspect, and truncates to ints. With a 64x64 box, 800x600 (ratio 1.33
     * against 1) gives height = 64/800*600 = 48, so 64x48. An image already inside the box is
     * returned at its own size.
     */
    public static Point geResizeImageSize(double imageWidth, double imageHeight, Point mPoint) {
        float REQ_HEIGHT, REQ_WIDTH;
        Point point = new Point();
        double width = imageWidth;
        double height = imageHeight;
        double current_ratio = width / height;

        REQ_WIDTH = mPoint.x;
        REQ_HEIGHT = mPoint.y;

        float resized_ratio = REQ_WIDTH / REQ_HEIGHT;

        if ((height > REQ_HEIGHT) || (width > REQ_WIDTH)) {
            if (current_ratio < resized_ratio) {
                width = (REQ_HEIGHT / height) * width;
                height = REQ_HEIGHT;
            } else if (current_ratio > resized_ratio) {
                height = (REQ_WIDTH / width) * height;
                width = REQ_WIDTH;
            } else {
                width = REQ_WIDTH;
                height = REQ_HEIGHT;
            }
        }
        point.x = (int) width;
        point.y = (int) height;

        return point;
    }


    /**
     * Deletes the cached "avatar-<chatWindowId>.jpg" if present.
     */
    public static void removeAssets(ChatWindow chatWindow) {

        String fileName = "avatar-" + chatWindow.getChatWindowId();

        File imageFile = new File(ImageUtility.getThumbnailPath() + File.separator + fileName + ".jpg");
        if (imageFile.exists()) {

            imageFile.delete();

        }

    }

    /**
     * Any Duration above 1 replaces the given bit rate with 700, and videoBitRate / 8 is integer
     * division. For Duration 10000: 700/8 = 87, and 87 * 10000 / 1000 = 870.
     */
    public static double getEstimatedVideoSize(double Duration, int videoBitRate) {
        double size = 0.0;
        if (Duration > 1) {
            videoBitRate = 700;
        }
        double ratioBitVideo = videoBitRate / 8;
        size = ratioBitVideo * Duration/1000.0;
        return size;
    }

    /**
     * Unlike getMediaThumbnailPath, the name has no "chat_thumb_" prefix. Videos use the media
     * name, and other files use the base name of their relative path.
     */
    public static String getThumbnailPath(Media media) {
        if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
            return thumbPath + media.getName() + ".jpg";
        } else {
            String imageName = FilenameUtils.getBaseName(media.getRelativePath());
            return thumbPath + imageName + ".jpg";
        }
    }

    /**
     * Decodes the file, stretches it to 64x64, encodes JPEG 50 and stores it as
     * "avatar-<chatWindowId>.jpg" through the overload below. It returns null when the file is
     * missing.
     */
    public static String createImageFile(long chatWindowId, String filePath) {

        File imageFile = new File(filePath);
        if (imageFile.exists()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                Bitmap resized_bitmap = Bitmap.createScaledBitmap(bitmap, 64, 64, false);

                byte thumbnail[] = bitmapToByteArray(resized_bitmap, 50);

                return createImageFile(chatWindowId, "", thumbnail);
            } catch (IOException e) {

            }
        }
        return null;
    }

    /**
     * fileName is not read; the stored name is always "avatar-<chatWindowId>.jpg" in the thumbnail
     * folder, overwritten on each call. It returns the full path, or null if writing throws.
     */
    public static String createImageFile(long chatWindowId, String fileName, byte[] bytes) throws IOException {
        String fileName_final = "avatar-" + chatWindowId;
        File file = new File(ImageUtility.getThumbnailPath());
        if (!file.exists()) {
            file.mkdirs();
        }


        String fileName_path = file + File.separator + fileName_final + ".jpg";


        try {

            FileOutputStream fos = new FileOutputStream(fileName_path);

            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bos.write(bytes);
            bos.flush();
            bos.close();


        } catch (Exception e) {
            LogUtility.error(TAG, e);

            return null;
        }

        LogUtility.error(TAG, "FACEBOOK PICTURE SAVED:: PATH: " + fileName_path);

        return fileName_path;
    }

    /**
     * Matches the names written by getOutputImageThumbFile and by saveMediaThumb when called with
     * the media name, so readers find those thumbnails.
     */
    public static String getMediaThumbnailPath(Media media) {

        if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
            return thumbPath + "chat_thumb_" + media.getName() + ".jpg";
        } else {
            String imageName = FilenameUtils.getBaseName(media.getRelativePath());

            return thumbPath + "chat_thumb_" + imageName + ".jpg";
        }
    }

    public static String getUserAvatarFileName() {
        String fileName = "avatar-1";
        return fileName;
    }

    /**
     * Downloads a URL straight to a file on a background thread, then records the outcome on the
     * Media in the database on the main thread.
     */
    public static class downloadImageTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;
        private WeakReference<Context> mContext;
        private String imageUrl, dir, fileName, destinationFile;
        private Media media;
        private Media.FileStatus fileStatus = Media.FileStatus.FAILED;

        public downloadImageTask(Context context, String url, String dir, Media media) {

            mContext = new WeakReference<>(context);
            imageUrl = url;
            this.dir = dir;

            this.media = media;
            String suffix = FilenameUtils.getExtension(url);
            fileName = "dwn_" + System.currentTimeMillis() + "." + suffix;
            // dir should end with a separator, because destinationFile joins by plain
            // concatenation while doInBackground writes to new File(dir, fileName).
            destinationFile = this.dir + fileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String image_path) {
            super.onPostExecute(image_path);
            // Stores the status (DOWNLOADED or the FAILED default) and path, then prefixes the
            // chat message body with a download note. The media row is updated and then replaced.
            if (media != null) {
                media.setStatus(fileStatus.ordinal());
                media.setRelativePath(destinationFile);
                DBAdapter.getInstance().update(media);
                long msgId = media.getChatId();
                RenvetoMessage renvetoMessage = DBAdapter.getInstance().getChat(msgId);
                if (renvetoMessage != null) {
                    renvetoMessage.setBody("image downloaded: " + media.getName() + " : " + renvetoMessage.getBody());
                    DBAdapter.getInstance().update(renvetoMessage);
                }
                DBAdapter.getInstance().replace(media);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Copies the stream in 1 KB chunks. Only URL and I/O errors are caught, and both
                // leave the status FAILED.
                InputStream is = new URL(imageUrl).openStream();
                File mFile = new File(dir, fileName);
                OutputStream os = new FileOutputStream(mFile);
                byte[] b = new byte[1024];
                int read = 0;
                while ((read = is.read(b)) != -1) {
                    os.write(b, 0, read);
                }
                is.close();
                os.close();
                fileStatus = Media.FileStatus.DOWNLOADED;

            } catch (MalformedURLException e) {
                fileStatus = Media.FileStatus.FAILED;
                LogUtility.error(TAG, e);

            } catch (IOException e) {
                fileStatus = Media.FileStatus.FAILED;
                LogUtility.error(TAG, e);

            }

            return null;
        }
    }

    /**
     * Downloads an avatar into memory, decodes it and re-encodes it as JPEG 100 to
     * "avatar-<id>.jpg" in the thumbnail folder. The listener then receives that path, or null if
     * any step failed.
     */
    public static class DownloadAvatarTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;
        private WeakReference<Context> mContext;
        private String imageUrl;
        OnDownloadListener listener;

        public DownloadAvatarTask(Context context, String url, long id, OnDownloadListener listener) {

            mContext = new WeakReference<>(context);
            imageUrl = url;
            this.id = id;
            this.listener = listener;
        }

        private long id;




        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String image_path) {
            super.onPostExecute(image_path);
            if (listener != null) {
                listener.onFinish(image_path);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                InputStream is = new URL(imageUrl).openStream();
                byte bytesArray[];
                try {
                    // The whole response is held in memory so it can be decoded from a byte array
                    // after the network stream is closed.
                    bytesArray = IOUtils.toByteArray(is);
                } finally {
                    is.close();
                }

                String fileName_final = "avatar-" + id;
                File file = new File(ImageUtility.getThumbnailPath());
                if (!file.exists()) {
                    file.mkdirs();
                }
                String fileName_path = file + File.separator + fileName_final + ".jpg";


                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytesArray, 0, bytesArray.length);

                    FileOutputStream fos = new FileOutputStream(fileName_path);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    return fileName_path;

                } catch (Exception e) {
                    LogUtility.error(TAG, e);


                }


            } catch (MalformedURLException e) {
                LogUtility.error(TAG, e);

            } catch (IOException e) {
                LogUtility.error(TAG, e);

            }

            return null;
        }
    }


    /**
     * Receives the saved file path, or null on failure, from DownloadAvatarTask on the main
     * thread.
     */
    public interface OnDownloadListener {
        void onFinish(String path);
    }
}
