package mil.zaltano.cie.media.srtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** RTP packets through two SRTPConnectors (as MediaSession joins them) over loopback UDP, with the wire between them in the test's hands. */
public class SrtpTest {

    private final InetAddress loopback = InetAddress.getLoopbackAddress();

    private DatagramSocket[] sockets() throws Exception {
        return new DatagramSocket[]{new DatagramSocket(0, loopback), new DatagramSocket(0, loopback)};
    }

    private static byte[] rtp(int seq) {
        return ByteBuffer.allocate(52).put((byte) 0x80).put((byte) 108).putShort((short) seq).putInt(160 * seq).putInt(0x1234abcd)
                .put("a speex frame of forty bytes, say so....".getBytes()).array();
    }

    @Test
    public void aProtectedPacketComesBackEqualAndATamperedOrReplayedOneIsRefused() throws Exception {
        byte[] key = new byte[16], salt = new byte[14];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(salt);
        DatagramSocket wire = new DatagramSocket(0, loopback);
        wire.setSoTimeout(5000);
        SRTPConnector sender = new SRTPConnector(sockets(), loopback, wire.getLocalPort(), new SRTPEngine(key, salt));
        DatagramSocket[] in = sockets();
        SRTPConnector receiver = new SRTPConnector(in, loopback, wire.getLocalPort(), new SRTPEngine(key, salt));
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        receiver.getDataInputStream().setTransferHandler(stream -> {
            byte[] buffer = new byte[2048];
            try {
                received.add(Arrays.copyOf(buffer, stream.read(buffer, 0, buffer.length)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        sender.start();
        receiver.start();
        try {
            byte[][] onWire = new byte[71][];
            for (int seq = 1; seq <= 70; seq++) {
                sender.getDataOutputStream().write(rtp(seq), 0, 52);
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                wire.receive(packet);
                onWire[seq] = Arrays.copyOf(packet.getData(), packet.getLength());
            }
            assertEquals(52 + 10, onWire[1].length);
            assertArrayEquals(Arrays.copyOf(rtp(1), 12), Arrays.copyOf(onWire[1], 12));
            assertNotEquals(new String(rtp(1), 12, 40), new String(onWire[1], 12, 40));

            byte[] tampered = onWire[2].clone();
            tampered[20] ^= 1;
            for (byte[] datagram : new byte[][]{onWire[1], onWire[1], tampered, onWire[2]}) {
                wire.send(new DatagramPacket(datagram, datagram.length, loopback, in[0].getLocalPort()));
            }
            assertArrayEquals(rtp(1), received.poll(5, TimeUnit.SECONDS));
            assertEquals("replayed", 0, received.poll(5, TimeUnit.SECONDS).length);
            assertEquals("tampered", 0, received.poll(5, TimeUnit.SECONDS).length);
            assertArrayEquals(rtp(2), received.poll(5, TimeUnit.SECONDS));

            // 67 lost, then one late: 65 is no replay
            for (byte[] datagram : new byte[][]{onWire[70], onWire[65]}) {
                wire.send(new DatagramPacket(datagram, datagram.length, loopback, in[0].getLocalPort()));
            }
            assertArrayEquals(rtp(70), received.poll(5, TimeUnit.SECONDS));
            assertArrayEquals(rtp(65), received.poll(5, TimeUnit.SECONDS));
        } finally {
            sender.close();
            receiver.close();
            wire.close();
        }
    }
}
