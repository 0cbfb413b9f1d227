/*
 * Removes every listed device that equals one in the set, matching by IP and id rather than by
 * identity, then redraws.
 */
package app.sender.ui;

import app.mirror.sdk.model.DeviceModel;

import com.brinetix.sender.DeviceListActivity;

import java.util.HashSet;

/** Takes the devices that fell silent off the list. */
public class DevicesRemovedTask extends RefreshListTask {
    public final HashSet<DeviceModel> removed;

    public DevicesRemovedTask(DeviceListActivity.DiscoveryCallback callback, HashSet<DeviceModel> removed) {
        super(callback.activity);
        this.removed = removed;
    }

    @Override
    public void run() {
        activity.devices.removeAll(removed);
        super.run();
    }
}
