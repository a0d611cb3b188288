/*
 * Drives the app's contact features end to end under Robolectric against stub servers. Each test
 * signs up a fresh account and puts entries in the device phone book. It then clicks through real
 * activities and waits on the app's shared state, its chat windows and DBAdapter rows, for the
 * outcome. Servers start once for the class, while the app and phone book are set up again before
 * every test. Other registered users are peers opened in try-with-resources, so each is closed
 * when its test ends, and their numbers come from a clock-based generator that keeps them apart
 * from earlier registrations.
 */
package com.synozo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.provider.ContactsContract;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.synozo.android.activities.AllContactsActivity;
import com.synozo.android.activities.BlockedContactsActivity;
import com.synozo.android.activities.ChatActivity;
import com.synozo.android.activities.ContactInfoActivity;
import com.synozo.android.activities.RegisterInviteActivity;
import com.synozo.android.activities.UserNotificationActivity;
import com.synozo.android.asynctask.impl.AsyncContactsSyncTask;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.Login;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stubserver.StubServer;

/** The address book's jobs against the servers: sync, contact lists and invites, contact info and blocking. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Shared state holder from getInstance; the tests read chat windows from it and also use it as
     * the Context for intents, permissions and system services.
     */
    private final ApplicationStateData app = ApplicationStateData.getInstance();

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once before any test of the class, so every test below can sign up and log in
        // against the stub servers.
        StubServer.ensureStarted();
    }

    @Before
    public void boot() throws Exception {
        // Runs before each test, so each test starts from a freshly booted app and a phone book
        // set up anew.
        Start.boot();
        PhoneBook.install();
    }

    /** A US number no other test registered: {local form, E.164}. */
    private static String[] number() {
        // Microseconds from nanoTime modulo 10^7, zero-padded to seven digits: 1234567890123 ns
        // gives 1234567890 µs, % 10000000 = 4567890, so "(650) 456-7890" and "+16504567890". Two
        // calls in one statement give different numbers as long as the clock moves on by a
        // microsecond between them.
        String n = String.format("%07d", System.nanoTime() / 1000 % 10000000);
        // Index 0 is the form a phone-book entry holds, index 1 the number a peer registers with;
        // the sync has to match one to the other.
        return new String[]{"(650) " + n.substring(0, 3) + "-" + n.substring(3), "+1650" + n};
    }

    private static ChatWindow window(String jid) {
        // May return null: assertNull below relies on that for a registered user whose number is
        // not yet in the phone book.
        return ApplicationStateData.getInstance().getChatWindow(jid);
    }

    @Test
    public void invitingAtSignUpSyncsThePhoneBookAndAChangedPhoneBookIsSyncedAgain() throws Exception {
        Accounts.signUp();
        String[] ann = number(), bob = number();
        // Both peers register now, but only Ann is in the phone book at the first sync; Bob's
        // entry is added afterwards to check that a change is picked up.
        try (Accounts.Peer annPeer = new Accounts.Peer(ann[1]); Accounts.Peer bobPeer = new Accounts.Peer(bob[1])) {
            PhoneBook.add("Ann Phonebook", ann[0], null);
            PhoneBook.add("Carl Nobody", "(650) 555-0199", null);
            Intent intent = new Intent(app, RegisterInviteActivity.class).setAction("ACTION_INITIALIZE_APP").putExtra("ACTION_I_AM_HERE", true);
            RegisterInviteActivity invite = Robolectric.buildActivity(RegisterInviteActivity.class, intent).setup().get();
            // Next opens the share sheet; backing out of the chooser below leads the activity to
            // ask for READ_CONTACTS with request code 112.
            invite.findViewById(R.id.btnNext).performClick();
            // the share sheet: "More" (the system chooser), and back from it without sharing
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ShadowActivity screen = shadowOf(invite);
            ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
            // A cancelled result with no data: nothing is shared, yet the activity still moves on
            // to its contacts permission request, as the assertion on the request code shows.
            screen.receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
            assertEquals(112, screen.getLastRequestedPermission().requestCode);
            // Robolectric does not answer permission requests itself: the grant is set on the
            // shadow application and the result handed to the activity by hand, with the same code
            // 112 it asked with.
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
            invite.onRequestPermissionsResult(112, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
            // the sync ends by starting the observer of the phone book
            Start.runUntil("the sync", () -> !shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
            // Ann's registered number matched her local-form entry, so her window carries the
            // phone-book name; Bob registered but has no entry yet, so the app has no window for
            // him.
            assertEquals("Ann Phonebook", window(annPeer.jid).getNickname());
            assertNull(window(bobPeer.jid));

            PhoneBook.add("Bob Phonebook", bob[0], null);
            // No sync is started here: adding Bob's entry has to trigger the content observer that
            // the first sync registered.
            Start.runUntil("the second sync", () -> window(bobPeer.jid) != null && "Bob Phonebook".equals(window(bobPeer.jid).getNickname()));
        }
    }

    /** A contact's info screen (the contact has a chat window under its name), once the app is logged in to XMPP. */
    private ContactInfoActivity infoScreen(Accounts.Peer peer) {
        // The info screen reads the contact from its chat window, so the window is set up first
        // with the peer's name, as a synced contact would have it.
        ChatWindow contact = app.getAddChatWindow(peer.jid);
        contact.setNickname(peer.name);
        app.setChatWindow(contact);
        HashMap<String, String> id = new HashMap<>();
        id.put("GROUP_JID", peer.jid);
        // The contact is named by a map under "id" whose GROUP_JID entry is the peer's JID, even
        // for a one-to-one contact.
        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, new Intent().putExtra("id", id)).setup().get();
        // Goes online after the screen is built, so the actions the test then takes on it go out
        // over XMPP.
        Start.online();
        return info;
    }

    @Test
    public void aContactBlockedOnItsInfoScreenIsListedAndItsMessagesStopUntilItIsUnblocked() throws Exception {
        Login login = Accounts.signUp();
        try (Accounts.Peer ann = new Accounts.Peer()) {
            ContactInfoActivity info = infoScreen(ann);
            // The same row toggles: this tap and confirm block Ann, and the same tap and confirm
            // below unblock her.
            info.findViewById(R.id.blockParent).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Start.runUntil("the block", () -> window(ann.jid).isBlocked());
            // A new BlockedContactsActivity reads the blocked list when created, so it is built
            // only after the block has shown on the window.
            ListView blocked = Robolectric.buildActivity(BlockedContactsActivity.class).setup().get().findViewById(R.id.groupContactsList);
            assertEquals(ann.name, ((ContactBean) blocked.getAdapter().getItem(0)).getName());
            // Sent while blocked; the single stored message asserted at the end shows that this
            // one never reached the chat.
            ann.send(login.getUserJid(), "while blocked");

            info.findViewById(R.id.blockParent).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Start.runUntil("the unblock", () -> !window(ann.jid).isBlocked());
            ann.send(login.getUserJid(), "unblocked");
            // the chat's last message is set before the message is stored: wait for the stored one
            Start.runUntil("the message after the unblock", () -> DBAdapter.getInstance().getAllChatList(ann.jid).stream().anyMatch(m -> "unblocked".equals(m.getBody())));
            // Exactly one stored message: the one sent after unblocking.
            assertEquals(1, DBAdapter.getInstance().getAllChatList(ann.jid).size());
        }
    }

    /** The names that a contact list shows (its letter headers aside). */
    private static Set<String> names(ListView list) {
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ContactBean row = (ContactBean) list.getAdapter().getItem(i);
            // Letter header rows have an empty id and are skipped; the TreeSet also sorts and
            // drops duplicates, so comparisons ignore row order.
            if (!"".equals(row.getId())) names.add(row.getName());
        }
        return names;
    }

    @Test
    public void theContactsScreenListsThePhoneBookItsAppUsersAndFavouritesAndAContactsChatShowsItOnline() throws Exception {
        Accounts.signUp();
        String[] ann = number();
        try (Accounts.Peer annPeer = new Accounts.Peer(ann[1])) {
            PhoneBook.add("Ann Phonebook", ann[0], null);
            PhoneBook.add("Carl Nobody", "(650) 555-0199", "carl@mail.example");
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
            // Runs the sync directly rather than through the sign-up invite screen; the permission
            // is granted first because the sync reads the phone book.
            new AsyncContactsSyncTask<>(app, null).execute();
            Start.runUntil("the sync", () -> window(annPeer.jid) != null && "Ann Phonebook".equals(window(annPeer.jid).getNickname()));
            AllContactsActivity contacts = Robolectric.buildActivity(AllContactsActivity.class).setup().get();
            ListView list = contacts.findViewById(R.id.listAllContacts);
            // As first shown, the list holds only Ann, the one entry whose number belongs to an
            // app user; Carl has no account.
            assertEquals(Set.of("Ann Phonebook"), names(list));
            contacts.findViewById(R.id.allContactsRadioBtn).performClick();
            assertEquals(Set.of("Ann Phonebook", "Carl Nobody"), names(list));
            contacts.findViewById(R.id.favouritesBtn).performClick();
            assertEquals(Set.of(), names(list));

            // Ann's info screen from the app users' list: made a favourite there
            contacts.findViewById(R.id.renvetoContactsRadioBtn).performClick();
            // getView with a null convert view builds a fresh row for Ann; clicking it starts her
            // info screen, picked up by launchNext.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if ("Ann Phonebook".equals(((ContactBean) list.getAdapter().getItem(i)).getName())) list.getAdapter().getView(i, null, list).performClick();
            }
            ContactInfoActivity info = (ContactInfoActivity) Start.launchNext();
            ((CompoundButton) info.findViewById(R.id.scFavorite)).setChecked(true);
            contacts.findViewById(R.id.favouritesBtn).performClick();
            assertEquals(Set.of("Ann Phonebook"), names(list));

            // the chat from her info screen shows her last seen (a synced contact is in the roster)
            info.findViewById(R.id.btnMessage).performClick();
            TextView status = Start.launchNext().findViewById(R.id.tvContactMessage);
            // Polls the status text until it reads the ONLINE string, as her presence arrives only
            // after the chat is open.
            Start.runUntil("Ann's last seen", () -> app.getString(R.string.ONLINE).equals(status.getText().toString()));
        }
    }

    @Test
    public void phoneBookNumbersInOtherLocalFormsMatchTheNumbersUsersRegistered() throws Exception {
        Accounts.signUp();
        String[] ann = number(), bob = number(), carl = number();
        try (Accounts.Peer a = new Accounts.Peer(ann[1]); Accounts.Peer b = new Accounts.Peer(bob[1]); Accounts.Peer c = new Accounts.Peer(carl[1])) {
            // Each entry holds the number in a different form; for a registered "+16504567890"
            // Ann's reads "+1 650-4567890", Bob's "1 (650) 456-7890" and Carl's "6504567890", and
            // each is expected to match its registered E.164 number.
            PhoneBook.add("Ann", "+1 650-" + ann[1].substring(5), null);
            PhoneBook.add("Bob", "1 " + bob[0], null);
            PhoneBook.add("Carl", carl[1].substring(2), null);
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
            new AsyncContactsSyncTask<>(app, null).execute();
            Start.runUntil("each number matched", () -> window(a.jid) != null && window(b.jid) != null && window(c.jid) != null
                    && "Ann".equals(window(a.jid).getNickname()) && "Bob".equals(window(b.jid).getNickname()) && "Carl".equals(window(c.jid).getNickname()));
        }
    }

    @Test
    public void theInfoScreensNotificationSettingsApplyToAContactsMessagesItsMuteSilencesThemAndItsMessageButtonOpensTheChat() throws Exception {
        Login login = Accounts.signUp();
        try (Accounts.Peer ann = new Accounts.Peer()) {
            ContactInfoActivity info = infoScreen(ann);
            // The sounds row opens the contact's own notification settings.
            info.findViewById(R.id.soundsParent).performClick();
            UserNotificationActivity settings = (UserNotificationActivity) Start.launchNext();
            PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.notificationContainer);
            ((TwoStatePreference) prefs.findPreference(app.getString(R.string.user_notifications_custom_settings))).setChecked(true);
            ((TwoStatePreference) prefs.findPreference(app.getString(R.string.user_notifications_new_message_vibrate))).setChecked(true);
            // Custom settings and vibrate were switched on just above, so the notification raised
            // for this message is checked for the vibrate default.
            ann.send(login.getUserJid(), "ring");
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            Start.runUntil("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
            // The list was empty before this message, so the first notification is the one it
            // raised.
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            // the chat's own vibrate choice (from Android 8 on, tone and light are the channel's: NotificationCompat clears them)
            assertEquals(Notification.DEFAULT_VIBRATE, shown.defaults & Notification.DEFAULT_VIBRATE);

            // Cleared so that the emptiness check after the muted message sees only notifications
            // raised after this point.
            notifications.cancelAll();
            ((CompoundButton) info.findViewById(R.id.scMute)).setChecked(true);
            ann.send(login.getUserJid(), "muted");
            Start.runUntil("the muted message", () -> "muted".equals(window(ann.jid).getLastMessage()));
            Thread.sleep(1000); // the receiving thread decides on the notification after it stores the message
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

            info.findViewById(R.id.btnMessage).performClick();
            Activity chat = Start.launchNext();
            assertEquals(ChatActivity.class, chat.getClass());
            // The chat is opened with the contact's JID under JITID_VALUE in its "id" map, while
            // the info screen was opened under GROUP_JID.
            assertEquals(ann.jid, ((Map<?, ?>) chat.getIntent().getSerializableExtra("id")).get("JITID_VALUE"));
        }
    }

    /** A mail or SMS app on the device: what the share sheet finds for ACTION_SEND of this type. */
    private void installApp(String label, String type) throws Exception {
        // Package and class names follow from the label: "Messages" gives com.messages.example and
        // com.messages.example.Compose, the class the mail assertion checks for its own label.
        ComponentName compose = new ComponentName("com." + label.toLowerCase() + ".example", "com." + label.toLowerCase() + ".example.Compose");
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(compose);
        // The label is set on the registered ActivityInfo and written back, so the share sheet can
        // list the app under this name.
        activity.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        // Only ACTION_SEND with this MIME type resolves to the activity, which lets the share
        // sheet tell the mail app from the SMS app.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(compose, filter);
    }

    /** The contacts screen's "invite friends": the share sheet's item (Messages, Gmail, More), its invite list sent with all selected. */
    private Intent invite(int item) {
        // A fresh contacts screen on each call; the item index picks the share sheet entry, 0 and
        // 1 in the test.
        Robolectric.buildActivity(AllContactsActivity.class).setup().get().findViewById(R.id.inviteFriendsParent).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AllContactsActivity list = (AllContactsActivity) Start.launchNext();
        list.findViewById(R.id.btnSend).performClick();
        // Send finishes the invite list and starts the chosen app, whose intent is the next
        // started activity returned.
        assertTrue(list.isFinishing());
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void theInviteListsSendTheSelectedPhoneBookContactsToTheMailAndSmsApps() throws Exception {
        Accounts.signUp();
        PhoneBook.add("Carl Nobody", "(650) 555-0199", "carl@mail.example");
        PhoneBook.add("Dora Nobody", "(650) 555-0198", "dora@mail.example");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Both apps are registered before any invite, so the share sheet can find them when it
        // opens.
        installApp("Gmail", "message/rfc822");
        installApp("Messages", "text/plain");
        Intent mail = invite(1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.gmail.example.Compose", mail.getComponent().getClassName());
        // Both phone-book entries were selected, so both mail addresses go in BCC.
        assertArrayEquals(new String[]{"carl@mail.example", "dora@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals(app.getString(R.string.invite_text_email), mail.getStringExtra(Intent.EXTRA_TEXT));
        Intent sms = invite(0);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS invite puts every selected number, in its phone-book form, into a single smsto:
        // URI separated by semicolons.
        assertEquals("smsto:(650) 555-0199;(650) 555-0198", sms.getData().toString());
        assertEquals(app.getString(R.string.invite_text_sms), sms.getStringExtra("sms_body"));
    }
}
