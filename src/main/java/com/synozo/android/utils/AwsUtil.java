/*
 * Gives the app access to S3-compatible storage configured by the device registration data. The
 * storage endpoint and bucket prefix come from the registration response in ApplicationStateData.
 * InitializeBuckets copies them into static fields, and getS3Client and the bucket getters run it
 * when needed. getS3Client builds one shared client with a custom signer and path-style HTTP
 * access, and uploads, bucket listing and the TransferUtility all reuse it. Other helpers decrypt
 * a Base64 string with a device-derived key, copy a content URI into a private file, format byte
 * counts and transfer progress, and build object links from the endpoint.
 */
package com.synozo.android.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.SignerFactory;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.util.RenvetoUtils;
import com.synozo.android.activities.AWS4SignerExtension;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.generic.HandleServerResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smack.util.stringencoder.android.AndroidBase64Encoder;
import org.jxmpp.util.XmppStringUtils;

public class AwsUtil {

    private static final String TAG = AwsUtil.class.getCanonicalName();
    /**
     * Set only by getS3Client; null until a client has been built.
     */
    private static BasicAWSCredentials awsCredentials;
    private static AmazonS3Client sS3Client;
    private static TransferUtility sTransferUtility;
    private static String BUCKET_PREFIX;
    private static String END_POINT;

    private static final String USER_FILES_FOLDER = "userfiles";
    private static final String POST_FILES_FOLDER = "postfiles";
    private static final String DISPLAY_PIC_FOLDER = "avatar";
    private static final String GROUP_SHARE_FOLDER = "groupshare";
    private static final String GROUP_DP_FOLDER = "group";

    /**
     * Recomputed by InitializeBuckets once a prefix is available; the getters below call it
     * whenever BUCKET_PREFIX is still null.
     */
    private static String BUCKET_USER_FILES = BUCKET_PREFIX + USER_FILES_FOLDER;
    private static String BUCKET_POST_FILES = BUCKET_PREFIX + POST_FILES_FOLDER;
    private static String BUCKET_DISPLAY_PIC = BUCKET_PREFIX + DISPLAY_PIC_FOLDER;
    private static String BUCKET_GROUP_SHARE = BUCKET_PREFIX + GROUP_SHARE_FOLDER;
    private static String BUCKET_GROUP_DP = BUCKET_PREFIX + GROUP_DP_FOLDER;


    /**
     * Builds the client once under the class lock and returns the cached one afterwards. Returns
     * null while no registration response exists, or if fetching the stored credentials throws,
     * since that error is only logged. The custom AWS4SignerExtension is registered under a name
     * and selected through the signer override. Path-style access puts the bucket in the URL path,
     * and chunked encoding is disabled.
     */
    public static synchronized AmazonS3Client getS3Client(Context context) {
        if (sS3Client == null) {
            DeviceRegistrationResponse response = ApplicationStateData.getInstance().getDeviceRegistrationBean();
            if (response != null) {
                InitializeBuckets(response);
                SignerFactory.registerSigner("AWS4SignerExtension", AWS4SignerExtension.class);
                ClientConfiguration config = new ClientConfiguration();
                config.setProtocol(Protocol.HTTP);
                config.setSignerOverride("AWS4SignerExtension");
                try {
                    awsCredentials = new BasicAWSCredentials(RenvetoManager.getPassword(context, "GCSK"), RenvetoManager.getPassword(context, "GCSS"));
                    sS3Client = new AmazonS3Client(awsCredentials, config);
                    // END_POINT was filled just above by InitializeBuckets from the same response.
                    sS3Client.setEndpoint(END_POINT);
                    S3ClientOptions options = S3ClientOptions.builder()
                            .setPathStyleAccess(true)
                            .disableChunkedEncoding()
                            .build();
                    sS3Client.setS3ClientOptions(options);
                } catch (Exception e) {
                    LogUtility.error(TAG, e);
                }
            }
        }
        return sS3Client;
    }

    /**
     * Decrypts a Base64 string with AES256Cipher, using as key the first 16 characters of
     * RenvetoUtils.md5 of the device ad id. Returns null when that id is null or when decoding or
     * decryption throws. The smack Base64 encoder is switched to the Android one before decoding.
     */
    public static String getDes(String input) {
        String key;
        ApplicationStateData mApplicationStateData = ApplicationStateData.getInstance();
        String androidId = mApplicationStateData.getDeviceInfo().getAppAdId();
        if (androidId != null) {
            try {
                key = RenvetoUtils.md5(androidId).substring(0, 16);
                Base64.setEncoder(AndroidBase64Encoder.getInstance());
                byte[] input64 = Base64.decode(input);
                byte[] output = AES256Cipher.decrypt(key.getBytes(), input64);
                String s1 = new String(output);
                return s1;
            } catch (Exception e) {
                LogUtility.error(TAG, e);
            }
        }
        return null;
    }

    /**
     * Null until getS3Client has built the credentials.
     */
    public static AWSCredentials getCredentials() {
        return awsCredentials;
    }

    /**
     * Runs RetrieveFeedTask off the main thread; the bucket names are only written to the log.
     */
    public static void listBuckets(Context context) {
        new AwsUtil.RetrieveFeedTask(context).execute();
    }

    public static void uploadMedia(final Context context, final File from, String bucketName, final HandleServerResponse handleServerResponse, final BaseResponse baseResponse) {
        // The object key joins the local part of the logged-in user's JID, the current time in
        // milliseconds and the file extension; for example clip.mp4 uploaded by user@host gives
        // user_<millis>.mp4.
        String s = XmppStringUtils.parseLocalpart(ApplicationStateData.getInstance().getLogin().getUserJid()) + "_" + System.currentTimeMillis() + "." + FilenameUtils.getExtension(from.getName());
        uploadMedia(context, from, bucketName, s, handleServerResponse, baseResponse);
    }

    /**
     * Runs the blocking putObject on a new thread and reports to handleServerResponse, which may
     * be null. The object is stored as publicly readable. On completion, status "000" is set on
     * baseResponse and key is passed to onSuccessResult. If the file does not exist, no callback
     * is made.
     */
    public static void uploadMedia(final Context context, final File from, String bucketName, final String key, final HandleServerResponse handleServerResponse, final BaseResponse baseResponse) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets the anonymous listener set a flag that the catch block
                // reads. It stops a failure already reported by a FAILED event from being reported
                // again when putObject then throws.
                final boolean[] failureReported = {false};
                try {
                    if (from.exists()) {
                        ProgressListener progressListener = new ProgressListener() {
                            @Override
                            public void progressChanged(ProgressEvent progressEvent) {
                                switch (progressEvent.getEventCode()) {
                                    case ProgressEvent.COMPLETED_EVENT_CODE:
                                        baseResponse.setStatus("000");
                                        if (handleServerResponse != null) {
                                            handleServerResponse.onSuccessResult(baseResponse, key);
                                        }
                                        break;

                                    case ProgressEvent.FAILED_EVENT_CODE:
                                        failureReported[0] = true;
                                        if (handleServerResponse != null) {
                                            handleServerResponse.onFailureResult(new ErrorCode("101", "Error", "image upload failed"), key);
                                        }
                                        break;
                                }
                            }
                        };

                        // When no client could be built, getS3Client returns null, and the
                        // resulting NullPointerException lands in the catch and is reported as a
                        // failure.
                        getS3Client(context.getApplicationContext()).putObject(new PutObjectRequest(bucketName, key, from)
                                .withCannedAcl(CannedAccessControlList.PublicRead).withGeneralProgressListener(progressListener));
                    }
                } catch (Exception exception) {
                    LogUtility.error(TAG, exception);
                    if (!failureReported[0] && handleServerResponse != null) {
                        handleServerResponse.onFailureResult(new ErrorCode("101", "Error", "image upload failed"), key);
                    }
                }
            }
        }).start();
    }


    private static void InitializeBuckets() {
        DeviceRegistrationResponse response = ApplicationStateData.getInstance().getDeviceRegistrationBean();
        InitializeBuckets(response);
    }

    /**
     * A null response leaves the previous values untouched. Each bucket name is the prefix
     * followed by a fixed folder name, for example prefix "p-" gives "p-avatar" for display
     * pictures.
     */
    public static void InitializeBuckets(DeviceRegistrationResponse response) {
        if (response != null) {
            BUCKET_PREFIX = response.getStorageBucketPrefix();
            END_POINT = response.getStorageEndpoint();
            BUCKET_USER_FILES = BUCKET_PREFIX + USER_FILES_FOLDER;
            BUCKET_POST_FILES = BUCKET_PREFIX + POST_FILES_FOLDER;
            BUCKET_DISPLAY_PIC = BUCKET_PREFIX + DISPLAY_PIC_FOLDER;
            BUCKET_GROUP_SHARE = BUCKET_PREFIX + GROUP_SHARE_FOLDER;
            BUCKET_GROUP_DP = BUCKET_PREFIX + GROUP_DP_FOLDER;
        }
    }

    /**
     * Each getter reads the registration again only while the prefix is unset; if it is still
     * absent, the stored name is returned unchanged.
     */
    public static String getBucketUserFiles() {
        if(BUCKET_PREFIX == null) {
            InitializeBuckets();
        }
        return BUCKET_USER_FILES;
    }

    public static String getBucketPostFiles() {
        if(BUCKET_PREFIX == null) {
            InitializeBuckets();
        }
        return BUCKET_POST_FILES;
    }

    public static String getBucketDisplayPic() {
        if(BUCKET_PREFIX == null) {
            InitializeBuckets();
        }
        return BUCKET_DISPLAY_PIC;
    }

    public static String getBucketGroupShare() {
        if(BUCKET_PREFIX == null) {
            InitializeBuckets();
        }
        return BUCKET_GROUP_SHARE;
    }

    public static String getBucketGroupDp() {
        if(BUCKET_PREFIX == null) {
            InitializeBuckets();
        }
        return BUCKET_GROUP_DP;
    }

    /**
     * Lists buckets in the background and logs each name; any failure, including a null client, is
     * caught and logged.
     */
    static class RetrieveFeedTask extends AsyncTask<String, Void, Void> {

        private final Context context;

        private RetrieveFeedTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... tag) {
            try {
                AmazonS3Client s3Client = AwsUtil.getS3Client(context);
                List<Bucket> buckets = s3Client.listBuckets();
                for (Bucket bucket : buckets) {
                    LogUtility.error(TAG, bucket.getName());
                }
            } catch (Exception e) {
                LogUtility.error(TAG, e);
            }
            return null;
        }
    }

    /**
     * Created once; later calls return the cached instance and ignore their context and path, so
     * the default bucket is whatever the first caller passed.
     */
    public static TransferUtility getTransferUtility(Context context, String path) {
        if (sTransferUtility == null) {
            sTransferUtility = TransferUtility.builder()
                    .s3Client(AwsUtil.getS3Client(context.getApplicationContext()))
                    .context(context)
                    .defaultBucket(path)
                    .build();
        }

        return sTransferUtility;
    }


    /**
     * Divides by 1024 and stops at the first unit where the value is below 512. For example,
     * 1,536,000 bytes gives 1500 KB, then 1.46 MB. Small counts stay in KB (100 bytes gives 0.10
     * KB), and 512 TB or more returns an empty string.
     */
    public static String getBytesString(long bytes) {
        String[] quantifiers = new String[]{
                "KB", "MB", "GB", "TB"
        };
        double speedNum = bytes;
        for (int i = 0; i < quantifiers.length; i++) {
            speedNum /= 1024;
            if (speedNum < 512) {
                return String.format("%.2f", speedNum) + " " + quantifiers[i];
            }
        }
        return "";
    }

    /**
     * Copies the stream behind a content URI into a new file with a random UUID name in the
     * app-private SampleImagesDir directory, so each call makes a separate file. Throws
     * IOException if the URI cannot be opened or the copy fails.
     */
    public static File copyContentUriToFile(Context context,
                                            Uri uri)
            throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        File appDirectory = context.getDir("SampleImagesDir", Context.MODE_PRIVATE);
        File file = new File(appDirectory,
                UUID.randomUUID().toString());
        file.createNewFile();

        FileOutputStream fileOutputStream = new FileOutputStream(file);

        // Transfer byte[] between InputStream and OutputStream
        byte[] buffer = new byte[2046];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            fileOutputStream.write(buffer, 0, length);
        }
        fileOutputStream.flush();
        fileOutputStream.close();
        inputStream.close();

        return file;
    }

    public static void fillMap(Map<String, Object> map, TransferObserver observer,
                               boolean isChecked) {
        // Percentage of bytes done, truncated; for example 512 of 2048 bytes gives progress 25 and
        // the byte text "0.50 KB/2.00 KB".
        int progress = (int) ((double) observer.getBytesTransferred() * 100 / observer
                .getBytesTotal());
        map.put("id", observer.getId());
        map.put("checked", isChecked);
        map.put("fileName", observer.getAbsoluteFilePath());
        map.put("progress", progress);
        map.put("bytes",
                getBytesString(observer.getBytesTransferred()) + "/"
                        + getBytesString(observer.getBytesTotal()));
        map.put("state", observer.getState());
        map.put("percentage", progress + "%");
    }


    public static String getLink(String uuid, String folder) {
        return getLink(uuid, folder, true);
    }

    /**
     * Appends the current time in milliseconds as a query string when time is true, so each call
     * yields a different URL; the two-argument getLink always does so.
     */
    public static String getLink(String uuid, String folder, boolean time) {
        String url = END_POINT + folder + "/" + uuid;
        if (time) {
            long tsLong = System.currentTimeMillis();
            url = url + "?" + tsLong;
        }
        return url;
    }
}
