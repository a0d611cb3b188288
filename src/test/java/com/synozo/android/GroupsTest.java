/*
 * Drives groups and broadcast lists end to end, with the app under Robolectric on one side and
 * other users as Smack connections on the other, both against the stub servers. Group notices and
 * group chats carry a group_info extension in GROUP_NS. Member keeps the body-less ones in its own
 * queue, so a test reads each notice in turn with notice() and each chat with next(). Screens are
 * reached by clicking real activities: launchNext takes the activity a click started, and
 * returnResult hands results of startActivityForResult back by hand. Checks read the app's chat
 * windows and DBAdapter rows, the members' messages and, for broadcast lists, the server's copy
 * fetched through a fresh login.
 */
package com.synozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.renveto.clientapi.bean.BroadcastInfoResponse;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.synozo.android.activities.AllContactsActivity;
import com.synozo.android.activities.BroadCastActivity;
import com.synozo.android.activities.BroadCastInfoActivity;
import com.synozo.android.activities.BroadCastNewActivity;
import com.synozo.android.activities.BroadCastNewParticipantsActivity;
import com.synozo.android.activities.ChatActivity;
import com.synozo.android.activities.GroupActivity;
import com.synozo.android.activities.GroupInfoActivity;
import com.synozo.android.activities.GroupManager;
import com.synozo.android.activities.GroupNewActivity;
import com.synozo.android.activities.GroupNewParticipantActivity;
import com.synozo.android.activities.MainNavigationActivity;
import com.synozo.android.bal.LoginBAL;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.GroupParticipants;
import com.synozo.android.beans.Login;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.parsing.StandardExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.address.MultipleRecipientManager;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubserver.StubServer;

/**
 * Groups and broadcast lists against the servers: the app as a group's owner and as a member, members on plain
 * Smack (Accounts.Peer); group notices and group messages go through ejabberd's XEP-0033 service.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Namespace of the group_info extension; group notices and group chat messages carry it,
     * broadcast copies do not.
     */
    private static final String GROUP_NS = "urn:renveto:ext:group";
    private final ApplicationStateData app = ApplicationStateData.getInstance();

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.ensureStarted();
    }

    @Before
    public void boot() throws Exception {
        Start.boot();
        // the device plays the app's sounds (its raw resources are named by the ids of the original build)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** A member: a second party (Accounts.Peer) whose group notices (group_info without a body) are kept apart. */
    private static final class Member implements AutoCloseable {
        /**
         * Field initialisers run before the constructor body, so the peer exists when the
         * constructor adds its listener.
         */
        final Accounts.Peer peer = new Accounts.Peer();
        final String name = peer.name, jid = peer.jid;
        /**
         * Filled on Smack's listener thread while the test thread polls it, hence a thread-safe
         * blocking queue.
         */
        final BlockingQueue<Message> notices = new LinkedBlockingQueue<>();

        Member() throws Exception {
            peer.connection.addAsyncStanzaListener(s -> {
                // Under the MESSAGE filter every stanza is a Message; a group_info with a body is
                // a group chat message, not a notice.
                if (s.getExtension("group_info", GROUP_NS) != null && ((Message) s).getBody() == null) notices.add((Message) s);
            }, StanzaTypeFilter.MESSAGE);
        }

        /** The next notice: its group_info element. */
        StandardExtensionElement notice() {
            // Waits for a notice, then takes the oldest, so notices come in arrival order; a test
            // has to drain notices it does not check, as with bob.notice() after a create, to keep
            // later reads in step.
            Await.until("a group notice to " + jid, () -> !notices.isEmpty());
            return element(notices.poll());
        }

        Message next() {
            return peer.next();
        }

        /** Sends a group_info of this type (with a body for "chat") to these users through the multicast service. */
        void tell(String type, String group, String subject, String body, String[] members, String... to) throws Exception {
            // The owner attribute is always this member's JID, whatever the type, so a member
            // sending "left" or "chat" names itself too.
            StandardExtensionElement.Builder info = StandardExtensionElement.builder("group_info", GROUP_NS)
                    .addAttribute("type", type).addAttribute("owner", jid).addAttribute("group_jid", group);
            if (subject != null) info.addElement("subject", subject);
            if (members != null) {
                StandardExtensionElement.Builder list = StandardExtensionElement.builder("updated_participants", GROUP_NS);
                for (String m : members) {
                    // Each listed JID gets role owner if it is this member, participant otherwise;
                    // e.g. {ann, bob, me} sent by Ann makes Ann the owner.
                    list.addElement(StandardExtensionElement.builder("address", GROUP_NS).addAttribute("jid", m)
                            .addAttribute("role", m.equals(jid) ? "owner" : "participant").build());
                }
                info.addElement(list.build());
            }
            // Addressed to the multicast service's bare JID; MultipleRecipientManager adds the
            // XEP-0033 addresses for the recipients.
            Message message = new Message(JidCreate.bareFrom("multicast.chatapp.example"), Message.Type.chat);
            message.setBody(body);
            message.addExtension(info.build());
            List<Jid> recipients = new ArrayList<>();
            for (String t : to) recipients.add(JidCreate.bareFrom(t));
            // cc, bcc, replyTo and replyRoom are null; the last argument is noReply, so body-less
            // notices go out as no-reply while a chat message allows replies.
            MultipleRecipientManager.send(peer.connection, message, recipients, null, null, null, null, body == null);
        }

        @Override
        public void close() {
            peer.close();
        }
    }

    /** The message's group_info as sent (the app's own provider, which reads it for the app, is Smack's for all). */
    private static StandardExtensionElement element(Message message) {
        try {
            // Turns the extension back into XML and parses it with Smack's generic provider,
            // giving a StandardExtensionElement whose attributes and child elements the tests can
            // read.
            String xml = message.getExtension("group_info", GROUP_NS).toXML(null).toString();
            return StandardExtensionElementProvider.INSTANCE.parse(PacketParserUtils.getParserFor(xml));
        } catch (Exception e) {
            // Rethrown as AssertionError so callers need not declare the parser's checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    /** The members listed in a notice. */
    private static Set<String> members(StandardExtensionElement notice) {
        Set<String> jids = new TreeSet<>();
        // Precondition: the notice lists members; for one without updated_participants,
        // getFirstElement yields null.
        for (StandardExtensionElement address : notice.getFirstElement("updated_participants").getElements("address")) {
            jids.add(address.getAttributeValue("jid"));
        }
        return jids;
    }

    private static Set<String> set(String... jids) {
        // Sorted sets so that comparisons with members() and participants() ignore order and
        // duplicates.
        return new TreeSet<>(List.of(jids));
    }

    /** The peer as an app contact, as the address-book sync leaves it: a chat window with its name. */
    private void contact(Object... peers) {
        for (Object peer : peers) {
            // Accepts a Member or a plain Peer, unwrapping a Member to its peer; any other type
            // fails the cast.
            Accounts.Peer p = peer instanceof Member ? ((Member) peer).peer : (Accounts.Peer) peer;
            ChatWindow window = app.getAddChatWindow(p.jid);
            window.setNickname(p.name);
            app.setChatWindow(window);
        }
    }

    /** The groups screen, reached as the app reaches it, once the app is online. */
    private GroupActivity groupsScreen() {
        MainNavigationActivity home = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        // Online before navigating, so the group actions that follow go out over XMPP.
        Start.online();
        RecyclerView grid = home.findViewById(R.id.rvOne);
        // The tile at adapter position 4 opens the groups screen, as the cast of the next launched
        // activity requires.
        grid.findViewHolderForAdapterPosition(4).itemView.performClick();
        return (GroupActivity) Start.launchNext();
    }

    /** The row of a contact list that shows this name. */
    private static int row(Adapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // The instanceof check skips rows that are not contacts; a missing name fails the test
            // instead of giving -1.
            if (adapter.getItem(i) instanceof ContactBean && name.equals(((ContactBean) adapter.getItem(i)).getName())) return i;
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Picks these contacts in the contact picker that the caller started for its result, and hands the result back. */
    private static void pickMembers(Activity caller, Object... members) {
        // The picker is the activity the caller last started; each member's row is built with
        // getView and clicked to select it.
        AllContactsActivity picker = (AllContactsActivity) Start.launchNext();
        ListView list = picker.findViewById(R.id.listAllContacts);
        for (Object member : members) {
            String name = member instanceof Member ? ((Member) member).name : ((Accounts.Peer) member).name;
            list.getAdapter().getView(row(list.getAdapter(), name), null, list).performClick();
        }
        // The right button ends the picking and sets the picker's result, which returnResult then
        // carries back to the caller.
        picker.findViewById(R.id.rightButton).performClick();
        returnResult(caller, picker);
    }

    /** Hands the result of the activity that the caller started for its result back to the caller. */
    private static void returnResult(Activity caller, Activity started) {
        // Pairs the caller's last startActivityForResult intent with the started activity's result
        // code and data; getNextStartedActivityForResult consumes that request, so each call
        // handles one result.
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Edits the text that the caller opened in InfoEditActivity and saves it. */
    private static void editText(Activity caller, String text) {
        Activity edit = Start.launchNext();
        ((EditText) edit.findViewById(R.id.etEditField)).setText(text);
        edit.findViewById(R.id.btnSave).performClick();
        returnResult(caller, edit);
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog, so the caller must have just
        // opened the one to confirm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the first row of a list with swipeable rows. */
    private static void tapFirst(ListView list) {
        // performItemClick calls the list's item click handling for position 0 directly, not
        // through the row view's own touch handling.
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    /** Sends a chat message from the chat screen. */
    private static void say(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message)).setText(text);
        // With text in the field, clicking micIcon sends it, which the delivery checks of the
        // tests using say() rely on.
        chat.findViewById(R.id.micIcon).performClick();
    }

    /** Installs an app with this label that answers this intent. */
    static void installApp(String label, Intent intent) {
        ApplicationStateData app = ApplicationStateData.getInstance();
        // Every app installed here shares the class name org.app.Main; packages differ by label,
        // so "Gallery" gives org.gallery.
        ComponentName component = new ComponentName("org." + label.toLowerCase(), "org.app.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = component.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        // The filter takes the intent's action, plus its MIME type when one is set.
        IntentFilter filter = new IntentFilter(intent.getAction());
        try {
            if (intent.getType() != null) filter.addDataType(intent.getType());
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        // Implicit startActivity intents only resolve to filters that include CATEGORY_DEFAULT, so
        // it is always added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the app (its sending service too) until each of these peers has a message. */
    private static void delivered(String what, Accounts.Peer... peers) {
        // Stops once every peer has at least one message queued; the messages stay queued for
        // next() to read.
        Start.runUntil(what, () -> Arrays.stream(peers).noneMatch(p -> p.messages.isEmpty()));
    }

    /** From the groups screen: a new group with this subject and these members; returns the groups screen shown next. */
    private static GroupActivity newGroup(GroupActivity groups, String subject, Member... members) {
        groups.findViewById(R.id.fabNewAction).performClick();
        GroupNewActivity newGroup = (GroupNewActivity) Start.launchNext();
        ((EditText) newGroup.findViewById(R.id.groupsubject)).setText(subject);
        newGroup.findViewById(R.id.rightButton).performClick();
        GroupNewParticipantActivity participants = (GroupNewParticipantActivity) Start.launchNext();
        // Members are picked on the participant screen; its text-bar button then creates the group
        // and shows the groups screen again.
        pickMembers(participants, members);
        participants.findViewById(R.id.rightButtonTextBar).performClick();
        return (GroupActivity) Start.launchNext();
    }

    private String lastMessage(String jid) {
        // Precondition: the app has a chat window for this JID.
        return app.getChatWindow(jid).getLastMessage();
    }

    @Test
    public void aGroupMadeOnTheGroupsScreenIsToldToEachMemberAndChatsWithThem() throws Exception {
        Login login = Accounts.signUp();
        try (Member ann = new Member(); Member bob = new Member()) {
            contact(ann, bob);
            GroupActivity groups = newGroup(groupsScreen(), "Hikers", ann, bob);
            // The first notice to Ann is the create, carrying the group JID that the app chose;
            // Bob's first notice has to name the same group.
            StandardExtensionElement created = ann.notice();
            String group = created.getAttributeValue("group_jid");
            assertEquals("create", created.getAttributeValue("type"));
            assertEquals("Hikers", created.getFirstElement("subject").getText());
            assertTrue(group, group.endsWith("@multicast.chatapp.example"));
            // The app itself is among the listed members, so the list holds three JIDs.
            assertEquals(set(login.getUserJid(), ann.jid, bob.jid), members(created));
            assertEquals(group, bob.notice().getAttributeValue("group_jid"));
            assertTrue(app.getChatWindow(group).isGroupChat());

            // Tapping the group opens its info screen, whose DoMessage opens the group chat.
            tapFirst(groups.findViewById(R.id.group_list));
            ((GroupInfoActivity) Start.launchNext()).DoMessage();
            say((ChatActivity) Start.launchNext(), "hello group");
            delivered("the group message", ann.peer, bob.peer);
            for (Member member : new Member[]{ann, bob}) {
                Message message = member.next();
                assertEquals("hello group", message.getBody());
                // Each member's copy carries group_info naming the group, unlike a one-to-one
                // message.
                assertEquals(group, element(message).getAttributeValue("group_jid"));
            }
            // a member answers the group: the app files it under the group, and the other member has it too
            ann.tell("chat", group, null, "hi all", null, login.getUserJid(), bob.jid);
            Start.runUntil("the answer in the group", () -> "hi all".equals(lastMessage(group)));
            assertEquals("hi all", bob.next().getBody());
            // Ann's answer was filed under the group, so her own one-to-one window has no last
            // message.
            assertNull(app.getChatWindow(ann.jid).getLastMessage());
            // Opening "Hikers" through ChatTest.newChat gives a chat whose intent names the group
            // JID under JITID_VALUE.
            assertEquals(group, ((Map<?, ?>) ChatTest.newChat(2, "Hikers").getIntent().getSerializableExtra("id")).get("JITID_VALUE"));
        }
    }

    @Test
    public void theOwnersChangesToAGroupAreToldToEachMemberConcerned() throws Exception {
        Login login = Accounts.signUp();
        try (Member ann = new Member(); Member bob = new Member(); Member carl = new Member()) {
            contact(ann, bob, carl);
            GroupActivity groups = newGroup(groupsScreen(), "Hikers", ann, bob);
            String group = ann.notice().getAttributeValue("group_jid");
            // Both create notices are drained so that the next notice each member reads is the
            // rename.
            bob.notice();
            tapFirst(groups.findViewById(R.id.group_list));
            GroupInfoActivity info = (GroupInfoActivity) Start.launchNext();

            info.findViewById(R.id.groupsubject).performClick();
            // The rename goes out as an edit notice to both members and also renames the group's
            // chat window.
            editText(info, "Climbers");
            for (Member member : new Member[]{ann, bob}) {
                StandardExtensionElement renamed = member.notice();
                assertEquals("edit", renamed.getAttributeValue("type"));
                assertEquals("Climbers", renamed.getFirstElement("subject").getText());
            }
            assertEquals("Climbers", app.getChatWindow(group).getNickname());

            // the new photo goes to the members as a thumbnail, and to the storage
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            // An app answering ACTION_GET_CONTENT for images, so the photo picker's intent
            // resolves to something.
            installApp("Gallery", new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
            info.findViewById(R.id.editPic).performClick();
            // Item 0 of the photo dialog picks from the gallery; the test then writes a 120×90
            // JPEG and returns its file URI as the picked image.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            File photo = new File(app.getCacheDir(), "peak.jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(photo)));
            // Each member's next notice carries an avatar element for the new photo.
            for (Member member : new Member[]{ann, bob}) assertNotNull(member.notice().getFirstElement("avatar"));

            // a member added: everyone, the new one too, gets the new list
            info.findViewById(R.id.addParticipant).performClick();
            pickMembers(info, carl);
            for (Member member : new Member[]{ann, bob, carl}) {
                assertEquals(set(login.getUserJid(), ann.jid, bob.jid, carl.jid), members(member.notice()));
            }
            // a member removed: the list without him goes to him as well, so he knows he is out
            ListView list = info.findViewById(R.id.groupContactsList);
            // The list has header views, so its adapter is a HeaderViewListAdapter; rows are
            // looked up in the wrapped adapter, whose positions leave the headers out.
            Adapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            // The row's delete button removes Bob with no dialog to confirm.
            adapter.getView(row(adapter, bob.name), null, list).findViewById(R.id.deleteButton).performClick();
            for (Member member : new Member[]{ann, bob, carl}) {
                assertEquals(set(login.getUserJid(), ann.jid, carl.jid), members(member.notice()));
            }
            // The notice lists three JIDs but two rows are stored, so the app's own JID is not
            // kept among the group's participants.
            assertEquals(2, DBAdapter.getInstance().getGroupParticipants(group).size());
        }
    }

    @Test
    public void aMemberAddedToAGroupOpensItFromTheNoticeThenLeavesAndDeletesIt() throws Exception {
        Login login = Accounts.signUp();
        try (Member ann = new Member(); Member bob = new Member()) {
            contact(ann, bob);
            groupsScreen();
            // A group JID made on the member's side; the time suffix keeps it apart from groups
            // made in earlier runs.
            String group = "group_" + ann.name + "_" + System.currentTimeMillis() + "@multicast.chatapp.example";
            String[] all = {ann.jid, bob.jid, login.getUserJid()};
            // Ann as owner tells the app and Bob; Bob's copy is drained because the test does not
            // check it.
            ann.tell("create", group, "Runners", null, all, login.getUserJid(), bob.jid);
            bob.notice();
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            Start.runUntil("the added-to-group notice", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
            Notification added = shadowOf(notifications).getAllNotifications().get(0);
            // The notification's saved content intent is used to build the activity, landing on
            // the groups screen as a tap on the notification would.
            GroupActivity groups = Robolectric.buildActivity(GroupActivity.class, shadowOf(added.contentIntent).getSavedIntent()).setup().get();
            ChatWindow window = app.getChatWindow(group);
            assertEquals("Runners", window.getNickname());
            // The app does not own the group; its owner is the JID named in the create notice.
            assertFalse(window.isOwned());
            assertEquals(ann.jid, GroupManager.getGroupOwner(window.getChatWindowId()));

            tapFirst(groups.findViewById(R.id.group_list));
            GroupInfoActivity info = (GroupInfoActivity) Start.launchNext();
            // The first exit leaves the group: each remaining member gets a left notice and the
            // window is marked left.
            info.findViewById(R.id.exitParent).performClick();
            confirm();
            for (Member member : new Member[]{ann, bob}) {
                StandardExtensionElement left = member.notice();
                assertEquals("left", left.getAttributeValue("type"));
                assertEquals(group, left.getAttributeValue("group_jid"));
            }
            assertTrue(app.getChatWindow(group).isLeft());

            // The same row on a left group deletes it, taking its chat window and stored group
            // chats with it.
            info.findViewById(R.id.exitParent).performClick();
            confirm();
            Await.until("the group deleted", () -> app.getChatWindow(group) == null);
            assertTrue(DBAdapter.getInstance().getGroupChatList().isEmpty());
        }
    }

    @Test
    public void theAppFollowsTheNoticesOfAGroupItIsAMemberOf() throws Exception {
        Login login = Accounts.signUp();
        String me = login.getUserJid();
        try (Member ann = new Member(); Member bob = new Member(); Member carl = new Member()) {
            // Carl is not made a contact, yet he can still be added to the group's list.
            contact(ann, bob);
            groupsScreen();
            String group = "group_" + ann.name + "_" + System.currentTimeMillis() + "@multicast.chatapp.example";
            ann.tell("create", group, "Runners", null, new String[]{ann.jid, bob.jid, me}, me, bob.jid);
            Start.runUntil("the group", () -> app.getChatWindow(group) != null);
            // a member leaving is taken off the list
            bob.tell("left", group, null, null, null, me, ann.jid);
            // Only other members are stored, so after Bob leaves just Ann remains.
            Start.runUntil("the member gone", () -> set(ann.jid).equals(participants(group)));
            // a new member and a new subject from the owner
            ann.tell("edit", group, "Sprinters", null, new String[]{ann.jid, carl.jid, me}, me, carl.jid);
            Start.runUntil("the new member", () -> set(ann.jid, carl.jid).equals(participants(group)));
            assertEquals("Sprinters", app.getChatWindow(group).getNickname());
            // The app is in the new list, so it is still in the group.
            assertFalse(app.getChatWindow(group).isLeft());
            // a list without the app: it is out of the group
            ann.tell("edit", group, null, null, new String[]{ann.jid, carl.jid}, me, carl.jid);
            Start.runUntil("the app out of the group", () -> app.getChatWindow(group).isLeft());
        }
    }

    private static Set<String> participants(String group) {
        // The stored participants' JIDs, sorted for comparison with set().
        Set<String> jids = new TreeSet<>();
        for (GroupParticipants p : DBAdapter.getInstance().getGroupParticipants(group)) jids.add(p.getParticipantJid());
        return jids;
    }

    /** Makes a broadcast list with these members from the broadcast lists screen; returns its JID. */
    private String newBroadcast(String name, Object... members) {
        BroadCastActivity lists = Robolectric.buildActivity(BroadCastActivity.class).setup().get();
        // Online before creating, as the list is made on the server.
        Start.online();
        lists.findViewById(R.id.addParticipant).performClick();
        BroadCastNewActivity newList = (BroadCastNewActivity) Start.launchNext();
        ((EditText) newList.findViewById(R.id.groupsubject)).setText(name);
        newList.findViewById(R.id.rightButton).performClick();
        BroadCastNewParticipantsActivity participants = (BroadCastNewParticipantsActivity) Start.launchNext();
        pickMembers(participants, members);
        participants.findViewById(R.id.rightButtonTextBar).performClick();
        // The participants' button opens a dialog; the list is made only once it is confirmed.
        confirm();
        Start.runUntil("the broadcast list", () -> !DBAdapter.getInstance().getBroadCastChatList().isEmpty());
        // Takes the first stored list, which holds only while the list made here is the only one
        // in the database.
        return DBAdapter.getInstance().getBroadCastChatList().get(0).getSourceJid();
    }

    /** Opens the chat of a chat window as the chat list does. */
    private static ChatActivity chat(String jid) {
        HashMap<String, String> id = new HashMap<>();
        // JITID_VALUE is the key the app's own chat intents use for the chat's JID.
        id.put("JITID_VALUE", jid);
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id", id)).setup().get();
    }

    @Test
    public void aBroadcastListIsMadeOnTheServerAndSentToEachOfItsMembers() throws Exception {
        Accounts.signUp();
        try (Accounts.Peer ann = new Accounts.Peer(); Accounts.Peer bob = new Accounts.Peer()) {
            contact(ann, bob);
            String list = newBroadcast("Neighbours", ann, bob);
            // The server names the list with a broadcast_ prefix under the multicast domain.
            assertTrue(list, list.startsWith("broadcast_") && list.endsWith("@multicast.chatapp.example"));
            // Making the list marks each member's window two-way.
            assertTrue(app.getChatWindow(ann.jid).isTwoWay());
            say(ChatTest.newChat(3, "Neighbours"), "street party");
            delivered("the broadcast", ann, bob);
            for (Accounts.Peer member : new Accounts.Peer[]{ann, bob}) {
                Message message = member.next();
                assertEquals("street party", message.getBody());
                // Broadcast copies reach members as plain chats with no group_info, so they cannot
                // be told from one-to-one messages.
                assertNull(message.getExtension("group_info", GROUP_NS));
            }
        }
    }

    @Test
    public void anEditedBroadcastListGoesToItsNewMembersOnlyAndADeletedOneLeavesTheServer() throws Exception {
        Login login = Accounts.signUp();
        try (Accounts.Peer ann = new Accounts.Peer(); Accounts.Peer bob = new Accounts.Peer(); Accounts.Peer carl = new Accounts.Peer()) {
            contact(ann, bob, carl);
            String list = newBroadcast("Neighbours", ann, bob);
            HashMap<String, String> id = new HashMap<>();
            id.put("GROUP_JID", list);
            // The broadcast info screen is keyed by GROUP_JID, as the group and contact info
            // screens are.
            BroadCastInfoActivity info = Robolectric.buildActivity(BroadCastInfoActivity.class, new Intent().putExtra("id", id)).setup().get();
            info.findViewById(R.id.groupsubject).performClick();
            editText(info, "Street");
            info.findViewById(R.id.addParticipant).performClick();
            pickMembers(info, carl);
            ListView members = info.findViewById(R.id.groupContactsList);
            Adapter adapter = ((HeaderViewListAdapter) members.getAdapter()).getWrappedAdapter();
            adapter.getView(row(adapter, bob.name), null, members).findViewById(R.id.deleteButton).performClick();
            // The name change, the added Carl and the removed Bob go out together only when the
            // top bar's text button is pressed and confirmed.
            info.findViewById(R.id.rightButtonText).performClick();
            confirm();
            // the server took the update: it answers with the members, whom the app marks as two-way
            Start.runUntil("the list updated on the server", () -> app.getChatWindow(carl.jid).isTwoWay());
            assertEquals("Street", app.getChatWindow(list).getNickname());
            say(chat(list), "new list");
            delivered("the broadcast", ann, carl);
            assertEquals("new list", ann.next().getBody());
            assertEquals("new list", carl.next().getBody());
            // A short wait for any copy to Bob to arrive; an empty queue after it shows the
            // removed member got nothing.
            Thread.sleep(500);
            assertTrue(bob.messages.isEmpty());
            // The server's only list now holds Ann and Carl; serverLists has already dropped the
            // app's own JID.
            assertEquals(set(ann.jid, carl.jid), serverLists(login).get(0));

            info = Robolectric.buildActivity(BroadCastInfoActivity.class, new Intent().putExtra("id", id)).setup().get();
            // Deleting removes the chat window first; the server's copy is then polled separately
            // through fresh logins.
            info.findViewById(R.id.exitParent).performClick();
            confirm();
            Await.until("the list deleted", () -> app.getChatWindow(list) == null);
            Await.until("the list deleted on the server", () -> serverLists(login).isEmpty());
        }
    }

    /** The broadcast lists that the server keeps for this user (their members), as a new login gets them. */
    private List<Set<String>> serverLists(Login login) {
        Accounts.Reply reply = new Accounts.Reply();
        // A fresh login request whose response carries the user's broadcast lists; reply.ok gives
        // that response, cast here to UserRegisterResponse.
        new LoginBAL(app, reply).postServerRequest(login.getUserName(), Accounts.PASSWORD, null);
        List<Set<String>> lists = new ArrayList<>();
        for (BroadcastInfoResponse list : ((UserRegisterResponse) reply.ok("the login")).getBroadcastInfoResponse()) {
            Set<String> jids = new TreeSet<>();
            list.getBroadcastMembers().forEach(m -> jids.add(m.getUserJid()));
            // The user's own JID is dropped so that each set holds the other members only.
            jids.remove(login.getUserJid());
            lists.add(jids);
        }
        return lists;
    }
}
