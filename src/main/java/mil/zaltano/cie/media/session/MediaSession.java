/*
 * Sets up a two-way voice session. A capture processor encodes microphone audio to the Speex RTP
 * format, an RTPManager sends it through an SRTPConnector over a caller-supplied pair of UDP
 * sockets, and an RTPEventHandler plays the streams that arrive. Callers get the sockets from
 * getLocalPorts and, if crypto is wanted, key and salt from generateMasterKey; they then call
 * createInstance and start. close releases the send stream, the processor, the RTP manager and the
 * remote players, in that order. The microphone flag and the random generator are static, so every
 * session shares them.
 */
package mil.zaltano.cie.media.session;

import java.awt.Component;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerAdapter;
import javax.media.ControllerEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoProcessorException;
import javax.media.NotConfiguredError;
import javax.media.NotRealizedError;
import javax.media.PlugInManager;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.control.TrackControl;
import javax.media.format.UnsupportedFormatException;
import javax.media.protocol.ContentDescriptor;
import javax.media.rtp.GlobalReceptionStats;
import javax.media.rtp.GlobalTransmissionStats;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.rtcp.SourceDescription;

import mil.zaltano.cie.media.srtp.Logging;
import mil.zaltano.cie.media.srtp.SRTPConnector;
import mil.zaltano.cie.media.srtp.SRTPEngine;
import mil.zaltano.cie.media.srtp.packetizer.SpeexDepacketizer;
import mil.zaltano.cie.media.srtp.packetizer.SpeexFormat;

public final class MediaSession
{
  private static final String SPEEX_PACKETIZER = "mil.zaltano.cie.media.srtp.packetizer.SpeexPacketizer";
  private static final String SPEEX_DEPACKETIZER = "mil.zaltano.cie.media.srtp.packetizer.SpeexDepacketizer";
  /**
   * Dynamic RTP payload type for Speex. Both peers must use the same number.
   */
  private static final int SPEEX_PAYLOAD_ID = 108;
  private static final String SESSION_ALREADY_CLOSED = "MediaSession object already closed.";
  
  /**
   * Shared by all instances: written by setMicrophoneOn and start, read through isMicrophoneOn.
   */
  private static boolean microphoneOn;
  /**
   * Created on the first generateMasterKey call and reused by every later call.
   */
  private static SecureRandom rng;
  
  /**
   * Runs once when the class loads, before any session can be built. The packetizer converts the
   * linear format to the Speex RTP format and the depacketizer does the reverse, so the two
   * registrations swap the same two format arrays.
   */
  static
  {
    Format[] outputFormat = new Format[] { SpeexFormat.SPEEX_RTP_FORMAT };
    Format[] inputFormat = new Format[] { SpeexDepacketizer.LINEAR_FORMAT };
    
    // Success needs both addPlugIn calls to return true, and the && skips the second registration
    // when the first fails.
    if ((PlugInManager.addPlugIn("mil.zaltano.cie.media.srtp.packetizer.SpeexPacketizer", 
                                 inputFormat, outputFormat, PlugInManager.CODEC))
        && (PlugInManager.addPlugIn("mil.zaltano.cie.media.srtp.packetizer.SpeexDepacketizer", 
                                    outputFormat, inputFormat, PlugInManager.CODEC))) {
      System.out.println("Registered codec classes " + 
                         "mil.zaltano.cie.media.srtp.packetizer.SpeexPacketizer" + 
                         " and " + "mil.zaltano.cie.media.srtp.packetizer.SpeexDepacketizer");
    } else {
      // A failed registration is only printed on standard output and nothing is thrown.
      System.out.println("Cannot register codec classes " + 
                         "mil.zaltano.cie.media.srtp.packetizer.SpeexPacketizer" + 
                         " and " + "mil.zaltano.cie.media.srtp.packetizer.SpeexDepacketizer");
    }
  }
  
  /**
   * Factory over the private constructor. localPorts must be the two-socket array from
   * getLocalPorts. masterKey and masterSalt reach the SRTP engine only when enableCrypto is true.
   */
  public static MediaSession createInstance(String remoteAddress, int remoteRtpPort, 
                                            DatagramSocket[] localPorts, int quality, 
                                            boolean enableCrypto, byte[] masterKey, byte[] masterSalt)
    throws NoProcessorException, UnsupportedFormatException, IOException, 
           GeneralSecurityException
  {
    return new MediaSession(remoteAddress, remoteRtpPort, 
                            localPorts, 
                            quality, 
                            enableCrypto, masterKey, masterSalt);
  }
  
  /**
   * Returns fresh bytes from the shared SHA1PRNG generator: 14 bytes when saltOnly is true (for a
   * master salt), otherwise 16 bytes (for a master key).
   */
  public static byte[] generateMasterKey(boolean saltOnly)
    throws NoSuchAlgorithmException
  {
    if (rng == null) {
      rng = SecureRandom.getInstance("SHA1PRNG");
    }
    byte[] byteArray = new byte[saltOnly ? 14 : 16];
    rng.nextBytes(byteArray);
    return byteArray;
  }
  
  /**
   * Binds two adjacent UDP sockets, RTP on localPort and RTCP on localPort + 1, to the given
   * address, or to any local address when it is null. For example, if 5000/5001 is busy the next
   * try is 5002/5003. When the loop ends after failed attempts, the last BindException is
   * rethrown.
   */
  public static DatagramSocket[] getLocalPorts(InetAddress localAddress, int localPort)
    throws SocketException
  {
    DatagramSocket[] ports = new DatagramSocket[2];
    SocketException ex = null;
    while (localPort < 65535)
    {
      try
      {
        if (localAddress == null)
        {
          ports[0] = new DatagramSocket(localPort);
          ports[1] = new DatagramSocket(localPort + 1);
        }
        else
        {
          ports[0] = new DatagramSocket(localPort, localAddress);
          ports[1] = new DatagramSocket(localPort + 1, localAddress);
        }
        return ports;
      }
      catch (SocketException e)
      {
        // If the first socket bound but the second failed, the first one is closed here before the
        // next pair is tried.
        if (ports[0] != null) {
          ports[0].close();
        }
        ex = e;
        // Only a port-in-use error is retried; any other SocketException leaves the method at
        // once.
        if (!(e instanceof BindException)) {
          throw e;
        }
        // port pair in use: try the next RTP/RTCP pair
        localPort += 2;
      }
    }
    throw ex;
  }
  
  public static boolean isMicrophoneOn()
  {
    return microphoneOn;
  }
  
  /**
   * Sets the Speex quality through the same static SpeexFormat setter the constructor calls with
   * its quality argument.
   */
  public static void setQuality(int quality)
  {
    SpeexFormat.setQuality(quality);
  }
  
  /**
   * Builds the capture chain in order: create the processor, configure it, set raw output with one
   * Speex track, realize it, then create the RTP transport and the send stream. The listed
   * failures, and a device that is not configured or realized in time, close the partly built
   * session before they are thrown.
   */
  private MediaSession(String remoteAddress, int remoteRtpPort, DatagramSocket[] localPorts, 
                       int quality, boolean enableCrypto, byte[] masterKey, byte[] masterSalt)
    throws NoProcessorException, IOException, GeneralSecurityException, 
           UnsupportedFormatException
  {
    // Accepts only a two-element array with both sockets present, which is what getLocalPorts
    // returns.
    if ((localPorts == null) || (localPorts.length != 2) || 
      (localPorts[0] == null) || (localPorts[1] == null)) {
      throw new IllegalArgumentException("To create MediaSession, parameter 'localPorts' cannot be null. Call getLocalPorts() first.");
    }
    // Quality is applied first, before any track is set to the Speex format.
    SpeexFormat.setQuality(quality);
    // Holds a NoProcessorException caught by the outer try, so it can be logged, closed and
    // rethrown after the try block.
    NoProcessorException ex;
    try
    {
      try
      {
        // Tries a fixed capture locator first. If JMF cannot build a processor for it, the code
        // falls back to the first capture device that supports the linear format.
        this.captureProcessor = Manager.createProcessor(new MediaLocator("dsound://"));
      }
      catch (NoProcessorException e)
      {
        Vector deviceList = CaptureDeviceManager.getDeviceList(SpeexDepacketizer.LINEAR_FORMAT);
        // With no device at all, this exception reaches the outer catch, which closes the session
        // and rethrows it.
        if (deviceList.isEmpty()) {
          throw new NoProcessorException("No microphone device available or JMF not installed.");
        }
        CaptureDeviceInfo di = (CaptureDeviceInfo)deviceList.elementAt(0);
        Logging.LOG.info("Capture devices: " + deviceList.size() + " Use: " + di.getLocator());
        this.captureProcessor = 
          Manager.createProcessor(di.getLocator());
      }
      // The processor is the event source and the object the constructor waits on, so notifying
      // the source wakes the waits below.
      this.captureProcessor.addControllerListener(new ControllerAdapter()
      {
        public void configureComplete(ConfigureCompleteEvent event)
        {
          Logging.LOG.info("configureComplete");
          resume(event);
        }
        
        public void realizeComplete(RealizeCompleteEvent event)
        {
          Logging.LOG.info("realizeComplete");
          resume(event);
        }
        
        private void resume(ControllerEvent event)
        {
          Object obj = event.getSource();
          // notify() needs the monitor of the same object the waiting thread holds, here the
          // processor.
          synchronized (obj)
          {
            obj.notify();
          }
        }
      });
      this.captureProcessor.configure();
      // Waits up to about 10 seconds in total for Processor.Configured. An interrupt
      // is logged and the wait continues.
      long t = System.currentTimeMillis();
      synchronized (this.captureProcessor)
      {
        // The state is checked again after every wake-up, because a wait can end early, by a
        // notify or an interrupt, before the processor has reached the state.
        while ((this.captureProcessor.getState() != Processor.Configured) && 
          (System.currentTimeMillis() - t <= 10000L)) {
          try
          {
            this.captureProcessor.wait(10000L);
          }
          catch (InterruptedException e)
          {
            Logging.LOG.info("Wait() interrupted.");
          }
        }
      }
      // Checked once the lock is released, as close() waits for the processor's own thread.
      if (this.captureProcessor.getState() != Processor.Configured) {
        // A RuntimeException is not handled by the catch clauses below, so close is called here
        // before throwing.
        close();
        throw new RuntimeException("Cannot configure capture device");
      }
      // The raw content descriptor has the processor output the encoded tracks themselves, which
      // the RTP manager can send, instead of a multiplexed file format.
      this.captureProcessor.setContentDescriptor(
        new ContentDescriptor("raw"));
      // Only the first track that accepts the Speex RTP format is enabled, and every other track
      // is disabled. For tracks A, B, C where A rejects the format (setFormat returns null) and B
      // accepts it, A is disabled, B enabled, and C disabled without being tried.
      TrackControl[] trackControls = this.captureProcessor.getTrackControls();
      boolean formatSet = false;
      int i = 0;
      for (int n = trackControls.length; i < n; i++) {
        if (formatSet == false)
        {
          Format f = trackControls[i].setFormat(
            SpeexFormat.SPEEX_RTP_FORMAT);
          if (f == null)
          {
            trackControls[i].setEnabled(false);
            Logging.LOG.info("Track: " + trackControls[i].isEnabled());
          }
          else
          {
            trackControls[i].setEnabled(true);
            Logging.LOG.info("Track: " + trackControls[i].isEnabled());
            formatSet = true;
          }
        }
        else
        {
          trackControls[i].setEnabled(false);
          Logging.LOG.info("Track: " + trackControls[i].isEnabled());
        }
      }
      if (!formatSet)
      {
        // No track accepted the format. As above, close runs here because the RuntimeException
        // skips the catch clauses.
        close();
        throw new RuntimeException("Microphone" + 
          " cannot be programmed to use Speex");
      }
      // realize() is asynchronous like configure(). Waits up to about 10 seconds for
      // Processor.Realized.
      this.captureProcessor.realize();
      t = System.currentTimeMillis();
      synchronized (this.captureProcessor)
      {
        while ((this.captureProcessor.getState() != Processor.Realized) && 
          (System.currentTimeMillis() - t <= 10000L)) {
          try
          {
            this.captureProcessor.wait(10000L);
          }
          catch (InterruptedException e)
          {
            Logging.LOG.info("Wait() interrupted.");
          }
        }
      }
      // Checked once the lock is released, as close() waits for the processor's own thread.
      if (this.captureProcessor.getState() != Processor.Realized) {
        close();
        throw new RuntimeException("Cannot realize capture device");
      }
      // The remote host is resolved only after the processor is ready. An UnknownHostException
      // closes the session through its own catch.
      InetAddress remoteInetAddress = InetAddress.getByName(remoteAddress);
      // Without crypto, srtpEngine stays null and that null is passed to SRTPConnector. The two
      // algorithm-name getters then throw their already-closed exception.
      if (enableCrypto) {
        this.srtpEngine = new SRTPEngine(masterKey, masterSalt);
      }
      this.srtpConnector = new SRTPConnector(localPorts, remoteInetAddress, 
                                             remoteRtpPort, this.srtpEngine);
      // The connector reports the RTP socket's port; the RTCP port logged is the next one,
      // matching the pair from getLocalPorts.
      int localRtpPort = this.srtpConnector.getLocalPort();
      Logging.LOG.info("Create RTP session at local ports: " + localRtpPort + " " + (localRtpPort + 1));
      this.receiveListener = new RTPEventHandler();
      // The payload mapping and both listeners are registered before initialize hands the manager
      // its transport.
      this.rtpManager = RTPManager.newInstance();
      
      // SPEEX_PAYLOAD_ID must equal the payload type the peer expects.
      this.rtpManager.addFormat(SpeexFormat.SPEEX_RTP_FORMAT, SPEEX_PAYLOAD_ID);
      this.rtpManager.addReceiveStreamListener(this.receiveListener);
      this.rtpManager.addRemoteListener(this.receiveListener);
      this.rtpManager.initialize(this.srtpConnector);
      // Output stream 0 is sent; after the loop above the processor output carries the single
      // enabled Speex track.
      this.sendStream = this.rtpManager.createSendStream(this.captureProcessor.getDataOutput(), 
                                                         0);
      // Success leaves here, skipping the tail that handles ex.
      return;
    }
    catch (NoProcessorException e)
    {
      // Kept and handled after the try, like the other failures: logged, closed and rethrown.
      ex = e;
    }
    catch (NotConfiguredError e)
    {
      // Each of these failures is logged, the partly built session is closed to release the
      // processor and RTP manager, and the same exception is rethrown.
      Logging.LOG.info("E: " + e);
      close();
      throw e;
    }
    catch (UnknownHostException e)
    {
      // Caught before IOException, its superclass, as Java requires for a subclass catch; the
      // handling is the same.
      Logging.LOG.info("E: " + e);
      close();
      throw e;
    }
    catch (NotRealizedError e)
    {
      Logging.LOG.info("E: " + e);
      close();
      throw e;
    }
    catch (IOException e)
    {
      Logging.LOG.info("E: " + e);
      close();
      throw e;
    }
    catch (GeneralSecurityException e)
    {
      Logging.LOG.info("E: " + e);
      close();
      throw e;
    }
    catch (UnsupportedFormatException e)
    {
      Logging.LOG.info("E: " + e);
      close();
      throw e;
    }
    Logging.LOG.info("E: " + ex);
    close();
    throw ex;
  }
  
  private SRTPEngine srtpEngine;
  private SRTPConnector srtpConnector;
  private Processor captureProcessor;
  private RTPEventHandler receiveListener;
  private RTPManager rtpManager;
  private SendStream sendStream;
  /**
   * Releases the send stream, then the capture processor, then the RTP manager, then the remote
   * players. Each of the first three steps logs its own exception so a failure does not stop the
   * later steps. Every field is nulled, so a second call, or a call on a partly built session from
   * the constructor, skips whatever is already null.
   */
  public void close()
  {
    if (this.sendStream != null)
    {
      try
      {
        this.sendStream.stop();
        this.sendStream.close();
      }
      catch (Exception e)
      {
        Logging.LOG.error("Closing media stream", e);
      }
      this.sendStream = null;
    }
    if (this.captureProcessor != null)
    {
      try
      {
        this.captureProcessor.stop();
        this.captureProcessor.deallocate();
        this.captureProcessor.close();
      }
      catch (Exception e)
      {
        Logging.LOG.error("Closing microphone", e);
      }
      this.captureProcessor = null;
    }
    if (this.rtpManager != null)
    {
      try
      {
        this.rtpManager.dispose();
      }
      catch (Exception e)
      {
        Logging.LOG.error("Disposing RTP manager", e);
      }
      this.rtpManager = null;
    }
    // With the engine and connector cleared, the getters that check them report the session as
    // closed, or return -1 in getLocalDataPort.
    this.srtpEngine = null;
    if (this.receiveListener != null)
    {
      this.receiveListener.close();
      this.receiveListener = null;
    }
    this.srtpConnector = null;
    this.receiveListener = null;
  }
  
  /**
   * Throws both after close and for a session built without crypto, since the engine is null in
   * both cases.
   */
  public String getAuthAlgorithmName()
  {
    if (this.srtpEngine == null) {
      throw new RuntimeException("MediaSession object already closed.");
    }
    return this.srtpEngine.getAuthAlgorithmName();
  }
  
  public String getEncryptionAlgorithmName()
  {
    if (this.srtpEngine == null) {
      throw new RuntimeException("MediaSession object already closed.");
    }
    return this.srtpEngine.getEncryptionAlgorithmName();
  }
  
  public GlobalReceptionStats getGlobalReceptionStats()
  {
    return this.rtpManager.getGlobalReceptionStats();
  }
  
  public GlobalTransmissionStats getGlobalTransmissionStats()
  {
    return this.rtpManager.getGlobalTransmissionStats();
  }
  
  /**
   * Returns -1 instead of throwing once close has cleared the connector.
   */
  public int getLocalDataPort()
  {
    if (this.srtpConnector != null) {
      return this.srtpConnector.getLocalPort();
    }
    return -1;
  }
  
  public Component getMicrophoneControlPanelComponent()
  {
    return this.captureProcessor.getControlPanelComponent();
  }
  
  /**
   * The handler returns a new list, so the caller's collection does not change as streams come and
   * go.
   */
  public Collection getRemoteStreamPlayers()
  {
    if (this.receiveListener == null) {
      throw new RuntimeException("MediaSession object already closed.");
    }
    return this.receiveListener.getRemoteStreamPlayers();
  }
  
  public void setListener(MediaSessionListener listener)
  {
    if (this.receiveListener == null) {
      throw new RuntimeException("MediaSession object already closed.");
    }
    this.receiveListener.setListener(listener);
  }
  
  public void setMicrophoneOn(boolean onOff)
  {
    // The static flag is updated before the closed check, so it changes even when the call then
    // throws.
    microphoneOn = onOff;
    if (this.captureProcessor == null) {
      throw new RuntimeException("MediaSession object already closed.");
    }
    if (onOff) {
      this.captureProcessor.start();
    } else {
      this.captureProcessor.stop();
    }
  }
  
  public void setSourceDescription(SourceDescription[] sd)
  {
    if (this.sendStream == null) {
      throw new RuntimeException("MediaSession object already closed.");
    }
    this.sendStream.setSourceDescription(sd);
  }
  
  /**
   * Starts the transport, then the send stream, then the processor. The processor is always
   * started once and, when micIsOn is false, stopped at once, leaving the microphone off. The one
   * processor check covers all three fields because close clears them together.
   */
  public void start(boolean micIsOn)
    throws IOException
  {
    if (this.captureProcessor == null) {
      throw new RuntimeException("MediaSession object already closed.");
    }
    this.srtpConnector.start();
    this.sendStream.start();
    
    this.captureProcessor.start();
    microphoneOn = micIsOn;
    if (!microphoneOn) {
      this.captureProcessor.stop();
    }
  }
}
