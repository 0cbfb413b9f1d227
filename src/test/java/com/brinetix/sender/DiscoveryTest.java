package com.brinetix.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.WIFPTV.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Sends from an ephemeral port over loopback; the row's IP is read from where the datagram
     * came from.
     */
    private final DatagramSocket receiver = new DatagramSocket();

    /**
     * The constructor exists only because the field's DatagramSocket constructor throws
     * SocketException.
     */
    public DiscoveryTest() throws Exception {
    }

    @Test
    public void announcedReceiverIsListedRenamedAndDroppedWhenSilent() throws Exception {
        // Holding port 48689 makes the activity's bind fail, which the first scan must report.
        DatagramSocket taken = new DatagramSocket(48689);
        DeviceListActivity activity = Screens.start(new Intent(Intent.ACTION_MAIN)).get();
        activity.findViewById(R.id.bn_scan_id).performClick();
        assertTrue(activity.scanAnimation.isRunning());
        Screens.until(() -> ShadowToast.showedToast(activity.getString(R.string.wifistatus_text_title))
                && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Discovery on port 48689"));
        // The port is released so the second scan can bind.
        taken.close();

        activity.findViewById(R.id.bn_scan_id).performClick();
        // announce always returns true, so each poll of until sends one more announcement until
        // the row shows the name. A datagram that arrives before the socket is ready is simply
        // sent again.
        Screens.until(() -> announce("dev=tv1&name=Kitchen") && "Kitchen".equals(row(activity, R.id.name_string_id)));
        assertEquals("127.0.0.1", row(activity, R.id.ip_string_id));
        Screens.until(() -> announce("dev=tv1&name=Hall") && "Hall".equals(row(activity, R.id.name_string_id)));
        // The same dev with a new name renames the existing row instead of adding a second one.
        assertEquals(1, activity.devices.size());

        Thread.sleep(500); // the last announcement is taken before the clock moves on
        // The looper clock moves just past five seconds with no further announcement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        assertFalse(activity.scanAnimation.isRunning());
        activity.findViewById(R.id.bn_scan_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The next scan drops the receiver that stayed silent.
        assertEquals(0, activity.devices.size());
    }

    private boolean announce(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try {
            receiver.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 48689));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return true;
    }

    private static String row(DeviceListActivity activity, int id) {
        if (activity.deviceAdapter.getCount() == 0) {
            // Returns null while the list is empty, so until keeps polling instead of failing on
            // row 0.
            return null;
        }
        View row = activity.deviceAdapter.getView(0, null, activity.deviceList);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
