/*
 * Scales each channel by 1 - alpha/255: alpha 0 keeps the colour as it is, 255 gives black, and 51
 * turns red 200 into 160.
 */
package app.view.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.WindowManager;

public class StatusBarUtil {
    /** Colours the status bar, darkened by alpha / 255. */
    public static void setColor(Activity activity, int color, int alpha) {
        float kept = 1 - alpha / 255f;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.rgb((int) (Color.red(color) * kept), (int) (Color.green(color) * kept), (int) (Color.blue(color) * kept)));
    }
}
