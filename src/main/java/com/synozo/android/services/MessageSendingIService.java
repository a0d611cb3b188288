/*
 * Sends one chat message per intent over XMPP, uploading any attached photo, audio or video first.
 * onHandleIntent reads a RenvetoMessage from the MESSAGE extra. A message with no media, or whose
 * media URL already passes RenvetoManager.isServerUrl, goes straight to sendMessage; new media is
 * encrypted with a fresh AES key, written to Amazon S3, and sent only when the upload's completion
 * reaches onSuccessResult. Videos first pass through VideoResolutionChanger, whose
 * TranscodeListener starts the same encrypt-and-upload step when transcoding ends. Messages in a
 * DChat window are never sent, only marked delivered locally, and sendMessage picks group,
 * broadcast or direct routing and records the stanza's receipt id.
 */
package com.synozo.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.FileUploadResponse;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.BroadCastUser;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.GroupParticipants;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.ShareContactBean;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.events.MessageUpdateEvent;
import com.synozo.android.extensions.ContactMessageExtension;
import com.synozo.android.extensions.FileMessageExtension;
import com.synozo.android.extensions.GeoLocationExtension;
import com.synozo.android.extensions.GroupMessageExtension;
import com.synozo.android.extensions.MessageTimeExtension;
import com.synozo.android.extensions.PostMessageExtension;
import com.synozo.android.extensions.UserNameExtension;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AES256Cipher;
import com.synozo.android.utils.AwsUtil;
import com.synozo.android.utils.CameraUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.VideoResolutionChanger;
import com.synozo.android.xmppservice.ServerAckStanzaListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.sm.StreamManagementException;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smackx.address.MultipleRecipientManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;
import org.m4m.AudioFormat;
import org.m4m.IProgressListener;
import org.m4m.MediaComposer;
import org.m4m.MediaFileInfo;
import org.m4m.VideoFormat;
import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;
import org.m4m.effects.RotateEffect;

/**
 * IntentService runs onHandleIntent for one intent at a time on its single worker thread, while
 * transcode callbacks can arrive on other threads. Implementing HandleServerResponse lets
 * initializeService register this instance as the target of its own upload completions.
 */
public class MessageSendingIService extends IntentService implements HandleServerResponse {
    /**
     * Extra key for the message to send. onHandleIntent casts the value and dereferences it with
     * no null check, so a caller that sends any extras must put a RenvetoMessage under this key.
     */
    public static final String MESSAGE = "MESSAGE";

    /**
     * Passed to the encoder as kilobytes per second through videoBitRateInKBytes in
     * configureVideoEncoder.
     */
    public static final int VIDEO_BITRATE = 700;
    /**
     * Default frame size used for both output and input. configureVideoEncoder always receives the
     * output pair, so a 1920x1080 source is encoded at 640x360.
     */
    public static final int VIDEO_SIZE_WIDTH = 640;
    public static final int VIDEO_SIZE_HEIGHT = 360;

    /**
     * Used both as the log tag and, through the no-argument constructor, as the name of the
     * IntentService worker thread.
     */
    private static final String TAG = MessageSendingIService.class.getCanonicalName();

    /**
     * These fields are static, so all intents and callbacks share them. initializeService resets
     * them at the start of every onHandleIntent (renvetoMessageMap only on the first), and
     * renvetoMessage always holds the message from the latest intent. The upload and transcode
     * callbacks run on other threads, maybe after a later intent, so they do not read
     * renvetoMessage: an upload finds its message in renvetoMessageMap by media id, and a
     * transcode's TranscodeListener keeps the message it was started for.
     */
    private static HandleServerResponse handleServerResponse;
    /**
     * Read only by sendMessage, which takes the sender's user name from it for UserNameExtension.
     */
    private static ApplicationStateData applicationStateData;
    private static long startTime;
    /**
     * Singleton refreshed by every initializeService call. All sends and acknowledgement listeners
     * get the connection from it, and a null connection means nothing goes out.
     */
    private static XmppClient xmppClient;
    private static Map<Long, RenvetoMessage> renvetoMessageMap;
    /**
     * Written only by sendMessage. onHandleIntent and onSuccessResult read it right after their
     * sendMessage call and copy it onto the chat row.
     */
    private static String receiptId;
    private static RenvetoMessage renvetoMessage;
    /**
     * Application context. shareFile needs it to build the S3 client, and transcodingFailed needs
     * it to send its broadcast.
     */
    private static Context context;

    /**
     * Output size handed to configureVideoEncoder by setTranscodeParameters.
     */
    protected int videoWidthOut = VIDEO_SIZE_WIDTH;
    protected int videoHeightOut = VIDEO_SIZE_HEIGHT;
    /**
     * Input size. getFileInfo overwrites this pair with the source's real frame size when the
     * source has a video track.
     */
    protected int videoWidthIn = VIDEO_SIZE_WIDTH;

    protected int videoHeightIn = VIDEO_SIZE_HEIGHT;

    /**
     * H.264 output. The frame rate and I-frame interval below go into the same VideoFormatAndroid.
     */
    protected final String videoMimeType = "video/avc";
    protected int videoBitRateInKBytes = VIDEO_BITRATE;
    protected final int videoFrameRate = 30;
    protected final int videoIFrameInterval = 1;

    /**
     * AAC output. The sample rate and channel count the encoder uses come from the source's
     * audioFormat, not from the two fields below.
     */
    protected final String audioMimeType = "audio/mp4a-latm";
    protected final int audioSampleRate = 44100;
    protected final int audioChannelCount = 2;
    /**
     * 96 * 1024 = 98304, passed to setAudioBitrateInBytes.
     */
    protected final int audioBitRate = 96 * 1024;
    private static final String MPEG4_HE_AACv2 = "aac (HE-AACv2)";

    /**
     * Both formats are filled by getFileInfo. configureAudioEncoder dereferences audioFormat, so
     * getFileInfo must run before transcode, and a source with no audio track leaves it null.
     */
    protected AudioFormat audioFormat = null;
    protected VideoFormat videoFormat = null;
    private MediaFileInfo mediaFileInfo;

    /**
     * Source length in microseconds, set by getFileInfo.
     */
    protected long duration = 0;
    /**
     * Source URI set by startTranscode and read by getFileInfo and setTranscodeParameters.
     */
    private org.m4m.Uri mediaUri1 = null;
    private AndroidMediaObjectFactory factory;
    private MediaComposer mediaComposer;
    /**
     * Output path chosen by startTranscode. Each TranscodeListener copies it when the listener is
     * created.
     */
    private String dstMediaPath = null;
    private Ringtone sentRingtone;

    /**
     * Points at the raw "sentmessage" resource packaged with the app. Both send paths play it
     * after a message goes out.
     */
    protected static final Uri sentRingtonePath = Uri.parse("android.resource://com.synozo.android/" + R.raw.sentmessage);

    /**
     * Android creates services through a no-argument constructor, so this one has to exist. It
     * names the worker thread after TAG.
     */
    public MessageSendingIService() {
        super(TAG);
    }

    public MessageSendingIService(String name) {
        super(name);
    }


    /**
     * Encrypt File and start Upload to Amazon S3
     */
    private String shareEncryptedImage(final String fullImagePath, final HandleServerResponse handleServerResponse, final String toJid,
                                       final long id, final ChatWindow.ChatType chatType, final String defaultName, Media media) {
        FileInputStream fis = null;
        String encryptedKeyString = null;
        // A missing file skips everything and returns null. Nothing is uploaded, so
        // onSuccessResult never runs for this media.
        File sourceFile = new File(fullImagePath);
        if (sourceFile.exists()) {
            try {
                fis = new FileInputStream(sourceFile);
                // Reads the whole file into memory, so the plain and encrypted copies are both
                // held at once for the upload.
                byte[] data = ImageUtility.convertStreamToByteArray(fis);
                // Each file gets its own freshly generated 128-bit AES key. The receiver can
                // decrypt only with the key that later travels in the message's media_key
                // attribute.
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                keyGenerator.init(128);
                SecretKey secretKey = keyGenerator.generateKey();
                byte[] secret = secretKey.getEncoded();
                byte[] encryptedBytes = AES256Cipher.encrypt(secretKey, data);
                // The raw 16 key bytes become a 24-character Base64 string (16 bytes fill six
                // 3-byte groups, four characters each). That string is stored on the media row.
                encryptedKeyString = Base64.encodeToString((secret));
                // The key and PROCESSED are written to the media row before the upload starts, so
                // the row holds them even if the completion callback never fires. That callback,
                // which stores the URL and UPLOADED, runs on another thread and may end first.
                media.setEncyptionKey(encryptedKeyString);
                media.setStatus(Media.FileStatus.PROCESSED.ordinal());
                DBAdapter.getInstance().update(media);
                // The upload is handed the encrypted bytes only, never the plain file contents.
                shareFile(sourceFile, encryptedBytes, handleServerResponse, toJid, id, chatType, defaultName);
            } catch (Exception e) {
                // Any failure in reading, encrypting, the database write or the upload is logged
                // and ends up as a null return only if it happens before encryptedKeyString is
                // assigned.
                LogUtility.error(TAG, e);
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        // Returns null when the file is missing or a step before the upload throws. Callers then
        // store a null key and still mark the media PROCESSED.
        return encryptedKeyString;
    }



    /**
     * start file upload
     */
    private void shareFile(final File sourceFile, byte[] encryptedBytes, final HandleServerResponse responseListener, final String toJid, final long id
            , final ChatWindow.ChatType chatType, final String defaultName) {
        // The object key joins the recipient's localpart, the current time and the source
        // extension. For example, "u42@host" and "IMG_1.jpg" at 1700000000000 give
        // "u42_1700000000000.jpg". The extension is kept although the stored bytes are encrypted.
        final String imageName = XmppStringUtils.parseLocalpart(toJid) + "_" + System.currentTimeMillis() + "." + FilenameUtils.getExtension(sourceFile.getName());
        // Group chats upload to the group-share bucket. Every other chat type, including
        // broadcast, uploads to the user-files bucket.
        String bucketName = chatType.equals(ChatWindow.ChatType.GROUP) ? AwsUtil.getBucketGroupShare() : AwsUtil.getBucketUserFiles();

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(encryptedBytes);

        // When AwsUtil returns no client, nothing is uploaded and no callback fires. The media row
        // stays PROCESSED and the message is not sent.
        final AmazonS3Client amazonS3Client = AwsUtil.getS3Client(context);
        if (amazonS3Client != null) {
            final String finalBucketName = bucketName;
            // Only the completion event is acted on; transfer-progress and failure events pass
            // through without effect.
            ProgressListener progressListener = new ProgressListener() {
                public void progressChanged(ProgressEvent progressEvent) {
                    if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                        // The URL is built from the same key and bucket as the request, so it
                        // names the object that was just written.
                        String url = AwsUtil.getLink(imageName, finalBucketName, false);
                        FileUploadResponse response = new FileUploadResponse();
                        response.setUrl(url);
                        response.setStatus("000");

                        // The media id is passed back as the callback's object. onSuccessResult
                        // uses it both to find the message in renvetoMessageMap and to reload the
                        // media row.
                        responseListener.onSuccessResult(response, id);
                    }

                }
            };

            // PublicRead makes the object readable through its URL without S3 credentials. What is
            // stored there is the encrypted bytes.
            PutObjectRequest objectRequest = new PutObjectRequest(bucketName, imageName, byteArrayInputStream, new ObjectMetadata()).
                    withCannedAcl(CannedAccessControlList.PublicRead);
            // The listener must be attached before putObject is called, or the completion event,
            // and with it the send, would be missed.
            objectRequest.setGeneralProgressListener(progressListener);
            amazonS3Client.putObject(objectRequest);
        }
    }

    /**
     * update status if file transcoding fails
     */
    private void transcodingFailed() {
        // Relies on the static renvetoMessage set by the current onHandleIntent.
        Media media = renvetoMessage.getMedia();
        // Marks the media FAILED so it is not left as pending. The updated message then goes out
        // to any registered receiver.
        media.setStatus(Media.FileStatus.FAILED.ordinal());
        DBAdapter.getInstance().update(media);
        // Receivers must listen for the action "ACTION_UPDATE_MESSAGE" and read the message from
        // the extra "wivaMessage".
        Intent messageIntent = new Intent("ACTION_UPDATE_MESSAGE");
        messageIntent.putExtra("wivaMessage", renvetoMessage);
        if (context != null)
            context.sendBroadcast(messageIntent);
    }
    /**
     * This first listener is created with the service instance and copies whatever the fields hold
     * at that moment. startTranscode replaces it before every transcode, and transcode passes the
     * current field value to MediaComposer.
     */
    public IProgressListener progressListener = new TranscodeListener();

    /**
     * startTranscode makes one for each transcode. Its renvetoMessage and dstMediaPath are those
     * of that transcode, and they hide the service's fields, which a later intent may have
     * replaced by the time the transcoder calls back on its own thread.
     */
    private class TranscodeListener implements IProgressListener {
        /**
         * Both copies are taken when the listener is constructed, so startTranscode must set
         * dstMediaPath and the static message before it creates the listener.
         */
        private final RenvetoMessage renvetoMessage = MessageSendingIService.renvetoMessage;
        private final String dstMediaPath = MessageSendingIService.this.dstMediaPath;

        @Override
        public void onMediaStart() {
            try {
                LogUtility.error(TAG, "INDE onMediaStart");
            } catch (Exception e) {
            }
        }

        /**
         * Progress updates are ignored, so nothing reports partial transcode progress.
         */
        @Override
        public void onMediaProgress(float v) {

        }

        @Override
        public void onMediaDone() {
            try {
                Media media = renvetoMessage.getMedia();
                // Points the media at the transcoded file, so the encryption, the upload and the
                // saved row all use the new output rather than the original recording.
                media.setRelativePath(dstMediaPath);
                String fullImagePath = media.getRelativePath();
                final String type = FilenameUtils.getExtension(fullImagePath);
                final String name = FilenameUtils.getBaseName(fullImagePath) + "." + type;
                String to = renvetoMessage.getTo();
                // The media id must be a Long. It becomes the key under which onSuccessResult
                // later finds this message.
                final long id = (Long) media.getId();
                ChatWindow.ChatType chatType = renvetoMessage.getChatWindow().getChatType();
                String key = shareEncryptedImage(fullImagePath, handleServerResponse, to, id, chatType, name, media);
                // When the key is non-null, shareEncryptedImage has already saved both of these
                // values. The update on the next line only writes the row in the null-key case.
                media.setEncyptionKey(key);
                media.setStatus(Media.FileStatus.PROCESSED.ordinal());
                if (key == null) DBAdapter.getInstance().update(media);
            } catch (Exception e) {
                LogUtility.error(TAG, e);
            }
        }

        @Override
        public void onError(Exception e) {
            try {
                // Marking failure reads the service's static message, not this listener's copy. An
                // exception while marking is dropped.
                transcodingFailed();
            } catch (Exception e1) {
            }
        }

        @Override
        public void onMediaPause() {
            LogUtility.error(TAG, "INDE onMediaPause");
        }

        @Override
        public void onMediaStop() {
            LogUtility.error(TAG, "INDE onMediaStop");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        initializeService();
        boolean isServerUrl = false;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            renvetoMessage = (RenvetoMessage) extras.get(MESSAGE);
            Media media = renvetoMessage.getMedia();
            if (media != null && media.getMediaUrl() != null) {
                if (RenvetoManager.isServerUrl(media.getMediaUrl()))
                    isServerUrl = true;
            }
            // DChat messages never reach the network. Only when isConnectedNotification approves
            // are they marked DELIVERED and a video marked UPLOADED. Either way the method returns
            // here.
            if (renvetoMessage.getChatWindow().isDChat()) {
                if (RenvetoManager.isConnectedNotification(this, false)) {
                    renvetoMessage.setDeliveryStatus(RenvetoMessage.DeliveryStatus.DELIVERED);
                    DBAdapter.getInstance().update(renvetoMessage);
                    if (media != null && media.getFileType().equals(Media.FileTypes.VIDEO)) {
                        media.setStatus(Media.FileStatus.UPLOADED.ordinal());
                        DBAdapter.getInstance().update(media);
                    }
                    // A sticky post lets a subscriber that registers later still receive the last
                    // update.
                    EventBus.getDefault().postSticky(new MessageUpdateEvent(renvetoMessage));
                }
                return;
            }
            // Media whose URL passes RenvetoManager.isServerUrl skips encryption and upload and goes
            // straight to sendMessage with its thumbnail.
            if (media != null && !isServerUrl) {
                // onSuccessResult finds the message by media id when the upload ends.
                renvetoMessageMap.put((Long) media.getId(), renvetoMessage);
                // A video is not uploaded here. The upload begins in TranscodeListener.onMediaDone
                // once the transcoder reports completion.
                if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
                    startTranscode(renvetoMessage.getMedia().getRelativePath(), renvetoMessage.getMedia().getName());
                } else if (media.getFileType().equals(Media.FileTypes.PHOTO)) {
                    // The base name plus the extension rebuilds the file name, for example
                    // "/x/IMG_1.jpg" gives "IMG_1.jpg".
                    String fullImagePath = media.getRelativePath();
                    final String type = FilenameUtils.getExtension(fullImagePath);
                    final String name = FilenameUtils.getBaseName(fullImagePath) + "." + type;
                    String to = renvetoMessage.getTo();
                    final long id = (Long) media.getId();
                    ChatWindow.ChatType chatType = renvetoMessage.getChatWindow().getChatType();
                    String key = shareEncryptedImage(fullImagePath, handleServerResponse, to, id, chatType, name, media);
                    media.setEncyptionKey(key);
                    media.setStatus(Media.FileStatus.PROCESSED.ordinal());
                    // Saves the row only for a null key, because a successful shareEncryptedImage
                    // has already written these values.
                    if (key == null) DBAdapter.getInstance().update(media);
                } else if (media.getFileType().equals(Media.FileTypes.AUDIO)) {
                    String fullImagePath = media.getRelativePath();
                    final String type = FilenameUtils.getExtension(fullImagePath);
                    // Audio gets a time-based name, for example "audio_1700000000000.m4a" for an
                    // "m4a" recording.
                    final String name = "audio_" + System.currentTimeMillis() + "." + type;
                    String to = renvetoMessage.getTo();
                    final long id = (Long) media.getId();
                    ChatWindow.ChatType chatType = renvetoMessage.getChatWindow().getChatType();
                    String key = shareEncryptedImage(fullImagePath, handleServerResponse, to, id, chatType, name, media);
                    media.setEncyptionKey(key);
                    media.setStatus(Media.FileStatus.PROCESSED.ordinal());
                    if (key == null) DBAdapter.getInstance().update(media);
                }
            } else {
                String data = null;
                // isServerUrl is true only when media is non-null, so the && keeps getFileType
                // from running on null media. Only server-hosted photos and videos carry a Base64
                // thumbnail.
                if (isServerUrl && (media.getFileType().equals(Media.FileTypes.PHOTO) || media.getFileType().equals(Media.FileTypes.VIDEO))) {
                    data = ImageUtility.getBase64EncodedThumb(media);
                }
                RenvetoLocation renvetoLocation = renvetoMessage.getRenvetoLocation();
                ShareContactBean contactBean = renvetoMessage.getSharedContact();
                MyPost myPost = renvetoMessage.getPost();
                String to = renvetoMessage.getTo();
                String from = renvetoMessage.getFrom();
                String body = renvetoMessage.getBody();
                // The message's own id, used after the send to reload its row and store the
                // receipt id.
                long id = (Long) renvetoMessage.getId();
                sendMessage(body, from, to, media, data, renvetoLocation, contactBean, myPost, renvetoMessage);
                // For group and broadcast chats this is the only place the new receipt id reaches
                // the message row, since sendMessage saves it only on the direct path.
                RenvetoMessage chat = DBAdapter.getInstance().getChat(id);
                if (chat != null) {
                    chat.setReceiptId(receiptId);
                    DBAdapter.getInstance().update(chat);
                }
                // The sent tone plays on a separate thread named "MplayerService", so the handler
                // can return without waiting for playback. It plays whatever sendMessage returned.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sentRingtone = RingtoneManager.getRingtone(getApplicationContext(), sentRingtonePath);
                            sentRingtone.play();
                        } catch (Exception e) {
                            LogUtility.error(TAG, "RingTone play error");
                            LogUtility.error(TAG, e);
                        }
                    }
                }, "MplayerService").start();
            }
        }
    }

    /**
     * resource initialization
     */
    public void initializeService() {
        // Runs on every intent. renvetoMessageMap is made once and kept, so an upload still finds
        // its message after later intents; upload callbacks read it on other threads.
        context = getApplicationContext();
        // shareEncryptedImage is always passed this field, so every upload completion comes back
        // to this service's onSuccessResult.
        handleServerResponse = this;
        applicationStateData = ApplicationStateData.getInstance();
        xmppClient = XmppClient.getInstance();
        if (renvetoMessageMap == null)
            renvetoMessageMap = Collections.synchronizedMap(new LinkedHashMap<Long, RenvetoMessage>());
    }

    /**
     * start video file transcoding
     *
     * @param srcMediaPath source video path
     * @param name         name of the output file
     */
    public void startTranscode(String srcMediaPath, String name) {
        // Both fields must be set before the listener below is created, because the listener
        // copies dstMediaPath when it is constructed.
        mediaUri1 = new org.m4m.Uri(srcMediaPath);
        dstMediaPath = CameraUtility.getOutputMediaFile(CameraUtility.MEDIA_TYPE_VIDEO, name).getPath();
        // A new listener keeps this transcode's message and dstMediaPath for onMediaDone.
        progressListener = new TranscodeListener();
        try {
            VideoResolutionChanger videoResolutionChanger = new VideoResolutionChanger();
            // The source path is read again from the static message rather than from srcMediaPath;
            // onHandleIntent passes the same value. Completion and errors reach the new listener.
            videoResolutionChanger.changeResolution(renvetoMessage.getMedia().getRelativePath(), name, progressListener);
        } catch (Throwable e) {
            // Catching Throwable also turns errors thrown by the native media stack into a FAILED
            // status, instead of letting them end the handler.
            transcodingFailed();
        }
    }

    /**
     * The MediaComposer path needs mediaUri1, dstMediaPath and the results of getFileInfo before
     * it runs, because setTranscodeParameters and configureAudioEncoder read them.
     */
    protected void transcode() throws Exception {
        factory = new AndroidMediaObjectFactory(getApplicationContext());
        mediaComposer = new MediaComposer(factory, progressListener);

        setTranscodeParameters(mediaComposer);
        try {
            // A failure to start is only logged by its message. No failure status is written here,
            // and the listener's onError is not called from this catch.
            mediaComposer.start();
        } catch (Exception ex) {
            LogUtility.error(TAG, ex.getMessage());
        }
    }

    /**
     * sets source, target, rotation and encoders on the composer
     */
    protected void setTranscodeParameters(MediaComposer mediaComposer) throws IOException {
        mediaComposer.addSourceFile(mediaUri1);
        mediaComposer.setTargetFile(dstMediaPath);

        // The source's rotation is applied as an effect, so the output keeps the orientation the
        // recording had.
        int rotation = mediaFileInfo.getRotation();
        RotateEffect rotateEffect = new RotateEffect(rotation, factory.getEglUtil());
        mediaComposer.addVideoEffect(rotateEffect);

        configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
        configureAudioEncoder(mediaComposer);
    }

    /**
     * sets the video data to IMediaComposer
     *
     * @param mediaComposer video data
     * @param width         width of video
     * @param height        height of video
     */
    protected void configureVideoEncoder(MediaComposer mediaComposer, int width, int height) {
        VideoFormatAndroid videoFormatAndroid = new VideoFormatAndroid(videoMimeType, width, height);
        // 700 KB per second, 30 frames per second and an I-frame interval value of 1 come from the
        // fields above.
        videoFormatAndroid.setVideoBitRateInKBytes(videoBitRateInKBytes);
        videoFormatAndroid.setVideoFrameRate(videoFrameRate);
        videoFormatAndroid.setVideoIFrameInterval(videoIFrameInterval);
        mediaComposer.setTargetVideoFormat(videoFormatAndroid);
    }

    /**
     * sets the audio data to IMediaComposer
     *
     * @param mediaComposer audio data
     */
    protected void configureAudioEncoder(MediaComposer mediaComposer) {
        // The sample rate and channel count are copied from the source's audio track. If
        // audioFormat is null, this line throws.
        AudioFormatAndroid audioFormatAndroid = new AudioFormatAndroid(audioMimeType, audioFormat.getAudioSampleRateInHz(), audioFormat.getAudioChannelCount());
        audioFormatAndroid.setAudioBitrateInBytes(audioBitRate);
        // AAC Low Complexity is the profile set on the output audio.
        audioFormatAndroid.setAudioProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaComposer.setTargetAudioFormat(audioFormatAndroid);
    }

    /**
     * fetch the meta data from video file
     */
    protected void getFileInfo() {
        try {
            // Any exception here is dropped. The fields then keep their previous values: the
            // defaults, or the values read for an earlier source.
            mediaFileInfo = new MediaFileInfo(new AndroidMediaObjectFactory(getApplicationContext()));
            mediaFileInfo.setUri(mediaUri1);
            duration = mediaFileInfo.getDurationInMicroSec();

            audioFormat = (AudioFormat) mediaFileInfo.getAudioFormat();
            videoFormat = (VideoFormat) mediaFileInfo.getVideoFormat();
            // Without a video track the input size keeps its default 640x360.
            if (videoFormat != null) {
                videoWidthIn = videoFormat.getVideoFrameSize().width();
                videoHeightIn = videoFormat.getVideoFrameSize().height();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSuccessResult(BaseResponse result, Object object) {
        // The cast holds for the responses shareFile builds, which are always FileUploadResponse
        // with the URL set.
        FileUploadResponse fileUploadResponse = (FileUploadResponse) result;
        String url = fileUploadResponse.getUrl();
        // Defaults to the image caption. Audio and video switch to their own strings below.
        CharSequence sendMediamsg = getText(R.string.IMAGE_SHARE_MSG);
        // The message this upload was started for; the static may hold a later intent's.
        RenvetoMessage renvetoMessage = renvetoMessageMap.remove((Long) object);
        String to = renvetoMessage.getTo();
        String from = renvetoMessage.getFrom();
        long id = (Long) object;
        // Reloading from the database picks up the encryption key and PROCESSED status that
        // shareEncryptedImage saved before the upload began.
        Media media = DBAdapter.getInstance().getMedia(id);
        String body;
        if (media != null) {
            if (media.getRelativePath() != null) {
                String data = null;
                if (media.getFileType().equals(Media.FileTypes.VIDEO) || media.getFileType().equals(Media.FileTypes.PHOTO)) {
                    data = ImageUtility.getBase64EncodedThumb(media);
                }
                // Audio carries no thumbnail. sendMessage writes its own placeholder text for
                // audio whatever the data value is.
                if (media.getFileType().equals(Media.FileTypes.AUDIO)) {
                    sendMediamsg = getText(R.string.AUDIO_SHARE_MSG);
                    data = "";
                } else if (media.getFileType().equals(Media.FileTypes.VIDEO))
                    sendMediamsg = getText(R.string.VIDEO_SHARE_MSG);
                body = String.valueOf(sendMediamsg);

                // The URL is set on this copy only. The update after the send saves it together
                // with UPLOADED.
                media.setMedia_url(url);
                // Location, contact and post are passed as null, so a media message carries only
                // the file extension along with the text.
                sendMessage(body, from, to, media, data, null, null, null, renvetoMessage);
            }
            // Runs even when the row has no relative path and nothing was sent, so such media is
            // still recorded as UPLOADED.
            media.setStatus(Media.FileStatus.UPLOADED.ordinal());
            DBAdapter.getInstance().update(media);
            try {
                sentRingtone = RingtoneManager.getRingtone(getApplicationContext(), sentRingtonePath);
                sentRingtone.play();
            } catch (Exception e) {
                LogUtility.error(TAG, e);
            }
            // The media's chat id names the message row that takes the receipt id from this send.
            long chatId = media.getChatId();
            RenvetoMessage chat = DBAdapter.getInstance().getChat(chatId);
            if (chat != null) {
                chat.setReceiptId(receiptId);
                DBAdapter.getInstance().update(chat);
            }
        }
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object object) {

    }

    /**
     * Every path returns false, so the result never shows whether a stanza went out. A null or
     * empty body builds and sends nothing and leaves receiptId at its previous value.
     * renvetoMessage is the message being sent; it hides the static, which may hold a later one.
     */
    private boolean sendMessage(final String message, String fromJid, String toJid, final Media media, final String thumb, final RenvetoLocation renvetoLocation, final ShareContactBean shareContactBean, MyPost post, RenvetoMessage renvetoMessage) {
        Message msg = null;
        ChatWindow chatWindow = renvetoMessage.getChatWindow();
        ChatWindow.ChatType chatType = chatWindow.getChatType();
        List<Jid> jidList = new ArrayList<>();
        Jid fromJid_;
        Jid toJid_;
        try {
            // Both addresses are reduced to bare JIDs, dropping any resource. If either one fails
            // to parse, nothing is built or sent.
            fromJid_ = JidCreate.bareFrom(fromJid);
            toJid_ = JidCreate.bareFrom(toJid);
        } catch (XmppStringprepException e) {
            return false;
        }
        String ownerJid = null;
        // ownerJid ends up as the last admin in list order. For participants A (admin), B and C
        // (admin) it becomes C, unless the window is owned, in which case the sender is the owner.
        if (chatType.equals(ChatWindow.ChatType.GROUP)) {
            List<GroupParticipants> participantsList = DBAdapter.getInstance().getGroupParticipants(chatWindow.getChatWindowId());
            for (GroupParticipants groupParticipants : participantsList) {
                if (groupParticipants.isAdmin()) {
                    ownerJid = groupParticipants.getParticipantJid();
                }
                try {
                    // Participants whose JID does not parse are skipped quietly; everyone else
                    // stays in the recipient list.
                    jidList.add(JidCreate.bareFrom(groupParticipants.getParticipantJid()));
                } catch (XmppStringprepException e) {
                }
            }
            if(chatWindow.isOwned()){
                ownerJid = fromJid_.toString();
            }
        } else if (chatType.equals(ChatWindow.ChatType.BROADCAST)) {
            // Only broadcast members whose own chat window exists and is two-way are added. All
            // other members are skipped.
            ChatWindow broadCastWindow = DBAdapter.getInstance().getChatWindow(chatWindow.getChatWindowId());
            List<BroadCastUser> allBroadCastUsers = DBAdapter.getInstance().getAllBroadCastUsers(broadCastWindow.getChatWindowId());
            for (BroadCastUser broadCastUser : allBroadCastUsers) {
                ChatWindow userChatWindow = DBAdapter.getInstance().getChatWindow(broadCastUser.getUserChatWindowId());
                if (userChatWindow != null) {
                    if (userChatWindow.isTwoWay()) {
                        try {
                            jidList.add(JidCreate.bareFrom(userChatWindow.getSourceJid()));
                        } catch (XmppStringprepException e) {
                        }
                    }
                }
            }
        }

        try {
            if (message != null && !message.equalsIgnoreCase("")) {
                UserNameExtension userNameExtension = new UserNameExtension(applicationStateData.getUserName());
                FileMessageExtension fileMessageExtension = null;
                GeoLocationExtension geoLocationExtension = null;
                PostMessageExtension postMessageExtension = null;
                ContactMessageExtension contactMessageExtension = null;
                if (media != null) {
                    // Builds the file extension as element "file" in namespace
                    // "urn:renveto:ext:file", named after the media.
                    fileMessageExtension = new FileMessageExtension("file", "urn:renveto:ext:file", media.getName());
                    switch (media.getFileType()) {
                        case VIDEO:
                        case PHOTO:
                            // Photos and videos carry the thumbnail when there is one, otherwise
                            // the placeholder text, plus their pixel size.
                            if (thumb != null && !thumb.isEmpty())
                                fileMessageExtension.setValue("data", thumb);
                            else {
                                fileMessageExtension.setValue("data", "no data here");
                            }
                            fileMessageExtension.setAttributeValue("width", String.valueOf(media.getWidth()));
                            fileMessageExtension.setAttributeValue("height", String.valueOf(media.getHeight()));
                            break;
                        case AUDIO:
                            fileMessageExtension.setValue("data", "no data here");
                            fileMessageExtension.setAttributeValue("width", "0");
                            fileMessageExtension.setAttributeValue("height", "0");
                            // The stored duration is divided by 1000 and written through a double,
                            // so the attribute always has a decimal part such as "2.0".
                            double duration = media.getDuration() / 1000;
                            fileMessageExtension.setAttributeValue("duration", String.valueOf(duration));
                            break;
                    }
                    // Every media type carries the key, caption, URL and file_type attributes.
                    // File types other than the three handled above get no data or size values.
                    fileMessageExtension.setAttributeValue("media_key", media.getEncyptionKey());
                    fileMessageExtension.setAttributeValue("caption", media.getCaption());
                    // The file type goes out as its enum ordinal, so reordering Media.FileTypes
                    // would change the number receivers see.
                    fileMessageExtension.setAttributeValue("file_type", String.valueOf(media.getFileType().ordinal()));
                    fileMessageExtension.setAttributeValue("fileurl", media.getMediaUrl());
                }
                if (renvetoLocation != null) {
                    // The constructor takes longitude before latitude, and the last argument is an
                    // empty string.
                    geoLocationExtension = new GeoLocationExtension(String.valueOf(renvetoLocation.getLongitude()), String.valueOf(renvetoLocation.getLatitude()),
                            renvetoLocation.getLocationArea(), renvetoLocation.getLocationCity(), "");
                    geoLocationExtension.setType(String.valueOf(renvetoLocation.getLocationType()));
                    geoLocationExtension.setPlace(renvetoLocation.getPlace());
                    geoLocationExtension.setAddress(renvetoLocation.getAddress());
                    geoLocationExtension.setZoomlevel(String.valueOf(renvetoLocation.getZoomLevel()));
                    geoLocationExtension.setAccuracy(String.valueOf(renvetoLocation.getAccuracy()));
                    geoLocationExtension.setSequence(String.valueOf(renvetoLocation.getSequence()));
                    geoLocationExtension.setStartTime(String.valueOf(renvetoLocation.getStartTime()));
                    geoLocationExtension.setDuration(String.valueOf(renvetoLocation.getDuration()));
                }
                if (post != null) {
                    String type;
                    if (post.isHeader()) {
                        type = "header";
                    } else {
                        type = "message";
                    }
                    // The fifth argument is passed as null. Amount, coordinates and post date are
                    // converted to strings.
                    postMessageExtension = new PostMessageExtension(type, post.getPostId(), post.getHeading(),
                            post.getDescription(), null, String.valueOf(post.getAmount()), post.getPosterId(),
                            post.getCurrency(), post.getIconPath(), String.valueOf(String.valueOf(post.getLatitude())),
                            String.valueOf(String.valueOf(post.getLongitude())), post.getCategoryId(), post.getParentCategoryId(), String.valueOf(post.getPostDate()));

                }
                if (shareContactBean != null)
                    contactMessageExtension = new ContactMessageExtension(shareContactBean.getContactInfoMap());

                // Group messages are addressed to the multicast server rather than to the group
                // JID. The group JID and owner travel in GroupMessageExtension, and the
                // participants are listed as recipient addresses.
                if (chatType.equals(ChatWindow.ChatType.GROUP)) {
                    GroupMessageExtension groupMessageExtension = new GroupMessageExtension("chat", ownerJid, toJid_.toString());

                    BareJid bareJid = JidCreate.bareFrom(RenvetoManager.getMultiCastServer());
                    msg = new Message(bareJid, Message.Type.chat);
                    msg.setBody(message);
                    msg.setFrom(fromJid_);
                    msg.addExtension(groupMessageExtension);
                    msg.addExtension(new MessageTimeExtension(RenvetoManager.getCurrentTimeMillis()));
                    msg.addExtension(userNameExtension);
                    if (media != null) {
                        msg.addExtension(fileMessageExtension);
                    }
                    if (renvetoLocation != null) {
                        msg.addExtension(geoLocationExtension);
                    }
                    if (shareContactBean != null) {
                        msg.addExtension(contactMessageExtension);
                    }
                    if (post != null) {
                        msg.addExtension(postMessageExtension);
                    }
                    // The receipt id is taken from the stanza id. Unlike the direct path, no
                    // delivery receipt request is added here.
                    receiptId = "";
                    final Message finalMessage = msg;
                    final List<Jid> jidLists = jidList;
                    // The group send runs on its own thread. receiptId and the ack listener come
                    // from the stanza id before start, without waiting for the send, and send
                    // errors are only logged.
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                MultipleRecipientManager.send(xmppClient.getXMPPConnection(), finalMessage, jidLists, null, null);
                            } catch (Exception e) {
                                LogUtility.error(TAG, e);
                            }
                        }
                    };
                    receiptId = msg.getStanzaId();
                    listenForServerAck(msg);
                    t.start();
                } else if (chatType.equals(ChatWindow.ChatType.BROADCAST)) {

                    // Broadcasts use the same multicast server but no group extension, so each
                    // recipient sees an ordinary chat from the sender.
                    BareJid bareJid = JidCreate.bareFrom(RenvetoManager.getMultiCastServer());
                    msg = new Message(bareJid, Message.Type.chat);
                    msg.setBody(message);
                    msg.setFrom(fromJid_);
                    msg.addExtension(new MessageTimeExtension(RenvetoManager.getCurrentTimeMillis()));
                    msg.addExtension(userNameExtension);
                    if (media != null) {
                        msg.addExtension(fileMessageExtension);
                    }
                    if (renvetoLocation != null) {
                        msg.addExtension(geoLocationExtension);
                    }
                    if (shareContactBean != null) {
                        msg.addExtension(contactMessageExtension);
                    }
                    if (post != null) {
                        msg.addExtension(postMessageExtension);
                    }
                    // The listener is registered before the send, so an acknowledgement cannot
                    // arrive before anyone is waiting for it.
                    listenForServerAck(msg);
                    try {
                        receiptId = "";
                        // This send runs on the handler thread. A failure is logged and the stanza
                        // id is still recorded as the receipt id afterwards.
                        MultipleRecipientManager.send(xmppClient.getXMPPConnection(), msg, jidList, null, null);
                    } catch (Exception e) {
                        LogUtility.error(TAG, e);
                    }
                    receiptId = msg.getStanzaId();
                } else {
                    // Direct messages go straight to the recipient's bare JID.
                    msg = new Message(toJid_, Message.Type.chat);
                    msg.setBody(message);
                    msg.setFrom(fromJid_);
                    msg.addExtension(new MessageTimeExtension(RenvetoManager.getCurrentTimeMillis()));
                    msg.addExtension(userNameExtension);
                    if (media != null) {
                        msg.addExtension(fileMessageExtension);
                    }
                    if (renvetoLocation != null) {
                        msg.addExtension(geoLocationExtension);
                    }
                    if (shareContactBean != null) {
                        msg.addExtension(contactMessageExtension);
                    }
                    if (post != null) {
                        msg.addExtension(postMessageExtension);
                    }
                    // Adds a delivery receipt request to the stanza and returns the id a receipt
                    // will refer to.
                    receiptId = DeliveryReceiptRequest.addTo(msg);
                    // Without a connection, nothing is sent, yet the receipt id is still set and
                    // callers copy it onto the row.
                    if (xmppClient.getXMPPConnection() != null) {
                        // The row holds the receipt id and the ack listener waits before the stanza
                        // goes out: the server's ack finds the message by that id.
                        RenvetoMessage chat = DBAdapter.getInstance().getChat(media != null ? media.getChatId() : (Long) renvetoMessage.getId());
                        if (chat != null) {
                            chat.setReceiptId(receiptId);
                            DBAdapter.getInstance().update(chat);
                        }
                        // If stream management is off, this call throws before sendStanza runs.
                        // The catch below only logs it, so the stanza is not sent.
                        xmppClient.getXMPPConnection().addStanzaIdAcknowledgedListener(msg.getStanzaId(), new ServerAckStanzaListener());
                        xmppClient.getXMPPConnection().sendStanza(msg);
                    }
                }
            }
            // The try block returns false even after a successful send.
            return false;
        } catch (SmackException.NotConnectedException e) {
            LogUtility.error(TAG, e);
        } catch (StreamManagementException.StreamManagementNotEnabledException e) {
            LogUtility.error(TAG, e);
        } catch (InterruptedException e) {

        } catch (XmppStringprepException e) {

        }
        return false;
    }

    /**
     * Marks the message as sent once the server acknowledges it; without a connection or stream
     * management there is no acknowledgement to wait for.
     */
    private void listenForServerAck(Message msg) {
        // No connection means no listener. A stream-management error is logged, and the send still
        // goes ahead.
        if (xmppClient.getXMPPConnection() != null) {
            try {
                xmppClient.getXMPPConnection().addStanzaIdAcknowledgedListener(msg.getStanzaId(), new ServerAckStanzaListener());
            } catch (StreamManagementException.StreamManagementNotEnabledException e) {
                LogUtility.error(TAG, e);
            }
        }
    }
}
