/*
 * Only dismisses the dialog; no session is opened or ended.
 */
package app.sender.ui;

import android.content.Context;
import android.content.DialogInterface;

/** Cancel in the IP dialog closes it. */
public class IpDialogCancelListener implements DialogInterface.OnClickListener {
    public IpDialogCancelListener(Context context) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
