/*
 * Adds no behaviour of its own to WifiSetupTask.
 */
package app.sender.ui;

import com.brinetix.sender.DeviceListActivity;

/** Turns Wi-Fi on, as WifiSetupTask does. */
public class PermissionWifiTask extends WifiSetupTask {
    public PermissionWifiTask(DeviceListActivity activity) {
        super(activity);
    }
}
