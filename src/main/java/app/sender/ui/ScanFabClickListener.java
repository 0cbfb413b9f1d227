/*
 * Launches CaptureActivity for a result. The activity's result handling must check the same
 * request code, 111, to pick out the scan.
 */
package app.sender.ui;

import app.scanner.CaptureActivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/** The scan button opens the QR scanner, whose result comes back as request 111. */
public class ScanFabClickListener implements View.OnClickListener {
    public final Activity activity;

    public ScanFabClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class), 111);
    }
}
