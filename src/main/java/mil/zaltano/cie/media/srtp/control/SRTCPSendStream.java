/*
 * Turns a plain RTCP packet into an SRTCP packet. The 8-byte fixed header is copied unchanged, and
 * the rest is encrypted with a counter block built from the SSRC and a per-stream index. A word
 * holding the E bit and the index is then appended, followed by an authentication tag. Each call
 * uses the current index and then advances it along with the inherited packet counter, so packets
 * must be processed in send order. outputData needs room for length + 4 + ntag bytes from
 * outoffset.
 */
package mil.zaltano.cie.media.srtp.control;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;

import mil.zaltano.cie.media.srtp.SRTPUtil;

public class SRTCPSendStream extends SRTCPStream {

	/**
	 * Starts at 0 and grows by one per completed call; only its low 31 bits reach the packet.
	 */
	private int index = 0;

	public SRTCPSendStream(Key encryptionKey, Key authKey, byte[] salt,
			int tagSize) throws GeneralSecurityException {
		super(encryptionKey, authKey, salt, tagSize);
	}

	/**
	 * Process-needs to encrypt and Authenticate.
	 * 
	 * @throws GeneralSecurityException
	 */
	public int process(byte[] inputData, int inoffset, int length,
			byte[] outputData, int outoffset) throws GeneralSecurityException {
		if (this.packetsUsingMasterKey > MAX_CONTROL_PACKETS_BY_MASTER_KEY) {
			throw new KeyManagementException(
					"Master key's max SRTP packet number of 2^48 has been exceeded.");
		}
		// The SSRC sits in bytes 4-7 of the RTCP header and is copied into bytes 4-7 of the
		// counter block.
		int rSsrc = inoffset + SSRC_OFFSET;

		byte[] iv = new byte[16];

		// byte 0-3 left all zero

		// byte 4-7 RTCP SSRC
		iv[4] = inputData[rSsrc++];
		iv[5] = inputData[rSsrc++];
		iv[6] = inputData[rSsrc++];
		iv[7] = inputData[rSsrc++];

		// byte 8-9 padding

		iv[8] = iv[9] = 0;

		// byte 10-13 SRTCP index
		final int sentIndex = this.index;
		// The top bit is masked off because it is the E bit's place in the trailer word; index
		// 0x80000001 gives bytes 00 00 00 01.
		iv[10] = (byte) ((sentIndex >> 24) & 0x7f);
		iv[11] = (byte) (sentIndex >> 16);
		iv[12] = (byte) (sentIndex >> 8);
		iv[13] = (byte) (sentIndex);

		iv[14] = iv[15] = 0;

		// The first 8 bytes (header and SSRC) are not encrypted

		int woffset = outoffset + length;

		// Set the Encryption bit to 1 in the word following the payload
		outputData[woffset++] = (byte) (iv[10] | 0x80);
		outputData[woffset++] = iv[11];
		outputData[woffset++] = iv[12];
		outputData[woffset++] = iv[13];

		// gen keystream
		SRTPUtil.xor(this.ks, iv, 0, this.ns, iv, 0);

		// encrypt
		SRTPUtil.runCipher(this.cipher, iv, inputData, inoffset + RTCP_HDR_SIZE_FIXED,
				length - RTCP_HDR_SIZE_FIXED, outputData, outoffset + RTCP_HDR_SIZE_FIXED);

		// construct the output
		System
				.arraycopy(inputData, inoffset, outputData, outoffset,
						RTCP_HDR_SIZE_FIXED);

		// Authenticate packet
		this.mac.update(outputData, outoffset, woffset - outoffset);
		// The tag covers the header, the ciphertext and the trailer word. With outoffset 0, length
		// 28 and a 10-byte tag, the word fills 28..31, the tag fills 32..41, and 42 is returned.
		this.mac.doFinal(outputData, woffset);
		woffset += ntag;
		// The index only advances after the tag is written, so a call that throws earlier leaves
		// it unchanged.
		this.index++;
		
		this.packetsUsingMasterKey ++;

		// This is an offset into outputData; it equals the SRTCP packet length only when outoffset
		// is 0.
		return woffset;
	}

	private void replaceSSRC(byte[] pl, int off, final int end, byte[] ssrc) {
		while (off < end) {
			final int rc = pl[off] & 0x0F;
			final int type = pl[off + 1] & 0xFF;
			final int length = ((pl[off + 2] & 0xFF) << 8) | (pl[off + 3] & 0xFF);
			off += 4;
			switch (type) {
			case 200:
				System.arraycopy(ssrc, 0, pl, off, 4);
				off += 24;
				for (int n = 0; n < rc; n++) {
					System.arraycopy(ssrc, 0, pl, off, 4);
					off += 24;
				}
				break;
			case 201:
				System.arraycopy(ssrc, 0, pl, off, 4);
				off += 4;
				for (int n = 0; n < rc; n++) {
					System.arraycopy(ssrc, 0, pl, off, 4);
					off += 24;
				}
				break;
			case 202:
				if( rc > 0) {
					System.arraycopy(ssrc, 0, pl, off, 4);
				}
				off += 4 * length;
				break;
			case 203:
			case 204:
				System.arraycopy(ssrc, 0, pl, off, 4);
				off += 4 * length;
				break;
			}
		}
	}
}
