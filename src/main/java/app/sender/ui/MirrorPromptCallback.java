/*
 * One handler serves both buttons of MirrorPrompt.
 */
package app.sender.ui;

import app.mirror.sdk.core.MirrorManager;

import android.content.DialogInterface;

import com.brinetix.sender.DeviceListActivity;

/** The prompt's buttons: Start mirrors, once the overlay may be drawn; Cancel ends the session. */
public class MirrorPromptCallback implements DialogInterface.OnClickListener {
    public final DeviceListActivity activity;

    public MirrorPromptCallback(DeviceListActivity.MirrorCallback callback) {
        activity = callback.activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than Start, which here is the negative one, stops the session. Without
        // overlay permission only the request is made, and mirroring isn't started.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            MirrorManager.getInstance().stopMirror();
        } else if (activity.hasOverlayPermission(activity)) {
            MirrorManager.getInstance().startMirror(DeviceListActivity.connectedDevice, 6);
        } else {
            activity.requestOverlayPermission();
        }
    }
}
