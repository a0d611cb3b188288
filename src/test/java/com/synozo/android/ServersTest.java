package com.synozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;

import com.synozo.android.activities.ChatActivity;
import com.synozo.android.activities.SplashScreenActivity;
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
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import stubserver.StubServer;

/** The servers' jobs through the app's own classes: REST sign-up and login, XMPP login and messages, a refused signature. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.ensureStarted();
    }

    @Before
    public void boot() throws Exception {
        Start.boot();
    }

    /** Runs the main looper (its clock too) and the services the app started, until the condition holds. */
    private static void run(String what, java.util.function.BooleanSupplier condition) {
        Await.until(what, () -> {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Start.runServices();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return condition.getAsBoolean();
        });
    }

    @Test
    public void logsInToXmppThenAMessageArrivesAndTheReplyGoesOut() throws Exception {
        Login login = Accounts.signUp();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        run("the XMPP login", () -> XmppClient.getInstance().isLoggedIn());
        assertEquals(login.getUserJid(), XmppClient.getInstance().getXMPPConnection().getUser().asBareJid().toString());
        try (Accounts.Peer peer = new Accounts.Peer()) {
            peer.send(login.getUserJid(), "hello app");
            NotificationManager notifications = ApplicationStateData.getInstance().getSystemService(NotificationManager.class);
            run("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals(peer.name + ": hello app", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).trim());
            assertEquals("hello app", ApplicationStateData.getInstance().getAddChatWindow(peer.jid).getLastMessage());

            Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, tapped).setup().get();
            ((EditText) chat.findViewById(R.id.message)).setText("hello peer");
            chat.findViewById(R.id.micIcon).performClick();
            run("the reply sent", () -> !peer.messages.isEmpty());
            assertEquals("hello peer", peer.next().getBody());
        }
    }
}
