/*
 * Checks how TcpClient frames a receiver's replies and how a mirroring session ends. Replies are
 * length-prefixed: feedInput gathers bytes in inBuffer until a whole frame is there, handles it,
 * and keeps the rest. The session test runs MirrorManager against a loopback receiver that accepts
 * the connection and stays quiet. It drives the session with MessageDispatcher messages and reads
 * the RTP video sent to a UDP socket.
 */
package com.brinetix.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.core.cast.message.MessageDispatcher;
import app.mirror.sdk.core.MirrorManager;
import app.mirror.sdk.model.DeviceModel;
import app.tcp.TcpClient;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    private static byte[] handshakeReply(int videoPort) {
        // 17 bytes: a 4-byte length of 13 for what follows, then 0x99, three zero bytes, the video
        // port, 7 and 0xFE. Only the port is read back.
        return ByteBuffer.allocate(17).putInt(13).put((byte) 0x99).put(new byte[3]).putInt(videoPort).putInt(7).put((byte) 0xFE).array();
    }

    @Test
    public void framesAreTakenWholeAcrossAndWithinReadsAndABadLengthCloses() {
        TcpClient client = new TcpClient();
        byte[] reply = handshakeReply(5000);
        // With 10 of the 17 bytes the frame is incomplete, so nothing is handled yet.
        TcpClient.feedInput(client, ByteBuffer.wrap(reply, 0, 10));
        assertFalse(client.connected);
        TcpClient.feedInput(client, ByteBuffer.wrap(reply, 10, 7));
        assertTrue(client.connected);
        assertEquals(5000, client.port);

        // One read of 37 bytes holds two whole replies (17 + 17) and the first 3 bytes of a third.
        // Both replies are handled in order, so the port ends at 5002 and 3 bytes stay buffered.
        ByteBuffer read = ByteBuffer.allocate(37).put(handshakeReply(5001)).put(handshakeReply(5002)).put(reply, 0, 3);
        TcpClient.feedInput(client, read.flip());
        assertEquals(5002, client.port);
        assertEquals(3, client.inBuffer.position());

        // The buffered 3 bytes plus these 14 make the reply whole.
        TcpClient.feedInput(client, ByteBuffer.wrap(reply, 3, 14));
        // The length reads as 0x0000012C, which is 300. It is rejected: the client disconnects and
        // empties its buffer instead of waiting for 300 bytes.
        TcpClient.feedInput(client, ByteBuffer.wrap(new byte[]{0, 0, 1, 0x2C, 0x77}));
        assertFalse(client.connected);
        assertEquals(0, client.inBuffer.position());
    }

    @Test
    public void openingTheSameReceiverAgainKeepsItsConnection() throws Exception {
        ServerSocket receiver = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        TcpClient client = new TcpClient();
        client.open("127.0.0.1", receiver.getLocalPort());
        // The first connection is accepted before the second open to the same address is tried.
        receiver.accept();
        Thread loop = client.thread;
        client.open("127.0.0.1", receiver.getLocalPort());
        // The same thread shows the second open left the running loop in place.
        assertSame(loop, client.thread);
        client.stop();
    }

    @Test
    public void aPhoneWithoutBluetoothSendsTheConnectFrameWithTheBareName() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ByteBuffer frame = ByteBuffer.allocate(256);
        new TcpClient().buildCommand(frame, TcpClient.CMD_CONNECT_TV);
        // In the connect frame the name starts at byte 17; without Bluetooth it is "android-"
        // followed by a NUL.
        assertEquals("android-\0", new String(frame.array(), 17, 9));
    }

    @Test
    public void resetResizesTheFramesAndALostOrSilentReceiverEndsTheSession() throws Exception {
        // Listens on the port the sessions connect to, over loopback.
        ServerSocket silentReceiver = new ServerSocket(48690, 50, InetAddress.getLoopbackAddress());
        DatagramSocket video = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The receive timeout makes nextFrame throw instead of hanging when no video arrives.
        video.setSoTimeout(5000);
        DeviceListActivity activity = Screens.start(new Intent(Intent.ACTION_MAIN)).get();

        Socket session = mirror(silentReceiver, video.getLocalPort());
        // The expected size is width × height / 400: 1280 × 720 / 400 = 2304. After message 32
        // with 7, it is 854 × 480 / 400 = 409920 / 400 = 1024 by integer division.
        Screens.until(() -> nextFrame(video) == 1280 * 720 / 400);
        MessageDispatcher.getInstance().sendMessageDelayed(32, 7, 0L);
        Screens.until(() -> nextFrame(video) == 854 * 480 / 400);
        // Closing the receiver's side must end the session and show the connection_lost toast.
        session.close();
        Screens.until(() -> !MirrorManager.getInstance().isMirroring());
        assertEquals(activity.getString(com.example.WIFPTV.R.string.connection_lost), ShadowToast.getTextOfLatestToast());

        mirror(silentReceiver, video.getLocalPort());
        int toasts = ShadowToast.shownToastCount();
        // After 9 s of silence the session still runs; by 13 s it has ended with exactly one more
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(MirrorManager.getInstance().isMirroring());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(MirrorManager.getInstance().isMirroring());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    /** A session whose receiver takes the connection and says nothing: its messages are sent here. */
    private static Socket mirror(ServerSocket receiver, int videoPort) throws Exception {
        DeviceModel device = new DeviceModel("127.0.0.1", "silent");
        MirrorManager.getInstance().startMirror(device, 6);
        Socket session = receiver.accept();
        // Passes the video port and 0x5EC, which nextFrame checks as the SSRC of every datagram.
        MessageDispatcher.getInstance().sendMessageDelayed(4097, videoPort, 0, 0x5EC, 0L);
        MessageDispatcher.getInstance().sendMessage(8194, null);
        shadowOf(Looper.getMainLooper()).idle();
        MirrorManager.getInstance().startMirror(device, 6);
        MessageDispatcher.getInstance().sendMessage(24, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MirrorManager.getInstance().isMirroring());
        return session;
    }

    /** The size of the next whole frame: plain RTP payloads up to the one with the marker bit. */
    private static int nextFrame(DatagramSocket video) {
        byte[] datagram = new byte[1500];
        int size = 0;
        try {
            DatagramPacket packet = new DatagramPacket(datagram, datagram.length);
            do {
                video.receive(packet);
                ByteBuffer header = ByteBuffer.wrap(datagram);
                // 0x80 is RTP version 2 with no padding, extension or CSRCs, so the header is
                // exactly 12 bytes. Masking off the marker bit leaves the payload type, 96.
                assertEquals(0x80, header.get(0) & 0xFF);
                assertEquals(96, header.get(1) & 0x7F);
                assertEquals(0x5EC, header.getInt(8));
                // Each datagram adds its length minus the 12-byte header, with no unit header,
                // since these payloads are plain.
                size += packet.getLength() - 12;
            } while ((datagram[1] & 0x80) == 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return size;
    }
}
