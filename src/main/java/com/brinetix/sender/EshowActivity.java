/*
 * Shows the name and IP of the DeviceModel passed as the deviceModel extra, and stops the session
 * from one button.
 */
package com.brinetix.sender;

import app.mirror.sdk.core.MirrorManager;
import app.mirror.sdk.model.DeviceModel;
import app.view.statusbar.StatusBarUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.example.WIFPTV.R;

/** The mirroring screen: the receiver mirrored to, and a button that stops. */
public class EshowActivity extends FragmentActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eshow);
        // Alpha 0 leaves head_color undarkened.
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.head_color), 0);
        DeviceModel device = (DeviceModel) getIntent().getSerializableExtra("deviceModel");
        // Without the extra, the two labels keep their layout text.
        if (device != null) {
            ((TextView) findViewById(R.id.tv_device_name)).setText(device.name);
            ((TextView) findViewById(R.id.tv_device_ip)).setText(device.ip);
        }
        findViewById(R.id.bn_stop_mirror).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // stopMirror can block this main thread for up to 200 ms before the screen finishes.
        MirrorManager.getInstance().stopMirror();
        finish();
    }
}
