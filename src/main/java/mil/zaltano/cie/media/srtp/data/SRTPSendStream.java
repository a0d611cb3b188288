/*
 * Protects outgoing RTP packets. It keeps the rollover counter in step with the sequence number
 * and encrypts everything after the header with a counter block built from SSRC, ROC and sequence
 * number. It then appends a tag computed over the output packet followed by the ROC.
 */
package mil.zaltano.cie.media.srtp.data;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;

import mil.zaltano.cie.media.srtp.SRTPUtil;

public class SRTPSendStream extends SRTPStream {

	/**
	 * High byte of the previous packet's sequence number, starting at 0.
	 */
	private byte lastSEQhi;

	public SRTPSendStream(Key encryptionKey, Key authKey, byte[] salt,
			int tagSize) throws GeneralSecurityException {
		super(encryptionKey, authKey, salt, tagSize);
	}

	/**
	 * Process-needs to encrypt and Authenticate.
	 * 
	 * @throws GeneralSecurityException
	 */
	public int process(byte[] pkt, int pktOffset, final int len,
			byte[] output, final int outputOffset)
			throws GeneralSecurityException {
		if( packetsUsingMasterKey > MAX_DATA_PACKETS_BY_MASTER_KEY ) {
			throw new KeyManagementException( "Master key's max SRTP packet number of 2^48 has been exceeded." );
		}

		final int seqOffset = pktOffset + 2;

		// A jump from high byte 0xFF (-1 as a signed byte) to 0x00, such as seq 0xFF10 then
		// 0x0002, counts as a wrap and advances the ROC.
		if (this.lastSEQhi == -1 && pkt[seqOffset] == 0) {
			// This packet has rolled over to the next roc
			final int roc = SRTPUtil.bytes2int(this.roc,0) + 1;
			SRTPUtil.int2bytes(roc, this.roc, 0);
		}
		this.lastSEQhi = pkt[seqOffset];

		byte[] iv = new byte[16];

		// byte 0-3 left all zero
		int rSsrc = pktOffset + SSRC_OFFSET;
		// byte 4-7 SSRC
		iv[4] = pkt[rSsrc++];
		iv[5] = pkt[rSsrc++];
		iv[6] = pkt[rSsrc++];
		iv[7] = pkt[rSsrc++];

		iv[8] = this.roc[0];
		iv[9] = this.roc[1];
		iv[10] = this.roc[2];
		iv[11] = this.roc[3];

		iv[12] = pkt[seqOffset];
		iv[13] = pkt[seqOffset + 1];

		// byte 14-15 left all zero (block counter)
		iv[14] = iv[15] = 0;

		// gen keystream
		SRTPUtil.xor(this.ks, iv, 0, this.ns, iv, 0);

		// 12 fixed bytes plus 4 per CSRC from the low nibble; a first byte of 0x82 gives 20.
		final int headerLen = RTP_HDR_SIZE_FIXED + (0xF & pkt[pktOffset]) * 4;

		// encrypt
		SRTPUtil.runCipher(this.cipher, iv, pkt, headerLen + pktOffset,
				len - headerLen, output, headerLen + outputOffset);
		System.arraycopy(pkt, pktOffset, output, outputOffset, headerLen);

		mac.update(output, outputOffset, len);

		// The ROC is authenticated but not sent.
		mac.update(this.roc);
		this.mac.doFinal(output, outputOffset + len);

		packetsUsingMasterKey ++;

		// Packet length plus tag, not an offset.
		return len + this.ntag;
	}
}
