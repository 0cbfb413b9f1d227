/*
 * Tells from the active network's info whether the device is on Wi-Fi right now. No active network
 * gives false, and so does a connected mobile or other network.
 */
package app.mirror.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiStatusChecker {
    private static final WifiStatusChecker instance = new WifiStatusChecker();

    public static WifiStatusChecker getInstance() {
        return instance;
    }

    /** Whether the active network is a connected Wi-Fi. */
    public boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
