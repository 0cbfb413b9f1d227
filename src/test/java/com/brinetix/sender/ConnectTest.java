package com.brinetix.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.mirror.sdk.config.MirrorConfig;
import app.mirror.sdk.model.DeviceModel;
import app.sender.ui.util.ParamDecoder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.example.WIFPTV.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The address and name match the ip and dev in every generated parameter, so a target parsed
     * from a code or link equals this model.
     */
    private static final DeviceModel TV = new DeviceModel("127.0.0.3", "tv3");
    private static ServerSocket silentReceiver;
    /**
     * Robolectric shadows this manager: onWifi sets the network it reports, and the tests read
     * back the networks the activity added.
     */
    private final WifiManager wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);

    /** Takes the sessions' connections, so that none is refused and ended while a test runs. */
    @BeforeClass
    public static void listen() throws Exception {
        silentReceiver = new ServerSocket(48690, 50, InetAddress.getByName(TV.ip));
    }

    private static String param(String ssid, String password) {
        // Values are joined without escaping, and decoding still keeps a pkey of "a=b" as one
        // value, as the decoder test checks.
        String text = "ip=127.0.0.3&dev=tv3&ssid=" + ssid + "&pkey=" + password;
        // The URL-safe alphabet matters because ParamDecoder.decode returns null for text
        // containing '+' or '/'.
        return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Intent link(String ssid, String password) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("wifptv://connect?u=" + param(ssid, password)));
    }

    private void onWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs the work posted within that time; connects
        // started by a link wait for this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappedRowConnectsToItsDevice() {
        DeviceListActivity activity = Screens.start(new Intent(Intent.ACTION_MAIN)).get();
        activity.devices.add(TV);
        // The row view is taken straight from the adapter and clicked, which runs the row's own
        // listener without laying out the list.
        activity.deviceAdapter.getView(0, null, activity.deviceList).performClick();
        // assertSame: the row hands over the very DeviceModel held in the list, not a copy.
        assertSame(TV, MirrorConfig.lastTarget);
    }

    @Test
    public void typedIpConnectsAndAnEmptyOneDoesNot() {
        DeviceListActivity activity = Screens.start(new Intent(Intent.ACTION_MAIN)).get();
        AlertDialog dialog = ipDialog(activity, "  ", AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.ip_empty), ShadowToast.getTextOfLatestToast());
        assertNull(MirrorConfig.lastTarget);
        // A blank entry shows the ip_empty toast, still closes the dialog and tries no connection.
        assertFalse(dialog.isShowing());

        assertFalse(ipDialog(activity, "127.0.0.3", AlertDialog.BUTTON_NEGATIVE).isShowing());
        assertNull(MirrorConfig.lastTarget);
        ipDialog(activity, " 127.0.0.3 ", AlertDialog.BUTTON_POSITIVE);
        // The typed text is trimmed and the target is built with a null name. The check relies on
        // DeviceModel equality, not identity.
        assertEquals(new DeviceModel("127.0.0.3", null), MirrorConfig.lastTarget);
    }

    private static AlertDialog ipDialog(DeviceListActivity activity, String typed, int button) {
        activity.findViewById(R.id.iv_ip_enter).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_setting_printer_edit_info_ip)).setText(typed);
        dialog.getButton(button).performClick();
        // Runs what the button click posted, such as the dismiss and the toast, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void qrResultAsksForLocationThenConnectsOnTheSameWifi() {
        onWifi("HomeWifi");
        DeviceListActivity activity = Screens.start(new Intent(Intent.ACTION_MAIN)).get();
        activity.scanFab.performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        // 111 is the scanner's request code; Launcher also watches for it.
        assertEquals(111, scanner.requestCode);

        // Result type 1 with text that is not the Base64 parameter must only show the connect_net
        // toast.
        Intent unreadable = new Intent().putExtra("result_type", 1).putExtra("result_data", "no code!");
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, unreadable);
        assertEquals(activity.getString(R.string.connect_net), ShadowToast.getTextOfLatestToast());

        Intent decoded = new Intent().putExtra("result_type", 1).putExtra("result_data", param("HomeWifi", "secret12"));
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, decoded);
        // With a readable code, the activity first asks for location with request 103 and holds
        // the connect until the answer arrives.
        assertEquals(103, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(MirrorConfig.lastTarget);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // 0 is PackageManager.PERMISSION_GRANTED. The grant on the shadow application makes a
        // later permission check agree with this answer.
        activity.onRequestPermissionsResult(103, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        assertEquals(activity.getString(R.string.connect_wifi), ShadowToast.getTextOfLatestToast());
        // assertEquals, not assertSame: the target is a new DeviceModel built from the code's ip
        // and dev.
        assertEquals(TV, MirrorConfig.lastTarget);
    }

    @Test
    public void linkOnTheSameWifiConnectsOnResume() {
        onWifi("HomeWifi");
        ActivityController<DeviceListActivity> screen = Screens.start(link("HomeWifi", "secret12"));
        // setup alone does not connect. The connect is posted with a delay and runs only once the
        // looper has idled for a second.
        assertNull(MirrorConfig.lastTarget);
        idle(1000);
        assertEquals(TV, MirrorConfig.lastTarget);

        // A link that names no network connects on the current one.
        String ipOnly = Base64.getUrlEncoder().encodeToString("ip=127.0.0.3&dev=tv3".getBytes(StandardCharsets.UTF_8));
        // pause, newIntent and resume replay how a second link reaches a running screen. The
        // target must be null again at that point and set only after the delay.
        screen.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wifptv://connect?u=" + ipOnly))).resume();
        assertNull(MirrorConfig.lastTarget);
        idle(1000);
        assertEquals(TV, MirrorConfig.lastTarget);
    }

    @Test
    public void linkOnAnotherWifiJoinsTheLinkedOneAndConnectsWhenJoined() {
        onWifi("Other");
        ActivityController<DeviceListActivity> screen = Screens.start(link("HomeWifi", "secret12"));
        idle(1000);
        assertNull(MirrorConfig.lastTarget);
        // The activity added the linked network through WifiManager. WifiConfiguration stores the
        // SSID and key in double quotes.
        WifiConfiguration added = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"HomeWifi\"", added.SSID);
        assertEquals("\"secret12\"", added.preSharedKey);
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(added.networkId));
        // After 1 s there is still no target, and by 3 s the connect has run.
        idle(2000);
        assertEquals(TV, MirrorConfig.lastTarget);

        // A new link to an open network.
        screen.pause().newIntent(link("OpenCafe", "")).resume();
        idle(1000);
        assertNull(MirrorConfig.lastTarget);
        // anyMatch, because the HomeWifi entry added before is still configured. An empty pkey
        // must give an open network with key management NONE.
        assertTrue(wifiManager.getConfiguredNetworks().stream().anyMatch(network -> network.SSID.equals("\"OpenCafe\"")
                && network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)));
        idle(2000);
        assertEquals(TV, MirrorConfig.lastTarget);
    }

    @Test
    public void paramDecoderReadsOnlyUrlSafeBase64KeyValues() {
        String decoded = ParamDecoder.decode(param("HomeWifi", "a=b"));
        assertEquals("127.0.0.3", ParamDecoder.getValue(decoded, "ip"));
        assertEquals("a=b", ParamDecoder.getValue(decoded, "pkey"));
        assertNull(ParamDecoder.getValue(decoded, "port"));
        // A null decoded string gives null for every key instead of throwing.
        assertNull(ParamDecoder.getValue(null, "ip"));
        assertNull(ParamDecoder.decode(null));
        // '+' and '/' belong only to the standard Base64 alphabet, so such text is rejected.
        assertNull(ParamDecoder.decode("a+b/"));
        // Valid URL-safe Base64 whose bytes are not UTF-8 text must also decode to null.
        assertNull(ParamDecoder.decode(Base64.getUrlEncoder().encodeToString(new byte[]{(byte) 0xFF, 0x41})));
    }
}
