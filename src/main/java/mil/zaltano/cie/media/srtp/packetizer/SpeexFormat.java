/*
 * Declares the Speex RTP audio format at 8000 Hz mono and holds static, process-wide settings for
 * frames per packet and quality.
 */
package mil.zaltano.cie.media.srtp.packetizer;

import javax.media.format.AudioFormat;

/**
 * Defines the Speex RTP Format
 */
public class SpeexFormat extends AudioFormat {

	private static final long serialVersionUID = 6906205804160929192L;
	public static final AudioFormat SPEEX_RTP_FORMAT = new SpeexFormat("Speex/rtp", 8000d, NOT_SPECIFIED, 1);

	/**
	 * Static and shared by all instances, so changing it alters every format's computed duration.
	 */
	private static int framesPerPacket = 7;
	static int quality = 3;

	public static int getFramesPerPacket() {
		return framesPerPacket;
	}

	public static void setFramesPerPacket(int framesPerPacket) {
		SpeexFormat.framesPerPacket = framesPerPacket;
	}

	public static void  setQuality(int level) {
		quality = level;
	}


	public SpeexFormat(String encoding, double sampleRate, int sampleSizeInBits, int channels) {
		super(encoding, sampleRate, sampleSizeInBits, channels);
	}

	// 20 ms per frame, in nanoseconds
	public long computeDuration(long length) {
		// Ignores length: the duration is framesPerPacket times 20 ms, so the default of 7 gives
		// 140,000,000 ns.
		return framesPerPacket * 20000000;
	}
}
