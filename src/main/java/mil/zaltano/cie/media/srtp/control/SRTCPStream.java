/*
 * Common base for SRTCP streams that passes keys, salt and tag size to BaseStream and fixes RTCP
 * layout constants.
 */
package mil.zaltano.cie.media.srtp.control;

import java.security.GeneralSecurityException;
import java.security.Key;

import mil.zaltano.cie.media.srtp.BaseStream;

public abstract class SRTCPStream extends BaseStream {
	public static final int MAX_CONTROL_PACKETS_BY_MASTER_KEY = Integer.MAX_VALUE;
	/**
	 * The version/type/length word plus SSRC stay in clear.
	 */
	public static final int RTCP_HDR_SIZE_FIXED = 8;
	public static final int SSRC_OFFSET = 4;

	public SRTCPStream(Key encryptionKey, Key authKey, byte[] salt,
			int tagSize) throws GeneralSecurityException {
		super(encryptionKey, authKey, salt, tagSize);
	}
}
