/*
 * Reads a geoloc element into a GeoLocationExtension by walking parser events. At each end tag it
 * copies the last text seen into the local for the tag last started, matching tag names
 * case-insensitively against the constants in GeoLocationExtension. Walking stops at the first end
 * tag named geoloc or at the end of the document; initialDepth is not consulted. Each field starts
 * as an empty string, so an element missing from the input gives an empty field, not a null one.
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

public class GeoLocationExtensionProvider extends ExtensionElementProvider {
    private static String TAG = GeoLocationExtensionProvider.class.getSimpleName();

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        // Empty-string defaults mean the built extension passes toXML's non-null lat/lon check and
        // writes these fields back as empty children.
        String lon = "";
        String lat = "";
        String locationName = "";
        String city = "";
        String mapThumb = "";
        String place = "";
        String address = "";
        String accuracy = "";
        String zoomlevel = "";
        String type = "";
        String sequence = "";
        String startTime = "";
        String duration = "";
        String stopSendingLocation = "";
        String stopReceivingLocation = "";
        Map<String, String> attMap = new HashMap<String, String>();

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeValue(i) != null) {
                attMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
        }

        int eventType = parser.getEventType();

        try {

            String tagName = "";
            // Holds the text of the element last started (empty for an empty element). It is
            // assigned when the next end tag arrives, under the last start tag seen.
            String text = "";

            // Trace for a geoloc holding lat 12.9 and lon 77.5. lat starts and its text arrives;
            // its end tag stores lat=12.9. lon is handled the same way. The geoloc end tag then
            // breaks out with the parser on that tag.
            do {

                if (eventType == XmlPullParser.START_DOCUMENT) {
                    LogUtility.debug(TAG, "Start document");

                } else if (eventType == XmlPullParser.START_TAG) {
                    LogUtility.debug(TAG, "Start tag: " + parser.getName());
                    tagName = parser.getName();
                    // Resetting here makes an empty element, such as an empty place, store an
                    // empty string instead of text left over from an earlier sibling.
                    text = "";

                } else if (eventType == XmlPullParser.END_TAG) {
                    // This check runs before the field dispatch, so the closing root tag never
                    // assigns a field. A nested element also named geoloc would end parsing in the
                    // same way.
                    if (parser.getName().equalsIgnoreCase(GeoLocationExtension.EXTENSION_PARENT_ELEMENT_NAME)) {
                        break;
                    }
                    // store the text of the element that just ended
                    if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_LON)) {
                        // tagName is not cleared after an end tag. A second end tag before the
                        // next start tag therefore assigns the same field again, using whatever
                        // text came in between.
                        lon = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_LAT)) {
                        lat = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_NAME)) {
                        locationName = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_LOCALITY)) {
                        city = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_MAP_THUMB)) {
                        mapThumb = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_PLACE)) {
                        place = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_ADDRESS)) {
                        address = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_ZOOM_LEVEL)) {
                        zoomlevel = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_ACCURACY)) {
                        accuracy = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_TYPE)) {
                        type = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_SEQUENCE_NUMBER)) {
                        sequence = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_START_TIME)) {
                        startTime = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_DURATION)) {
                        duration = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_STOP_SENDING_LOCATION)) {
                        stopSendingLocation = text;
                    } else if (tagName.equalsIgnoreCase(GeoLocationExtension.EXTENSION_ELEMENT_STOP_RECEIVING_LOCATION)) {
                        // Tags with any other name match no branch, so unknown children are passed
                        // over without error.
                        stopReceivingLocation = text;
                    }

                    LogUtility.debug(TAG, "End tag: " + parser.getName());
                } else if (eventType == XmlPullParser.TEXT) {
                    text = parser.getText();
                    LogUtility.debug(TAG, "value: " + parser.getText());

                }
                eventType = parser.next();

            } while (eventType != XmlPullParser.END_DOCUMENT);

            LogUtility.debug(TAG, "End document ");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Name and locality fill the area and city fields through the constructor; the remaining
        // values go through setters.
        GeoLocationExtension msg = new GeoLocationExtension(lon, lat, locationName, city, mapThumb);
        msg.setPlace(place);
        msg.setAddress(address);
        msg.setZoomlevel(zoomlevel);
        msg.setAccuracy(accuracy);
        msg.setType(type);
        msg.setSequence(sequence);
        msg.setStartTime(startTime);
        msg.setDuration(duration);
        msg.setStopSendingLocation(stopSendingLocation);
        msg.setStopReceivingLocation(stopReceivingLocation);

        LogUtility.debug(TAG, "longitude: " + lon);
        LogUtility.debug(TAG, "latitude: " + lat);
        LogUtility.debug(TAG, "type: " + type);
        return msg;
    }
}
