/*
 * Builds signing strings from request parameters and turns strings into uppercase hexadecimal MD5
 * or SHA1 digests.
 */
package com.renveto.clientapi.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RenvetoUtils {

	private static final String HEX_DIGITS = "0123456789ABCDEF";

	private static final String TAG = "RenvetoUtils";

	/**
	 * Drops any key equal to "signature" ignoring case, turns each other entry into "key:value",
	 * sorts those strings and appends them after the secret: secret "s" with {b=2, a=1,
	 * Signature=x} gives "sa:1b:2". An empty map gives just the secret; a null value appears as
	 * "null".
	 */
	public static final String getHashPrefix(String secret, Map<String, String> nameValuePairs) {

        List<String> requestValues = new ArrayList<String>();

        for (String key : nameValuePairs.keySet()) {
            String value = nameValuePairs.get(key);

            if (!"signature".equalsIgnoreCase(key)) {
                requestValues.add(key + ":" + value);
            }
        }

        // Sorting makes the result independent of the map's iteration order.
        Collections.sort(requestValues);

        StringBuilder hashBuilder = new StringBuilder();
        hashBuilder.append(secret);

        for (String string : requestValues) {
            hashBuilder.append(string);
        }

        return hashBuilder.toString();
    }
	
	private static final String toHexString(byte[] ba) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < ba.length; i++) {
			// Masking before the shift drops sign extension: byte -1 gives 0xF0 >> 4 = 15 and 0x0F
			// = 15, written "FF".
			str.append(HEX_DIGITS.charAt((ba[i] & 0xf0) >> 4)).append(HEX_DIGITS.charAt(ba[i] & 0x0f));
		}
		return str.toString();
	}
	
	public static final String md5(String prefix, byte[] content) {
		String raw = prefix + new String(content) + prefix;
		LogUtility.debug(TAG, "RAW length ::" + raw.length());
		return md5(raw);
	}
	
	public static final String md5(String content) {
		String md5 = null;
		try {
			// Returns null instead of throwing when the runtime lacks the algorithm; sha1 does the
			// same.
			md5 = getMessageDigest(MessageDigestAlgorithm.MD5, content);
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5;
	}
	
public static final String sha1(String content) {
		String digest = null;
		try {
			digest = getMessageDigest(MessageDigestAlgorithm.SHA1, content);
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return digest;
	}

	
	protected static final String getMessageDigest(MessageDigestAlgorithm algorithm, String content) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algorithm.toString());
		// getBytes uses the platform default charset, as does new String in md5(prefix, content).
		byte[] digest = md.digest(content.getBytes());
		return toHexString(digest);
	}
	
	enum MessageDigestAlgorithm {
		SHA1("SHA1"), MD5("MD5");
		String value;

		MessageDigestAlgorithm(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}
}
