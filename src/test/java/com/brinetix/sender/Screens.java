/*
 * Helpers shared by the activity tests. start clears the MirrorConfig statics an earlier test left
 * behind and builds a device screen through setup. until polls a condition while advancing the
 * main looper alongside real time.
 */
package com.brinetix.sender;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.mirror.sdk.config.MirrorConfig;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the device screen as a new process would, and runs the main looper in real time. */
final class Screens {
    static ActivityController<DeviceListActivity> start(Intent intent) {
        // What an earlier test's screen and session left in the statics.
        MirrorConfig.mirrorListeners.clear();
        MirrorConfig.discoveryListeners.clear();
        MirrorConfig.lastTarget = null;
        return Robolectric.buildActivity(DeviceListActivity.class, intent).setup();
    }

    static void until(BooleanSupplier shown) throws InterruptedException {
        // Runs at most 200 rounds of 50 ms, about ten seconds. Both clocks move together, so
        // background threads and posted work keep pace.
        for (int i = 0; i < 200 && !shown.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checks once more at the end, so a condition that was never met fails the test.
        assertTrue(shown.getAsBoolean());
    }
}
