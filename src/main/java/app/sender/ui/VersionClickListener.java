/*
 * Counts taps in AboutActivity.counter, flips MirrorConfig.hardwareCodec on the fifth tap and
 * marks the version text to match.
 */
package app.sender.ui;

import app.mirror.sdk.config.MirrorConfig;

import android.view.View;
import android.widget.TextView;

import com.brinetix.sender.AboutActivity;

/** Every fifth tap on the version switches between the hardware and the software codec. */
public class VersionClickListener implements View.OnClickListener {
    public final AboutActivity activity;

    public VersionClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (++activity.counter < 5) {
            return;
        }
        activity.counter = 0;
        MirrorConfig.hardwareCodec = !MirrorConfig.hardwareCodec;
        TextView versionText = (TextView) v;
        // The suffix is stripped before it is added back, so repeated toggles give v or v_sw,
        // never v_sw_sw. The new codec applies from the next encoder start.
        String version = versionText.getText().toString().replace("_sw", "");
        versionText.setText(MirrorConfig.hardwareCodec ? version : version + "_sw");
    }
}
