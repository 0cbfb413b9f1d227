/*
 * Drives the app's sender screens under Robolectric against one Receiver that runs in the same
 * JVM, and checks the lines that receiver prints. startReceiver sends System.out into a shared
 * buffer before the receiver starts, so every printed line is captured. Each test starts
 * DeviceListActivity through Screens.start, scans, taps the single listed receiver and answers the
 * prompt, then waits with Screens.until on MirrorManager state or on printed text. The buffer and
 * the receiver live for the whole class and the buffer is never cleared, so the checks search all
 * output so far, and stop counts are compared with a snapshot taken earlier.
 */
package com.brinetix.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.mirror.sdk.config.MirrorConfig;
import app.mirror.sdk.core.MirrorManager;
import app.receiver.Receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.example.WIFPTV.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sessions against the receiver stand-in on 127.0.0.1, whose printed lines tell what it got. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Holds the output of every test run so far, so printed() can match a line left by an earlier
     * test.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static Receiver receiver;

    @BeforeClass
    public static void startReceiver() throws Exception {
        // Autoflush is on, so each println reaches the buffer at once and a waiting condition can
        // see it.
        System.setOut(new PrintStream(printed, true));
        // "Test TV" is the name the mirroring screen must show in the first test.
        receiver = new Receiver("Test TV", "tv9");
        receiver.start();
    }

    private static boolean printed(String text) {
        return printed.toString().contains(text);
    }

    private static int stops() {
        // Counts the pieces between "command 0x19" markers. println puts a newline after each
        // marker, so split drops no trailing empty piece: with no stop printed this gives 1, and
        // after one stop it gives 2. Callers only compare two results, so the extra 1 cancels out.
        return printed.toString().split("command 0x19").length;
    }

    /** The prompt, once the listed receiver's row is tapped and the receiver is ready. */
    private static AlertDialog prompt(DeviceListActivity activity) throws Exception {
        // The scan has to list exactly one device, so no other receiver may announce during these
        // tests.
        activity.findViewById(R.id.bn_scan_id).performClick();
        Screens.until(() -> activity.devices.size() == 1);
        activity.deviceAdapter.getView(0, null, activity.deviceList).performClick();
        // A dialog that was shown earlier and then dismissed is not showing, so the isShowing
        // check keeps it from ending the wait.
        Screens.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** On through the prompt's Start to the mirroring screen. */
    private static Intent mirror(DeviceListActivity activity) throws Exception {
        prompt(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.until(() -> MirrorManager.getInstance().isMirroring());
        // Robolectric only records the activities that are started, so the caller launches the
        // returned EshowActivity intent itself.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mirrorsToTheTappedReceiverUntilItsScreenStops() throws Exception {
        DeviceListActivity activity = Screens.start(new Intent(Intent.ACTION_MAIN)).get();
        Intent started = mirror(activity);
        // The receiver prints a "video: " line only in a second in which datagrams arrived.
        Screens.until(() -> printed("video: "));
        assertTrue(printed("command 0x30: 1280x720, name android-"));
        assertTrue(printed("info WIFPTV sender"));
        assertTrue(printed("command 0x18"));
        // The handshake line prints an ssrc before any video line does, so the first two matches
        // are compared to check that the video carries the ssrc from the handshake reply.
        Matcher ssrc = Pattern.compile("ssrc (\\w+)").matcher(printed.toString());
        assertTrue(ssrc.find());
        String handshakeSsrc = ssrc.group(1);
        assertTrue(ssrc.find());
        assertEquals(handshakeSsrc, ssrc.group(1));
        // "fec units" appears only if the sender's handshake had 0xFE at byte 24.
        assertTrue(printed("fec units"));

        EshowActivity screen = Robolectric.buildActivity(EshowActivity.class, started).setup().get();
        assertEquals("Test TV", ((TextView) screen.findViewById(R.id.tv_device_name)).getText().toString());
        screen.findViewById(R.id.bn_stop_mirror).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(MirrorManager.getInstance().isMirroring());
        Screens.until(() -> printed("command 0x19"));
    }

    @Test
    public void receiversStopEndsTheSessionAndANewLinkStopsItFirst() throws Exception {
        ActivityController<DeviceListActivity> screen = Screens.start(new Intent(Intent.ACTION_MAIN));
        DeviceListActivity activity = screen.get();
        mirror(activity);
        // Sends a 0x19 frame from the receiver to the sender over the open control session.
        receiver.command("stop");
        Screens.until(() -> activity.getString(R.string.mirror_ended).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MirrorManager.getInstance().isMirroring());

        mirror(activity);
        int stops = stops();
        // The link is handled while mirroring is on. The assert that follows has no wait, so the
        // session has to end while newIntent runs.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wifptv://connect?u=")));
        assertFalse(MirrorManager.getInstance().isMirroring());
        Screens.until(() -> stops() > stops);
    }

    @Test
    public void startWaitsForTheOverlayPermissionAndCancelStops() throws Exception {
        DeviceListActivity activity = Screens.start(new Intent(Intent.ACTION_MAIN)).get();
        // With the overlay app op set to errored, Start has to ask for the permission before it
        // can mirror.
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        prompt(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main thread so that the permission request gets made.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, overlay.requestCode);
        assertFalse(MirrorManager.getInstance().isMirroring());
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        Screens.until(() -> MirrorManager.getInstance().isMirroring());
        int stops = stops();
        MirrorManager.getInstance().stopMirror();
        Screens.until(() -> stops() == stops + 1);

        // Cancel on a new prompt also reaches the receiver as a 0x19, and it leaves no last
        // target.
        prompt(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.until(() -> stops() == stops + 2);
        assertNull(MirrorConfig.lastTarget);
    }
}
