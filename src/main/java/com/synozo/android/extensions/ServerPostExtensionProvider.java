/*
 * Reads the postId and action attributes of the post start tag the parser is on and wraps them in
 * a ServerPostExtension. It never calls next(), so no child content is read and the parser stays
 * on the start tag. An attribute that is missing or has no value gives null, and
 * ServerPostExtension.toXML then leaves it out, so an element read and written again keeps the
 * same attributes.
 */
package com.synozo.android.extensions;

import java.io.IOException;
import java.util.HashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Smack ExtensionElementProvider that reads the postId and action attributes
 * of &lt;post.../&gt; elements into a ServerPostExtension.
 */

public class ServerPostExtensionProvider extends ExtensionElementProvider {

    private static String TAG = ServerPostExtensionProvider.class.getSimpleName();

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

        // All attributes are copied, but only the two names defined on ServerPostExtension are
        // read from the map afterwards.
        HashMap<String, String> attributeList = new HashMap<>();

        String postId = null;
        String action = null;

        // Get the attributes

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            // A null value is not stored, so containsKey below treats it the same as an absent
            // attribute.
            if (parser.getAttributeValue(i) != null) {
                attributeList.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
        }

        // The lookup is by exact name, so a postid attribute written in another case is not picked
        // up.
        if (attributeList.containsKey(ServerPostExtension.POST_EXTENSION_ATTRIBUTE_POST_ID)) {
            postId = attributeList.get(ServerPostExtension.POST_EXTENSION_ATTRIBUTE_POST_ID);
        }
        if (attributeList.containsKey(ServerPostExtension.POST_EXTENSION_ATTRIBUTE_ACTION)) {
            action = attributeList.get(ServerPostExtension.POST_EXTENSION_ATTRIBUTE_ACTION);
        }


        // Create object and populate it
        ServerPostExtension persistable = new ServerPostExtension(
                postId,
                action
        );
        // The action string is passed through without being checked against ACTION_DELISTED or any
        // other value.
        return persistable;
    }
}
