package com.renveto.security;

import com.renveto.clientapi.util.RenvetoUtils;

import java.util.Date;

/**
 * Gives the key that signs a request. The key is derived from the shared secret the caller holds
 * ("userSharedSecret::apiSharedSecret") and the request's UTC day, so a server holding the same
 * secrets computes it from the request's timestamp:
 * key = SHA-1 hex (upper case) of secret + ":" + (timestamp millis / 86400000).
 */
public class SecureKeyManager {

	public enum Environment {
		PRODUCTION
	}

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static final SecureKeyManager INSTANCE = new SecureKeyManager();

	public static SecureKeyManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The environment picks no other rule: each environment has its own server and secrets.
	 */
	public String getEncryptionKey(Environment environment, String secret, Date date) {
		return RenvetoUtils.sha1(secret + ":" + (date.getTime() / DAY_MILLIS));
	}
}
