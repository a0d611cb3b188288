/*
 * Checks that each message and presence extension the app defines survives a round trip: a stanza
 * carrying it is serialized with toXML and parsed back by Smack's PacketParserUtils once
 * XmppClient's providers are in place. Every stanza goes through parse, and the local assertSame
 * compares a sent extension with its parsed one by their XML text. The geolocation, time,
 * server-post and device extensions are checked field by field instead. A second message covers a
 * file element with no children, and a presence covers the vCard update.
 */
package com.synozo.android.connection;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.synozo.android.beans.ContactBase;
import com.synozo.android.extensions.ContactMessageExtension;
import com.synozo.android.extensions.DeviceMessageExtension;
import com.synozo.android.extensions.FileMessageExtension;
import com.synozo.android.extensions.GeoLocationExtension;
import com.synozo.android.extensions.GroupMessageExtension;
import com.synozo.android.extensions.MessageTimeExtension;
import com.synozo.android.extensions.PostMessageExtension;
import com.synozo.android.extensions.ServerPostExtension;
import com.synozo.android.extensions.UserNameExtension;
import com.synozo.android.extensions.VCardUpdateExtension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The app's message extensions, written by toXML and read back by the providers that XmppClient registers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StanzaParsingTest {

    /** Parses as the connection does, once XmppClient has registered its providers. */
    static <S extends Stanza> S parse(Stanza stanza) throws Exception {
        // Loading the class with initialize set to true runs XmppClient's static initializers; the
        // JVM does that only once, so later calls cost just the lookup.
        Class.forName(XmppClient.class.getName(), true, XmppClient.class.getClassLoader());
        // toXML(null) writes the stanza with no enclosing namespace; the result is cast to
        // whatever stanza type the caller assigns it to, so a wrong type shows up as a
        // ClassCastException at the call site.
        return PacketParserUtils.parseStanza(stanza.toXML(null).toString());
    }

    private static void assertSame(ExtensionElement sent, Stanza received) {
        // Comparing text rather than objects means any attribute or child that the provider drops,
        // renames or reorders fails the test; an extension missing from the parsed stanza fails
        // with a NullPointerException.
        assertEquals(sent.toXML(null).toString(), received.getExtension(sent.getElementName(), sent.getNamespace()).toXML(null).toString());
    }

    @Test
    public void everyMessageExtensionParsesBackFromItsXml() throws Exception {
        Message message = new Message(JidCreate.from("bob@messaging.example"), "photo");
        message.setFrom(JidCreate.from("ann@messaging.example/app"));
        // The angle brackets and the ampersand must be escaped on the way out and restored on the
        // way in.
        UserNameExtension user = new UserNameExtension("Ann <&> Lee");
        FileMessageExtension file = new FileMessageExtension("file", FileMessageExtension.NAMESPACE, "p.jpg");
        file.setValue("data", "dGh1bWI=");
        for (String[] a : new String[][]{{"width", "640"}, {"height", "480"}, {"media_key", "a2V5PT0="}, {"caption", "At \"home\""},
                {"file_type", "0"}, {"fileurl", "http://storage.chatapp.example/chatapp-userfiles/bob_1.jpg"}}) {
            file.setAttributeValue(a[0], a[1]);
        }
        GeoLocationExtension geo = new GeoLocationExtension("13.405", "52.52", "Mitte", "Berlin", "");
        geo.setType("1");
        geo.setPlace("Cafe");
        geo.setAddress("Street 1");
        geo.setZoomlevel("15.0");
        geo.setAccuracy("12.5");
        geo.setSequence("3");
        geo.setStartTime("1700000000000");
        geo.setDuration("900000");
        // One constructor argument is null, so the round trip must also reproduce however toXML
        // writes a null field.
        PostMessageExtension post = new PostMessageExtension("message", "p1", "Bike", "Red & fast", null, "20.0", "u1", "EUR",
                "http://img.example/1.jpg", "52.52", "13.405", "3", "1", "1700000000000");
        Map<String, List<ContactBase>> card = new HashMap<>();
        card.put(ContactMessageExtension.CONTACT_EXTENSION_ELEMENT_NAMES, Arrays.asList(new ContactBase(5, "display", "Carl Diaz")));
        // Two numbers go in one list; the second is read back by index below to check that list
        // order survives.
        card.put(ContactMessageExtension.CONTACT_EXTENSION_ELEMENT_NUMBERS, Arrays.asList(new ContactBase(1, "mobile", "+4915112345"), new ContactBase(1, "home", "+4930123")));
        card.put(ContactMessageExtension.CONTACT_EXTENSION_ELEMENT_EMAILS, Arrays.asList(new ContactBase(2, "work", "carl@mail.example")));
        ContactMessageExtension contact = new ContactMessageExtension(card);
        LinkedHashMap<String, String> members = new LinkedHashMap<>();
        members.put("bob@messaging.example", "member");
        members.put("cid@messaging.example", "admin");
        GroupMessageExtension group = new GroupMessageExtension("add", "ann@messaging.example", "g1@conference.messaging.example", members, "Trip", "aGFzaA==");
        group.setCreatedDate("1700000000000");
        // The time, server-post and device extensions are created inline; like geo, they stay out
        // of the XML comparison below and are checked by value.
        for (ExtensionElement e : new ExtensionElement[]{user, file, geo, post, contact, group, new MessageTimeExtension(1700000000123d),
                new ServerPostExtension("p9", ServerPostExtension.ACTION_DELISTED), new DeviceMessageExtension("device-7")}) {
            message.addExtension(e);
        }

        Message received = parse(message);

        assertEquals("photo", received.getBody());
        for (ExtensionElement e : new ExtensionElement[]{user, file, post, contact, group}) assertSame(e, received);
        // The name must come back unescaped, exactly as it was first given.
        assertEquals("Ann <&> Lee", ((UserNameExtension) received.getExtension("username", UserNameExtension.NAMESPACE)).getUserName());
        assertEquals("a2V5PT0=", ((FileMessageExtension) received.getExtension("file", FileMessageExtension.NAMESPACE)).getAttributeValue("media_key"));
        GeoLocationExtension place = received.getExtension("geoloc", GeoLocationExtension.NAMESPACE);
        // The constructor's first two arguments are read back as longitude then latitude, and each
        // setter's value must return through its own getter.
        assertEquals(Arrays.asList("13.405", "52.52", "Mitte", "Berlin", "Cafe", "Street 1", "15.0", "12.5", "1", "3", "1700000000000", "900000"),
                Arrays.asList(place.getLon(), place.getLat(), place.getLocationArea(), place.getLocationCity(), place.getPlace(), place.getAddress(),
                        place.getZoomlevel(), place.getAccuracy(), place.getType(), place.getSequence(), place.getStartTime(), place.getDuration()));
        ContactMessageExtension numbers = received.getExtension("contact_info", ContactMessageExtension.NAMESPACE);
        assertEquals("+4930123", numbers.getNumbers().get(1).getValue());
        // The members were put into a LinkedHashMap, so the parsed map must keep insertion order:
        // index 1 is the admin added second.
        assertEquals("cid@messaging.example", ((GroupMessageExtension) received.getExtension("group_info", GroupMessageExtension.NAMESPACE)).getUpdatedParticpants().keySet().toArray()[1]);
        // read as IncomingMessage reads them
        assertEquals("1700000000123", ((StandardExtensionElement) received.getExtension("time", "urn:xmpp:msg:time")).getFirstElement("msgtime").getText());
        ServerPostExtension delisted = received.getExtension("post", ServerPostExtension.NAMESPACE);
        // ACTION_DELISTED must come back as the text delisted.
        assertEquals(Arrays.asList("p9", "delisted"), Arrays.asList(delisted.getPostId(), delisted.getAction()));
        assertEquals("device-7", ((DeviceMessageExtension) received.getExtension("device", DeviceMessageExtension.NAMESPACE)).getId());

        // a photo sent without its thumbnail (ChatBaseActivity) has no data element: the parse ends with the file element
        Message bare = new Message(JidCreate.from("bob@messaging.example"), "photo");
        FileMessageExtension noThumb = new FileMessageExtension("file", FileMessageExtension.NAMESPACE, "p.jpg");
        noThumb.setAttributeValue("media_key", "a2V5PT0=");
        bare.addExtension(noThumb);
        bare.addExtension(user);
        Message plain = parse(bare);
        // The second assertion shows the parser went on past the file element and still found the
        // username after it.
        assertSame(noThumb, plain);
        assertSame(user, plain);

        Presence presence = new Presence(Presence.Type.available);
        VCardUpdateExtension photo = new VCardUpdateExtension();
        photo.setPhotoHash("01b87fcd030b72895ff8e88db57ec525450f000d");
        presence.addExtension(photo);
        // A presence goes through the same parse; only the photo hash of the vCard update is
        // compared.
        assertEquals(photo.getPhotoHash(), ((VCardUpdateExtension) parse(presence).getExtension("x", VCardUpdateExtension.NAMESPACE)).getPhotoHash());
    }
}
