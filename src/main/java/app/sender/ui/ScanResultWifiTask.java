/*
 * Adds no behaviour of its own to WifiSetupTask.
 */
package app.sender.ui;

import com.brinetix.sender.DeviceListActivity;

/** Turns Wi-Fi on, as WifiSetupTask does. */
public class ScanResultWifiTask extends WifiSetupTask {
    public ScanResultWifiTask(DeviceListActivity activity) {
        super(activity);
    }
}
