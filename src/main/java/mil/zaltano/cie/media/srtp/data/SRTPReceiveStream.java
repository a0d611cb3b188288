package mil.zaltano.cie.media.srtp.data;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;

import mil.zaltano.cie.media.srtp.Logging;
import mil.zaltano.cie.media.srtp.SRTPUtil;

public class SRTPReceiveStream extends SRTPStream {
	private static final int INDEX_RANGE = 65536;
	private static final int INDEX_RANGE_MIDDLE = 32768;

	/**
	 * Highest sequence number accepted so far, seeded from bytes 2-3 of the RTP header given to
	 * the constructor.
	 */
	private int sl;
	private long replayMask;

	public SRTPReceiveStream(Key encryptionKey, Key authKey, byte[] salt, int tagSize, byte[] rtpHeader) throws GeneralSecurityException {
		super(encryptionKey, authKey, salt, tagSize);
		
		this.sl = (0xFF & rtpHeader[2]) << 8 | (0xFF & rtpHeader[3]);
	}

	/**
	 * Process-needs to decrypt and verify the packet's authentication tag.
	 * 
	 * @throws GeneralSecurityException
	 */
	public int process(byte[] inputData, int inoffset, int length,
			byte[] outputData, int outoffset) throws GeneralSecurityException {
		if( packetsUsingMasterKey >= MAX_DATA_PACKETS_BY_MASTER_KEY ) {
			throw new KeyManagementException( "Master key's max SRTP packet number of 2^48 has been exceeded." );
		}

		byte[] oldRoc = null;
		final int seqOffset = inoffset + 2;
		final int seqNo = ((inputData[seqOffset] & 0xFF) << 8)
				| (inputData[seqOffset + 1] & 0xFF);

		int delta = seqNo - this.sl;
		int guessedROC;
		// The ROC is guessed from the distance to sl. With sl 100 and seqNo 65500, delta 65400 wraps
		// to -136 and the previous ROC is used.
		if (this.sl < INDEX_RANGE_MIDDLE) {
			if (delta > INDEX_RANGE_MIDDLE) {
				delta -= INDEX_RANGE;
				guessedROC = -1;
			} else
				guessedROC = 0;
		} else {
			// With sl 65500 and seqNo 10, delta is -65490 and a is -32722, so the ROC advances and
			// delta becomes 46.
			int a = INDEX_RANGE_MIDDLE + delta;

			if (a < 0) {
				// sequence number rolled over: advance the ROC, keeping the
				// previous one for rollback
				int nextRoc = SRTPUtil.bytes2int(this.roc, 0) + 1;
				oldRoc = this.roc;
				this.roc = new byte[4];
				SRTPUtil.int2bytes(nextRoc, this.roc, 0);
				delta += INDEX_RANGE;
				guessedROC = 1;
			} else
				guessedROC = 0;
		}

		byte[] iv = new byte[16];

		int rSsrc = inoffset + SSRC_OFFSET;
		// byte 0-3 left all zero
		iv[4] = inputData[rSsrc++];
		iv[5] = inputData[rSsrc++];
		iv[6] = inputData[rSsrc++];
		iv[7] = inputData[rSsrc++];
		iv[8] = this.roc[0];
		iv[9] = this.roc[1];
		iv[10] = this.roc[2];
		iv[11] = this.roc[3];
		iv[12] = inputData[seqOffset];
		iv[13] = inputData[seqOffset + 1];
		// byte 14-15 left all zero (block counter)

		if (guessedROC < 0) {
			// Only the IV and the MAC input use the decremented ROC; the stored ROC stays
			// unchanged.
			final int roc = SRTPUtil.bytes2int(this.roc, 0) - 1;
			SRTPUtil.int2bytes(roc, iv, 8);
		}

		int tagLen = length - this.ntag;

		// Authenticate-first:
		this.mac.update(inputData, inoffset, tagLen);
		// the ROC (guessed or current) is part of the authenticated data
		this.mac.update(iv, 8, 4);

		// The MAC covers the packet minus its tag, followed by the 4 ROC bytes from iv[8..11], in
		// the same order the sender uses.
		byte[] tempStore = mac.doFinal();

		tagLen += inoffset;

		int tagDiff = 0;
		for (int i = 0; i < ntag; i++) {
			tagDiff |= tempStore[i] ^ inputData[tagLen++];
		}
		if (tagDiff != 0) {
			// Restores the ROC so a packet that fails authentication cannot move it forward.
			if (oldRoc != null) {// rollback
				this.roc = oldRoc;
			}

			throw new GeneralSecurityException(
					"SRTP packet failed message authentication");
		}

		boolean replayed = false;

		if (delta > 0) {
			// newer packet received
			this.sl = seqNo;
			// new packet received, shift window by delta
			this.replayMask = delta < 64 ? this.replayMask << delta : 0L;
			// initiate bitset
			this.replayMask |= 1L;
		} else {
			// check if this packet has been received before
			// if not, set bitset appropriately
			// packets older than the replay window are rejected
			if (delta >= -63) {
				// Offsets beyond 63 are rejected because 1L << 64 would wrap to 1L.
				long mask = 1L << -delta;
				if ((this.replayMask & mask) == 0) {
					this.replayMask |= mask;
					if( delta < 0 ) {
						Logging.LOG.info( "RTP packet out of order: " + seqNo + " after " + sl );
					}
				} else
					replayed = true; // replayed packet
			} else
				replayed = true;
		}
		
		if(replayed)
		{
			throw new GeneralSecurityException( "Ignore replay SRTP packet, seq: " + Integer.toHexString(seqNo) );
		}
		
		this.packetsUsingMasterKey++;

		// Decrypt:

		// gen keystream
		SRTPUtil.xor(this.ks, iv, 0, this.ns, iv, 0);

		// The fixed 12-byte header plus four bytes per CSRC, counted by the low 4 bits of byte 0.
		final int headerLen = RTP_HDR_SIZE_FIXED + (0xF & inputData[inoffset]) * 4;
		// decrypt
		SRTPUtil.runCipher(this.cipher, iv, inputData, inoffset + headerLen,
				length - this.ntag - headerLen, outputData, outoffset + headerLen);
		System.arraycopy(inputData, inoffset, outputData, outoffset, headerLen);

		// Equals length - ntag, the length of the decrypted packet without its tag.
		return (tagLen - inoffset - this.ntag);
	}
}
