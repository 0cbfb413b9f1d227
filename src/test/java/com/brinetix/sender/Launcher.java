/*
 * Runs the app in a Robolectric sandbox for a person to watch from the console. Each loop pass
 * advances the main looper 100 ms and sleeps 100 ms, so background threads and posted work stay in
 * step. It then adopts newly started activities, prints new toasts and a changed screen, and tries
 * the step at the head of the list. That step stays at the head until act reports it done. The
 * screen is read from the topmost window, and clicks and typing go to that window too.
 */
package com.brinetix.sender;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The app's start, not a test (the test run leaves it out): DeviceListActivity from the launcher
 * intent, or from -Dlink=URI as a link, with the main looper run in real time for -Dseconds. It
 * prints what the screen shows whenever that changes, starts the app's activities that the app
 * starts, and saves the last screen to target/screen.png. -Dsteps="click X;type Y;..." acts as a
 * person would, each step once X is shown: click the view showing the text X or with the id X
 * (a row, a button, a dialog's button), type Y into the field shown, wait N seconds, qr TEXT
 * returns TEXT from the scanner, once started, as a decoded code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * A stack of activities: the last entry is the current screen, and the first, the device list,
     * is never dropped.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Time the last step finished; a wait N step counts from here.
     */
    private long lastStep = System.currentTimeMillis();
    /**
     * Set once an activity starts something with request code 111. A qr step waits until it is
     * set.
     */
    private Intent scanner;

    @Test
    public void run() throws Exception {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Granted before, as a person who has used the QR code once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activities.add(Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get());
        // The split trims spaces around each ';', so "click Scan ; wait 2" gives "click Scan" and
        // "wait 2". With no steps, the split gives one empty string, which remove("") drops.
        LinkedList<String> steps = new LinkedList<>(Arrays.asList(System.getProperty("steps", "").split(" *; *")));
        steps.remove("");
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "20"));
        String shown = "";
        int toasts = 0;
        while (System.currentTimeMillis() < end) {
            // The looper clock and the real clock move by the same 100 ms, so timers posted by the
            // app fire about when they would on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            followActivities();
            // Comparing the shown count prints each pass's new toast once. Only the latest text is
            // read, so two toasts in one pass print as one.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            String screen = describe();
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
            // peek, then remove only on success: a step that cannot act yet stays first and is
            // tried again on the next pass.
            if (!steps.isEmpty() && act(steps.peek())) {
                System.out.println("step: " + steps.remove());
                lastStep = System.currentTimeMillis();
            }
        }
        // Only the current activity's own window is drawn, not a dialog or popup over it. NATIVE
        // graphics mode is what lets draw produce real pixels.
        View screen = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }

    private Activity current() {
        return activities.get(activities.size() - 1);
    }

    /** Starts what the activities started, when it is the app's, and drops the finished ones. */
    private void followActivities() throws ClassNotFoundException {
        // Iterates over a copy, since starting an activity adds to the list while it is being
        // walked.
        for (Activity activity : new ArrayList<>(activities)) {
            ShadowActivity.IntentForResult started;
            // Drains every start the shadow recorded for this activity. Only a request code of 0
            // or more is printed as "for result".
            while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                System.out.println("started: " + started.intent + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
                if (started.requestCode == 111) {
                    scanner = started.intent;
                }
                // Only explicit intents name a class to build. Implicit ones, such as the Wi-Fi
                // settings action, are only printed.
                if (started.intent.getComponent() != null) {
                    Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
                    activities.add(Robolectric.buildActivity(type, started.intent).setup().get());
                }
            }
        }
        // Finished activities are popped only from the top, and the first one always stays.
        while (activities.size() > 1 && current().isFinishing()) {
            System.out.println("finished: " + activities.remove(activities.size() - 1).getClass().getSimpleName());
        }
    }

    /** The topmost window's view: a popup, a dialog, or the current activity's screen. */
    private View top() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing popup wins over a showing dialog, and either wins over the activity.
        return popup != null && popup.isShowing() ? popup.getContentView()
                : dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    private String describe() {
        StringBuilder out = new StringBuilder("screen: " + current().getClass().getSimpleName()
                + String.format(", status bar #%06X", current().getWindow().getStatusBarColor() & 0xFFFFFF));
        View screen = current().getWindow().getDecorView();
        View top = top();
        texts(screen, out);
        // Reference comparison: the top window is listed separately only when it is not the
        // activity's own decor view.
        if (top != screen) {
            out.append("\n  over it:");
            texts(top, out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // An invisible view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(view instanceof EditText ? "field: " : "").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private boolean act(String step) {
        // Takes everything after the first space. For a step with no space, indexOf gives -1 and
        // the whole step is used.
        String what = step.substring(step.indexOf(' ') + 1);
        if (step.startsWith("wait")) {
            return System.currentTimeMillis() - lastStep >= 1000 * Long.parseLong(what);
        }
        if (step.startsWith("qr")) {
            if (scanner != null) {
                // Delivered to the first activity, the device list, as a decoded result of type 1.
                shadowOf(activities.get(0)).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result_type", 1).putExtra("result_data", what));
            }
            return scanner != null;
        }
        // A type step looks for the first shown field; any other step looks for the view named by
        // the rest of the step.
        View view = find(top(), step.startsWith("type") ? null : what);
        if (view == null) {
            return false;
        }
        if (step.startsWith("type")) {
            ((EditText) view).setText(what);
            return true;
        }
        // Matched text often sits inside a row or button, so the search climbs to the nearest
        // ancestor with a click listener. performClick returns false when no listener runs, and
        // then the step is tried again.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view.performClick();
    }

    /** The first shown view with the text or id name, or with null the first field. */
    private static View find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Ids above 0xFFFFFF come from resources and have entry names. Generated ids and NO_ID
        // fall below it and would make getResourceEntryName throw.
        boolean named = view.getId() > 0xFFFFFF && name != null && name.equals(view.getResources().getResourceEntryName(view.getId()));
        // The text must match exactly, with no trimming or case folding.
        boolean shows = view instanceof TextView && (name == null ? view instanceof EditText : ((TextView) view).getText().toString().equals(name));
        if (named || shows) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
