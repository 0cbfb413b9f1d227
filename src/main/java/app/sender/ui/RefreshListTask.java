/*
 * Tells the adapter its data changed; it should run on the main thread, as adapter changes must.
 */
package app.sender.ui;

import com.brinetix.sender.DeviceListActivity;

/** Redraws the device list; the other list tasks change the list first. */
public class RefreshListTask implements Runnable {
    public final DeviceListActivity activity;

    public RefreshListTask(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.deviceAdapter.notifyDataSetChanged();
    }
}
