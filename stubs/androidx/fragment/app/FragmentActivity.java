// Stand-in for androidx.fragment's FragmentActivity, whose AAR is not served here: the platform Activity.
package androidx.fragment.app;

import android.app.Activity;

/**
 * Unlike androidx's FragmentActivity, this has no getSupportFragmentManager.
 */
public class FragmentActivity extends Activity {
}
