/*
 * Supplies a JMF RTP session with a data transport and a control transport built on two given UDP
 * sockets. Without an SRTPEngine both are plain RTPTransport objects. With one they are
 * SRTPTransport objects, and these receive the engine's processors when start is called. The data
 * transport uses sockets[0] and the given remote port, and the control transport uses sockets[1]
 * and the port one higher, so for port 5004 control packets go to 5005.
 */
package mil.zaltano.cie.media.srtp;

import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.media.protocol.PushSourceStream;
import javax.media.rtp.OutputDataStream;
import javax.media.rtp.RTPConnector;

/**
 * JMF connector for SRTP.
 * 
 * 
 */
public class SRTPConnector implements RTPConnector {
    
    private int recvBufSize;
    
    private int sendBufSize;
    
    private RTPTransport dataTransport;
    
    private RTPTransport controlTransport;
    
    private SRTPEngine srtpEngine;
    
    /**
     * sockets must hold at least two entries; the engine is kept only so that start can hand its
     * processors to the transports.
     */
    public SRTPConnector(DatagramSocket sockets[], InetAddress ia, int port,
            SRTPEngine srtpEngine) {
        super();
        if (srtpEngine == null) {
            dataTransport = new RTPTransport(sockets[0], ia, port);
            controlTransport = new RTPTransport(sockets[1], ia, port + 1);
        }
        else {
            this.srtpEngine = srtpEngine;
            dataTransport = new SRTPTransport(sockets[0], ia, port);
            controlTransport = new SRTPTransport(sockets[1], ia, port + 1);
        }
    }
    
    /**
     * After this the stream getters return null and getLocalPort can no longer be called.
     */
    public void close() {
        dataTransport.close();
        controlTransport.close();
        dataTransport = null;
        controlTransport = null;
    }
    
    public PushSourceStream getControlInputStream() {
        return controlTransport;
    }
    
    public OutputDataStream getControlOutputStream() {
        return controlTransport;
    }
    
    public PushSourceStream getDataInputStream() {
        return dataTransport;
    }
    
    public OutputDataStream getDataOutputStream() {
        return dataTransport;
    }
    
    public double getRTCPBandwidthFraction() {
        return -1;
    }
    
    public double getRTCPSenderBandwidthFraction() {
        return -1;
    }
    
    public int getReceiveBufferSize() {
        return recvBufSize;
    }
    
    public int getSendBufferSize() {
        return sendBufSize;
    }
    
    public void setReceiveBufferSize(int size) {
        recvBufSize = size;
    }
    
    public void setSendBufferSize(int size) {
        sendBufSize = size;
    }
    
    public int getLocalPort() {
        return dataTransport.getLocalPort();
    }
    
    /**
     * Data traffic gets the SRTP pair and control traffic gets the SRTCP pair; with no engine both
     * transports get nulls, which RTPTransport.start does not dereference.
     */
    public void start() {
        BaseProcessor srtcpReceiveProcessor = null;
        BaseProcessor srtcpSendProcessor = null;
        BaseProcessor srtpReceiveProcessor = null;
        BaseProcessor srtpSendProcessor = null;
        if (srtpEngine != null) {
            srtpSendProcessor = srtpEngine.getSRTPSendProcessor();
            srtpReceiveProcessor = srtpEngine.getSRTPReceiveProcessor();
            srtcpSendProcessor = srtpEngine.getSRTCPSendProcessor();
            srtcpReceiveProcessor = srtpEngine.getSRTCPReceiveProcessor();
        }
        
        dataTransport.start(srtpSendProcessor, srtpReceiveProcessor);
        controlTransport.start(srtcpSendProcessor, srtcpReceiveProcessor);
    }
}
