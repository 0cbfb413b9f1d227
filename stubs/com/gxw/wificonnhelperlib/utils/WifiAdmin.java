// Stand-in for the third-party Wi-Fi helper's WifiAdmin, with the members that DeviceListActivity
// calls; the work is done through WifiManager.
package com.gxw.wificonnhelperlib.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiAdmin {
    public enum WifiCipherType { WIFICIPHER_NOPASS, WIFICIPHER_WPA }

    private final WifiManager wifiManager;

    public WifiAdmin(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The SSID of the network the device is on, unquoted. */
    public String getSsid(Context context) {
        return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }

    /** The saved configuration of ssid, or null. */
    public WifiConfiguration getSavedConfiguration(String ssid) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration configuration : configurations) {
            if (("\"" + ssid + "\"").equals(configuration.SSID)) {
                return configuration;
            }
        }
        return null;
    }

    /** A new configuration for ssid: WPA with the password, or open. */
    public WifiConfiguration createConfiguration(String ssid, String password, WifiCipherType type) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        if (type == WifiCipherType.WIFICIPHER_WPA) {
            configuration.preSharedKey = "\"" + password + "\"";
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return configuration;
    }
}
