/*
 * Sends one audio message end to end against the stub servers: a device registration, then an
 * upload of a media row by MessageSendingIService, then a fetch of the stored object by its URL
 * and its decryption back to the original bytes. The registration must finish first, since the
 * storage credentials come from it. The test polls the database row's status because the upload
 * may not be done when onHandleIntent returns. The DBAdapter singleton is shared by all the steps
 * and deleted at both ends.
 */
package com.synozo.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.Await;
import com.synozo.android.KeyStoreStandIn;
import com.synozo.android.bal.DeviceRegistrationBAL;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.ImageUtility;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * A chat's audio file to the S3 stand-in and back: storage credentials from the device registration (request_api_key,
 * AwsUtil.getDes), the upload by MessageSendingIService through AwsUtil's S3 client signed by AWS4SignerExtension,
 * the download of the media's URL and its decryption with the media key by ImageUtility.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStorageTest {

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.ensureStarted();
    }

    @Test
    public void aChatAudioFileGoesToStorageEncryptedAndComesBackEqual() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyStoreStandIn.install();
        DBAdapter.getInstance().deleteDB(); // drops the adapter an earlier test's app left (Robolectric keeps statics)
        // Holds either the response or an error string; the callback may run on another thread,
        // and the atomic reference makes its write visible to the polling below.
        AtomicReference<Object> registered = new AtomicReference<>();
        new DeviceRegistrationBAL(context, new HandleServerResponse() {
            public void onSuccessResult(BaseResponse response, Object data) {
                registered.set(response);
            }

            public void onFailureResult(ErrorCode error, Object data) {
                registered.set(error.getErrorCode() + " " + error.getErrorDetail());
            }
        }).postServerRequest();
        Await.until("the device registration", () -> registered.get() != null);
        // The message is the held value's text, so a failed registration shows its code and detail
        // rather than only a class mismatch.
        assertEquals(String.valueOf(registered.get()), DeviceRegistrationResponse.class, registered.get().getClass());

        byte[] audio = new byte[50000];
        // The fixed seed gives the same 50000 bytes on every run.
        new Random(7).nextBytes(audio);
        File recorded = new File(context.getCacheDir(), "rec_1.m4a");
        Files.write(recorded.toPath(), audio);
        Media media = new Media();
        media.setFileType(Media.FileTypes.AUDIO);
        media.setName("rec_1.m4a");
        media.setRelativePath(recorded.getPath());
        // Insert gives the media its id, which is read back below to poll the row.
        DBAdapter.getInstance().insert(media);
        RenvetoMessage message = new RenvetoMessage();
        message.setTo("bob@messaging.example");
        message.setFrom("ann@messaging.example");
        message.setBody("audio");
        message.setChatWindow(new ChatWindow("bob@messaging.example"));
        message.setMedia(media);
        Intent intent = new Intent(context, MessageSendingIService.class).putExtra(MessageSendingIService.MESSAGE, message);
        MessageSendingIService service = Robolectric.buildIntentService(MessageSendingIService.class, intent).create().get();
        // onHandleIntent is called directly on the test thread with the same intent, instead of
        // the service being started.
        service.onHandleIntent(intent);

        long id = (Long) media.getId();
        // Status is compared with the ordinal of UPLOADED, which is how the row stores it.
        Await.until("the upload", () -> DBAdapter.getInstance().getMedia(id).getStatus() == Media.FileStatus.UPLOADED.ordinal());
        Media sent = DBAdapter.getInstance().getMedia(id);
        assertNotNull(sent.getEncyptionKey());
        byte[] stored;
        try (InputStream in = new URL(sent.getMediaUrl()).openStream()) {
            stored = in.readAllBytes();
        }
        // The stored object is the plaintext rounded down to whole 16-byte blocks plus one more
        // block: 50000 is exactly 3125 blocks, so 50016 bytes, which shows the upload is not the
        // raw file.
        assertEquals(audio.length / 16 * 16 + 16, stored.length);

        File downloaded = new File(context.getCacheDir(), "dwn_1.m4a"), saved = new File(context.getCacheDir(), "audio_1.m4a");
        Files.write(downloaded.toPath(), stored);
        sent.setRelativePath(saved.getPath());
        // The downloaded bytes are decrypted with the row's media key and written to the row's
        // relative path, which is why that path was pointed at saved just before.
        ImageUtility.saveEncryptedAudio(context, null, sent, Uri.fromFile(downloaded));
        assertArrayEquals(audio, Files.readAllBytes(saved.toPath()));
        DBAdapter.getInstance().deleteDB();
    }
}
