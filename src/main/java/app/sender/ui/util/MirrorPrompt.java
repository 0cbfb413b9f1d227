/*
 * Keeps the last dialog, so a new show dismisses it first.
 */
package app.sender.ui.util;

import app.sender.ui.MirrorPromptCallback;

import android.app.AlertDialog;
import android.content.Context;

import com.example.WIFPTV.R;

/** Asks whether to start mirroring to the receiver that is ready; one prompt at a time. */
public class MirrorPrompt {
    private static final MirrorPrompt instance = new MirrorPrompt();
    private AlertDialog dialog;

    public static MirrorPrompt getInstance() {
        return instance;
    }

    public void show(Context context, MirrorPromptCallback callback) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Both buttons share one callback, which tells them apart by which. The dialog is not
        // cancelable, so back or an outside tap can't close it without a choice.
        dialog = new AlertDialog.Builder(context).setTitle(R.string.mirror_prompt).setPositiveButton(R.string.start, callback)
                .setNegativeButton(R.string.cancel, callback).setCancelable(false).create();
        dialog.show();
    }
}
