/*
 * Builds a PostMessageExtension from a post element by walking the parser through the element's
 * children. It reads the type attribute from the root start tag first. It then keeps the name of
 * the latest start tag and the latest text. On each end tag it copies that text into the field
 * whose name matches, ignoring case. The walk stops at the first end tag named post, or at the end
 * of the document, and the fourteen collected strings go to the extension's constructor. Fields
 * with no matching child stay null.
 */
package com.synozo.android.extensions;

import com.synozo.android.utils.LogUtility;

import java.io.IOException;
import java.util.HashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Smack ExtensionElementProvider that reads the type attribute and the child element values
 * of &lt;post.../&gt; elements into a PostMessageExtension.
 */

public class PostMessageExtensionProvider extends ExtensionElementProvider {

    /**
     * Log tag used for every debug line this parser writes.
     */
    private static String TAG = PostMessageExtensionProvider.class.getSimpleName();

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

        int eventType;
        // Attribute name to value map for the root element, filled before the parser moves on.
        HashMap<String, String> attributeList = new HashMap<>();


        String title = null;
        String description = null;
        String thumb = null;
        String postId = null;
        String type = null;
        String price = null;
        String posterId = null;
        String currency = null;
        String image = null;
        String latitude = null;
        String longitude = null;
        String categoryId = null;
        String parentCategoryId = null;
        String postDate = null;


        // Together these carry state between events: currentTag is set on START_TAG and value on
        // TEXT, and both are read on END_TAG.
        String currentTag = "";
        String value = "";

        // Get the attributes

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            // Attributes that have no value are skipped, so containsKey below only sees attributes
            // that are present.
            if (parser.getAttributeValue(i) != null) {
                attributeList.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
        }

        // type is the only attribute copied out of the map; any other attribute is ignored.
        if (attributeList.containsKey("type")) {
            type = attributeList.get("type");
        }

        // The walk begins at the current event, so the first START_TAG it sees is the post element
        // itself and currentTag starts as "post".
        eventType = parser.getEventType();

        try {

            do {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    LogUtility.debug(TAG, "Start document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    LogUtility.debug(TAG, "Start tag: " + parser.getName());
                    // A nested start tag replaces the name, so only the innermost open tag decides
                    // where the next end tag's text goes.
                    currentTag = parser.getName();


                } else if (eventType == XmlPullParser.END_TAG) {

                    //Detect what was read prior to the end tag (current tag) and assign it
                    if (parser.getName().equalsIgnoreCase("post")) {
                        //Up to the root tag. Do closing statements and finish the parse
                        break;
                    }

                    // Tag names are matched ignoring case, so an element named TITLE and one named
                    // title both fill title.
                    if (currentTag.equalsIgnoreCase("title")) {
                        title = value;
                    } else if (currentTag.equalsIgnoreCase("description")) {
                        description = value;
                    } else if (currentTag.equalsIgnoreCase("price")) {
                        price = value;
                    } else if (currentTag.equalsIgnoreCase("posterId")) {
                        posterId = value;
                    } else if (currentTag.equalsIgnoreCase("thumb")) {
                        thumb = value;
                    } else if (currentTag.equalsIgnoreCase("postId")) {
                        postId = value;
                    } else if (currentTag.equalsIgnoreCase("currency")) {
                        currency = value;
                    } else if (currentTag.equalsIgnoreCase("image")) {
                        image = value;
                    } else if (currentTag.equalsIgnoreCase("latitude")) {
                        latitude = value;
                    } else if (currentTag.equalsIgnoreCase("longitude")) {
                        longitude = value;
                    } else if (currentTag.equalsIgnoreCase("categoryId")) {
                        categoryId = value;
                    } else if (currentTag.equalsIgnoreCase("parentCategoryId")) {
                        parentCategoryId = value;
                    } else if (currentTag.equalsIgnoreCase("postDate")) {
                        postDate = value;
                    }

                    LogUtility.debug(TAG, "End tag: " + parser.getName());
                } else if (eventType == XmlPullParser.TEXT) {
                    // Each TEXT event replaces value, and an end tag then uses whatever was read
                    // last.
                    value = parser.getText();
                    LogUtility.debug(TAG, "value: " + parser.getText());
                }
                // next() moves on before the loop test, so the loop ends when the next event is
                // END_DOCUMENT, without handling that event.
                eventType = parser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);

            LogUtility.debug(TAG, "End document ");

        } catch (Exception e) {
            // A failure mid-walk is printed and passed on to the caller. No object is built.
            e.printStackTrace();
            throw e;
        }

        // Create object and populate it
        PostMessageExtension persistable = new PostMessageExtension(
                type,
                postId,
                title,
                description,
                thumb,
                price,
                posterId,
                currency,
                image,
                latitude,
                longitude,
                categoryId,
                parentCategoryId,
                postDate);



        // Only type is logged after the object is built; the other fields were logged as text
        // events.
        LogUtility.debug(TAG, "type: " + type);


        // When the loop leaves through the break, the parser is left on the post end tag.
        return persistable;
    }
}
