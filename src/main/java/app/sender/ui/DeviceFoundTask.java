/*
 * Appends one device unless an equal one, with the same IP and id, is already listed, then redraws
 * through RefreshListTask.
 */
package app.sender.ui;

import app.mirror.sdk.model.DeviceModel;

import com.brinetix.sender.DeviceListActivity;

/** Lists a device not listed yet. */
public class DeviceFoundTask extends RefreshListTask {
    public final DeviceModel device;

    public DeviceFoundTask(DeviceListActivity.DiscoveryCallback callback, DeviceModel device) {
        super(callback.activity);
        this.device = device;
    }

    @Override
    public void run() {
        if (!activity.devices.contains(device)) {
            activity.devices.add(device);
        }
        super.run();
    }
}
