/*
 * Tests settings-side jobs against the servers: the settings hub and its screens, a Drive backup
 * and the restore after the app's data is lost, the upgrade prompts, the notice after an update,
 * push registration and push notifications, and the XMPP connection across background and network
 * changes. Helpers boot a new process on one kept sdcard directory, sign a user up through the
 * registration BAL classes, tap preference rows by title and feed chat messages to
 * IncomingMessage. Methods run in name order, and the backup tests need that: backup2 reads the
 * user, peer and account that backup1 leaves in static fields.
 */
package com.synozo.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.synozo.android.Accounts;
import com.synozo.android.Await;
import com.synozo.android.R;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.Start;
import com.synozo.android.bal.DeviceRegistrationBAL;
import com.synozo.android.bal.UserRegistrationBAL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class SettingsJobsTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Each test signs up or logs in over the network, so the servers must be running before
        // any test method.
        StubServer.ensureStarted();
    }

    /**
     * Created on the first boot and reused by every later boot in the class, so files written in
     * one test are still there in the next. Only a null value triggers creation.
     */
    static java.nio.file.Path sdcard;

    /** A new process (Start.boot) on one device whose shared storage the class keeps. */
    static void boot() throws Exception {
        if (sdcard == null) sdcard = java.nio.file.Files.createTempDirectory("sdcard");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard);
        // Storage is pointed at the kept directory before Start.boot, so the new process sees the
        // earlier files.
        Start.boot();
    }

    /** Signs a new user up as the app's registration screens do (request_api_key, then register). */
    static String signUp() throws Exception {
        boot();
        // The name is nanoTime modulo 10^8, so 123456789012 gives set56789012. Tests started at
        // different nanoseconds get different names.
        String name = "set" + System.nanoTime() % 100000000;
        Accounts.Reply device = new Accounts.Reply(), registered = new Accounts.Reply();
        new DeviceRegistrationBAL(RuntimeEnvironment.getApplication(), device).postServerRequest();
        // The api key reply is checked before registering, in the same order as the registration
        // screens, and register gets the shared test password and a mail address built from the
        // name.
        device.ok("api key");
        new UserRegistrationBAL(RuntimeEnvironment.getApplication(), registered).postServerRequest(name, Accounts.PASSWORD, name + "@mail.example", null);
        registered.ok("register");
        com.synozo.android.db.DBAdapter.getInstance().setGetStarted(true); // as RegisterWelcomeActivity does next
        return name;
    }

    /** The preference list of a settings screen. */
    static android.widget.ListView prefs(Activity screen) {
        // Settings screens keep their preference ListView inside notificationContainer, under the
        // standard android.R.id.list id.
        return screen.findViewById(R.id.notificationContainer).findViewById(android.R.id.list);
    }

    /** Taps the row whose title is the given text (as the user would) and returns its position. */
    static int tap(Activity screen, String title) {
        android.widget.ListView list = prefs(screen);
        // Only Preference items are matched, by the string form of their title. The click goes to
        // a freshly built row view, and the main looper is idled so the click's handlers run
        // before the position is returned. A missing title fails with a description of the screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && title.equals(String.valueOf(((android.preference.Preference) item).getTitle()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return i;
            }
        }
        throw new AssertionError("no " + title + " on " + Start.describe(screen));
    }

    /** A message from a peer, as the XMPP listener hands it to IncomingMessage. */
    static void receive(String from, String body) throws Exception {
        // The message goes to the logged-in user's bare JID from the peer's full JID with the
        // iPhone resource, so a user must already be logged in for getUserJid.
        org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(
                org.jxmpp.jid.impl.JidCreate.bareFrom(ApplicationStateData.getInstance().getLogin().getUserJid()), body);
        m.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        m.setFrom(org.jxmpp.jid.impl.JidCreate.entityFullFrom(from + "/iPhone"));
        IncomingMessage.processPacket(RuntimeEnvironment.getApplication(), m);
    }

    @Test
    public void settingsHubOpensEachScreenAndChangedSettingsAreReadWhereTheCodeReadsThem() throws Exception {
        signUp();
        // The peer is named from nanoTime modulo 100000 on the app's XMPP domain.
        String peer = "peer" + System.nanoTime() % 100000 + "@" + RenvetoManager.getXmppDomain();
        // Receiving one message first gives the privacy step exactly one chat to clear.
        receive(peer, "hello there");
        Activity main = Robolectric.buildActivity(RenvetoMainActivity.class).setup().get();
        ((QuickActionBarActivity) main).rightButtonEvent(null);
        android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) find(
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Grid item 3 opens the settings hub; the click goes to a freshly built item view.
        grid.getAdapter().getView(3, null, grid).performClick();
        Activity hub = Start.launchNext();
        assertEquals(SettingsActivity.class, hub.getClass());
        // every entry opens its screen
        for (int i = 0; i < prefs(hub).getAdapter().getCount(); i++) {
            android.preference.Preference p = (android.preference.Preference) prefs(hub).getAdapter().getItem(i);
            tap(hub, String.valueOf(p.getTitle()));
            Activity screen = Start.launchNext();
            assertEquals(p.getIntent().getComponent().getClassName(), screen.getClass().getName());
        }
        // chat settings: photos auto-download "Never" is kept and ImageUtility then downloads none
        tap(hub, hub.getString(R.string.title_prefs_chat_settings));
        Activity chat = Start.launchNext();
        tap(chat, "Photos");
        // Picking item 0 of the Photos choice dialog and idling the looper stores that choice
        // before the download check.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Write permission and an installed download provider are set up so that a zero request
        // count comes from the stored choice, not from a missing permission or provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        com.synozo.android.beans.Media photo = new com.synozo.android.beans.Media();
        photo.setFileType(com.synozo.android.beans.Media.FileTypes.PHOTO);
        photo.setMedia_url("http://storage.chatapp.example/userfiles/a.jpg");
        android.content.pm.PackageInfo downloads = new android.content.pm.PackageInfo(); // the device's download provider
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(chat.getPackageManager()).installPackage(downloads);
        // saveMediaFromUrl is called directly with a photo Media; the DownloadManager shadow
        // counts the requests it enqueued.
        com.synozo.android.utils.ImageUtility.saveMediaFromUrl(chat, photo.getMediaUrl(), photo);
        assertEquals(0, shadowOf((android.app.DownloadManager) chat.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequestCount());
        // notifications: resetting them leaves the other screens' settings, so photos still download never
        tap(hub, hub.getString(R.string.title_activity_notification));
        // The reset must touch only notification settings, so the same download still enqueues
        // nothing afterwards.
        tap(Start.launchNext(), "Reset notification settings");
        com.synozo.android.utils.ImageUtility.saveMediaFromUrl(chat, photo.getMediaUrl(), photo);
        assertEquals(0, shadowOf((android.app.DownloadManager) chat.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequestCount());
        // privacy: clear all chats empties the conversation
        tap(hub, hub.getString(R.string.prefs_headers_account_privacy));
        Activity privacy = Start.launchNext();
        // Exactly the one received message is listed before clearing.
        assertEquals(1, com.synozo.android.db.DBAdapter.getInstance().getAllChatList(peer).size());
        tap(privacy, "Clear all chats");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing finishes some time after the dialog's positive button, so the list is polled
        // until it is empty.
        Await.until("the chats cleared", () -> com.synozo.android.db.DBAdapter.getInstance().getAllChatList(peer).isEmpty());
    }

    /**
     * Written by backup1 and read by backup2. Name order runs backup1 first, and backup2 asserts
     * that user is set.
     */
    static String user, peer, account;

    @Test
    public void backup1ChatsGoToDriveAndTheServerHearsOfIt() throws Exception {
        user = signUp();
        account = user + "@gmail.example";
        // The account name goes into this system property here, and backup2 sets it again before
        // its restore.
        System.setProperty("standin.google.account", account);
        peer = "peer" + System.nanoTime() % 100000 + "@" + RenvetoManager.getXmppDomain();
        receive(peer, "kept in the backup");
        // A voice file is written under the audio path and stored as AUDIO media in the peer's
        // chat window. The backup then has a media file to carry, and backup2 can compare its
        // bytes.
        java.io.File voice = new java.io.File(com.synozo.android.utils.ImageUtility.getAudioPath(), "voice1.m4a"); // a received voice message
        voice.getParentFile().mkdirs();
        java.nio.file.Files.write(voice.toPath(), "voice".getBytes());
        com.synozo.android.beans.Media media = new com.synozo.android.beans.Media();
        media.setFileType(com.synozo.android.beans.Media.FileTypes.AUDIO);
        media.setRelativePath(voice.getPath());
        media.setChatWindowId(ApplicationStateData.getInstance().getAddChatWindow(peer).getChatWindowId());
        com.synozo.android.db.DBAdapter.getInstance().insert(media);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The account must exist in AccountManager so that the picker's answer names an account
        // present on the device.
        shadowOf(android.accounts.AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new android.accounts.Account(account, "com.google"));
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED)); // backups go over Wi-Fi only by default
        BackupSettingsActivity.setAccountName("gone@gmail.example"); // chosen before, no longer on the device: the picker asks again
        Activity backup = Robolectric.buildActivity(BackupSettingsActivity.class).setup().get();
        Start.online(); // the backup button works only once the app is logged in to XMPP
        android.widget.ListView list = prefs(backup);
        int row = 0;
        while (!(list.getAdapter().getItem(row) instanceof RenvetoBackupPreference)) row++;
        list.getAdapter().getView(row, null, list).findViewById(R.id.btnBackup).performClick();
        // the system's account picker answers with the account
        android.content.Intent picker = shadowOf(backup).getNextStartedActivityForResult().intent;
        // The picker's result carries the account under KEY_ACCOUNT_NAME, which the screen keeps
        // for the backup and for the next one.
        shadowOf(backup).receiveResult(picker, Activity.RESULT_OK, new android.content.Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, account));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the picker, answered
        // The backup starts once the account is set; the wait ends when getLastBackup is no longer
        // null.
        Start.runUntil("the backup", () -> BackupSettingsActivity.getLastBackup() != null);
        RenvetoBackupPreference last = (RenvetoBackupPreference) list.getAdapter().getItem(row);
        // The summary shows the unavailable text while the backup runs, so its absence marks the
        // end.
        Await.until("the backup's end", () -> !String.valueOf(last.getSummary()).contains(backup.getString(R.string.unavailable)));
        Thread.sleep(500);
        // After a short pause, waits for AsyncTask's thread pool to go idle, so the backup_updated
        // report is done before the second backup.
        Await.until("backup_updated", () -> ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // a second backup (the account is kept now) replaces the files: one folder named after the user, one file of each name
        String first = BackupSettingsActivity.getLastBackup();
        list.getAdapter().getView(row, null, list).findViewById(R.id.btnBackup).performClick();
        // The second backup is recognised by a getLastBackup value different from the first.
        Start.runUntil("the second backup", () -> !first.equals(BackupSettingsActivity.getLastBackup()));
        Await.until("its end", () -> !ApplicationStateData.getInstance().isBackupInProgress());
        // The test lists appDataFolder itself, with the app's scopes and the chosen account, and
        // sorts the names.
        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis
                .extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(backup, java.util.Arrays.asList(BackupSettingsActivity.SCOPES));
        credential.setSelectedAccountName(account);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (com.google.api.services.drive.model.File f : new com.google.api.services.drive.Drive.Builder(new com.google.api.client.http.javanet.NetHttpTransport(),
                com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance(), credential).build().files().list()
                .setSpaces("appDataFolder").execute().getFiles()) names.add(f.getName());
        java.util.Collections.sort(names);
        // Three names after two backups show that files were replaced rather than added. media.zip
        // sorts first, and the user name, starting with set, falls before sqlite_db_backup.db
        // because e comes before q.
        assertEquals(java.util.Arrays.asList("media.zip", user, "sqlite_db_backup.db"), names);
    }

    /** The app's data is gone (a new test: a new install); the user logs in again and gets the chats back from Drive. */
    @Test
    public void backup2AfterDataDeletedLoginRestoresTheChats() throws Exception {
        // This test depends on the user, peer and account left by backup1.
        assertNotNull("backup1 runs first", user);
        System.setProperty("standin.google.account", account);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        boot();
        // boot starts a new process on the same sdcard; deleting the media path then leaves the
        // restore to bring the voice file back.
        org.apache.commons.io.FileUtils.deleteDirectory(new java.io.File(com.synozo.android.utils.ImageUtility.getMediaPath())); // the media are gone too
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.username)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(Accounts.PASSWORD);
        login.findViewById(R.id.login).performClick();
        Activity restore = null;
        // Idles the main looper in 50 ms steps for up to 30 seconds of wall time until the login
        // starts a next activity. A null afterwards fails the assertion with a description of the
        // login screen.
        for (long end = System.currentTimeMillis() + 30000; restore == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            restore = Start.launchNext();
        }
        assertNotNull(Start.describe(login), restore);
        // A user with a backup on Drive is sent to RestoreActivity after login.
        assertEquals(RestoreActivity.class, restore.getClass());
        restore.findViewById(R.id.btnGoogleDriveRestore).performClick();
        Activity next = null;
        // The same bounded loop, now also running started services each round until the restore
        // moves on to the next screen.
        for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Start.runServices();
            next = Start.launchNext();
        }
        assertEquals(RestoreBackgroundActivity.class, next.getClass());
        java.util.List<com.synozo.android.beans.RenvetoMessage> chat = com.synozo.android.db.DBAdapter.getInstance().getAllChatList(peer);
        // The peer's first message comes back from the restored database.
        assertEquals("kept in the backup", chat.get(0).getBody());
        java.util.List<com.synozo.android.beans.Media> media = com.synozo.android.db.DBAdapter.getInstance().getAllMedia(com.synozo.android.beans.Media.FileTypes.AUDIO);
        java.io.File voice = new java.io.File(media.get(0).getRelativePath());
        // Media are restored after the screen change, so the test waits for the voice file and
        // then compares its bytes with those backup1 wrote.
        Start.runUntil("the media restored", () -> voice.exists());
        assertEquals("voice", new String(java.nio.file.Files.readAllBytes(voice.toPath())));
    }

    /** Sets the app versions that the REST server announces (null: none). */
    static void announce(String latest, String minimum) throws Exception {
        // POSTs a JSON body with latest and minimum; a null becomes JSON null, and any reply other
        // than HTTP 200 fails the test.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://as.chatapp.example/stub/app_versions").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(new org.json.JSONObject().put("latest", latest == null ? org.json.JSONObject.NULL : latest)
                .put("minimum", minimum == null ? org.json.JSONObject.NULL : minimum).toString().getBytes());
        assertEquals(200, c.getResponseCode());
    }

    static String dialogText() {
        // Returns the latest dialog's message only while it is showing. No dialog, a dismissed
        // one, or one without android.R.id.message gives null.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView t = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return t == null ? null : String.valueOf(t.getText());
    }

    @Test
    public void upgradeFlagInAReplyAndError407ShowTheUpgradePrompt() throws Exception {
        signUp();
        // The finally block clears both versions, so later tests see no announced upgrade even
        // when this one fails.
        try {
            // A latest version above the app's, with no minimum, must only offer the upgrade, with
            // the app name in the text.
            announce("99.0", null);
            Activity main = Robolectric.buildActivity(RenvetoMainActivity.class).setup().get();
            new com.synozo.android.bal.SyncServerTimeBAL(main, new Accounts.Reply()).postServerRequest(); // as MasterActivity.onResume posts it
            String offer = main.getString(R.string.new_version_available_in_playstore, "Localily");
            Await.until("the upgrade offer", () -> offer.equals(dialogText()));
            // With 99.0 also as the minimum, the sync is refused and the forced-upgrade text must
            // show.
            announce("99.0", "99.0");
            new com.synozo.android.bal.SyncServerTimeBAL(main, new Accounts.Reply()).postServerRequest(); // now refused with 407
            Await.until("the forced upgrade", () -> main.getString(R.string.app_update_required).equals(dialogText()));
        } finally {
            announce(null, null);
        }
    }

    @Test
    public void upgradeLevelOneIsOfferedOncePerVersionLevelTwoEveryTime() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Status 1 shows the offer once per version: the same 3.0 again shows nothing. putExtra
        // changes the same intent to 3.1, which is offered again.
        android.content.Intent offer = new android.content.Intent().putExtra("UPGRADE_STATUS", 1).putExtra("UPGRADE_VERSION", "3.0");
        RenvetoManager.showUpgradeDialog(screen, offer);
        assertNotNull(dialogText());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        RenvetoManager.showUpgradeDialog(screen, offer);
        assertNull("the same version again", dialogText());
        RenvetoManager.showUpgradeDialog(screen, offer.putExtra("UPGRADE_VERSION", "3.1"));
        assertNotNull("a newer version", dialogText());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // Status 2 shows app_update_required on every call, checked twice with a dismissal in
        // between.
        android.content.Intent forced = new android.content.Intent().putExtra("UPGRADE_STATUS", 2).putExtra("UPGRADE_VERSION", "3.1");
        for (int i = 0; i < 2; i++) {
            RenvetoManager.showUpgradeDialog(screen, forced);
            assertEquals(screen.getString(R.string.app_update_required), dialogText());
            org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void afterAnUpdateTheSplashShowsTheUpdateNoticeOnce() throws Exception {
        signUp();
        RenvetoManager.initializeApp(RuntimeEnvironment.getApplication());
        RenvetoManager.setRestoreDone();
        // The bot's chat window gets its earlier nickname, and a file goes into the earlier media
        // folder; the package-replaced broadcast must rename the bot and move the file.
        com.synozo.android.beans.ChatWindow bot = ApplicationStateData.getInstance().getAddChatWindow(com.synozo.android.constants.ApplicationConstants.WIVA_BOT);
        bot.setNickname("Wiva Bot"); // as the earlier version named it
        com.synozo.android.db.DBAdapter.getInstance().update(bot);
        java.io.File old = new java.io.File(sdcard.toFile(), "Wiva/Media/Wiva Audio/v.m4a"); // the earlier version's media folders
        old.getParentFile().mkdirs();
        old.createNewFile();
        // The current media folder is removed first, so the move starts without it.
        org.apache.commons.io.FileUtils.deleteDirectory(new java.io.File(sdcard.toFile(), "Localily"));
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MY_PACKAGE_REPLACED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Idling the main looper lets the broadcast's receiver run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("media moved", new java.io.File(com.synozo.android.utils.ImageUtility.getAudioPath(), "v.m4a").exists());
        assertEquals("Localily Bot", com.synozo.android.db.DBAdapter.getInstance().getChatWindow(com.synozo.android.constants.ApplicationConstants.WIVA_BOT).getNickname());
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        java.util.List<String> started = new java.util.ArrayList<>();
        // Each round idles 100 ms and drains every started activity into a list, since the splash
        // may start others before ShowUpdateActivity.
        Await.until("the update notice", () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            for (android.content.Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                started.add(i.getComponent().getClassName());
            return started.contains(ShowUpdateActivity.class.getName());
        });
        // The notice's text must name the app and BuildConfig.VERSION_NAME, and SHOW_UPDATE_VIEW
        // reads false afterwards, so the notice is not shown again.
        Activity notice = Robolectric.buildActivity(ShowUpdateActivity.class).setup().get();
        assertEquals(notice.getString(R.string.show_update_message, "Localily", com.synozo.android.BuildConfig.VERSION_NAME), dialogText());
        assertEquals("false", com.synozo.android.db.DBAdapter.getInstance().getKeyValuePair("SHOW_UPDATE_VIEW").getValue());
    }

    @Test
    public void pushRegistersThenAMessagePushAndACallPushNotify() throws Exception {
        String me = signUp();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(com.synozo.android.xmppservice.WivaMessageService.class, new android.content.Intent()).create().startCommand(0, 1);
        // Starting the message service must register for push; the test waits until an alias is
        // stored, which must equal the user's JID.
        Await.until("the push registration", () -> app.getSharedPreferences("standin_push", 0).getString("alias", null) != null);
        assertEquals(ApplicationStateData.getInstance().getLogin().getUserJid(), app.getSharedPreferences("standin_push", 0).getString("alias", null));
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        String peerJid = "peer" + System.nanoTime() % 100000 + "@" + RenvetoManager.getXmppDomain();
        android.os.Bundle message = new android.os.Bundle();
        message.putString("alert", "You have a new message");
        message.putString("from_jid", peerJid);
        // A message push with an alert must post a notification whose text is that alert.
        org.jboss.aerogear.android.unifiedpush.RegistrarManager.notifyHandlers(app, message);
        assertTrue(String.valueOf(shadowOf(nm).getAllNotifications()), shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                "You have a new message".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))));
        // a call offered two minutes ago (the push came late): a missed call
        String jingle = "<iq type='set' id='j1' from='" + peerJid + "/iPhone' to='" + me + "@" + RenvetoManager.getXmppDomain() + "/iPhone'>"
                + "<jingle xmlns='urn:xmpp:jingle:1' action='session-initiate' sid='s" + System.nanoTime() + "' initiator='" + peerJid
                + "/iPhone' initiate-time='" + (System.currentTimeMillis() - 120000) + "'><content creator='initiator' name='audio'>"
                + "<description xmlns='urn:xmpp:jingle:apps:rtp:1' media='audio'><payload-type id='111' name='opus' clockrate='48000' channels='2'/></description>"
                + "<transport xmlns='urn:xmpp:jingle:transports:ice-udp:1' ufrag='u' pwd='p'/></content></jingle></iq>";
        // The jingle XML is gzipped and then Base64-encoded into the call bundle's jingle extra.
        // Its initiate-time is 120000 ms in the past, and the push must produce one missed-call
        // user and a missed_voice_call notification.
        java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
        // Closing the GZIP stream writes its trailer, so the bytes are read only after the try
        // block ends.
        try (java.util.zip.GZIPOutputStream z = new java.util.zip.GZIPOutputStream(zipped)) {
            z.write(jingle.getBytes());
        }
        android.os.Bundle call = new android.os.Bundle();
        call.putString("from_jid", peerJid);
        call.putString("jingle", android.util.Base64.encodeToString(zipped.toByteArray(), android.util.Base64.DEFAULT));
        org.jboss.aerogear.android.unifiedpush.RegistrarManager.notifyHandlers(app, call);
        assertEquals(1, com.synozo.android.db.DBAdapter.getInstance().getMissedCallUserList().size());
        assertTrue(String.valueOf(shadowOf(nm).getAllNotifications()), shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                String.valueOf(n.extras).contains(app.getString(R.string.missed_voice_call))));
    }

    /** The device's active network, named as a device names it. */
    static void network(int type, String name) throws Exception {
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, android.net.NetworkInfo.State.CONNECTED);
        // The shadow factory takes only a type number, so the private mTypeName field is set by
        // reflection, and getTypeName then returns the given name.
        java.lang.reflect.Field typeName = android.net.NetworkInfo.class.getDeclaredField("mTypeName");
        typeName.setAccessible(true);
        typeName.set(info, name);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** In the background the job drops the XMPP connection and the screen's return brings it back; a new network reconnects it. */
    @Test
    public void backgroundJobDropsTheConnectionReturnAndNewNetworkReconnect() throws Exception {
        boot();
        network(android.net.ConnectivityManager.TYPE_WIFI, "WIFI");
        Accounts.signUp();
        org.robolectric.android.controller.ActivityController<RenvetoMainActivity> main = Robolectric.buildActivity(RenvetoMainActivity.class).setup();
        com.synozo.android.connection.XmppClient xmpp = com.synozo.android.connection.XmppClient.getInstance();
        // runUntil keeps the app running until the XMPP client reports a login.
        Start.runUntil("the XMPP login", xmpp::isLoggedIn);
        main.pause().stop();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the process goes to the background
        // Going to the background must have scheduled job 0 for BackgroundJobService. The test
        // runs onStartJob itself, and a true return means the job keeps working after the call.
        android.app.job.JobInfo job = RuntimeEnvironment.getApplication().getSystemService(android.app.job.JobScheduler.class).getPendingJob(0);
        assertEquals(com.synozo.android.services.BackgroundJobService.class.getName(), job.getService().getClassName());
        assertTrue(Robolectric.buildService(com.synozo.android.services.BackgroundJobService.class).create().get().onStartJob(null));
        // The job's work drops the connection; the wait ends when isConnectedOnly turns false.
        Await.until("the connection dropped", () -> !xmpp.isConnectedOnly());
        main.start().resume();
        Start.runUntil("the XMPP login on return", xmpp::isLoggedIn);
        // The stream id is kept so that the reconnect after the network change shows up as a new
        // id.
        String stream = xmpp.getXMPPConnection().getStreamId();
        network(android.net.ConnectivityManager.TYPE_MOBILE, "MOBILE"); // NetworkStateReceiver hears of the new network
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast must lead to a new login with a different stream id, not just the old
        // connection still logged in.
        Start.runUntil("the XMPP login on the new network", () -> xmpp.isLoggedIn() && !stream.equals(xmpp.getXMPPConnection().getStreamId()));
    }

    static android.view.View find(android.view.View v) {
        // Depth-first search: returns the view itself if it is an AdapterView, otherwise the first
        // one among its children in order, or null if there is none.
        if (v instanceof android.widget.AdapterView) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View f = find(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }
}
