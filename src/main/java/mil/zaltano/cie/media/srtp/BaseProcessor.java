package mil.zaltano.cie.media.srtp;

import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * Base class for SRTP and SRTCP processors. These processors decrypt and
 * authenticate data packets for presentation or return to RTP/RTCP. They also
 * do the opposite for outgoing traffic.
 * 
 * 
 */
public abstract class BaseProcessor {
    
    private final Map streamMap;
    
    public BaseProcessor(Map pStreamMap) {
        streamMap = pStreamMap;
    }
    
    /**
     * Process packet.
     * 
     * @param in
     *            Packet to process.
     * @param inOff
     *            Offset within packet.
     * @param len
     *            Length of packet.
     * @param out
     *            Processed output.
     * @param outOff
     *            Offset within processed output.
     * @return Length of processed output.
     */
    public abstract int process(byte[] in, int inOff, int len, byte[] out,
            int outOff) throws GeneralSecurityException;
    
    /**
     * Builds a fresh per-SSRC stream. It is called only when the map holds none for the packet's
     * SSRC.
     */
    protected abstract BaseStream createProcessor()
            throws GeneralSecurityException;
    
    protected int processStream(byte[] in, int inOff, int len, byte[] out,
            int outOff, int ssrcOffset) throws GeneralSecurityException {
        // Rejects packets too short to hold the four SSRC bytes at ssrcOffset, and ranges that
        // fall outside the input array.
        if (len < ssrcOffset + 4 || inOff < 0 || inOff + len > in.length) {
            throw new GeneralSecurityException("Packet too short: " + len);
        }
        final SSRC ssrc = new SSRC(in, inOff + ssrcOffset);
        BaseStream stream = (BaseStream)streamMap.get(ssrc);
        boolean created = stream == null ? true : false;
        if (created) stream = createProcessor();
        int rv = stream.process(in, inOff, len, out, outOff);
        // A stream built for an unknown SSRC is kept only once it yields output, so a packet that
        // fails or yields nothing leaves no entry behind.
        if (created && rv > 0) streamMap.put(ssrc, stream);
        return rv;
    }
    
}
