/*
 * Base class for the Robolectric tests. Before each test it creates a real LockService and makes
 * every bind from the application receive that instance's binder; after each test it ends the
 * service's polling threads. The helpers drive the app the way a user and the system would: they
 * launch the splash and wait out its delay, start activities from intents, click passcode keys,
 * set which processes run in front, install launchable packages, and pump the main looper while
 * background threads work. Subclasses share mApp, mService and mSplash, and launch sets mSplash.
 */
package com.lanvozo.lockapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lanvozo.lockapp.service.LockService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the tests: it creates the real LockService for every bind, installs apps,
 * sets the app in front and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {
    protected Application mApp;
    protected LockService mService;
    protected SplashActivity mSplash;

    @Before
    public void bindLockService() {
        mApp = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate, and this one instance serves every bind the test
        // makes.
        mService = Robolectric.buildService(LockService.class).create().get();
        // onBind(null) supplies the binder that any bindService to this component receives, so the
        // app talks to mService rather than to a fresh instance.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, LockService.class), mService.onBind(null));
    }

    /** A service left running polls on; with no process running its next check throws and ends it. */
    @After
    public void stopPolling() throws InterruptedException {
        List<Thread> polling = serviceThreads();
        for (Thread thread : polling) {
            // The handler is silenced first, so the exception that ends each thread does not reach
            // the default handler and fail the run.
            thread.setUncaughtExceptionHandler((t, e) -> { });
        }
        // The process list is emptied only after the handlers are in place, so no thread can throw
        // while its default handler is still set.
        shadowOf(activityManager()).setProcesses(Collections.emptyList());
        for (Thread thread : polling) {
            // Waits at most 3 s for each thread; a thread still alive after that is left running.
            thread.join(3000);
        }
    }

    /** The threads that LockService started and that still run. */
    static List<Thread> serviceThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matching by prefix catches LockService's nested and anonymous Thread subclasses,
            // such as LockService$1, because their class names begin with the outer name.
            if (thread.getClass().getName().startsWith(LockService.class.getName())) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** Starts the launcher activity and lets its 3 s pass; gives the screen it opens. */
    Intent launch() {
        mSplash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper's clock by 3 s so that the splash's delayed post runs;
        // LaunchTest shows that nothing has started at 2.9 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(mSplash).getNextStartedActivity();
    }

    /** Starts the activity that the intent names, as Android does. */
    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Idles again after setup so that work posted during creation has run before the caller
        // inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks the passcode keys of the digits given. */
    static void type(Activity passCode, String digits) {
        // The array index is the digit itself, so '0' maps to txv_zezo and '7' (55 - 48 = 7) maps
        // to txv_seven; a non-digit character would index outside the array.
        int[] keys = {R.id.txv_zezo, R.id.txv_one, R.id.txv_two, R.id.txv_three, R.id.txv_four,
                R.id.txv_five, R.id.txv_six, R.id.txv_seven, R.id.txv_eight, R.id.txv_nine};
        for (char digit : digits.toCharArray()) {
            passCode.findViewById(keys[digit - '0']).performClick();
        }
    }

    /** The next activity started through the application, as the service starts its lock screens. */
    Intent nextStarted() throws InterruptedException {
        // The service starts activities from its own threads, so the looper is pumped until one is
        // queued. peek leaves it in the queue for the get below.
        idleUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** Forgets the activities started so far, waits the time given, and gives any started since. */
    Intent startedWithin(long millis) throws InterruptedException {
        // Empties the application's queue of started activities, so the result can only be
        // something started during the wait.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // drained
        }
        // Uses a real sleep rather than looper time because the polling threads run on wall-clock
        // time; the idle then runs anything they posted.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when nothing started, which tests assert to show that no lock screen
        // appeared.
        return shadowOf(mApp).getNextStartedActivity();
    }

    ActivityManager activityManager() {
        return (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** The first package given is in front; the others run behind it. */
    void setFront(String... packageNames) {
        // Each process holds only its own package, and its process name equals the package name.
        // For example, setFront(OTHER, LOCKED) builds two processes with OTHER first.
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String packageName : packageNames) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.processName = packageName;
            process.pkgList = new String[] {packageName};
            processes.add(process);
        }
        shadowOf(activityManager()).setProcesses(processes);
    }

    /** Installs a launchable app with the given label. */
    void installApp(String packageName, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        // The launcher activity is named after the package plus ".Main", for example
        // com.example.alpha.Main.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(main);
        // The MAIN action with the LAUNCHER category is the filter a query for launchable apps
        // matches, so the installed package shows as one.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            // A failure here becomes an assertion error, so the test fails at the install rather
            // than later.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, while other threads go on. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 300 rounds of 10 ms, about 3 s. It does not fail when the condition never
        // holds; the caller's own assertion then reports it.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One final idle runs work posted in the last round, even when the condition already held
        // on the first check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
