/*
 * Drives the app's own request, login and chat classes against the stub server, which is started
 * once for the class. Each test boots the app through Start.boot and signs up a fresh account
 * through Accounts.signUp, then acts through the ApplicationStateData singleton and real
 * activities. Asynchronous results are waited for with Await.until or Start.runUntil. Two tests
 * spoil one credential of the signed-up login and share showsLoggedOut, which expects the home
 * screen to end on the logged-out dialog.
 */
package com.synozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.EditText;

import com.renveto.clientapi.bean.UserProfileResponse;
import com.synozo.android.activities.ChatActivity;
import com.synozo.android.activities.LocalPostingActivity;
import com.synozo.android.activities.SplashScreenActivity;
import com.synozo.android.bal.GetProfileBAL;
import com.synozo.android.bal.LoginBAL;
import com.synozo.android.beans.Login;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubserver.StubServer;

/** The servers' jobs through the app's own classes: REST sign-up and login, XMPP login and a message each way, refusals. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {

    /**
     * Used both as the holder of the current login and as the Context for system services and
     * strings.
     */
    private final ApplicationStateData app = ApplicationStateData.getInstance();

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once before any test in this class, so all tests talk to the same stub server.
        StubServer.ensureStarted();
    }

    @Before
    public void boot() throws Exception {
        // Runs before every test, so each one starts from a freshly booted app.
        Start.boot();
    }

    @Test
    public void signsUpThenLogsInToTheSameAccountAndSignsWithTheNewSession() {
        Login registered = Accounts.signUp();
        Accounts.Reply refused = new Accounts.Reply();
        new LoginBAL(app, refused).postServerRequest(registered.getUserName(), "not-the-password", null);
        // The server refuses a wrong password with error code "105".
        assertEquals("105", refused.await("the refusal").error.getErrorCode());
        // A refused login leaves the stored session key from sign-up unchanged.
        assertEquals(registered.getSessionKey(), app.getLogin().getSessionKey());

        new LoginBAL(app, new Accounts.Reply()).postServerRequest(registered.getUserName(), Accounts.PASSWORD, null);
        // The reply for this login is not awaited, so completion is detected by the stored session
        // key changing.
        Await.until("the login", () -> !registered.getSessionKey().equals(app.getLogin().getSessionKey()));
        assertEquals(registered.getUserJid(), app.getLogin().getUserJid());
        assertEquals(registered.getXmppPassword(), app.getLogin().getXmppPassword());
        // RequestBAL signs the next call with the new session's secret, and the server accepts it
        Accounts.Reply profile = new Accounts.Reply();
        // Asking for the account's own profile is the first call signed with the new session, so a
        // successful answer shows the server accepts that signature.
        new GetProfileBAL(app, profile).postServerRequest(List.of(registered.getUserJid()));
        assertTrue(((UserProfileResponse) profile.ok("the profile")).getProfiles().containsKey(registered.getUserJid()));
    }

    @Test
    public void logsInToXmppThenAMessageArrivesAndTheReplyGoesOut() throws Exception {
        Login login = Accounts.signUp();
        // The splash screen is set up before Start.online. After that, the XMPP user must be the
        // account's JID with the resource "/iPhone".
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Start.online();
        assertEquals(login.getUserJid() + "/iPhone", XmppClient.getInstance().getXMPPConnection().getUser().toString());
        // Try-with-resources closes the peer even when an assertion inside fails.
        try (Accounts.Peer peer = new Accounts.Peer()) {
            peer.send(login.getUserJid(), "hello app");
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // Polls until the shadow notification manager holds at least one notification.
            Start.runUntil("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            // The notification text is the peer's name, a colon and the message. The text is
            // trimmed before comparing.
            assertEquals(peer.name + ": hello app", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).trim());
            assertEquals("hello app", app.getAddChatWindow(peer.jid).getLastMessage());

            // Starts ChatActivity with the intent saved in the notification's PendingIntent, as
            // tapping the notification would.
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
            ((EditText) chat.findViewById(R.id.message)).setText("hello peer");
            // Clicking micIcon sends the typed text, and the test then waits until the peer has
            // received a message.
            chat.findViewById(R.id.micIcon).performClick();
            Start.runUntil("the reply sent", () -> !peer.messages.isEmpty());
            assertEquals("hello peer", peer.next().getBody());
        }
    }

    @Test
    public void aRequestSignedWithAWrongSecretIsRefusedAndTheAppShowsItIsLoggedOut() {
        Login login = Accounts.signUp();
        // Only the shared secret is wrong, so the first signed REST request is the one refused.
        login.setSharedSecret("not-the-secret");
        showsLoggedOut(login);
    }

    @Test
    public void anXmppLoginRefusedForItsPasswordIsTakenAsALogout() {
        Login login = Accounts.signUp();
        // Only the XMPP password is wrong, so the REST calls still succeed and the refusal comes
        // from the XMPP login.
        login.setXmppPassword("not-the-password");
        showsLoggedOut(login);
        // After being treated as a logout, the XMPP client must not stay logged in.
        assertFalse(XmppClient.getInstance().isLoggedIn());
    }

    /** With this login the home screen ends up showing the logged-out dialog. */
    private void showsLoggedOut(Login login) {
        // Sets the login before the activity is built, so the home screen starts out with the
        // spoiled credential.
        app.setLogin(login);
        Robolectric.buildActivity(LocalPostingActivity.class).setup();
        // Waits for the database to record the logout, then checks that the latest dialog's title
        // is the logged-out string.
        Start.runUntil("the logout", () -> DBAdapter.getInstance().isLoggedOut());
        assertEquals(app.getString(R.string.logged_out), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
