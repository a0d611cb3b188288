/*
 * Turns 8 kHz 16-bit mono PCM into Speex RTP packets, one packet per framesPerPacket encoded
 * frames. process() cuts the input into encoder-sized frames, carrying any partial frame across
 * calls in leftover, and hands each frame to processAudio, which cancels echo against audio queued
 * by the playback side, runs the preprocessors and feeds the encoder. The static queue, drainCount
 * and echoWaiting are shared between the thread calling addLastPlayBuffer and the thread calling
 * process, which wakes a waiting producer after each call. Packets whose frames were all judged
 * silent are dropped.
 */
package mil.zaltano.cie.media.srtp.packetizer;

import com.sun.media.codec.audio.AudioCodec;

import java.util.LinkedList;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

import mil.zaltano.cie.media.session.MediaSession;
import mil.zaltano.cie.media.srtp.Logging;

import org.xiph.speex.Encoder;
import org.xiph.speex.SpeexEncoder;

public class SpeexPacketizer extends AudioCodec
{
  /**
   * Number of frames with playback data that pass through without echo cancellation before it
   * starts; drainCount counts down from this value.
   */
  private static final int DRAIN_FRAMES = 3;
  private static final Format[] OUTPUT_FORMATS = { SpeexFormat.SPEEX_RTP_FORMAT };
  /**
   * Shared by all instances: DRAIN_FRAMES while echo cancellation is reset, decremented in
   * processAudio, and 0 while echo cancellation is running.
   */
  private static int drainCount = DRAIN_FRAMES;
  /**
   * Queue of played sample buffers (short[]), oldest first; its monitor also guards the
   * wait/notify handshake with process().
   */
  private static LinkedList lastPlayedBufferList = new LinkedList();
  static boolean echoWaiting;

  /**
   * Takes the oldest played buffer off the queue, or returns null when none is queued.
   */
  private static short[] getLastPlayBuffer()
  {
    synchronized (lastPlayedBufferList) {
      if (lastPlayedBufferList.isEmpty()) {
        return null;
      }
      return (short[])lastPlayedBufferList.removeFirst();
    }
  }

  /**
   * Ignored while the microphone is off. While echo cancellation is reset, it first waits on the
   * queue monitor for up to 20 ms or until process() notifies after its next call, so the first
   * played buffers line up with capture.
   */
  static void addLastPlayBuffer(short[] newBuf) {
    if (!MediaSession.isMicrophoneOn()) return;

    if (drainCount == DRAIN_FRAMES) {
      synchronized(lastPlayedBufferList) {
        echoWaiting = true;
        boolean sig = false;
        while (!sig) {
          try {
            // A timeout and a notify both end the wait; only an interrupt repeats it.
            lastPlayedBufferList.wait(20L);
            echoWaiting = false;
            sig = true;
          } catch (InterruptedException e) {
            Logging.LOG.debug("Wait() interrupted.", e);
          }
        }
      }
    }

    synchronized(lastPlayedBufferList) {
      lastPlayedBufferList.add(newBuf);
    }
  }

  private SpeexEncoder encoder = null;

  private int frameSize = 0;

  private int frameSamples = 0;

  /**
   * Frames fed to the encoder since its data was last fetched.
   */
  private int frameCount = 0;

  /**
   * Consecutive frames the VAD judged silent; a packet is emitted only while this is below
   * framesPerPacket.
   */
  private int silentFrames = 0;

  private final float[] floatPCM;

  private Preprocessor preprocessor = null;

  private Preprocessor preprocessorVAD = null;

  private long sequenceNumber = 0L;

  /**
   * Read position in lastPlayBuffer, in samples; advances by one frame per echo-cancelled frame.
   */
  private int lastPlayIndex = 0;
  private short[] lastPlayBuffer = null;
  private MDFEchoCanceller echoCanceller;
  private final float[] noecho;
  private final int[] residue;

  /**
   * Bytes of an incomplete frame held between process() calls; the first leftoverCount are valid.
   */
  private final byte[] leftover;

  private int leftoverCount = 0;
  /**
   * Consecutive frames seen with no playback data, counted up to 50.
   */
  private int noEchoFrames;

  public SpeexPacketizer()
  {
    this.inputFormats = new Format[] { new AudioFormat("LINEAR",
      8000.0D, 
      16, 
      1, 
      AudioFormat.LITTLE_ENDIAN, 
      AudioFormat.SIGNED, 
      2560, 
      100.0F, 
      Format.byteArray) };

    this.encoder = new SpeexEncoder();
    this.encoder.init(0, SpeexFormat.quality, 8000, 1);

    Encoder enc = this.encoder.getEncoder();

    enc.setVbr(true);
    // Variable bit rate and discontinuous transmission, with the VBR quality taken from
    // SpeexFormat.
    enc.setDtx(true);
    enc.setVbrQuality(SpeexFormat.quality);

    this.frameSamples = this.encoder.getFrameSize();
    // Bytes per frame at two per 16-bit sample, e.g. 160 samples give 320 bytes.
    this.frameSize = (this.frameSamples << 1);

    this.floatPCM = new float[this.frameSamples];

    this.preprocessor = new Preprocessor(this.frameSamples, 8000);
    // The second preprocessor is used only for voice activity detection; its result decides
    // whether a frame counts as silent.
    this.preprocessorVAD = new Preprocessor(this.frameSamples, 8000);
    this.preprocessorVAD.setVADEnabled(true);
    this.echoCanceller = new MDFEchoCanceller(this.frameSamples, 8000);
    this.leftover = new byte[this.frameSize];
    this.noecho = new float[this.frameSamples];
    this.residue = new int[this.frameSamples + 1];
  }

  public Format[] getSupportedOutputFormats(Format in)
  {
    return OUTPUT_FORMATS;
  }

  public int process(Buffer inputBuffer, Buffer outputBuffer) {
    // Stays BUFFER_PROCESSED_FAILED if an exception is caught.
    int rc = BUFFER_PROCESSED_FAILED;
    byte[] inData = (byte[])inputBuffer.getData();
    int inOffset = inputBuffer.getOffset();
    int inLength = inputBuffer.getLength();
    try
    {
      byte[] data = null;
      int size = 0;
      if (this.leftoverCount > 0 && inLength < this.frameSize - this.leftoverCount) {
        // Not enough input to complete the partial frame; keep what arrived for the next call.
        System.arraycopy(inData, inOffset, this.leftover, this.leftoverCount, inLength);
        this.leftoverCount += inLength;
        inLength = 0;
      } else if (this.leftoverCount > 0) {
        // Fills the partial frame and encodes it; e.g. with frameSize 320, 100 bytes left over and
        // 500 arriving, 220 complete the frame and the remaining 280 are stored as the new
        // leftover after the loop.
        int leftoverSpace = this.frameSize - this.leftoverCount;
        System.arraycopy(inData, inOffset, this.leftover, this.leftoverCount, leftoverSpace);
        if (processAudio(this.leftover, 0)) {
          this.silentFrames = 0;
        } else {
          this.silentFrames += 1;
        }
        this.frameCount += 1;
        inOffset += leftoverSpace;
        inLength -= leftoverSpace;
        this.leftoverCount = 0;
      }

      int framesPerPacket = SpeexFormat.getFramesPerPacket();

      // True when a whole packet's worth of frames already sits in the encoder.
      boolean doEncode = this.frameCount == framesPerPacket;
      boolean packetReady = false;

      // Encode whole frames; a finished packet is returned before the rest of the input is used.
      while (inLength >= this.frameSize) {
        if (doEncode) {
          this.frameCount = 0;

          size = this.encoder.getProcessedDataByteSize();
          data = new byte[size];
          this.encoder.getProcessedData(data, 0);

          // The break leaves the rest of the input unread; it is reported through
          // INPUT_BUFFER_NOT_CONSUMED with the advanced offset and length, so the caller passes it
          // in again.
          if (this.silentFrames < framesPerPacket) {
            packetReady = true;
            break;
          }
          // A packet of silent frames is dropped.
          this.silentFrames = 0;
          doEncode = false;
        }

        if (processAudio(inData, inOffset)) {
          this.silentFrames = 0;
        } else {
          this.silentFrames += 1;
        }
        this.frameCount += 1;

        doEncode = this.frameCount == framesPerPacket;
        inOffset += this.frameSize;
        inLength -= this.frameSize;
      }

      boolean consumed = false;
      if (!packetReady) {
        // Keep the partial frame for the next call.
        if (inLength > 0) {
          System.arraycopy(inData, inOffset, this.leftover, 0, inLength);
          this.leftoverCount = inLength;
        }
        consumed = true;

        // A packet completed by the last frame of this input is fetched now rather than on the
        // next call.
        if (doEncode) {
          this.frameCount = 0;

          size = this.encoder.getProcessedDataByteSize();
          data = new byte[size];
          this.encoder.getProcessedData(data, 0);

          packetReady = this.silentFrames < framesPerPacket;
        }
      }

      if (!packetReady) {
        rc = OUTPUT_BUFFER_NOT_FILLED;
      } else {
        outputBuffer.setData(data);
        outputBuffer.setOffset(0);
        outputBuffer.setLength(size);
        outputBuffer.setFormat(SpeexFormat.SPEEX_RTP_FORMAT);

        if (consumed) {
          rc = BUFFER_PROCESSED_OK;
        } else {
          rc = INPUT_BUFFER_NOT_CONSUMED;
          inputBuffer.setOffset(inOffset);

          inputBuffer.setLength(inLength);
        }

        // Counts only emitted packets, so the first packet gets sequence number 1.
        this.sequenceNumber += 1L;
        outputBuffer.setSequenceNumber(this.sequenceNumber);
      }
    }
    catch (Throwable e) {
      Logging.LOG.error("SpeexPacketizer ", e);
    }

    // Releases a thread waiting in addLastPlayBuffer, also after a failed call.
    if (echoWaiting) {
      synchronized (lastPlayedBufferList) {
        lastPlayedBufferList.notify();
      }

    }

    // While echo cancellation runs, yields the processor to other threads after each call.
    if (drainCount == 0) {
      Thread.yield();
    }

    return rc;
  }

  /**
   * Encodes one frame read from inputBuffer at offset and returns the VAD result; true resets the
   * silent count in process().
   */
  private boolean processAudio(byte[] inputBuffer, int offset)
  {
    SpeexEncoder.mapPcm16bitLittleEndian2Float(inputBuffer, offset, this.floatPCM, 0, this.frameSamples);

    boolean result = false;
    boolean wasDraining = false;
    float[] input = this.floatPCM;
    int[] echo = null;
    if (this.lastPlayBuffer == null) {
      this.lastPlayBuffer = getLastPlayBuffer();
    }
    if (this.lastPlayBuffer != null) {
      this.noEchoFrames = 0;
      // Frames that have playback data but arrive while draining skip cancellation and leave
      // lastPlayBuffer unread; when the count reaches 0 the canceller is rebuilt after this frame.
      if (drainCount == 0)
      {
        this.echoCanceller.speexEchoCancel(input, this.lastPlayBuffer, this.lastPlayIndex, this.noecho, this.residue);
        this.lastPlayIndex += this.frameSamples;
        // Moves to the next queued buffer once the read position passes the end of this one.
        if (this.lastPlayIndex >= this.lastPlayBuffer.length) {
          this.lastPlayBuffer = getLastPlayBuffer();
          this.lastPlayIndex = 0;
        }
        input = this.noecho;
        echo = this.residue;
      } else {
        drainCount -= 1;
        if (drainCount == 0) {
          wasDraining = true;
        }
      }
    } else {
      // Once 50 frames have passed without playback data, every further such frame resets
      // drainCount, so the next playback drains again before cancelling.
      if (this.noEchoFrames < 50) {
        this.noEchoFrames += 1;
      } else {
        drainCount = DRAIN_FRAMES;
      }
    }
    this.preprocessor.speexPreprocess(input, echo);
    result = this.preprocessorVAD.speexPreprocess(input, null);
    if (wasDraining) this.echoCanceller = new MDFEchoCanceller(this.frameSamples, 8000);

    // The encoder accumulates frames until process() fetches them as one packet with
    // getProcessedData.
    this.encoder.processData(input, this.frameSamples);
    return result;
  }

  public String getName()
  {
    return "Speex Packetizer";
  }
}
