/*
 * Carries RTP or RTCP packets over one UDP socket for a JMF session, acting as both its push
 * source and its output stream. start launches a daemon thread that blocks in receive and fills
 * the shared recvBuf through receivePacket. It then calls the transfer handler, which calls read
 * on that same thread to copy the datagram out. write sends each buffer straight to the fixed
 * remote address and port. close clears the active flag and closes the socket, which unblocks the
 * pending receive and ends the thread.
 */
package mil.zaltano.cie.media.srtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushSourceStream;
import javax.media.protocol.SourceTransferHandler;
import javax.media.rtp.OutputDataStream;

/**
 * UDP RTP transport.
 * 
 * 
 */
public class RTPTransport implements OutputDataStream, PushSourceStream {
    
    /**
     * The receive loop checks this on every iteration, and start checks it so that a second call
     * does not launch another thread.
     */
    boolean active;
    private Thread thread;
    SourceTransferHandler transferHandler;
    /**
     * Shared by the receive thread and read; its contents hold only until the next receive
     * overwrites them, so read must happen inside the transferData callback.
     */
    protected byte[] recvBuf = new byte[2048];
    protected DatagramSocket sock;
    protected InetAddress remoteAddress;
    protected int remotePort;
    /**
     * close sets this to null, which makes read return -1 and stops the loop at its next check.
     */
    protected DatagramPacket receivePacket;
    
    public RTPTransport(DatagramSocket pSock, InetAddress pRemoteAddress,
            int pRemotePort) {
        sock = pSock;
        remoteAddress = pRemoteAddress;
        remotePort = pRemotePort;
        receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
    }
    
    public void close() {
        active = false;
        thread = null;
        if (sock != null) sock.close();
        receivePacket = null;
    }
    
    public boolean endOfStream() {
        return false;
    }
    
    public ContentDescriptor getContentDescriptor() {
        return null;
    }
    
    public long getContentLength() {
        return 0;
    }
    
    public Object getControl(String controlType) {
        return null;
    }
    
    public Object[] getControls() {
        return null;
    }
    
    public int getLocalPort() {
        return sock.getLocalPort();
    }
    
    public int getMinimumTransferSize() {
        return 2048;
    }
    
    /**
     * Copies the whole last datagram into buffer at offset without consulting length, so the
     * caller's buffer must have room for getMinimumTransferSize bytes.
     */
    public int read(byte[] buffer, int offset, int length) {
        DatagramPacket packet = receivePacket;
        if (packet == null) {
            return -1;
        }
        int rlen = packet.getLength();
        System.arraycopy(packet.getData(), packet.getOffset(),
                buffer, offset, rlen);
        return rlen;
    }
    
    /**
     * Must be set before start, because the receive loop calls the handler after every datagram.
     */
    public void setTransferHandler(SourceTransferHandler transferHandler) {
        this.transferHandler = transferHandler;
    }
    
    public void start(final BaseProcessor sendProcessor,
            final BaseProcessor receiveProcessor) {
        if (!active) {
            active = true;
            
            thread = new Thread() {
                
                public void run() {
                    while (active) {
                        DatagramPacket packet = receivePacket;
                        if (packet == null) {
                            break;
                        }
                        try {
                            // Resetting the data also restores the packet length to the full 2048
                            // bytes; without it each receive would be capped at the size of the
                            // previous datagram.
                            packet.setData(recvBuf);
                            sock.receive(packet);
                            transferHandler.transferData(RTPTransport.this);
                        }
                        catch (SocketException sexc) {
                            Logging.LOG.debug("Socket already closed", sexc);
                            active = false;
                        }
                        catch (IOException exc) {
                            Logging.LOG.error("UDP receive", exc);
                        }
                    }
                }
                
            };
            
            // A daemon thread, so an open transport does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
            Logging.LOG.info("Started : Start sending and receiving data.");
        }
    }
    
    /**
     * Returns length when the datagram was handed to the socket and 0 when sending failed.
     */
    public int write(byte[] buffer, int offset, int length) {
        try {
            sock.send(new DatagramPacket(buffer, offset, length,
                    remoteAddress, remotePort));
            Logging.LOG.info("Sock Send: " + sock.getLocalAddress() + ":"
                    + sock.getLocalPort() + ">" + remoteAddress + ":"
                    + remotePort);
            return length;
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
