package app.core.cast.config;

/**
 * What the control session sends about this sender, set by MirrorConfig.init from config.properties.
 */
public class AppConfig {
    /** Asks the receiver for FEC-packed video in the handshake. */
    public static boolean fecEnabled = false;
    /** Sent in the connect frame after the device name, at most 30 bytes. */
    public static String connectInfo;
}
