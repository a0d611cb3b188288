/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS7 padding through the platform
 * Cipher API, building a fresh Cipher on each call. The two-argument forms use a fixed 16-byte IV
 * of zeros, while the three-argument forms take the caller's IV. Data must therefore be decrypted
 * with the same key and the same IV it was encrypted with.
 */
package com.synozo.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {

    /**
     * Padding rounds the ciphertext length up to the next multiple of 16 and always adds at least
     * one byte: 20 bytes of input give 32, and 16 bytes also give 32.
     */
    private static final String ENC_ALGORITHM = "AES/CBC/PKCS7Padding";

    /**
     * Wraps the raw key bytes as an AES key; init throws InvalidKeyException unless the key is 16,
     * 24 or 32 bytes long.
     */
    public static byte[] encrypt(byte[] key, byte[] data) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] ivBytes = new byte[16];
        for (int i = 0; i < ivBytes.length ; i++)
            ivBytes[i] = 0;
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec newKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(ENC_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, newKey, iv);
        return cipher.doFinal(data);
    }

    /**
     * Works like the raw-key form but takes an already built SecretKey, such as one from a
     * KeyGenerator.
     */
    public static byte[] encrypt(SecretKey key, byte[] data) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] ivBytes = new byte[16];
        for (int i = 0; i < ivBytes.length ; i++)
            ivBytes[i] = 0;
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        Cipher cipher = Cipher.getInstance(ENC_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return cipher.doFinal(data);
    }

    /**
     * ivBytes must be 16 bytes, one AES block, or init throws InvalidAlgorithmParameterException.
     */
    public static byte[] encrypt(byte[] ivBytes , byte[] key, byte[] data) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec newKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(ENC_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, newKey, iv);
        return cipher.doFinal(data);
    }

    /**
     * Reverses the two-argument encrypt; a wrong key or altered data usually shows up as a
     * BadPaddingException from doFinal rather than as wrong output.
     */
    public static byte[] decrypt(byte[] key, byte[] data) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] ivBytes = new byte[16];
        for (int i = 0; i < ivBytes.length ; i++)
            ivBytes[i] = 0;
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec newKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(ENC_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, newKey, iv);
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(byte[] ivBytes,byte[] key, byte[] data) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec newKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(ENC_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, newKey, iv);
        return cipher.doFinal(data);
    }
}
