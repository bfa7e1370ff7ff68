/*
 * Builds the activity that the package manager names as this package's launch target and lets the
 * main looper run three seconds so the splash can start its next screen. It then builds that
 * screen from the started intent and prints its name, its pass code action extra and any title or
 * hint text. mApp comes from Hosted.
 */
package com.lanvozo.lockapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * Starts the app as a user does: the launcher activity that the manifest names, with the lock
 * service bound, then the screen it opens after the splash. Run by the README's start command.
 */
public class StartApp extends Hosted {

    @Test
    public void start() throws ClassNotFoundException {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + ", waiting for the splash");
        // Runs only the tasks due within three seconds of looper time. If the splash starts
        // nothing by then, next is null and the build below throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("Opened " + screen.getClass().getSimpleName()
                + " (" + next.getStringExtra(PassCodeActivity.PASS_CODE_ACTION) + ")");
        for (int id : new int[] {R.id.txv_title, R.id.txv_hint}) {
            TextView text = (TextView) screen.findViewById(id);
            // Skipped when the opened screen's layout has no view with that id.
            if (text != null) {
                System.out.println("  shows: " + text.getText());
            }
        }
    }
}
