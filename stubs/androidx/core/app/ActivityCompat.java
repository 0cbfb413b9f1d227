// Stand-in for androidx.core's ActivityCompat, whose AAR is not served here: the platform call it wraps.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always calls the platform directly, unlike androidx, which answers by itself below API
        // 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
