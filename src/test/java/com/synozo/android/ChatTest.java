/*
 * Exercises chat features end to end. The app signs up and comes online through its own
 * activities, while Accounts.Peer accounts on plain Smack send and receive stanzas through the
 * same XMPP server. Tests act on activities built by Robolectric, then read what reached a peer
 * through next(), or poll the app's lists, database and notifications with Start.runUntil until an
 * incoming stanza is handled. Helpers find list rows by the name they show, give context-menu
 * items a list position and confirm dialogs. Media checks download the uploaded file and decrypt
 * it with the message's key. Camera, recorder, decoder and location results are supplied through
 * Robolectric shadows.
 */
package com.synozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertArrayEquals;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.event.ProgressListenerCallbackExecutor;
import com.renveto.clientapi.RenvetoAPIImpl;
import com.renveto.clientapi.bean.DeviceInfo;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.Request;
import com.renveto.clientapi.bean.UserInfoRequest;
import com.renveto.posting.clientapi.beans.response.NewPostResponse;
import com.synozo.android.activities.ChatActivity;
import com.synozo.android.activities.ChatBaseActivity;
import com.synozo.android.activities.ImageAddingActivity;
import com.synozo.android.activities.LocationMapActivity;
import com.synozo.android.activities.NewChatActivity;
import com.synozo.android.activities.NotificationReplyActivity;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.activities.RenvetoMainActivity;
import com.synozo.android.activities.SplashScreenActivity;
import com.synozo.android.bal.NewPostBAL;
import com.synozo.android.bal.UpdatePostStatusBAL;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.Login;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.extensions.ContactMessageExtension;
import com.synozo.android.extensions.FileMessageExtension;
import com.synozo.android.extensions.GeoLocationExtension;
import com.synozo.android.utils.AES256Cipher;
import com.synozo.android.utils.CameraUtility;
import com.synozo.android.utils.DateTimeUtility;

import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import stubserver.StubServer;

/** The chat jobs between the app (signed up through its own classes) and a second party on plain Smack, against ejabberd. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The app's shared state object, also used as the Context for permissions, services and the
     * clipboard.
     */
    private final ApplicationStateData app = ApplicationStateData.getInstance();
    /**
     * The account signed up before each test. Peers send to its user JID, and the logout test logs
     * in again with its user name.
     */
    private Login login;

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * Runs before each test: boot, media store install, sign-up, splash screen setup and then
     * Start.online, so every test starts with a new account.
     */
    @Before
    public void boot() throws Exception {
        Start.boot();
        MediaStoreStandIn.install();
        login = Accounts.signUp();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Start.online();
    }

    /** The chat screen with jid, opened as the chat list and the new-chat screen open it. */
    private static ChatActivity chat(String jid) {
        // ChatActivity reads the chat's JID from the Serializable map in the id extra under
        // JITID_VALUE. The new-chat test checks this same key.
        Map<String, String> id = new HashMap<>();
        id.put("JITID_VALUE", jid);
        return Robolectric.buildActivity(ChatActivity.class, new Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("id", (Serializable) id)).setup().get();
    }

    /**
     * Outgoing text and its lifecycle. The message carries its send time and a username extension,
     * composing is sent, the tick goes SENT and then DELIVERED after the peer's receipt, and the
     * peer's typing state and reply show in the open chat.
     */
    @Test
    public void aTextGoesOutWithTimeAndNameGetsSentThenDeliveredAndTypingAndAReplyShow() throws Exception {
        try (Accounts.Peer peer = new Accounts.Peer()) {
            BlockingQueue<Stanza> states = new LinkedBlockingQueue<>();
            // Only stanzas with a chat-state extension are collected, on Smack's async listener
            // thread, for the composing check below.
            peer.connection.addAsyncStanzaListener(states::add, new StanzaExtensionFilter(ChatStateExtension.NAMESPACE));
            ChatActivity chat = chat(peer.jid);
            EditText field = chat.findViewById(R.id.message);
            field.setText("hello peer");
            // With text in the field, clicking micIcon sends the message.
            chat.findViewById(R.id.micIcon).performClick();
            Message out = next(peer);
            assertEquals("hello peer", out.getBody());
            StandardExtensionElement time = out.getExtension("time", "urn:xmpp:msg:time");
            // msgtime is epoch milliseconds as text. A difference under 60000 ms from now passes.
            assertTrue(Math.abs(Long.parseLong(time.getFirstElement("msgtime").getText()) - System.currentTimeMillis()) < 60000);
            assertNotNull(out.getExtension("username", "urn:renveto:ext:username"));
            // The composing state may reach the peer before or after the message, so any collected
            // stanza in the composing state passes.
            Await.until("the composing state", () -> states.stream().anyMatch(s -> ((ChatStateExtension) s.getExtension(ChatStateExtension.NAMESPACE)).getChatState() == ChatState.composing));

            // DELIVERED needs the receipt the peer sends next, so the status must first settle at
            // SENT.
            Start.runUntil("the sent tick", () -> last(chat).getDeliveryStatus() == RenvetoMessage.DeliveryStatus.SENT);
            peer.connection.sendStanza(DeliveryReceiptManager.receiptMessageFor(out));
            Start.runUntil("the delivered tick", () -> last(chat).getDeliveryStatus() == RenvetoMessage.DeliveryStatus.DELIVERED);
            // The DELIVERED status is also checked in the database, using the id of the list's
            // last row.
            assertEquals(RenvetoMessage.DeliveryStatus.DELIVERED, DBAdapter.getInstance().getChat((Long) last(chat).getId()).getDeliveryStatus());

            // A chat-state message with no body, sent to the app's bare JID.
            Message typing = new Message(JidCreate.bareFrom(login.getUserJid()), Message.Type.chat);
            typing.addExtension(new ChatStateExtension(ChatState.composing));
            peer.connection.sendStanza(typing);
            TextView status = chat.findViewById(R.id.tvContactMessage);
            Start.runUntil("the typing state", () -> chat.getString(R.string.typing_status).equals(status.getText().toString()));
            peer.send(login.getUserJid(), "hello app");
            // The reply becomes the last row of the chat that is already open.
            Start.runUntil("the reply in the chat", () -> "hello app".equals(last(chat).getBody()));
        }
    }

    /**
     * Chat list lifecycle. A new chat shows its last message and unread count, then it is
     * favourited, muted, cleared and deleted through its menu and row.
     */
    @Test
    public void theChatListShowsANewChatWithItsLastMessageAndUnreadCountThenFavouritesMutesClearsAndDeletesIt() throws Exception {
        try (Accounts.Peer peer = new Accounts.Peer()) {
            RenvetoMainActivity list = Robolectric.buildActivity(RenvetoMainActivity.class).setup().get();
            peer.send(login.getUserJid(), "one");
            // The unread badge tvNotification reads "1" after the first message.
            Start.runUntil("the new chat", () -> row(list, peer.name) != null && "1".equals(text(row(list, peer.name), R.id.tvNotification)));
            peer.send(login.getUserJid(), "two"); // IncomingMessage takes messages on Smack's async threads: one at a time here
            Start.runUntil("the second message", () -> "2".equals(text(row(list, peer.name), R.id.tvNotification)));
            assertEquals("two", text(row(list, peer.name), R.id.tvContactMessage));
            // The new chat is the top row, so the menu items below act on it with position 0.
            assertEquals(peer.name, text(list.findViewById(R.id.friend_list), 0, R.id.tvContactName)); // the newest chat first

            list.onContextItemSelected(menuItem(R.id.favorite, 0));
            // The favourites filter must list the peer first. chatsRadioBtn then brings back all
            // chats for the next steps.
            list.findViewById(R.id.favouritesRadioBtn).performClick();
            assertEquals(peer.name, text(list.findViewById(R.id.friend_list), 0, R.id.tvContactName));
            list.findViewById(R.id.chatsRadioBtn).performClick();

            list.onContextItemSelected(menuItem(R.id.mute, 0));
            NotificationManager notifications = list.getSystemService(NotificationManager.class);
            // Earlier notifications are cancelled, so any notification left after "three" would
            // come from the muted chat.
            notifications.cancelAll();
            peer.send(login.getUserJid(), "three");
            // Waiting for "three" in the row shows the message was handled before the check that
            // no notification appeared.
            Start.runUntil("the muted message", () -> "three".equals(text(row(list, peer.name), R.id.tvContactMessage)));
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

            list.onContextItemSelected(menuItem(R.id.clearConversation, 0));
            confirm();
            // A cleared chat keeps its row with an empty last message, and the database holds no
            // messages for the peer.
            assertEquals("", text(row(list, peer.name), R.id.tvContactMessage));
            assertTrue(DBAdapter.getInstance().getAllChatList(peer.jid).isEmpty());

            // The row's own delete button, once confirmed, removes the chat, so row returns null.
            row(list, peer.name).findViewById(R.id.deleteButton).performClick();
            confirm();
            assertNull(row(list, peer.name));
        }
    }

    /**
     * A newer message from the older chat moves that chat back above the other one.
     */
    @Test
    public void theChatListPutsTheChatWithTheNewestMessageFirst() throws Exception {
        try (Accounts.Peer first = new Accounts.Peer(); Accounts.Peer second = new Accounts.Peer()) {
            RenvetoMainActivity list = Robolectric.buildActivity(RenvetoMainActivity.class).setup().get();
            first.send(login.getUserJid(), "one");
            Start.runUntil("the first chat", () -> row(list, first.name) != null);
            second.send(login.getUserJid(), "two");
            Start.runUntil("the second chat", () -> row(list, second.name) != null);
            // names keeps only these two peers, in list order, so other chats do not affect the
            // comparison.
            assertEquals(Arrays.asList(second.name, first.name), names(list, first.name, second.name));
            first.send(login.getUserJid(), "three");
            Start.runUntil("the first chat back on top", () -> Arrays.asList(first.name, second.name).equals(names(list, first.name, second.name)));
            assertEquals("three", text(row(list, first.name), R.id.tvContactMessage));
        }
    }

    /**
     * From both tabs the opened chat must carry the peer's JID under JITID_VALUE. The chat exists
     * only after the peer's message is stored.
     */
    @Test
    public void theNewChatScreensRecentAndContactsTabsOpenTheChat() throws Exception {
        try (Accounts.Peer peer = new Accounts.Peer()) {
            peer.send(login.getUserJid(), "hi");
            Start.runUntil("the chat", () -> !DBAdapter.getInstance().getAllChatList(peer.jid).isEmpty());
            for (int tab : new int[]{0, 1}) { // recent, contacts
                assertEquals(peer.jid, ((Map<?, ?>) newChat(tab, peer.name).getIntent().getSerializableExtra("id")).get("JITID_VALUE"));
            }
        }
    }

    /** The chat that the chat list's new-chat screen opens for this name on this tab (a button of its bottom bar). */
    static ChatActivity newChat(int tab, String name) {
        // Each call builds a new chat list activity, whose new_chat button starts NewChatActivity.
        Robolectric.buildActivity(RenvetoMainActivity.class).setup().get().findViewById(R.id.new_chat).performClick();
        NewChatActivity to = (NewChatActivity) Start.launchNext();
        ((ViewGroup) to.findViewById(R.id.groupsRadioBtn).getParent()).getChildAt(tab).performClick();
        // The row is chosen by the name it shows, and tab selects the child of groupsRadioBtn's
        // parent at that index.
        to.rowClicked(position(to.findViewById(R.id.multipleLists), name), null);
        return (ChatActivity) Start.launchNext();
    }

    /**
     * Messages carry their own send times, three days apart. The chat must show one header above
     * each day's messages, and a later message from today gets no new header.
     */
    @Test
    public void theChatShowsOneDateHeaderADayBeforeThatDaysMessages() throws Exception {
        try (Accounts.Peer peer = new Accounts.Peer()) {
            // earlier is now minus 3 × 86400000 ms.
            long now = System.currentTimeMillis(), earlier = now - 3 * DateUtils.DAY_IN_MILLIS;
            peer.connection.sendStanza(sentAt(login.getUserJid(), "earlier", earlier));
            peer.connection.sendStanza(sentAt(login.getUserJid(), "today", now));
            // Both messages must be stored before the chat opens, so the list is built from the
            // database.
            Start.runUntil("both messages stored", () -> DBAdapter.getInstance().getAllChatList(peer.jid).size() == 2);
            ChatActivity chat = chat(peer.jid);
            // The expected header texts come from DateTimeUtility.formatChatListDate for each
            // message's date.
            String earlierDay = DateTimeUtility.formatChatListDate(new Date(earlier), chat);
            String today = DateTimeUtility.formatChatListDate(new Date(now), chat);
            assertEquals(Arrays.asList(earlierDay, "earlier", today, "today"), rows(chat));

            // One second after now, on the same day as "today", it joins today's group without a
            // header.
            peer.connection.sendStanza(sentAt(login.getUserJid(), "later", now + 1000));
            Start.runUntil("the message in the open chat", () -> "later".equals(last(chat).getBody()));
            assertEquals(Arrays.asList(earlierDay, "earlier", today, "today", "later"), rows(chat));
        }
    }

    /**
     * Photo round trip. The camera result goes through ImageAddingActivity with a caption, and the
     * message's file URL must decrypt to the sent file. The same file message sent back is
     * downloaded to a local file.
     */
    @Test
    public void aPhotoGoesOutEncryptedWithItsKeyAndComingBackIsDownloadedDecryptedAndShown() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        try (Accounts.Peer peer = new Accounts.Peer()) {
            ChatActivity chat = chat(peer.jid);
            chat.findViewById(R.id.camera_btn).performClick();
            // The EXTRA_OUTPUT Uri in the camera intent is where the photo must go, and the test
            // writes a 640×480 JPEG there.
            Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent; // the camera app takes a photo
            BufferedImage photo = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                ImageIO.write(photo, "jpg", out);
            }
            // RESULT_OK comes with no data intent, so the app must read the photo from the Uri it
            // chose.
            shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
            ImageAddingActivity adding = (ImageAddingActivity) Start.launchNext();
            ((EditText) adding.findViewById(R.id.captionText)).setText("my bike");
            adding.findViewById(R.id.bottomRightButton).performClick();
            // ImageAddingActivity's result code and intent are fed back to the chat under the
            // intent that started it.
            shadowOf(chat).receiveResult(adding.getIntent(), shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());

            Message out = next(peer);
            FileMessageExtension file = out.getExtension("file", FileMessageExtension.NAMESPACE);
            assertEquals("my bike", file.getAttributeValue("caption"));
            // file_type carries the ordinal of Media.FileTypes as a decimal string.
            assertEquals(String.valueOf(Media.FileTypes.PHOTO.ordinal()), file.getAttributeValue("file_type"));
            Media sent = DBAdapter.getInstance().getMessageMedia((Long) last(chat).getId());
            // The sent media's local file must equal what the uploaded file decrypts to.
            storedEncrypted(file, Files.readAllBytes(new File(sent.getRelativePath()).toPath()));

            assertTrue(new File(sentBack(peer, chat, out, "the photo downloaded").getRelativePath()).isFile());
        }
    }

    /**
     * Video round trip. The recorded bytes and their decoder metadata are supplied, the message
     * carries a Base64 thumbnail, and the upload and the copy downloaded back both equal the
     * recorded bytes.
     */
    @Test
    public void aVideoGoesOutEncryptedWithItsThumbnailAndComingBackIsDownloaded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        try (Accounts.Peer peer = new Accounts.Peer()) {
            ChatActivity chat = chat(peer.jid);
            chat.shareVideo((View) null);
            Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent; // the camera app records a video
            // 6000 random bytes from seed 9 stand for the recording, so the same content can be
            // compared after the round trip.
            byte[] video = new byte[6000];
            new java.util.Random(9).nextBytes(video);
            try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(video);
            }
            // Metadata for the recorded file is registered before its result reaches the chat.
            decodable(chat.getUriOfLastPhotoTaken().getPath());
            shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
            ImageAddingActivity adding = (ImageAddingActivity) Start.launchNext();
            adding.findViewById(R.id.bottomRightButton).performClick();
            shadowOf(chat).receiveResult(adding.getIntent(), shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
            decodable(CameraUtility.getOutputMediaFile(CameraUtility.MEDIA_TYPE_VIDEO, last(chat).getMedia().getName()).getPath()); // the transcoded copy

            Message out = next(peer);
            FileMessageExtension file = out.getExtension("file", FileMessageExtension.NAMESPACE);
            assertEquals(String.valueOf(Media.FileTypes.VIDEO.ordinal()), file.getAttributeValue("file_type"));
            // data holds the Base64 thumbnail. ImageIO.read returns null when the bytes are not an
            // image it can read.
            assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(Base64.decode(file.getValue("data"))))); // the thumbnail
            // The upload decrypts to the recorded bytes themselves, not to the transcoded copy.
            storedEncrypted(file, video);

            assertArrayEquals(video, Files.readAllBytes(new File(sentBack(peer, chat, out, "the video downloaded").getRelativePath()).toPath()));
        }
    }

    /**
     * Message context menu on the last row: copy puts the text on the clipboard, flag marks it in
     * the database, forward sends it to another peer's chat, and delete removes it.
     */
    @Test
    public void aMessageIsCopiedFlaggedForwardedToAnotherChatAndDeleted() throws Exception {
        try (Accounts.Peer peer = new Accounts.Peer(); Accounts.Peer other = new Accounts.Peer()) {
            other.send(login.getUserJid(), "hi");
            // other needs a stored chat so that it can be picked on the forward screen.
            Start.runUntil("the other chat", () -> !DBAdapter.getInstance().getAllChatList(other.jid).isEmpty());
            ChatActivity chat = chat(peer.jid);
            peer.send(login.getUserJid(), "keep this");
            Start.runUntil("the message", () -> last(chat) != null && "keep this".equals(last(chat).getBody()));
            // at is the last row's position, which menuItem hands over as the long-pressed
            // position.
            int at = ((ListView) chat.findViewById(R.id.chatlist)).getAdapter().getCount() - 1;
            long id = (Long) last(chat).getId();
            chat.onContextItemSelected(menuItem(R.id.copy, at));
            assertEquals("keep this", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
            chat.onContextItemSelected(menuItem(R.id.flag, at));
            assertTrue(DBAdapter.getInstance().getChat(id).isFlag());

            chat.onContextItemSelected(menuItem(R.id.forward, at));
            NewChatActivity to = (NewChatActivity) Start.launchNext();
            // Picking other and confirming forwards the message, and a chat activity is then
            // launched.
            to.rowClicked(position(to.findViewById(R.id.multipleLists), other.name), null);
            confirm();
            Start.launchNext();
            assertEquals("keep this", next(other).getBody());

            chat.onContextItemSelected(menuItem(R.id.delete, at));
            confirm();
            assertNull(DBAdapter.getInstance().getChat(id));
        }
    }

    /**
     * A message's notification has a reply action. Text added as its RemoteInput result is sent to
     * the peer and stored as outgoing. The reply screen sends as well.
     */
    @Test
    public void aMessageInShowsANotificationAndItsReplyActionOrReplyScreenSendsTheReply() throws Exception {
        try (Accounts.Peer peer = new Accounts.Peer()) {
            peer.send(login.getUserJid(), "are you there?");
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            Start.runUntil("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
            // actions[0] of the first notification is the reply action, and the typed text goes
            // under key_text_reply.
            Notification.Action reply = shadowOf(notifications).getAllNotifications().get(0).actions[0];
            Intent typed = new Intent();
            Bundle text = new Bundle();
            text.putCharSequence("key_text_reply", "yes");
            // addResultsToIntent puts the typed text where the system would, and the PendingIntent
            // is then sent with that intent.
            android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
            reply.actionIntent.send(app, 0, typed);
            Message out = next(peer);
            assertEquals("yes", out.getBody());
            assertTrue(DBAdapter.getInstance().getAllChatList(peer.jid).stream().anyMatch(m -> m.isOutGoing() && "yes".equals(m.getBody())));

            // before Android 7 the notification opens the reply screen instead, with the message it shows
            NotificationReplyActivity screen = Robolectric.buildActivity(NotificationReplyActivity.class, new Intent(app, NotificationReplyActivity.class)
                    .putExtra("JITID_VALUE", peer.jid).putExtra("FORWARD_MESSAGE_TEXT", "are you there?")).setup().get();
            // The reply screen shows the text from FORWARD_MESSAGE_TEXT and sends to the JID in
            // JITID_VALUE.
            assertEquals("are you there?", ((TextView) screen.findViewById(R.id.chat_message)).getText().toString());
            ((EditText) screen.findViewById(R.id.txtMessage)).setText("still here");
            screen.findViewById(R.id.micIcon).performClick();
            assertEquals("still here", next(peer).getBody());
        }
    }

    /**
     * A place picked on the map goes out as a geoloc extension, and the same extension sent back
     * appears in the chat as an incoming location with the same longitude.
     */
    @Test
    public void aPlaceGoesOutAsAGeolocAndOneComingBackShowsInTheChat() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        try (Accounts.Peer peer = new Accounts.Peer()) {
            ChatActivity chat = chat(peer.jid);
            chat.shareLocation((View) null);
            Intent map = shadowOf(chat).getNextStartedActivityForResult().intent;
            RenvetoLocation place = new RenvetoLocation(); // a dropped pin as LocationMapActivity saves it (MapsTest)
            place.setLatitude(48.21);
            place.setLongitude(16.36);
            place.setOutgoing(true);
            place.setZoomLevel(16);
            place.setLocationType(4);
            // The place is stored before it is returned as the map screen's result.
            DBAdapter.getInstance().insert(place);
            shadowOf(chat).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra(LocationMapActivity.LOCATION_SNAPSHOT, place));
            Message out = next(peer);
            GeoLocationExtension geo = out.getExtension(GeoLocationExtension.EXTENSION_PARENT_ELEMENT_NAME, GeoLocationExtension.NAMESPACE);
            // The latitude goes out as the text "48.21".
            assertEquals("48.21", geo.getLat());
            assertEquals("", geo.getStopSendingLocation()); // empty elements read as empty

            // The echo reuses the outgoing body and geoloc extension, addressed to the app's bare
            // JID.
            Message back = new Message(JidCreate.bareFrom(login.getUserJid()), Message.Type.chat);
            back.setBody(out.getBody());
            back.addExtension(geo);
            peer.connection.sendStanza(back);
            Start.runUntil("the place in the chat", () -> !last(chat).isOutGoing() && last(chat).getRenvetoLocation() != null);
            assertEquals(16.36, last(chat).getRenvetoLocation().getLongitude(), 0);
        }
    }

    /**
     * Live location. The map screen starts a share whose start and a later update reach the peer.
     * The peer's echo opens the viewer and moves its marker, and stop sends a stop flag and
     * empties the app's shared-location list.
     */
    @Test
    public void aLiveLocationIsSharedForAPeriodItsUpdatesShowInTheViewerAndStopEndsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        try (Accounts.Peer peer = new Accounts.Peer()) {
            // A GPS location exists before the map screen opens.
            fix(48.21, System.currentTimeMillis());
            ChatActivity chat = chat(peer.jid);
            chat.shareLocation((View) null);
            Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
            LocationMapActivity map = Robolectric.buildActivity(LocationMapActivity.class, request).setup().get();
            map.findViewById(R.id.autoShareRadioBtn).performClick();
            // Idling runs the work the radio click posted before the timer is set.
            shadowOf(Looper.getMainLooper()).idle();
            ((android.widget.SeekBar) map.findViewById(R.id.sbTimer)).setProgress(15);
            // With sbTimer at progress 15, the start message must carry duration 900.0, that is 15
            // × 60.
            map.findViewById(R.id.sendLocIV).performClick();
            shadowOf(chat).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
            GeoLocationExtension start = next(peer).getExtension(GeoLocationExtension.EXTENSION_PARENT_ELEMENT_NAME, GeoLocationExtension.NAMESPACE);
            assertEquals("3", start.getType());
            assertEquals("900.0", start.getDuration());

            fix(48.22, System.currentTimeMillis() + 60000); // the device moves a minute later: MyLocationService sends it
            GeoLocationExtension update = next(peer).getExtension(GeoLocationExtension.EXTENSION_PARENT_ELEMENT_NAME, GeoLocationExtension.NAMESPACE);
            assertEquals("48.22", update.getLat());

            Activity viewer = null; // the peer shares the same track back: its start opens in the viewer, its update moves there
            // Only the first echo opens the viewer. The second only updates the viewer that is
            // already open.
            for (GeoLocationExtension geo : new GeoLocationExtension[]{start, update}) {
                Message back = new Message(JidCreate.bareFrom(login.getUserJid()), Message.Type.chat);
                back.setBody("Location");
                back.addExtension(geo);
                peer.connection.sendStanza(back);
                if (viewer == null) {
                    Start.runUntil("the live location in the chat", () -> !last(chat).isOutGoing() && last(chat).getRenvetoLocation() != null);
                    chat.onOpionClick(null, 0, 0, last(chat));
                    viewer = Start.launchNext(); // LocationMapViewerActivity
                }
            }
            Activity shown = viewer;
            // The map fragment's view here is a TextView whose text lists coordinates such as
            // (48.22,16.36).
            Start.runUntil("the update on the viewer's map", () -> ((TextView) shown.getFragmentManager().findFragmentById(R.id.map).getView())
                    .getText().toString().contains("(48.22,16.36)"));

            // A new map screen built from the same request is used to stop the running share.
            map = Robolectric.buildActivity(LocationMapActivity.class, request).setup().get();
            map.findViewById(R.id.autoShareRadioBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            map.findViewById(R.id.btnStop).performClick();
            // Stop sends stopReceivingLocation "1", and the app's shared-location list must then
            // be empty.
            assertEquals("1", next(peer).<GeoLocationExtension>getExtension(GeoLocationExtension.EXTENSION_PARENT_ELEMENT_NAME,
                    GeoLocationExtension.NAMESPACE).getStopReceivingLocation());
            assertTrue(app.getSharedLocationList().isEmpty());
        }
    }

    /** What the device's decoder reads from the video at path: a small 2 s video, its middle frame for the thumbnail. */
    private static void decodable(String path) {
        // Width 64 and height 36, duration 2000 ms. The frame at 1000000 µs, which is 1 s, is the
        // midpoint of the 2 s video.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "36");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
    }

    /** The device's GPS fix at this latitude and time. */
    private static void fix(double lat, long time) {
        // Turns on the GPS provider and posts one location with longitude 16.36 and 20 m accuracy
        // at the given time.
        android.location.LocationManager lm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(16.36);
        l.setAccuracy(20);
        l.setTime(time);
        shadowOf(lm).simulateLocation(l);
    }

    /**
     * Contact card round trip. A picked contact goes out as the body plus a contact extension. The
     * echoed card opens in a viewer, and saving it starts ACTION_INSERT with the name and a
     * structured-name data row.
     */
    @Test
    public void aContactCardGoesOutAndOneComingBackOpensInTheContactViewerAndIsSaved() throws Exception {
        try (Accounts.Peer peer = new Accounts.Peer()) {
            ChatActivity chat = chat(peer.jid);
            chat.onContextItemSelected(new RoboMenuItem(R.id.optionSendContact));
            Intent contacts = shadowOf(chat).getNextStartedActivityForResult().intent; // AllContactsActivity's pick
            // The pick returns a ContactBean under GROUP_MEMBER_LIST with an empty id and
            // Uri.EMPTY.
            shadowOf(chat).receiveResult(contacts, Activity.RESULT_OK, new Intent().putExtra("GROUP_MEMBER_LIST",
                    new ContactBean("", "Ann Lee", "+4312345", android.net.Uri.EMPTY)));
            Message out = next(peer);
            assertEquals("Ann Lee", out.getBody());
            ContactMessageExtension card = out.getExtension(ContactMessageExtension.CONTACT_EXTENSION_ELEMENT_NAME, ContactMessageExtension.NAMESPACE);
            // The first name entry of the card carries the display name.
            assertEquals("Ann Lee", card.getNames().get(0).getValue());

            Message back = new Message(JidCreate.bareFrom(login.getUserJid()), Message.Type.chat);
            back.setBody(out.getBody());
            back.addExtension(card);
            peer.connection.sendStanza(back);
            Start.runUntil("the card in the chat", () -> !last(chat).isOutGoing() && last(chat).getSharedContact() != null);
            chat.onOpionClick(null, 0, 0, last(chat));
            Activity viewer = Start.launchNext(); // SharedContactViewActivity
            assertEquals("Ann Lee", ((TextView) viewer.findViewById(R.id.tvSubject)).getText().toString().trim());

            // saving it hands the card to the system's contacts app
            android.content.ComponentName contactsApp = new android.content.ComponentName("contacts", "contacts.Editor");
            android.content.IntentFilter insert = new android.content.IntentFilter(Intent.ACTION_INSERT);
            insert.addDataType(ContactsContract.Contacts.CONTENT_TYPE);
            insert.addCategory(Intent.CATEGORY_DEFAULT);
            // An activity that handles ACTION_INSERT for the contacts type is registered, so the
            // save intent can resolve to it.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(contactsApp);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(contactsApp, insert);
            viewer.findViewById(R.id.addContactParent).performClick();
            // The positive button of the save dialog starts the insert. Idling then runs what it
            // posted.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent save = shadowOf(viewer).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSERT, save.getAction());
            assertEquals("Ann Lee", save.getStringExtra(ContactsContract.Intents.Insert.NAME).trim());
            // The first ContentValues row in DATA must be a structured name.
            android.content.ContentValues row = save.<android.content.ContentValues>getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA).get(0);
            assertEquals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, row.getAsString(ContactsContract.Data.MIMETYPE));
        }
    }

    /**
     * Voice note round trip. Bytes written to the recorder's output are sent encrypted, the echo
     * is downloaded to the same bytes, and its play button starts MediaPlayer on the downloaded
     * path.
     */
    @Test
    public void aVoiceNoteIsRecordedAndSentAndOneComingBackIsDownloadedDecryptedAndPlayed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        try (Accounts.Peer peer = new Accounts.Peer()) {
            ChatActivity chat = chat(peer.jid);
            chat.record(chat.findViewById(R.id.bottomRecordButton));
            // mRecorder is private in ChatBaseActivity. Reflection reads its output path so the
            // test can write the bytes the microphone would.
            Field recorder = ChatBaseActivity.class.getDeclaredField("mRecorder");
            recorder.setAccessible(true);
            File recording = new File(shadowOf((MediaRecorder) recorder.get(chat)).getOutputPath());
            byte[] voice = new byte[4000]; // what the recorder wrote from the microphone
            new java.util.Random(7).nextBytes(voice);
            Files.write(recording.toPath(), voice);
            // Sending reads the file written above, so the write must come first.
            chat.send(chat.findViewById(R.id.bottomSendButton));

            Message out = next(peer);
            FileMessageExtension file = out.getExtension("file", FileMessageExtension.NAMESPACE);
            assertEquals(String.valueOf(Media.FileTypes.AUDIO.ordinal()), file.getAttributeValue("file_type"));
            storedEncrypted(file, voice);

            assertArrayEquals(voice, Files.readAllBytes(new File(sentBack(peer, chat, out, "the voice note downloaded").getRelativePath()).toPath()));

            // its play button plays the downloaded file
            ListView list = chat.findViewById(R.id.chatlist);
            // A new view of the last row is built, and its play button plays that message's media.
            list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.playButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Field player = ChatBaseActivity.class.getDeclaredField("mPlayer");
            player.setAccessible(true);
            // mPlayer must have the downloaded path as its data source and be in STARTED.
            assertEquals(DataSource.toDataSource(last(chat).getMedia().getRelativePath()), shadowOf((MediaPlayer) player.get(chat)).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) player.get(chat)).getState());
        }
    }

    /**
     * The upload-complete callback of a voice note is delayed until a text to a second peer has
     * gone out. The voice note must still reach the first peer.
     */
    @Test
    public void aVoiceNoteWhoseUploadEndsAfterATextToAnotherPeerStillGoesToItsOwnPeer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the S3 SDK reports an upload's end on its callback thread: held here until the service has moved on
        Field callbacks = ProgressListenerCallbackExecutor.class.getDeclaredField("executor");
        callbacks.setAccessible(true);
        ExecutorService sdk = (ExecutorService) callbacks.get(null), held = Executors.newSingleThreadExecutor();
        CountDownLatch late = new CountDownLatch(1);
        // The blocking task waits at most 30 s, so a failing test cannot hold the thread for ever.
        held.submit(() -> late.await(30, TimeUnit.SECONDS));
        callbacks.set(null, held);
        try (Accounts.Peer first = new Accounts.Peer(); Accounts.Peer second = new Accounts.Peer()) {
            ChatActivity chat = chat(first.jid);
            chat.record(chat.findViewById(R.id.bottomRecordButton));
            Field recorder = ChatBaseActivity.class.getDeclaredField("mRecorder");
            recorder.setAccessible(true);
            Files.write(new File(shadowOf((MediaRecorder) recorder.get(chat)).getOutputPath()).toPath(), new byte[4000]);
            chat.send(chat.findViewById(R.id.bottomSendButton));
            ChatActivity other = chat(second.jid);
            ((EditText) other.findViewById(R.id.message)).setText("hello second");
            other.findViewById(R.id.micIcon).performClick();
            // The text to the second peer goes out while the voice note's upload end is still
            // held.
            assertEquals("hello second", next(second).getBody());

            // Releasing late lets the queued callbacks run, which finishes the voice note's send.
            late.countDown();
            // Waiting for either peer catches a voice note sent to the wrong peer, not only a
            // missing one.
            Start.runUntil("the voice note at a peer", () -> !first.messages.isEmpty() || !second.messages.isEmpty());
            assertTrue("the voice note went to the other peer", second.messages.isEmpty());
            assertNotNull(next(first).getExtension("file", FileMessageExtension.NAMESPACE));
        } finally {
            // The static executor is restored even after a failure, so later tests get the
            // original callback executor.
            late.countDown();
            callbacks.set(null, sdk);
            held.shutdown();
        }
    }

    /**
     * Server stanzas. Delisting a post through the API produces a stanza that marks the stored
     * post delisted and disabled. A login of the same user on another device produces a logout
     * broadcast and a logged-out state.
     */
    @Test
    public void theServersPostDelistedAndLogoutStanzasReachTheirHandlers() throws Exception {
        Accounts.Reply added = new Accounts.Reply();
        new NewPostBAL(app, added).postServerRequest("1", new ArrayList<String>(), "Bike", "A bike", 1.0, 2.0, 5.0, 10.0, 20.0,
                "Here", "Town", "Land", "", "", null, null, false, false);
        MyPost post = new MyPost();
        // The post is stored locally under the server's post id, so the delist stanza has a row to
        // update.
        post.setPostId(((NewPostResponse) added.ok("the new post")).getPostId());
        DBAdapter.getInstance().insert(post);
        new UpdatePostStatusBAL(app, new Accounts.Reply()).postServerRequest(post.getPostId(), "delist");
        Start.runUntil("the delisted stanza", () -> DBAdapter.getInstance().getMyPost(post.getPostId()).isDelist());
        assertTrue(DBAdapter.getInstance().getMyPost(post.getPostId()).isDisabled());

        // the same user logs in on another device: the server tells this one over XMPP
        RenvetoAPIImpl api = new RenvetoAPIImpl(RenvetoManager.getAuthenticationServer(), "/", RenvetoManager.getEnvironment(), app);
        DeviceInfo device = new DeviceInfo();
        // A new device id and ad id register a second device for the same user name and password.
        device.setDeviceId(Accounts.fresh("other-device"));
        device.setAppAdId("other");
        UserInfoRequest user = new UserInfoRequest();
        user.setApiKey(((DeviceRegistrationResponse) Accounts.Peer.call(h -> api.requestApiKey(new Request(device), h))).getApiKey());
        user.setUserName(login.getUserName());
        user.setPassword(Accounts.PASSWORD);
        Accounts.Peer.call(h -> api.login(new Request(user), h));
        // The app must broadcast com.synozo.logged.out with LOGGED_IN_OTHER_DEVICE set to true,
        // then record the logout in the database.
        Start.runUntil("the logout stanza", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.synozo.logged.out".equals(i.getAction()) && i.getBooleanExtra("LOGGED_IN_OTHER_DEVICE", false)));
        Start.runUntil("the logout", () -> DBAdapter.getInstance().isLoggedOut());
    }

    /** Answers the dialog that shows with its positive button. */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the button click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A context-menu item of the list row at position, as a long press gives it. */
    private static MenuItem menuItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Carries no target view, the given position and id 0, as a long press on that
                // list row provides.
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    /** The chat list's row showing this name, or null. */
    private static View row(RenvetoMainActivity list, String name) {
        ListView view = list.findViewById(R.id.friend_list);
        Integer at = position(view, name);
        // Passing null as convertView builds a new row view on each call, so no row view is
        // reused.
        return at == null ? null : view.getAdapter().getView(at, null, view);
    }

    /** The position of the row showing this name, or null. */
    private static Integer position(ListView list, String name) {
        // Rows are matched on their visible tvContactName text, and the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(text(list, i, R.id.tvContactName))) return i;
        }
        return null;
    }

    /**
     * Gives the visible text of that view in the row at position. It returns null when there is no
     * row or the row has no such view.
     */
    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return row == null || row.findViewById(id) == null ? null : text(row, id);
    }

    /**
     * The view must exist in row. Text of a view that is not VISIBLE reads as null, so a hidden
     * badge never counts as a value.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The next message that reaches the peer, the host running the app's services meanwhile. */
    private static Message next(Accounts.Peer peer) {
        // Messages are queued by the peer's listener. Only this helper removes them, so poll
        // returns one after the wait.
        Start.runUntil("a message to the peer", () -> !peer.messages.isEmpty());
        return peer.messages.poll();
    }

    /** The file that a file message names decrypts, as the storage holds it, with the message's media key to content. */
    private static void storedEncrypted(FileMessageExtension file, byte[] content) throws Exception {
        // The file is fetched from fileurl and decrypted with the Base64-decoded media_key using
        // AES256Cipher. Any difference from content fails the assertion.
        try (InputStream in = new URL(file.getAttributeValue("fileurl")).openStream()) {
            assertArrayEquals(content, AES256Cipher.decrypt(Base64.decode(file.getAttributeValue("media_key")), in.readAllBytes()));
        }
    }

    /** The peer sends the file message it got back to the app; returns its media once the chat has downloaded it. */
    private Media sentBack(Accounts.Peer peer, ChatActivity chat, Message out, String what) throws Exception {
        Message back = new Message(JidCreate.bareFrom(login.getUserJid()), Message.Type.chat);
        back.setBody(out.getBody());
        // The echo reuses the same file extension, so its URL and key point at the file the app
        // uploaded.
        back.addExtension(out.getExtension("file", FileMessageExtension.NAMESPACE));
        peer.connection.sendStanza(back);
        // The status is compared by ordinal because the media status is held as an int.
        Start.runUntil(what, () -> !last(chat).isOutGoing() && last(chat).getMedia() != null
                && last(chat).getMedia().getStatus() == Media.FileStatus.DOWNLOADED.ordinal());
        return last(chat).getMedia();
    }

    /** A chat message whose time extension says it was sent at millis. */
    private static Message sentAt(String to, String body, long millis) throws Exception {
        Message message = new Message(JidCreate.bareFrom(to), Message.Type.chat);
        message.setBody(body);
        // msgtime holds epoch milliseconds as text, in the same time extension the app sends.
        message.addExtension(StandardExtensionElement.builder("time", "urn:xmpp:msg:time").addElement("msgtime", String.valueOf(millis)).build());
        return message;
    }

    /** The chat list's names, top first, of these contacts. */
    private static List<String> names(RenvetoMainActivity list, String... contacts) {
        ListView view = list.findViewById(R.id.friend_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            String name = text(view, i, R.id.tvContactName);
            // Rows of other chats are skipped, and these names keep their list order.
            if (Arrays.asList(contacts).contains(name)) names.add(name);
        }
        return names;
    }

    /** The chat screen's rows, top first: date headers and messages by their text, the unread marker left out. */
    private static List<String> rows(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.chatlist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RenvetoMessage row = (RenvetoMessage) list.getAdapter().getItem(i);
            // Rows of message type 0 are skipped. Date headers and messages both carry their text
            // in getBody.
            if (row.getMessageType() != 0) rows.add(row.getBody());
        }
        return rows;
    }

    /** The last row of the chat screen's list. */
    private static RenvetoMessage last(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.chatlist);
        // Returns null for an empty list.
        return list.getAdapter().isEmpty() ? null : (RenvetoMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }
}
