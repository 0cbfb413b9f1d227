// Stand-in for the QR scanner activity (a camera device). The real one, started for result 111, returns
// the extras result_type (1 = decoded) and result_data (the text); with no camera here it returns
// RESULT_CANCELED.
package app.scanner;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
