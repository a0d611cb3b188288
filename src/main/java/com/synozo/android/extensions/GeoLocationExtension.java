/*
 * Holds one location as strings and serializes it as a geoloc element in NAMESPACE, with one child
 * per non-null field. Latitude and longitude gate the whole body: unless both are set, the element
 * is written with no children. GeoLocationExtensionProvider builds instances through the
 * five-argument constructor plus the setters. It gives each missing field an empty string rather
 * than null, so a parsed instance writes all of its children back out. Only the lat and lon
 * accessors are synchronized.
 */
package com.synozo.android.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class GeoLocationExtension implements ExtensionElement {

    public static final String NAMESPACE = "http://jabber.org/protocol/geoloc";
    public static final String EXTENSION_ELEMENT_LON = "lon";
    public static final String EXTENSION_ELEMENT_LAT = "lat";
    public static final String EXTENSION_ELEMENT_NAME = "name";
    public static final String EXTENSION_ELEMENT_LOCALITY = "locality";
    public static final String EXTENSION_ELEMENT_MAP_THUMB = "thumb";
    public static final String EXTENSION_ELEMENT_PLACE = "place";
    public static final String EXTENSION_ELEMENT_ADDRESS = "address";
    public static final String EXTENSION_ELEMENT_ZOOM_LEVEL = "zoomlevel";
    public static final String EXTENSION_ELEMENT_ACCURACY = "accuracy";
    public static final String EXTENSION_ELEMENT_TYPE = "type";
    public static final String EXTENSION_ELEMENT_SEQUENCE_NUMBER = "sequence";
    public static final String EXTENSION_ELEMENT_START_TIME = "start_time";
    public static final String EXTENSION_ELEMENT_DURATION = "duration";
    public static final String EXTENSION_ELEMENT_STOP_SENDING_LOCATION = "stop_sending_location";
    public static final String EXTENSION_ELEMENT_STOP_RECEIVING_LOCATION = "stop_receiving_location";
    public static final String EXTENSION_PARENT_ELEMENT_NAME = "geoloc";
    private static String TAG = GeoLocationExtension.class.getSimpleName();

    private String accuracy;
    /**
     * The tag name and namespace are fixed; no setter changes them.
     */
    private String elementName = EXTENSION_PARENT_ELEMENT_NAME;
    private String namespace = NAMESPACE;
    private String type;
    private String lon;
    private String lat;
    /**
     * area is written as the name child and city as the locality child, the same tags the provider
     * reads them back from.
     */
    private String area;
    private String city;
    private String mapThumb;
    private String place;
    private String address;
    private String zoomlevel;
    private String sequence;
    private String startTime;
    private String duration;
    private String stopSendingLocation;
    private String stopReceivingLocation;

    /**
     * Leaves each optional field null, so toXML writes only the coordinates. For example, new
     * GeoLocationExtension("77.5", "12.9") writes lat 12.9 first and then lon 77.5: the output
     * order is the reverse of the argument order.
     */
    public GeoLocationExtension(String lon, String lat) {
        super();
        this.lon = lon;
        this.lat = lat;
    }

    /**
     * Sets the coordinates and the three fields the provider reads from name, locality and thumb.
     * The other optional fields stay null until their setters run.
     */
    public GeoLocationExtension(String lon, String lat, String area, String city, String mapThumb) {
        super();
        this.lon = lon;
        this.lat = lat;
        this.area = area;
        this.city = city;
        this.mapThumb = mapThumb;
    }

    public String getLocationArea() {
        return area;
    }

    /**
     * Setting this to null removes the name child from the next toXML output.
     */
    public void setLocationArea(String name) {
        this.area = name;
    }

    public String getLocationCity() {
        return city;
    }

    public void setLocationCity(String city) {
        this.city = city;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder();
        // Opens geoloc with its namespace declaration. The closing tag is written unconditionally
        // at the end, so the element stays balanced even when the body is skipped.
        xml.halfOpenElement(elementName).xmlnsAttribute(namespace);
        xml.rightAngleBracket();
        // If either coordinate is null, the body is skipped, leaving an empty geoloc element even
        // when name or locality are set.
        if (lon != null && lat != null) {
            xml.element(EXTENSION_ELEMENT_LAT, lat);
            xml.element(EXTENSION_ELEMENT_LON, lon);

            // Each optional child is added only when non-null. An empty string still produces the
            // element, with no text.
            if (area != null)
                xml.element(EXTENSION_ELEMENT_NAME, area);
            if (city != null)
                xml.element(EXTENSION_ELEMENT_LOCALITY, city);
            if (mapThumb != null)
                xml.element(EXTENSION_ELEMENT_MAP_THUMB, mapThumb);

            if (place != null)
                xml.element(EXTENSION_ELEMENT_PLACE, place);
            if (address != null)
                xml.element(EXTENSION_ELEMENT_ADDRESS, address);
            if (zoomlevel != null)
                xml.element(EXTENSION_ELEMENT_ZOOM_LEVEL, zoomlevel);
            if (accuracy != null)
                xml.element(EXTENSION_ELEMENT_ACCURACY, accuracy);
            if (type != null)
                xml.element(EXTENSION_ELEMENT_TYPE, type);
            if (sequence != null)
                xml.element(EXTENSION_ELEMENT_SEQUENCE_NUMBER, sequence);
            if (startTime != null)
                xml.element(EXTENSION_ELEMENT_START_TIME, startTime);
            if (duration != null)
                xml.element(EXTENSION_ELEMENT_DURATION, duration);
            if (stopSendingLocation != null)
                xml.element(EXTENSION_ELEMENT_STOP_SENDING_LOCATION, stopSendingLocation);
            if (stopReceivingLocation != null)
                xml.element(EXTENSION_ELEMENT_STOP_RECEIVING_LOCATION, stopReceivingLocation);
        }

        xml.closeElement(elementName);
        return xml;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public synchronized String getLat() {
        return lat;
    }

    public synchronized void setLat(String lat) {
        this.lat = lat;
    }

    public synchronized String getLon() {
        return lon;
    }

    public synchronized void setLon(String lon) {
        this.lon = lon;
    }

    public String getMapThumb() {
        return mapThumb;
    }

    public void setMapThumb(String mapThumb) {
        this.mapThumb = mapThumb;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setZoomlevel(String zoomlevel) {
        this.zoomlevel = zoomlevel;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPlace() {
        return place;
    }

    public String getAddress() {
        return address;
    }

    public String getZoomlevel() {
        return zoomlevel;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public String getType() {
        return type;
    }

    public String getSequence() {
        return sequence;
    }

    /**
     * Written as the sequence child, after type and before start_time. toXML's fixed order decides
     * child order, not the order in which setters were called.
     */
    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * The stop values are free-form strings. toXML writes them whenever they are non-null,
     * whatever their text.
     */
    public String getStopSendingLocation() {
        return stopSendingLocation;
    }

    public void setStopSendingLocation(String stopSendingLocation) {
        this.stopSendingLocation = stopSendingLocation;
    }

    public String getStopReceivingLocation() {
        return stopReceivingLocation;
    }

    public void setStopReceivingLocation(String stopReceivingLocation) {
        this.stopReceivingLocation = stopReceivingLocation;
    }
}
