/*
 * Reads the typed address and rejects an empty one with a toast. Otherwise it builds a device from
 * the address and starts a session to it.
 */
package app.sender.ui;

import app.mirror.sdk.core.MirrorManager;
import app.mirror.sdk.model.DeviceModel;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.brinetix.sender.DeviceListActivity;
import com.example.WIFPTV.R;

/** OK in the IP dialog: the typed address is connected to. */
public class IpDialogConfirmListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final EditText ipInput;

    public IpDialogConfirmListener(Context context, EditText ipInput) {
        this.context = context;
        this.ipInput = ipInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String ip = ipInput.getText().toString().trim();
        // Text made only of spaces counts as empty, because it is trimmed first; anything else is
        // passed on unchecked.
        if (ip.isEmpty()) {
            Toast.makeText(context, R.string.ip_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The id is null, so this device equals a scanned one only if that one also has no id.
        DeviceListActivity.connectedDevice = new DeviceModel(ip, null);
        MirrorManager.getInstance().startMirror(DeviceListActivity.connectedDevice, 6);
    }
}
