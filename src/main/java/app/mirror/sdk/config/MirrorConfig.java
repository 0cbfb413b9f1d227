/*
 * Static settings and listener lists shared by the session, the scanner and the screens. init
 * fills the settings from the loaded properties and should run before any session reads them.
 */
package app.mirror.sdk.config;

import app.core.cast.config.AppConfig;
import app.mirror.sdk.listener.DiscoveryListener;
import app.mirror.sdk.listener.MirrorListener;
import app.mirror.sdk.model.DeviceModel;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class MirrorConfig {
    /** The scheme of the links that connect to a receiver. */
    public static String scheme;
    /** The hardware encoder, or the software one when false. */
    public static boolean hardwareCodec = true;
    /** The device of the current session; null forces the next startMirror to connect anew. */
    public static DeviceModel lastTarget;
    // Called from the session's and the scanner's threads while activities add and clear them.
    public static final List<MirrorListener> mirrorListeners = new CopyOnWriteArrayList<>();
    public static final List<DiscoveryListener> discoveryListeners = new CopyOnWriteArrayList<>();
    public static final List<Activity> activities = new ArrayList<>();

    /**
     * A missing key gives null for scheme and connectInfo and false for both flags. So init
     * without a hardwareCodec key turns that field's default of true into false.
     */
    public static void init(Properties properties) {
        scheme = properties.getProperty("scheme");
        hardwareCodec = Boolean.parseBoolean(properties.getProperty("hardwareCodec"));
        AppConfig.fecEnabled = Boolean.parseBoolean(properties.getProperty("fecEnabled"));
        AppConfig.connectInfo = properties.getProperty("connectInfo");
    }
}
