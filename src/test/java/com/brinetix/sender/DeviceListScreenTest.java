/*
 * Checks the device list screen's first state and its settings path under Robolectric. With Wi-Fi
 * off, the screen shows an empty list and a dialog whose positive button opens the system Wi-Fi
 * settings. The settings popup leads to AboutActivity, where each fifth tap on the version text
 * switches MirrorConfig.hardwareCodec and the "_sw" suffix.
 */
package com.brinetix.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.mirror.sdk.config.MirrorConfig;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.example.WIFPTV.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListScreenTest {
    @Test
    public void startsWithAnEmptyListAndOffersWifiSettingsWhenWifiIsOff() {
        // Wi-Fi is turned off before the screen is built, so the screen's check at start sees it
        // off.
        RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(false);
        DeviceListActivity activity = Screens.start(new Intent(Intent.ACTION_MAIN)).get();

        assertEquals(activity.getColor(R.color.head_color), activity.getWindow().getStatusBarColor());
        assertEquals(0, activity.deviceList.getCount());
        // The Wi-Fi dialog is the latest one shown. Idling afterwards runs the click's work so the
        // started activity is recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsPopupOpensAboutWhereEveryFifthTapSwitchesTheCodec() {
        DeviceListActivity activity = Screens.start(new Intent(Intent.ACTION_MAIN)).get();
        activity.findViewById(R.id.bn_setting_id).performClick();
        // The popup's content view is clicked as a whole, and that click starts AboutActivity.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        // AboutActivity is built from the very intent the list screen started, as the system would
        // build it.
        TextView version = Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(R.id.tv_version_text);
        assertEquals("V1.0.0", version.getText().toString());

        // Four taps change nothing. The fifth switches to software and the "_sw" suffix, and the
        // tenth switches back.
        for (int tap = 1; tap <= 4; tap++) {
            version.performClick();
        }
        assertEquals("V1.0.0", version.getText().toString());
        assertTrue(MirrorConfig.hardwareCodec);
        version.performClick();
        assertEquals("V1.0.0_sw", version.getText().toString());
        assertFalse(MirrorConfig.hardwareCodec);
        for (int tap = 1; tap <= 5; tap++) {
            version.performClick();
        }
        assertEquals("V1.0.0", version.getText().toString());
    }
}
