/*
 * Base for SRTP data streams that holds the shared rollover counter and RTP layout constants.
 */
package mil.zaltano.cie.media.srtp.data;

import java.security.GeneralSecurityException;
import java.security.Key;

import mil.zaltano.cie.media.srtp.BaseStream;

public abstract class SRTPStream extends BaseStream {
	public static final int RTP_HDR_SIZE_FIXED = 12;
	public static final int SSRC_OFFSET = 8;

	/**
	 * Big-endian ROC starting at zero, updated by subclasses.
	 */
	protected byte[] roc = new byte[] {0,0,0,0};
	/**
	 * Equals 2^48 − 1.
	 */
	public static final long MAX_DATA_PACKETS_BY_MASTER_KEY = 281474976710655L;

	public SRTPStream(Key encryptionKey, Key authKey, byte[] salt,
			int tagSize) throws GeneralSecurityException {
		super(encryptionKey, authKey, salt, tagSize);
	}
}
