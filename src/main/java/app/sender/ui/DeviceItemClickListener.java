/*
 * Stores the tapped row's device in DeviceListActivity.connectedDevice, which MirrorPromptCallback
 * later starts mirroring to. It then opens a session at size code 6, which is 1280x720.
 */
package app.sender.ui;

import app.mirror.sdk.core.MirrorManager;
import app.mirror.sdk.model.DeviceModel;

import android.view.View;

import com.brinetix.sender.DeviceListActivity;

/** A tapped row: its device is connected to. */
public class DeviceItemClickListener implements View.OnClickListener {
    public final DeviceListActivity.DeviceAdapter adapter;
    public final int position;

    public DeviceItemClickListener(DeviceListActivity.DeviceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        DeviceListActivity.connectedDevice = (DeviceModel) adapter.getItem(position);
        MirrorManager.getInstance().startMirror(DeviceListActivity.connectedDevice, 6);
    }
}
