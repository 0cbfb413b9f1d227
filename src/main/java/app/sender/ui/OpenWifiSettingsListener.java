/*
 * A dialog button handler that leaves the dialog alone and starts the system's Wi-Fi settings
 * screen on top of the given activity.
 */
package app.sender.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/** Opens the Wi-Fi settings screen. */
public class OpenWifiSettingsListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public OpenWifiSettingsListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
