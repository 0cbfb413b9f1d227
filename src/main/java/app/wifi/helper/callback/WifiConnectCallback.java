/*
 * Every report carries the SSID and password tried, and a failure also gives a network id.
 */
package app.wifi.helper.callback;

/** What the Wi-Fi helper reports while it joins a network. */
public interface WifiConnectCallback {
    void onConnecting(String ssid, String password);

    void onConnected(String ssid, String password);

    void onConnectFailed(String ssid, String password, int networkId);
}
