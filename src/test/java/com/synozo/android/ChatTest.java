package com.synozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synozo.android.activities.ChatActivity;
import com.synozo.android.activities.SplashScreenActivity;
import com.synozo.android.beans.Login;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.db.DBAdapter;

import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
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

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubserver.StubServer;

/** The chat jobs between the app (signed up through its own classes) and a second party on plain Smack, against ejabberd. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private Login login;

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.ensureStarted();
    }

    @Before
    public void boot() throws Exception {
        Start.boot();
        login = Accounts.signUp();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Start.runUntil("the XMPP login", () -> XmppClient.getInstance().isLoggedIn());
    }

    /** The chat screen with jid, opened as the chat list and the new-chat screen open it. */
    private static ChatActivity chat(String jid) {
        Map<String, String> id = new HashMap<>();
        id.put("JITID_VALUE", jid);
        return Robolectric.buildActivity(ChatActivity.class, new android.content.Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("id", (Serializable) id)).setup().get();
    }

    @Test
    public void aTextGoesOutWithTimeAndNameGetsSentThenDeliveredAndTypingAndAReplyShow() throws Exception {
        try (Accounts.Peer peer = new Accounts.Peer()) {
            BlockingQueue<Stanza> states = new LinkedBlockingQueue<>();
            peer.connection.addAsyncStanzaListener(states::add, new StanzaExtensionFilter(ChatStateExtension.NAMESPACE));
            ChatActivity chat = chat(peer.jid);
            EditText field = chat.findViewById(R.id.message);
            field.setText("hello peer");
            chat.findViewById(R.id.micIcon).performClick();
            Message out = next(peer);
            assertEquals("hello peer", out.getBody());
            StandardExtensionElement time = out.getExtension("time", "urn:xmpp:msg:time");
            assertTrue(Math.abs(Long.parseLong(time.getFirstElement("msgtime").getText()) - System.currentTimeMillis()) < 60000);
            assertNotNull(out.getExtension("username", "urn:renveto:ext:username"));
            Await.until("the composing state", () -> states.stream().anyMatch(s -> ((ChatStateExtension) s.getExtension(ChatStateExtension.NAMESPACE)).getChatState() == ChatState.composing));

            Start.runUntil("the sent tick", () -> last(chat).getDeliveryStatus() == RenvetoMessage.DeliveryStatus.SENT);
            peer.connection.sendStanza(DeliveryReceiptManager.receiptMessageFor(out));
            Start.runUntil("the delivered tick", () -> last(chat).getDeliveryStatus() == RenvetoMessage.DeliveryStatus.DELIVERED);
            assertEquals(RenvetoMessage.DeliveryStatus.DELIVERED, DBAdapter.getInstance().getChat((Long) last(chat).getId()).getDeliveryStatus());

            Message typing = new Message(JidCreate.bareFrom(login.getUserJid()), Message.Type.chat);
            typing.addExtension(new ChatStateExtension(ChatState.composing));
            peer.connection.sendStanza(typing);
            TextView status = chat.findViewById(R.id.tvContactMessage);
            Start.runUntil("the typing state", () -> chat.getString(R.string.typing_status).equals(status.getText().toString()));
            peer.send(login.getUserJid(), "hello app");
            Start.runUntil("the reply in the chat", () -> "hello app".equals(last(chat).getBody()));
        }
    }

    /** The next message that reaches the peer, the host running the app's services meanwhile. */
    private static Message next(Accounts.Peer peer) {
        Start.runUntil("a message to the peer", () -> !peer.messages.isEmpty());
        return peer.messages.poll();
    }

    /** The last row of the chat screen's list. */
    private static RenvetoMessage last(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.chatlist);
        return (RenvetoMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }
}
