/*
 * Replaces the whole list with the found devices, in the given order, so devices dropped since the
 * last scan disappear; then it redraws.
 */
package app.sender.ui;

import app.mirror.sdk.model.DeviceModel;

import com.brinetix.sender.DeviceListActivity;

import java.util.ArrayList;

/** The list becomes the devices found. */
public class DevicesFoundTask extends RefreshListTask {
    public final ArrayList<DeviceModel> found;

    public DevicesFoundTask(DeviceListActivity.DiscoveryCallback callback, ArrayList<DeviceModel> found) {
        super(callback.activity);
        this.found = found;
    }

    @Override
    public void run() {
        activity.devices.clear();
        activity.devices.addAll(found);
        super.run();
    }
}
