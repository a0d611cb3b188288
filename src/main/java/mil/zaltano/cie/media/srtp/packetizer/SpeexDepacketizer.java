/*
 * Decodes one Speex RTP packet per process call into 8 kHz mono 16-bit signed little-endian PCM.
 * Each call feeds the payload to a single long-lived SpeexDecoder and converts the returned
 * samples to bytes in a fresh array that becomes the output buffer. It then passes the same
 * samples to SpeexPacketizer.addLastPlayBuffer.
 */
package mil.zaltano.cie.media.srtp.packetizer;

import com.sun.media.codec.audio.AudioCodec;

import java.io.StreamCorruptedException;
import java.nio.BufferUnderflowException;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

import mil.zaltano.cie.media.srtp.Logging;

import org.xiph.speex.SpeexDecoder;

public class SpeexDepacketizer extends AudioCodec {

	public static final AudioFormat LINEAR_FORMAT = new AudioFormat(AudioFormat.LINEAR, 8000d, 16, 1, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);

	private SpeexDecoder decoder;

	public SpeexDepacketizer() {
		super();
		inputFormats = new Format[] { SpeexFormat.SPEEX_RTP_FORMAT };
		decoder = new SpeexDecoder();
		// Mode 0, 8000 Hz and one channel, matching LINEAR_FORMAT; this one decoder keeps its
		// state across packets.
		decoder.init( 0, 8000, 1, false );
	}

	@Override
	public Format[] getSupportedOutputFormats(Format f) {
		return new Format[] { LINEAR_FORMAT };
	}

	public int process(Buffer in, Buffer out) {
		int retval = BUFFER_PROCESSED_OK;

		// get the data
		byte[] inData = (byte[])in.getData();
		int inOffset = in.getOffset();
		int inLength = in.getLength();

		// run decoding at maximum priority
		Thread.currentThread().setPriority( Thread.MAX_PRIORITY );

		// decode the frame
		try {
			try {
				decoder.processData(inData, inOffset, inLength);
				decoder.processData(false);
			} catch(BufferUnderflowException e) {
				Logging.LOG.error("Audio decode buffer underflow");
			}

			int decodedSize = decoder.getProcessedDataByteSize();
			short[] decodedData = new short[decodedSize / 2];

				decoder.getProcessedData(decodedData, 0);

			// convert to little-endian 16-bit samples
			byte[] data = new byte[decodedSize];
			for( int i = 0; i < (decodedData.length); i++ ) {
				// Low byte first, so sample 0x1234 becomes bytes 0x34 then 0x12.
				data[( i << 1 )] = (byte)( decodedData[i] & 0x00ff );
				data[( i << 1 ) + 1] = (byte)( ( decodedData[i] >> 8 ) & 0x00ff );
			}

			// set the output
			out.setData(data);
			out.setOffset(0);
			out.setLength(decodedSize);

			SpeexPacketizer.addLastPlayBuffer(decodedData);
		} catch(StreamCorruptedException e) {
			Logging.LOG.error("Audio decode buffer underflow", e);
			retval = BUFFER_PROCESSED_FAILED;
		}

		return retval;
	}

	public String getName() {
		return "Speex Depacketizer";
	}
}
