// Stand-in for the third-party Wi-Fi helper's WifiConnector, with the members that DeviceListActivity
// calls; the work is done through WifiManager.
package com.gxw.wificonnhelperlib.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import app.wifi.helper.callback.WifiConnectCallback;

public class WifiConnector {
    private final WifiManager wifiManager;
    private String ssid;
    private String password;
    private WifiConfiguration configuration;

    public WifiConnector(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public WifiConnector setConfiguration(WifiConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    /** Adds the configuration as a network and joins it. */
    public boolean connect() {
        int networkId = wifiManager.addNetwork(configuration);
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    /** The same for an open network. */
    public boolean connectOpen() {
        return connect();
    }

    /** Joins the saved network and reports WifiManager's answer. */
    public void connect(WifiConnectCallback callback) {
        callback.onConnecting(ssid, password);
        if (wifiManager.enableNetwork(configuration.networkId, true)) {
            callback.onConnected(ssid, password);
        } else {
            callback.onConnectFailed(ssid, password, configuration.networkId);
        }
    }
}
