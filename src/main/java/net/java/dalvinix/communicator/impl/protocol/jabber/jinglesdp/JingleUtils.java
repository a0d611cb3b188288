package net.java.dalvinix.communicator.impl.protocol.jabber.jinglesdp;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.CandidatePacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ContentPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.IceUdpTransportPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RemoteCandidatePacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RtpDescriptionPacketExtension;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.util.StringUtils;

public class JingleUtils
{
	/**
     * The <tt>Logger</tt> used by the <tt>JingleUtils</tt> class and
     * its instances for logging output.
     */
	private static final Logger logger
        = Logger.getLogger(JingleUtils.class);
    
    /**
     * @param description the {@link ContentPacketExtension}
     * 
     * @return The instance of {@link RtpDescriptionPacketExtension} extracted
     * <tt>description</tt> or null in case where RTP is not supported
     * in that media description
     */
    public static RtpDescriptionPacketExtension getRtpDescription(ContentPacketExtension description)
    {
        // Returns null when the content has no RTP description child. description itself must be
        // non-null.
        return description.getFirstChildOfType(RtpDescriptionPacketExtension.class);
    }
    
    /**
     * Returns the {@link net.java.dalvinix.communicator.impl.protocol
     * .jabber.extensions.jingle.ContentPacketExtension.SendersEnum}
     * matching given <tt>direction</tt> argument.
     * @param direction the media {@link MediaDirection}.
     * @param initiator stands for media initiator. If set to <tt>true</tt> it
     *                  means that the current user is the one who sent the
     *                  Jingle offer.
     */
    public static ContentPacketExtension.SendersEnum getSenders(MediaDirection direction,
            boolean initiator)
    {
        // getSenders and getDirection are inverses for the same initiator flag, so
        // getDirection(getSenders(d, i), i) returns d for all four directions.
        if (direction == MediaDirection.SENDRECV)
            return ContentPacketExtension.SendersEnum.both;
        else if (direction == MediaDirection.INACTIVE)
            return ContentPacketExtension.SendersEnum.none;
        else
        {
            // For a one-way stream, the side that sends depends on who offered. For example,
            // SENDONLY from the initiator maps to initiator, while SENDONLY from the responder
            // maps to responder. A null direction falls through to this branch and is treated like
            // RECVONLY.
            if (initiator)
            {
                if (direction == MediaDirection.SENDONLY)
                    return ContentPacketExtension.SendersEnum.initiator;
                else
                    return ContentPacketExtension.SendersEnum.responder;
            }
            else
            {
                if (direction == MediaDirection.SENDONLY)
                    return ContentPacketExtension.SendersEnum.responder;
                else
                    return ContentPacketExtension.SendersEnum.initiator;
            }
        }
    }
    
    /**
     * Returns <tt>MediaDirection</tt> which conforms to given Jingle 
     * {@link net.java.dalvinix.communicator.impl.protocol
     * .jabber.extensions.jingle.ContentPacketExtension.SendersEnum}
     * argument.
     * @param senders the XMPP
     *        {@link net.java.dalvinix.communicator.impl.protocol
     * .jabber.extensions.jingle.ContentPacketExtension.SendersEnum}
     * @param initiator the value indicates whether current user is the initiator
     */
    public static MediaDirection getDirection(ContentPacketExtension.SendersEnum senders,
            boolean initiator)
    {
        // A missing senders value is taken to mean both sides send.
        if (senders == null)
        {
            return MediaDirection.SENDRECV;
        }
        else if (senders == ContentPacketExtension.SendersEnum.initiator)
        {
            return (initiator ? MediaDirection.SENDONLY
                    : MediaDirection.RECVONLY);
        }
        else if (senders == ContentPacketExtension.SendersEnum.responder)
        {
            return (initiator 
                    ? MediaDirection.RECVONLY 
                    : MediaDirection.SENDONLY);
        }
        else if (senders == ContentPacketExtension.SendersEnum.both)
        {
            return MediaDirection.SENDRECV;
        }
        else
        {
            // Reached for none, and for any senders value not matched above.
            return MediaDirection.INACTIVE;
        }
    }
    
    /**
     * Returns <tt>MediaDirection</tt> object which conforms to given Jingle
     * {@link net.java.dalvinix.communicator.impl.protocol
     * .jabber.extensions.jingle.ContentPacketExtension.SendersEnum}
     * argument.
     * @param content the {@link ContentPacketExtension} which describes new
     *        value
     * @param initiator the value indicates whether current user is the initiator
     */
    public static MediaDirection getDirection(ContentPacketExtension content,
            boolean initiator)
    {
        // content must be non-null. Only its senders value is used.
        ContentPacketExtension.SendersEnum senders = content.getSenders();
        return getDirection(senders,initiator);
    }
    
    /**
     * Gets the first {@link CandidatePacketExtension} in the list of
     * <tt>candidate</tt>s of a specific
     * <tt>IceUdpTransportPacketExtension</tt> with a specific
     * <tt>component</tt> ID.
     *
     * @param content the <tt>ContentPacketExtension</tt> which is to have its
     * list of <tt>candidate</tt>s scanned
     * @param component the component ID of the <tt>candidate</tt>s to be
     * searched for
     * @return the first <tt>CandidatePacketExtension</tt> in the list of
     * <tt>candidate</tt>s of <tt>transport</tt> with the specified
     * <tt>component</tt> ID or <tt>null</tt> if such a
     * <tt>candidate</tt> does not exist
     */
    public static CandidatePacketExtension getFirstCandidate(ContentPacketExtension content, int component)
    {
        IceUdpTransportPacketExtension transport
                = content.getFirstChildOfType(
                IceUdpTransportPacketExtension.class);

        if (transport == null)
            return null;
        else
            return getFirstCandidate(transport, component);
    }
    
    /**
     * Gets the first {@link CandidatePacketExtension} in the list of
     * <tt>candidate</tt>s of a specific
     * <tt>IceUdpTransportPacketExtension</tt> with a specific
     * <tt>component</tt> ID.
     *
     * @param transport the <tt>IceUdpTransportPacketExtension</tt> which is to
     * have its list of <tt>candidate</tt>s scanned
     * @param component the component ID of the <tt>candidate</tt>s to be
     * searched for
     * @return the first <tt>CandidatePacketExtension</tt> in the list of
     * <tt>candidate</tt>s of <tt>transport</tt> with the specified
     * <tt>component</tt> ID or <tt>null</tt> if such a
     * <tt>candidate</tt> does not exist
     */
    public static CandidatePacketExtension getFirstCandidate(
            IceUdpTransportPacketExtension transport,
            int component)
    {
        // transport must be non-null here. The content overload checks for this before calling.
        for (CandidatePacketExtension candidate : transport.getCandidateList())
        {
        	// Remote candidates are skipped, so only local candidates can match. A transport that
        	// holds only remote candidates yields null.
        	if(candidate instanceof RemoteCandidatePacketExtension){
        		continue;
        	}
            if (candidate.getComponent() == component)
                return candidate;
        }
        return null;
    }

    /**
     * Returns the enumerated media type of a specific
     * <tt>ContentPacketExtension</tt>.
     *
     * @param content the <tt>ContentPacketExtension</tt> of which the
     * enumerated media type is to be determined
     * @return the enumerated media type of <tt>content</tt>
     */
    public static MediaType getMediaType(ContentPacketExtension content)
    {
        // A null content yields a null media type instead of an exception.
        if (content==null)
            return null;
        String contentName = content.getName();
        RtpDescriptionPacketExtension description
                = getRtpDescription(content);
        // The media type comes from the RTP description when it names one, and otherwise from the
        // content name. Only the description's media is lowercased, so "Audio" there becomes
        // "audio", but a content name "Audio" is passed through unchanged.
        String mediaStr
                = ((description == null)||
                   StringUtils.isNullOrEmpty(description.getMedia())) 
                ? contentName 
                : description.getMedia().toLowerCase();
        // Make sure application streams will get mapped to data
        if ("application".equals(mediaStr))
            return MediaType.DATA;

        return MediaType.parseString(mediaStr);
    }
}
