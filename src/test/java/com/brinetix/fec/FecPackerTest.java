/*
 * Checks the packer that splits a frame into numbered data units and adds XOR parity units for
 * each group. Every unit the static callback hands over is collected, and the frame is rebuilt
 * from those units. Each unit starts with an 8-byte header: the value passed to the write call,
 * then group, index, the group's data count, parity count and payload length. A unit carries at
 * most 1016 payload bytes. The last test sends a frame through VideoSender to a loopback socket
 * and checks that each unit travels as the payload of its own RTP datagram.
 */
package com.brinetix.fec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.mirror.sdk.core.VideoSender;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FecPackerTest {
    /**
     * Units from every pack call are appended here in arrival order, so a test that packs twice
     * must clear the list in between.
     */
    private final List<byte[]> units = new ArrayList<>();

    private int pack(FecPacker packer, byte[] frame) {
        // The callback is static, so it is set again before each write. The data is copied because
        // only its first size bytes belong to the unit.
        FecPacker.setOnDataUnitCallback((data, size) -> units.add(Arrays.copyOf(data, size)));
        int written = packer.nativeFecPackerWriteFrame(3, frame, frame.length);
        packer.Destroy();
        return written;
    }

    @Test
    public void dataUnitsCarryTheFrameInOrderAndParityUnitsTheirXor() {
        byte[] frame = new byte[10 * 1016 + 100];
        for (int i = 0; i < frame.length; i++) {
            // Adding i / 1016 makes each unit's bytes differ, so a unit that is out of place, or
            // XORed with the wrong ones, changes the result.
            frame[i] = (byte) (i * 7 + i / 1016);
        }
        // Two groups of d = 8: 8 data and 2 parity units, then the 3 left, the last one short, and 2 parity.
        assertEquals(15, pack(new FecPacker(8, 2), frame));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        List<byte[]> groupData = new ArrayList<>();
        for (byte[] unit : units) {
            ByteBuffer header = ByteBuffer.wrap(unit);
            int group = unit[2];
            int index = unit[3];
            int n = unit[4];
            assertEquals(3, header.getShort(0));
            assertEquals(group == 0 ? 8 : 3, n);
            assertEquals(2, unit[5]);
            assertEquals(unit.length - 8, header.getShort(6));
            byte[] payload = Arrays.copyOfRange(unit, 8, unit.length);
            if (index < n) {
                groupData.add(payload);
                data.writeBytes(payload);
                continue;
            }
            byte[] parity = new byte[1016];
            int longest = 0;
            // Parity unit k (index - n) covers data units k, k+2, k+4 and so on. With n = 3, k = 0
            // covers units 0 and 2 and k = 1 covers only unit 1. The parity is as long as the
            // longest unit it covers, so a short last unit counts as zero-padded.
            for (int i = index - n; i < n; i += 2) {
                longest = Math.max(longest, groupData.get(i).length);
                for (int b = 0; b < groupData.get(i).length; b++) {
                    parity[b] ^= groupData.get(i)[b];
                }
            }
            assertArrayEquals(Arrays.copyOf(parity, longest), payload);
            // With p = 2, the second parity unit (index n + 1) closes the group, so the next
            // group's data starts from an empty list.
            if (index == n + 1) {
                groupData.clear();
            }
        }
        // Joined in arrival order, the data payloads must give back the whole frame: 10 full units
        // and one of 100 bytes.
        assertArrayEquals(frame, data.toByteArray());
    }

    @Test
    public void dAndPAreClampedToTheirRanges() {
        // d 2 becomes 4 and p 9 then 4: a group of 4 data and 4 parity units, then one of 1 and 4.
        assertEquals(13, pack(new FecPacker(2, 9), new byte[5 * 1016]));
        assertEquals(4, units.get(0)[4]);
        assertEquals(4, units.get(0)[5]);
        // The second pack appends to the same list, so the first pack's units are removed before
        // its first unit is read.
        units.clear();
        // d 20 becomes 16 and p 1 becomes 2.
        assertEquals(16 + 2 + 1 + 2, pack(new FecPacker(20, 1), new byte[17 * 1016]));
        assertEquals(16, units.get(0)[4]);
        assertEquals(2, units.get(0)[5]);
    }

    @Test
    public void videoSenderSendsEachUnitAsOneRtpPayloadWhenFecIsOn() throws Exception {
        DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        VideoSender sender = new VideoSender("127.0.0.1", receiver.getLocalPort(), 0x5EC, true);
        byte[] frame = new byte[1500];
        Arrays.fill(frame, (byte) 9);
        sender.onFrame(frame, frame.length, true);
        sender.close();
        // 1100 bytes holds the largest datagram: a 12-byte RTP header, an 8-byte unit header and
        // 1016 payload bytes, 1036 in all.
        byte[] datagram = new byte[1100];
        // The receiver is bound before the sender sends, so the datagrams wait in its buffer even
        // though the sender is already closed. A 1500-byte frame makes four units.
        for (int unit = 0; unit < 4; unit++) {
            DatagramPacket packet = new DatagramPacket(datagram, datagram.length);
            receiver.receive(packet);
            ByteBuffer rtp = ByteBuffer.wrap(datagram);
            // The RTP sequence number at offset 2 counts from 0, and the SSRC at offset 8 is the
            // one given to the sender.
            assertEquals(unit, rtp.getShort(2));
            assertEquals(0x5EC, rtp.getInt(8));
            assertEquals(unit, datagram[12 + 3]);
            // The unit header follows the 12-byte RTP header, so its length field equals the
            // datagram length minus 12 and minus 8.
            assertEquals(packet.getLength() - 20, rtp.getShort(12 + 6));
        }
    }
}
