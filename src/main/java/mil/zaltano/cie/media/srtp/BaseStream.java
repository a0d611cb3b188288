/*
 * Holds the per-stream crypto state that concrete SRTP and SRTCP streams work with: an AES cipher
 * in ECB mode keyed with the encryption key, an HMAC-SHA1 instance keyed with the authentication
 * key, the session salt with its length, and the tag length. The constructor only delegates to
 * init, and subclasses supply process.
 */
package mil.zaltano.cie.media.srtp;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Base stream processing class.
 * 
 * 
 */
public abstract class BaseStream {
    
    protected static final int REPLAY_LIST_SIZE = 64;
    
    protected Cipher cipher;
    
    protected int ns;
    
    protected byte[] ks;
    
    protected Mac mac;
    
    protected int ntag;
    
    protected long packetsUsingMasterKey = 0;
    
    public BaseStream(Key ke, Key ka, byte[] ksParam, int tagSizeParam)
            throws GeneralSecurityException {
        init(ke, ka, ksParam, tagSizeParam);
    }
    
    public final void init(Key ke, Key ka, byte[] ksParam, int tagSizeParam)
            throws GeneralSecurityException {
        // No padding means each doFinal on this cipher needs input that is a whole number of
        // 16-byte blocks.
        cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, ke);
        
        mac = Mac.getInstance("HmacSHA1");
        mac.init(ka);
        
        ks = ksParam;
        ns = ks.length;
        ntag = tagSizeParam;
    }
    
    public abstract int process(byte[] in, int inOff, int len, byte[] out,
            int outOff) throws GeneralSecurityException;
    
}
