/*
 * Turns a device element into a DeviceMessageExtension by reading the id attribute from the
 * element's start tag.
 */
package com.synozo.android.extensions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceMessageExtensionProvider extends ExtensionElementProvider {

    private static String TAG = DeviceMessageExtensionProvider.class.getSimpleName();

    public DeviceMessageExtensionProvider() {
        super();
    }

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

        String id;
        Map<String, String> parsedAttributeMap = new HashMap<>();

        // Collects every attribute that has a non-null value into a map keyed by attribute name;
        // no namespace check is made.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeValue(i) != null) {
                parsedAttributeMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
        }

        // A missing id attribute yields null, the same state DeviceMessageExtension uses when it
        // writes no id.
        id = (parsedAttributeMap.containsKey(DeviceMessageExtension.ATTRIBUTE_ID)) ? parsedAttributeMap.get(DeviceMessageExtension.ATTRIBUTE_ID) : null;

        return new DeviceMessageExtension(id);
    }

}
