/*
 * Wraps the four SSRC bytes at a packet offset as a map key. Equality and hash both use their
 * big-endian int, so packets from the same source find the same stream.
 */
package mil.zaltano.cie.media.srtp;

/**
 * SSRC handler.
 * 
 * 
 */
public class SSRC {
    
    private byte value[] = new byte[4];
    
    private int intValue;
    
    public SSRC(byte in[], int ssrcOffset) {
        super();
        intValue = SRTPUtil.bytes2int(in, ssrcOffset);
        for (int i = 0; i < 4; i++, ssrcOffset++) {
            value[i] = in[ssrcOffset];
        }
    }
    
    /**
     * A null argument fails the null check and any other type is caught at the failed cast; both
     * cases return false.
     */
    public boolean equals(Object o) {
        boolean rv = false;
        SSRC ssrc;
        try {
            ssrc = (SSRC) o;
            rv = ssrc != null && intValue == ssrc.intValue;
        }
        catch (ClassCastException ccexc) {
            
        }
        return rv;
    }
    
    public int hashCode() {
        return intValue;
    }
    
    public String toString() {
        return Integer.toHexString(intValue);
    }
}
