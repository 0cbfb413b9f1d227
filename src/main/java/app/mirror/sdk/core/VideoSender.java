/*
 * Wraps each encoded frame from the encoder into RTP datagrams sent on a socket connected to the
 * receiver. Without FEC, onFrame splits the frame itself. With FEC, the frame goes to the packer,
 * and each data unit the packer hands back through onDataUnit goes out as one datagram. All
 * datagrams share one header builder and one sequence counter.
 */
package app.mirror.sdk.core;

import app.capture.ScreenEncoder;

import com.brinetix.fec.FecPacker;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * Sends encoded frames to the receiver's video port as RTP datagrams (payload type 96, 90 kHz clock,
 * the receiver's SSRC): with FEC, one FEC packer unit each; without, a frame in payloads of at most
 * 1400 bytes with the marker bit on its last.
 */
public class VideoSender implements ScreenEncoder.FrameCallback, FecPacker.DataUnitCallback {
    public static final int MAX_PAYLOAD = 1400;
    private final DatagramSocket socket;
    private final int ssrc;
    private final FecPacker packer;
    /**
     * One reused buffer that holds the 12 header bytes plus the largest payload.
     */
    private final byte[] packet = new byte[12 + MAX_PAYLOAD];
    private int sequence;
    private int frameNumber;

    public VideoSender(String host, int port, int ssrc, boolean fec) throws SocketException {
        socket = new DatagramSocket();
        socket.connect(new InetSocketAddress(host, port));
        this.ssrc = ssrc;
        packer = fec ? new FecPacker(8, 2) : null;
        if (fec) {
            FecPacker.setOnDataUnitCallback(this);
        }
    }

    @Override
    public void onFrame(byte[] frame, int size, boolean keyFrame) {
        if (packer != null) {
            packer.nativeFecPackerWriteFrame(frameNumber, frame, size);
        } else {
            // A 3000-byte frame goes out as 1400, 1400 and 200 bytes, with the marker only on the
            // 200. A zero-size frame sends nothing but still advances frameNumber.
            for (int offset = 0; offset < size; offset += MAX_PAYLOAD) {
                int length = Math.min(MAX_PAYLOAD, size - offset);
                send(frame, offset, length, offset + length == size);
            }
        }
        frameNumber++;
    }

    @Override
    public void onDataUnit(byte[] data, int size) {
        send(data, 0, size, false);
    }

    private void send(byte[] payload, int offset, int length, boolean marker) {
        // The header holds version 2, the marker plus type 96, and a 16-bit sequence that wraps
        // after 65535. Then come a timestamp that advances 3000 ticks per frame, which is 1/30 s
        // at 90 kHz, and the SSRC.
        ByteBuffer.wrap(packet).put((byte) 0x80).put((byte) (marker ? 0x80 | 96 : 96)).putShort((short) sequence++)
                .putInt(frameNumber * 3000).putInt(ssrc).put(payload, offset, length);
        try {
            socket.send(new DatagramPacket(packet, 12 + length));
        } catch (IOException e) {
            // A receiver that has gone is noticed by the control session.
        }
    }

    public void close() {
        socket.close();
        if (packer != null) {
            packer.Destroy();
        }
    }
}
