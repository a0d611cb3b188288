package com.synozo.android.extensions;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class VCardUpdateExtensionProvider extends ExtensionElementProvider {
    @Override
    public VCardUpdateExtension parse(XmlPullParser parser, int initialDepth)
            throws Exception {

        int eventType = parser.getEventType();

        String tag = "";
        String value = "";

        // Keeps the latest start tag name until an end tag and takes the first text seen while it is exactly
        // "photo", and stops at the end tag of the x element. With no photo text the hash is "".
        do {
            // Remember the current tag
            if (eventType == XmlPullParser.START_TAG) {
                tag = parser.getName();
            }
            else if (eventType == XmlPullParser.TEXT) {
                if ("photo".equals(tag)) {
                    value = parser.getText();
                    break;
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                tag = "";
            }
            eventType = parser.next();

        } while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth));

        VCardUpdateExtension vCard = new VCardUpdateExtension();
        vCard.setPhotoHash(value);

        return vCard;
    }
}
