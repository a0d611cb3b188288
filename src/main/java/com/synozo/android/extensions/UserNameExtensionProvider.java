/*
 * Reads a user name by stepping through parser events until the first text event, taking that text
 * as the name. The walk also stops at an end tag named username, ignoring case, or at the end of
 * the document. In either of those cases no text was seen and the name stays the empty string.
 */
package com.synozo.android.extensions;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserNameExtensionProvider extends ExtensionElementProvider {


    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        int eventType = parser.getEventType();
        // Default returned when no text event comes before the stop condition.
        String nameVal = "";
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                parser.getName();

            } else if (eventType == XmlPullParser.TEXT) {
                // The first text of any kind is taken, including whitespace between tags, and the
                // loop stops on that TEXT event.
                nameVal = parser.getText();
                break;

            } else if (eventType == XmlPullParser.END_TAG) {

                if (parser.getName().equalsIgnoreCase("username")) {
                    break;
                }
            }
            eventType = parser.next();
            // Checked right after next(), so the END_DOCUMENT event itself never reaches the
            // branches above.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                // End of document reached without a user name
                break;
            }
        }

        return new UserNameExtension(nameVal);


    }
}
