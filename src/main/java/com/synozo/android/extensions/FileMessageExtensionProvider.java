/*
 * Turns an incoming extension element into a FileMessageExtension. It copies the root's attributes
 * into one map and the text of descendant elements into another, keyed by tag name. Walking starts
 * on the root start tag. It ends at the root's end tag at initialDepth, at the end of the
 * document, or at the first text inside the data element.
 */
package com.synozo.android.extensions;

import com.synozo.android.utils.LogUtility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a file message extension into a FileMessageExtension, collecting
 * its attributes and child element values.
 */

public class FileMessageExtensionProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        // The parser still sits on the root start tag here. These calls therefore give the
        // extension's own name and namespace, and the loop below begins on that same tag.
        String namespace = parser.getNamespace();
        String elementName = parser.getName();
        Map<String, String> attMap = new HashMap<String, String>();
        Map<String, String> elementMap = new HashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        int eventType = parser.getEventType();
        String tagName = "";

        // Each text is stored under the most recent start tag, unless an end tag followed that
        // start tag. A tag that repeats keeps only its
        // last text.
        do {

            if (eventType == XmlPullParser.START_TAG) {
                LogUtility.debug("FileMessageExtension", "Start tag: "+ parser.getName());
                // The root is the first start tag seen, so text directly under it, such as
                // whitespace before the first child, is stored under the root's name.
                tagName = parser.getName();

            } else if (eventType == XmlPullParser.END_TAG) {
                // Clearing the name drops text that follows an end tag, such as the newline
                // between two sibling children.
                tagName = null;

            } else if (eventType == XmlPullParser.TEXT) {
                LogUtility.debug("FileMessageExtension", "value: "+ parser.getText());
                if (tagName != null) {
                    elementMap.put(tagName,parser.getText());
                }

                // the data element ends parsing
                if(FileMessageExtension.FILE_PACKET_ELEMENT_DATA.equals(tagName))
                {
                    // Parsing stops here, so children placed after data are not read.
                    break;
                }
            }
            eventType = parser.next();

        } while (eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth));


        // For example, a root with attribute type=a and children caption "hi" and data "x" yields
        // attributes {type=a} and children {caption=hi, data=x}.
        FileMessageExtension msg = new  FileMessageExtension(elementName,namespace, "");
        msg.setAttributeMap(attMap);
        msg.setMap(elementMap);
        LogUtility.debug("FileMessageExtension", "attMap: " + attMap.toString());
        LogUtility.debug("FileMessageExtension", "elementMap: " + elementMap.toString());
        return msg;
    }

}
