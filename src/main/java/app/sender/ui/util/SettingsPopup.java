/*
 * Inflates the popup's entry and shows it as a drop-down under the anchor. Tapping the entry
 * closes the popup and opens AboutActivity.
 */
package app.sender.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinetix.sender.AboutActivity;
import com.example.WIFPTV.R;

/** The setting button's popup: its one entry opens About. */
public class SettingsPopup {
    private static final SettingsPopup instance = new SettingsPopup();

    public static SettingsPopup getInstance() {
        return instance;
    }

    public void show(View anchor, Activity activity) {
        TextView aboutEntry = (TextView) View.inflate(activity, R.layout.popup_settings, null);
        // Each call builds a new popup, and no reference to it is kept beyond the click listener.
        // The true makes it focusable, so it takes key presses such as back.
        PopupWindow popup = new PopupWindow(aboutEntry, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        aboutEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed first so it isn't left attached to this activity's window
                // after About opens.
                popup.dismiss();
                activity.startActivity(new Intent(activity, AboutActivity.class));
            }
        });
        popup.showAsDropDown(anchor);
    }
}
