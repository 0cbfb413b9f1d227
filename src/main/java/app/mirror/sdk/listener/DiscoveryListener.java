/*
 * startScan calls onDevicesRemoved and then onDevicesFound each time; the listen thread calls
 * onDeviceFound, onListChanged and onDiscoveryError.
 */
package app.mirror.sdk.listener;

import app.mirror.sdk.model.DeviceModel;

import java.util.HashSet;

/** Called from the scanner's threads. */
public interface DiscoveryListener {
    void onDevicesFound(HashSet<DeviceModel> devices);

    void onDevicesRemoved(HashSet<DeviceModel> devices);

    void onDeviceFound(DeviceModel device);

    void onDiscoveryError(String msg);

    /** A known device has changed its name. */
    void onListChanged();
}
