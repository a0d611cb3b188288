/*
 * Wraps the UDP transport so that read unprotects incoming datagrams through a receive processor
 * and write protects outgoing packets through a send processor before sending them. start stores
 * the processors before the base receive thread begins, so the first read already finds them. On
 * even local ports, write also adds up byte counts and logs bit rates once at least 3000 ms have
 * passed.
 */
package mil.zaltano.cie.media.srtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;

/**
 * SRTP transport.
 * 
 * 
 */
public class SRTPTransport extends RTPTransport {
    
    private BaseProcessor receiveProcessor;
    
    private BaseProcessor sendProcessor;
    
    /**
     * Byte counters for the current statistics interval, reset each time a rate line is logged.
     */
    private long payload;
    
    private long ipudp;
    
    private long srtp;
    
    /**
     * A value of 0 means statistics are on but no packet has been timed yet, and -1 means they are
     * off. Any other value is the start of the current interval in milliseconds.
     */
    private long lastTime;
    
    public SRTPTransport(DatagramSocket aSock, InetAddress remoteAddr,
            int remotePort) {
        super(aSock, remoteAddr, remotePort);
        // For local port 5004 this gives 0, and for 5005 it gives -1.
        lastTime = -(aSock.getLocalPort() % 2);
    }
    
    
    public void close() {
        super.close();
        receiveProcessor = null;
        sendProcessor = null;
    }
    
    /**
     * Runs on the receive thread, decoding straight from recvBuf into the caller's buffer and
     * returning the processor's output length. A failed check or decryption is logged and reported
     * as 0 bytes rather than as end of stream.
     */
    public int read(byte[] buffer, int offset, int length) {
        DatagramPacket packet = receivePacket;
        BaseProcessor processor = receiveProcessor;
        if (packet == null || processor == null) {
            return -1;
        }
        try {
            return processor.process(recvBuf, packet
                    .getOffset(), packet.getLength(), buffer, offset);
        }
        catch (GeneralSecurityException exc) {
            Logging.LOG.debug("SRTP receive", exc);
            return 0;
        }
    }
    
    /**
     * The order matters: the base thread may call read as soon as a datagram arrives, so the
     * processors have to be stored first.
     */
    public void start(BaseProcessor sendProcessor,
            BaseProcessor receiveProcessor) {
        this.receiveProcessor = receiveProcessor;
        this.sendProcessor = sendProcessor;
        super.start(null, null);
    }
    
    /** 
     * Protects the packet, sends it, and periodically logs statistics
     * on the outgoing traffic.
     * 
     * @see mil.zaltano.cie.media.srtp.RTPTransport#write(byte[], int, int)
     */
    public int write(byte[] buffer, int offset, int length) {
        // The output buffer is 100 bytes longer than the input, so protection can add up to that
        // many bytes.
        byte[] sbuf = new byte[length + 100];
        int len;
        try {
            len = sendProcessor.process(buffer, offset, length, sbuf, 0);
        }
        catch (GeneralSecurityException exc) {
            Logging.LOG.debug("SRTP send", exc);
            return 0;
        } catch (NullPointerException npe) {
        	return 0;
        }
        
        
        
        try {
            sock.send(new DatagramPacket(sbuf, 0, len, remoteAddress, remotePort));
            /* Every 3 seconds, print stats on the session.  Display in terms of bps.
               These are measured near the top of the stack, therefore, they will
               be less than the actual traffic because they do not include things like
               ethernet framing sequence numbers, etc.
               Only transports on even local ports keep statistics.
             */
            if (lastTime >= 0) {
               // Worked example: 300 packets of 182 bytes in 3000 ms add 300 × 160 = 48000 payload
               // bytes, which gives 48000 × 8 × 1000 / 3000 = 128000 bps.
               payload += len - 22;
               srtp += 22;
               ipudp += 28;
               long currentTime = System.currentTimeMillis();
               // The first packet only starts the clock, but its bytes still count toward the
               // first interval.
               if (lastTime == 0)
                  lastTime = currentTime;
               else {
                  long duration = currentTime - lastTime;
                  if (duration >= 3000) {
                     lastTime = currentTime;

                     long localPayload = payload * 8 * 1000 / duration;
                     long localIpudp = ipudp * 8 * 1000 / duration;
                     long localSrtp = srtp * 8 * 1000 / duration;
                     payload = 0;
                     srtp = 0;
                     ipudp = 0;
                     Logging.LOG.info("Payload: " + localPayload + " bps + IP/UDP: " + localIpudp + 
                           " bps + S/RTP: " + localSrtp + " bps = " + (localPayload + localIpudp + localSrtp) + 
                           " bps (interval " + duration + " ms)");
                  }
               }
            }
            return len;
        }
        catch (SocketException sexc) {
            Logging.LOG.debug("Socket already closed", sexc);
        }
        catch (IOException exc) {
            Logging.LOG.error("UDP send", exc);
        }
        return 0;
    }
}
