/*
 * Groups the source elements of a list of Jingle contents by the media name of each content's RTP
 * description, keeping media in the order first seen. The static factory builds the whole map in
 * one pass, and getMediaSSRCs hands out that map for reading.
 */
package com.synozo.android.webrtc.meet.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.colibri.SourcePacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ContentPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RtpDescriptionPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.jinglesdp.JingleUtils;

/**
 * The sources (SSRCs with their parameters) that a source-add or source-remove names, by media
 * ("audio", "video").
 */
public class MediaSSRCMap {

    private final Map<String, List<SourcePacketExtension>> ssrcMap = new LinkedHashMap<>();

    /**
     * Example: contents audio (2 sources), video (1), audio (1) give {"audio": 3 sources, "video":
     * 1}, with keys in that order.
     */
    public static MediaSSRCMap getMapFromContents(List<ContentPacketExtension> contents) {
        MediaSSRCMap mediaSSRCMap = new MediaSSRCMap();
        for (ContentPacketExtension content : contents) {
            RtpDescriptionPacketExtension description = JingleUtils.getRtpDescription(content);
            // Contents without an RTP description add nothing, not even an empty entry.
            if (description != null) {
                List<SourcePacketExtension> sources = mediaSSRCMap.ssrcMap.get(description.getMedia());
                // A media seen again reuses its list, so its sources merge.
                if (sources == null) {
                    sources = new ArrayList<>();
                    mediaSSRCMap.ssrcMap.put(description.getMedia(), sources);
                }
                sources.addAll(description.getChildExtensionsOfType(SourcePacketExtension.class));
            }
        }
        return mediaSSRCMap;
    }

    public Map<String, List<SourcePacketExtension>> getMediaSSRCs() {
        // This is the map itself, not a copy, so a caller's changes alter this object.
        return ssrcMap;
    }
}
