/*
 * Reads config.properties from the app's assets into a new Properties. A missing or unreadable
 * file throws IllegalStateException with the IOException as its cause, rather than returning empty
 * settings.
 */
package app.sender.ui.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigLoader {
    /** The app's settings, assets/config.properties. */
    public static Properties load(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("assets/config.properties", e);
        }
        return properties;
    }
}
