/*
 * Tests LockService through its real polling threads. A locked app in front gets a lock screen of
 * the stored type; once the app is unlocked no lock screen returns until it leaves the front; and
 * this app and unlocked apps are left alone. The tests also cover the recheck alarm broadcast,
 * package removal, the ongoing notification, the fake crash dialog, the start at boot, and the
 * package receiver. Hosted's setFront and timed waits drive the service the way a device's process
 * list and clock would.
 */
package com.lanvozo.lockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.lanvozo.data.SettingData;
import com.lanvozo.receiver.ApplicationBroadcastService;
import com.lanvozo.util.Utilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class ServiceTest extends Hosted {

    private static final String LOCKED = "com.example.alpha";
    private static final String OTHER = "com.example.beta";

    private void lock(String packageName) {
        installApp(packageName, "Alpha");
        mService.addLockApp(packageName);
    }

    @Test
    public void aLockedAppInFrontStaysOpenOnceUnlockedUntilItLeaves() throws InterruptedException {
        SettingData.getInstance(mApp).setPassCode("1234", mApp);
        // With a passcode stored and the lock type left as is, the lock screen is the passcode
        // unlock screen, and it carries the package name.
        lock(LOCKED);
        setFront(LOCKED);
        Intent lockScreen = nextStarted();
        assertEquals(PassCodeActivity.class.getName(), lockScreen.getComponent().getClassName());
        assertEquals("UNLOCK_ACTION", lockScreen.getStringExtra(PassCodeActivity.PASS_CODE_ACTION));
        assertEquals(LOCKED, lockScreen.getStringExtra("package_name"));
        type(start(PassCodeActivity.class, lockScreen), "1234");
        // Typing the right code unlocks the app, and while it stays in front no further screen
        // follows.
        assertNull(startedWithin(1200));

        setFront(OTHER);
        // Another app is in front for 2.5 s, so the service drops the unlock, and bringing the
        // locked app back brings the lock screen back.
        startedWithin(2500);
        setFront(LOCKED);
        assertEquals(PassCodeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anUnlockEndsWhenTheAppIsNotInFront() throws InterruptedException {
        lock(LOCKED);
        // LOCKED is running but not first, so its unlock is dropped on the next check even though
        // its process is alive.
        setFront(OTHER, LOCKED);
        mService.unlockApp(LOCKED);
        startedWithin(1200);
        setFront(LOCKED);
        assertEquals(LOCKED, nextStarted().getStringExtra("package_name"));
    }

    @Test
    public void destroyingTheServiceEndsItsPolling() throws InterruptedException {
        setFront(OTHER);
        // onDestroy is called directly, and each thread must end within 2 s.
        mService.onDestroy();
        for (Thread thread : serviceThreads()) {
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void fakeForceCloseGoesHomeThenShowsTheCrash() throws InterruptedException {
        SettingData.getInstance(mApp).setLockType(SettingData.LOCK_TYPE.FAKE_FORCE_CLOSE, mApp);
        lock(LOCKED);
        setFront(LOCKED);
        // Fake force close first sends the user home, then starts HackActivity for the app.
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        Intent hack = nextStarted();
        assertEquals(HackActivity.class.getName(), hack.getComponent().getClassName());
        assertEquals(LOCKED, hack.getStringExtra("package_name"));
    }

    @Test
    public void thisAppAndUnlockedAppsAreLeftOpen() throws InterruptedException {
        lock(LOCKED);
        // Neither this app in front nor an app that is not on the locked list starts anything
        // within 1.2 s.
        setFront(mApp.getPackageName());
        assertNull(startedWithin(1200));
        setFront(OTHER);
        assertNull(startedWithin(1200));
    }

    @Test
    public void theRecheckAlarmRunsTheCheck() {
        lock(LOCKED);
        setFront(LOCKED);
        // The alarm broadcast runs a check whose start shows up after a single idle, without
        // waiting for the polling threads.
        mApp.sendBroadcast(new Intent("com.lanvozo.lockapp.service.RECHECK_ALARM"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOCKED, shadowOf(mApp).getNextStartedActivity().getStringExtra("package_name"));
    }

    @Test
    public void aRemovedPackageLeavesTheLockedList() throws InterruptedException {
        lock(LOCKED);
        Utilities.saveListAppLocked(mApp, Arrays.asList(LOCKED, OTHER));
        // A removal with EXTRA_REPLACING is an update and leaves the list unchanged; a plain
        // removal drops only that package.
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + LOCKED))
                .putExtra(Intent.EXTRA_REPLACING, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(LOCKED, OTHER), Utilities.getListAppLocked(mApp));
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + LOCKED)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(OTHER), Utilities.getListAppLocked(mApp));
        setFront(LOCKED);
        // LOCKED in front no longer starts a lock screen, which shows that the service's own list
        // dropped it as well.
        assertNull(startedWithin(1200));
    }

    @Test
    public void theOngoingNotificationOpensTheMainScreen() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is found under id 1; it must be ongoing and open the main
        // screen.
        Notification notification = shadowOf(manager).getNotification(1);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theFakeCrashNamesTheAppAndOkGoesHome() {
        SettingData.getInstance(mApp).setLockType(SettingData.LOCK_TYPE.FAKE_FORCE_CLOSE, mApp);
        // The bold span checks that the crash message uses the label's text, giving plain Alpha.
        SpannableString styled = new SpannableString("Alpha");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        installApp(LOCKED, styled);
        HackActivity hack = start(HackActivity.class, new Intent(mApp, HackActivity.class).putExtra("package_name", LOCKED));
        AlertDialog crash = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unfortunately, Alpha has stopped.", shadowOf(crash).getMessage().toString());
        // OK finishes the crash screen and opens the home screen.
        crash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hack.isFinishing());
        assertTrue(shadowOf(hack).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void bootStartsTheLockService() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot broadcast must start the service by its class name.
        assertEquals("com.lanvozo.lockapp.service.LockService",
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void packageBroadcastsReachTheirReceiver() {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + OTHER));
        // The query shows that the receiver is registered for package-added intents; sending the
        // intent to it directly checks that it logs exactly one line.
        assertEquals(ApplicationBroadcastService.class.getName(),
                mApp.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
        mApp.sendBroadcast(added.setClass(mApp, ApplicationBroadcastService.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("ApplicationBroadcastService").size());
    }
}
