/*
 * Posts the toast to the main looper, so callers on scanner or session threads can use it. Even
 * when called from the main thread, the toast appears only after the current work.
 */
package app.sender.ui.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    /** A short toast, from any thread. */
    public static void show(String text, Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
