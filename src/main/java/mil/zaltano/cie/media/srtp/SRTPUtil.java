/*
 * Holds the helpers shared by key derivation and packet processing: AES counter-mode keystream
 * generation, XOR of byte ranges, and big-endian int conversion. runCipher combines the first two
 * to encrypt or decrypt len bytes in one call.
 */
package mil.zaltano.cie.media.srtp;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * SRTP utilities.
 * 
 * 
 */
public final class SRTPUtil {
    
    /**
     * 1 << 20 is 1048576 bytes.
     */
    private static final int MAX_ENCRYPT_PACKET_SIZE = 1 << 20;
    
    public static void runCipher(Cipher cipher, byte[] iv, byte[] in,
            int inOff, int len, byte[] out, int outOff)
            throws GeneralSecurityException {
        byte[] ks = generateKeyStream(cipher, iv, len);
        xor(ks, in, inOff, len, out, outOff);
    }
    
    
    private SRTPUtil() {
        //not to be instantiated
    }
    
    /**
     * Encrypts the counter block once for every 16 output bytes and steps the counter between
     * blocks. For len 20 it writes one full block, increments the counter and copies the first 4
     * bytes of the next block. The iv array is changed in place, so callers see the advanced
     * counter afterwards.
     */
    public static byte[] generateKeyStream(Cipher cipher, byte[] iv, int len) 
        throws GeneralSecurityException {
        if (len > MAX_ENCRYPT_PACKET_SIZE) {
            throw new IllegalArgumentException("SRTP max encryption size exceeded.");
        }
        
        if (iv.length < 16) {
            throw new IllegalArgumentException("AES IV must be 128 bits.");
        }
        
        // generate keyStream
        byte[] keyStream = new byte[len];
        int off = 0;
        while (len > 15) {
            // Compute next 128 bits of keyStream.
            cipher.doFinal(iv, 0, 16, keyStream, off);
            len -= 16;
            if (len == 0) {
                return keyStream;
            }
            off += 16;
            // The counter spans only the last two bytes: 0x00FF becomes 0x0100, and the carry
            // stops at byte 14.
            iv[15]++;
            if (iv[15] == 0) {
                iv[14]++;
            }
        }
        // Compute last few bytes of keyStream.
        byte[] lastBlock = cipher.doFinal(iv);    
        
        for(int i = 0; i < len; i++, off++) {
            keyStream[off] = lastBlock[i];
        }
        return keyStream;
    }
    
    /**
     * b0 is read from index 0, while b1 and dst use their offsets; dst may be b1 itself, as it is
     * during key derivation.
     */
    public static void xor(byte[] b0, byte[] b1, int b1Off, int len, byte[] dst, int dstOff) {
        for(int i = 0; i < len; i++, b1Off++, dstOff++) {
            dst[dstOff] = (byte)(b1[b1Off] ^ b0[i]);
        }
    }
    
    public static void int2bytes(int s, byte[] out, int outOff) {
        //Big-endian
        out[outOff + 3] = (byte)s; 
        s = s >> 8;
        out[outOff + 2] = (byte)s;
        s = s >> 8;
        out[outOff + 1] = (byte)s;
        s = s >> 8;
        out[outOff] = (byte)s;
    }
    
    public static int bytes2int(byte[] s, int inOff) {
        // Masking with 0xFF stops sign extension, so the bytes 00 00 00 80 give 128 rather than
        // -128.
        int b0 = (((int)s[inOff++] & 0xFF) << 24);
        int b1 = (((int)s[inOff++] & 0xFF) << 16);
        int b2 = (((int)s[inOff++] & 0xFF) << 8);
        int b3 = ((int)s[inOff++] & 0xFF);
        return b0 | b1 | b2 | b3;
    }
}
