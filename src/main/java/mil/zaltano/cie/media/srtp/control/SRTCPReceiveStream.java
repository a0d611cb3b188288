package mil.zaltano.cie.media.srtp.control;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;

import mil.zaltano.cie.media.srtp.SRTPUtil;

/**
 * Verifies and decrypts incoming SRTCP packets, rejecting any index already seen within a
 * 64-packet window.
 */
public class SRTCPReceiveStream extends SRTCPStream {

	private static final int EBIT_INDEX_BYTES = 4;
	/**
	 * Bit k set means index lastIndex - k has been accepted; bit 0 is lastIndex itself.
	 */
	private long replayMask;
	private int lastIndex;

	public SRTCPReceiveStream(Key encryptionKey, Key authKey, byte[] salt,
			int tagSize) throws GeneralSecurityException {
		super(encryptionKey, authKey, salt, tagSize);
	}

	/**
	 * Process-needs to decrypt and verify the packet's authentication tag.
	 * 
	 * @throws GeneralSecurityException
	 */
	public int process(byte[] input, int start, int inLength, byte[] output,
			int outOffset) throws GeneralSecurityException {
		if (this.packetsUsingMasterKey >= MAX_CONTROL_PACKETS_BY_MASTER_KEY) {
			throw new KeyManagementException(
					"Master key's max SRTP packet number of 2^48 has been exceeded.");
		}

		// Authenticate packet

		this.mac.update(input, start, inLength - ntag - start);
		byte[] tempStore = this.mac.doFinal();
		int tagOffset = start + inLength - ntag - start;
		// Every tag byte is compared with no early exit, so the run time does not depend on where
		// the first mismatch is.
		int tagDiff = 0;
		for (int i = 0; i < ntag; i++) {
			tagDiff |= tempStore[i] ^ input[tagOffset++];
		}
		if (tagDiff != 0) {
			throw new GeneralSecurityException(
					"SRTCP packet failed message authentication");
		}

		// read the SRTCP index (without the E bit)

		int wlength = inLength - ntag - EBIT_INDEX_BYTES - start;
		final int index = SRTPUtil.bytes2int(input, start + wlength);
		// The top bit of the index word is the E flag, so only the low 31 bits count as the index.
		int seqNo = index & 0x7fffffff;

		boolean replayed = false;
		int delta = seqNo - this.lastIndex;

		if (delta > 0) {
			// newer packet received
			this.lastIndex = seqNo;
			// new packet received, shift window by delta
			this.replayMask = delta < 64 ? this.replayMask << delta : 0L;
			// initiate bitset
			this.replayMask |= 1L;
		} else {
			// check if this packet has been received before
			// if not, set bitset appropriately
			// packets older than the replay window are rejected
			if (delta >= -63) {
				// Offsets beyond 63 are rejected because Java shifts a long by the count modulo
				// 64, so 1L << 64 would equal 1L.
				long mask = 1L << -delta;
				if ((this.replayMask & mask) == 0) {
					this.replayMask |= mask;
				} else
					replayed = true; // replayed packet
			} else
				replayed = true;
		}
		
		if(replayed)
		{
			throw new GeneralSecurityException( "Ignore replay SRTCP packet, seq: " + Integer.toHexString(seqNo) );
		}
		
		this.packetsUsingMasterKey ++;

		// decrypt if it is encrypted packet
		if (input[start + wlength] < 0) {
			// A negative first byte means the E bit is set, and only then is the body after the
			// 8-byte header encrypted.
			byte[] iv = new byte[16];

			// byte 0-3 left all zero

			// byte 4-7 SSRC
			int rSsrc = start + SSRC_OFFSET;
			iv[4] = input[rSsrc++];
			iv[5] = input[rSsrc++];
			iv[6] = input[rSsrc++];
			iv[7] = input[rSsrc++];
			// byte 8-9 padding
			iv[8] = iv[9] = 0;
			// byte 10-13 SRTCP index
			iv[10] = (byte) (input[start + wlength] & 0x7f);
			iv[11] = input[start + wlength + 1];
			iv[12] = input[start + wlength + 2];
			iv[13] = input[start + wlength + 3];
			// byte 14-15 padding
			iv[14] = iv[15] = 0;

			// decrypt
			SRTPUtil.xor(this.ks, iv, 0, this.ns, iv, 0);
			SRTPUtil.runCipher(this.cipher, iv, input, start + RTCP_HDR_SIZE_FIXED, wlength - RTCP_HDR_SIZE_FIXED,
					output, outOffset + RTCP_HDR_SIZE_FIXED);
		} else {
			System.arraycopy(input, start + RTCP_HDR_SIZE_FIXED, output, outOffset + RTCP_HDR_SIZE_FIXED, wlength - RTCP_HDR_SIZE_FIXED);
		}

		// construct the output

		System.arraycopy(input, start, output, outOffset, RTCP_HDR_SIZE_FIXED);

		// Length of the RTCP packet without the index word and tag, e.g. inLength 42, ntag 10 and
		// start 0 give 28.
		return wlength;
	}
}
