/*
 * Derives SRTP and SRTCP session keys from a master key and salt, and exposes four packet
 * processors: send and receive for data traffic, and send and receive for control traffic. Each
 * processor keeps its own map from SSRC to stream. Through BaseProcessor.processStream it creates
 * a stream on the first packet from an unknown SSRC and stores it only if that packet yields
 * output. Streams are built lazily from the current key fields. Keys set by a later setMasterKey
 * therefore apply only to streams created afterwards, and streams already in the maps keep theirs.
 */
package mil.zaltano.cie.media.srtp;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mil.zaltano.cie.media.srtp.control.SRTCPReceiveStream;
import mil.zaltano.cie.media.srtp.control.SRTCPSendStream;
import mil.zaltano.cie.media.srtp.control.SRTCPStream;
import mil.zaltano.cie.media.srtp.data.SRTPReceiveStream;
import mil.zaltano.cie.media.srtp.data.SRTPSendStream;
import mil.zaltano.cie.media.srtp.data.SRTPStream;

/**
 * SRTP Engine.
 * 
 * 
 */
public class SRTPEngine {
    
    /**
     * Key derivation labels; each one is written into byte 7 of the derivation block, so every
     * session key is expanded from a different counter block.
     */
    private static final byte SRTP_ENC_KEY_LABEL = 0;
    
    private static final byte SRTP_AUTH_KEY_LABEL = 0x01;
    
    private static final byte SRTP_SALT_LABEL = 0x02;
    
    private static final byte SRTCP_ENC_KEY_LABEL = 0x03;
    
    private static final byte SRTCP_AUTH_KEY_LABEL = 0x04;
    
    private static final byte SRTCP_SALT_LABEL = 0x05;
    
    /**
     * Sizes in bytes; 16 for the master key and 14 for the salt are the only lengths setMasterKey
     * accepts.
     */
    private static final int DEFAULT_MASTER_KEY_SIZE = 16;
    
    private static final int DEFAULT_MASTER_SALT_SIZE = 14;
    
    private static final int AES_BLOCK_SIZE = 16;
    
    private static final int DEFAULT_AUTH_KEY_SIZE = 20;
    
    private static final int DEFAULT_ENC_KEY_SIZE = 16;
    
    private static final int DEFAULT_SALT_SIZE = 14;
    
    private static final int DEFAULT_TAG_SIZE = 10;
    
    private SecretKeySpec masterKey;
    
    private byte[] masterSalt;
    
    private String authAlgorithmName = "HmacSHA1";
    
    private String encryptionAlgorithmName = "aes integer counter mode";
    
    private Key ka, ke, keSRTCP, kaSRTCP;
    
    private int authKeySize = DEFAULT_AUTH_KEY_SIZE;
    
    private int encKeySize = DEFAULT_ENC_KEY_SIZE;
    
    private int saltSize = DEFAULT_SALT_SIZE;
    
    private byte[] ks, ksSRTCP;
    
    private int tagSize = DEFAULT_TAG_SIZE;
    
    /**
     * The maps are declared before the anonymous processors because field initializers run in
     * order and each processor's constructor receives its map; if they were declared later they
     * would still be null at that point.
     */
    private final Map receiveSRTCPMap = new HashMap();
    
    private final Map receiveSRTPMap = new HashMap();
    
    private final Map sendSRTCPMap = new HashMap();
    
    private final Map sendSRTPMap = new HashMap();
    
    public SRTPEngine(byte[] pMasterKey, byte[] pMasterSalt)
            throws GeneralSecurityException {
        setMasterKey(pMasterKey, pMasterSalt);
    }
    
    public String getAuthAlgorithmName() {
        return authAlgorithmName;
    }
    
    public String getEncryptionAlgorithmName() {
        return encryptionAlgorithmName;
    }
    
    public BaseProcessor getSRTCPReceiveProcessor() {
        return srtcpReceiveProcessor;
    }
    
    public BaseProcessor getSRTCPSendProcessor() {
        return srtcpSendProcessor;
    }
    
    public BaseProcessor getSRTPReceiveProcessor() {
        return srtpReceiveProcessor;
    }
    
    public BaseProcessor getSRTPSendProcessor() {
        return srtpSendProcessor;
    }
    
    /**
     * Rejects anything but a 16-byte key and a 14-byte salt before any field changes. It then uses
     * a single AES-ECB cipher keyed with the master key to derive all six session values, three
     * for SRTP and three for SRTCP.
     */
    public final void setMasterKey(byte[] masterKey, byte[] pMasterSalt)
            throws GeneralSecurityException {
        if ((masterKey == null)
                || (masterKey.length != DEFAULT_MASTER_KEY_SIZE)) {
            throw new InvalidKeyException(
                    "Only 128-bit master key size is supported.");
        }
        if ((pMasterSalt == null)
                || (pMasterSalt.length != DEFAULT_MASTER_SALT_SIZE)) {
            throw new InvalidKeyException(
                    "Only 112-bit master salt size is supported.");
        }
        
        this.masterKey = new SecretKeySpec(masterKey, "AES");
        this.masterSalt = pMasterSalt;
        
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, this.masterKey);
        
        ke = new SecretKeySpec(generateSessionKey(SRTP_ENC_KEY_LABEL,
                encKeySize, cipher), "AES");
        ka = new SecretKeySpec(generateSessionKey(SRTP_AUTH_KEY_LABEL,
                authKeySize, cipher), "AES");
        ks = generateSessionKey(SRTP_SALT_LABEL, saltSize, cipher);
        
        keSRTCP = new SecretKeySpec(generateSessionKey(
                SRTCP_ENC_KEY_LABEL, encKeySize, cipher), "AES");
        kaSRTCP = new SecretKeySpec(generateSessionKey(
                SRTCP_AUTH_KEY_LABEL, authKeySize, cipher), "AES");
        ksSRTCP = generateSessionKey(SRTCP_SALT_LABEL, saltSize, cipher);
    }
    
    /**
     * Builds a 16-byte block with the label at byte 7, XORs the salt over its first 14 bytes and
     * expands the block in AES counter mode to size bytes. For the 20-byte authentication key,
     * that is one full block followed by the first 4 bytes of a second block whose last byte has
     * been incremented. The salt never reaches bytes 14 and 15, so the counter starts at zero.
     */
    private byte[] generateSessionKey(byte label,
            int size, Cipher cipher) throws GeneralSecurityException {
        // compute the IV
        // block_c = block_i XOR salt_k
        byte[] block_c = new byte[AES_BLOCK_SIZE];
        for(int i = 0; i < block_c.length; i++) {
            block_c[i] = 0;
        }
        // the key derivation label goes at byte 7, followed by a zero index
        block_c[7] = label; 
        // xor with the 112-bit (14 bytes) master salt
        SRTPUtil.xor(masterSalt, block_c, 0, masterSalt.length, block_c, 0);
        // ks = AESCM(master key, block_c)
        return SRTPUtil.generateKeyStream(cipher, block_c, size);
    }
    
    /**
     * The anonymous processors fix the SSRC offset and choose which stream class is built for a
     * new SSRC; createProcessor reads the key fields at call time, not at construction.
     */
    private final BaseProcessor srtcpReceiveProcessor = new BaseProcessor(
            receiveSRTCPMap) {
        public int process(byte[] in, int inOff, int len, byte[] out, int outOff)
                throws GeneralSecurityException {
            return processStream(in, inOff, len, out, outOff, SRTCPStream.SSRC_OFFSET);
        }
        
        protected BaseStream createProcessor() throws GeneralSecurityException {
            return new SRTCPReceiveStream(keSRTCP, kaSRTCP, ksSRTCP, tagSize);
        };
    };
    
    private final BaseProcessor srtcpSendProcessor = new BaseProcessor(
            sendSRTCPMap) {
        
        public int process(byte[] in, int inOff, int len, byte[] out, int outOff)
                throws GeneralSecurityException {
            return processStream(in, inOff, len, out, outOff, SRTCPStream.SSRC_OFFSET);
        }
        
        protected BaseStream createProcessor() throws GeneralSecurityException {
            return new SRTCPSendStream(keSRTCP, kaSRTCP, ksSRTCP, tagSize);
        };
        
    };
    
    private final BaseProcessor srtpReceiveProcessor = new BaseProcessor(
            receiveSRTPMap) {
        
        // Holds the packet being processed for the duration of process, so that createProcessor,
        // which processStream calls, can pass the first packet from a new SSRC to the receive
        // stream.
        private byte[] srtpPacket;
        
        public int process(byte[] in, int inOff, int len, byte[] out, int outOff)
                throws GeneralSecurityException {
            srtpPacket = in;
            int rv = processStream(in, inOff, len, out, outOff, SRTPStream.SSRC_OFFSET);
            srtpPacket = null;
            return rv;
        }
        
        protected BaseStream createProcessor() throws GeneralSecurityException {
            return new SRTPReceiveStream(ke, ka, ks, tagSize, srtpPacket);
        }
        
        
    };
    
    private final BaseProcessor srtpSendProcessor = new BaseProcessor(
            sendSRTPMap) {
        
        public int process(byte[] in, int inOff, int len, byte[] out, int outOff)
                throws GeneralSecurityException {
            return processStream(in, inOff, len, out, outOff, SRTPStream.SSRC_OFFSET);
        }
        
        protected BaseStream createProcessor() throws GeneralSecurityException {
            return new SRTPSendStream(ke, ka, ks, tagSize);
        };
    };
    
}
