/*
 * Enables Wi-Fi through the activity's WifiManager, and skips the call when Wi-Fi is already
 * reported on.
 */
package app.sender.ui;

import com.brinetix.sender.DeviceListActivity;

/** Turns Wi-Fi on, off the main thread. */
public class WifiSetupTask implements Runnable {
    public final DeviceListActivity activity;

    public WifiSetupTask(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.wifiManager.isWifiEnabled()) {
            activity.wifiManager.setWifiEnabled(true);
        }
    }
}
