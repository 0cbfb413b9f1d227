/*
 * Shows the about screen with the installed app's version name, tagged when hardware codec use is
 * off, and passes taps on that label to VersionClickListener.
 */
package com.brinetix.sender;

import app.mirror.sdk.config.MirrorConfig;
import app.sender.ui.VersionClickListener;
import app.view.statusbar.StatusBarUtil;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.example.WIFPTV.R;

public class AboutActivity extends FragmentActivity {
    public int counter = 0;
    public Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        TextView versionText = findViewById(R.id.tv_version_text);
        context = this;
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.head_color), 0);
        // getPackageInfo on its own package can throw the checked NameNotFoundException; on any
        // failure the label keeps its layout text.
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // For version name 1.2 the label reads V1.2, or V1.2_sw when
            // MirrorConfig.hardwareCodec is false.
            String displayText = "V"+versionName;
            if (!MirrorConfig.hardwareCodec) {
                displayText += "_sw";
            }
            versionText.setText(displayText);
        } catch (Exception e) {
           e.printStackTrace();
        }
        findViewById(R.id.tv_version_text).setOnClickListener(new VersionClickListener(this));
    }
}
