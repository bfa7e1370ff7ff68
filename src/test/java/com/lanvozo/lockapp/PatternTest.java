/*
 * Tests the pattern lock: creating a pattern from settings, changing it, unlocking at launch,
 * unlocking a locked app whose screen the service started, and the fake crash screen's route
 * through the library's pattern screen. Patterns are drawn by dispatching touch events onto the
 * library's grid view. Each stored pattern is the digit string the test draws.
 */
package com.lanvozo.lockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanvozo.data.SettingData;
import com.lanvozo.util.Utilities;

import org.junit.Test;

public class PatternTest extends Hosted {

    private static final String LOCKED = "com.example.alpha";

    /** Drags a finger over the dots given, '1' to '9' row by row. */
    private static void draw(Activity screen, String dots) {
        View grid = screen.findViewById(com.haibison.android.lockpattern.R.id.lock_pattern_view);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length(); i++) {
            // Dots are numbered 1 to 9 left to right, then top to bottom, so dot runs from 0 to 8.
            int dot = dots.charAt(i) - '1';
            // Column dot % 3 and row dot / 3 pick the cell, and adding 0.5 aims at its centre. For
            // '5', dot 4 is column 1, row 1, so x = 1.5 × width / 3, the middle of the grid.
            float x = (dot % 3 + 0.5f) * grid.getWidth() / 3;
            float y = (dot / 3 + 0.5f) * grid.getHeight() / 3;
            // The first dot presses down and the rest are moves, all with one event time; the up
            // on the last dot ends the drawing.
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == dots.length() - 1) {
                grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static String info(Activity screen) {
        return ((TextView) screen.findViewById(com.haibison.android.lockpattern.R.id.txv_pattern_info)).getText().toString();
    }

    private void storePattern(String pattern) {
        // A passcode is stored as well, so launch opens the unlock screen rather than passcode
        // setup.
        SettingData.getInstance(mApp).setPassCode("1234", mApp);
        SettingData.getInstance(mApp).setLockType(SettingData.LOCK_TYPE.LOCK_PATTERM, mApp);
        Utilities.savePatternToSharedPreferences(mApp, pattern.toCharArray());
    }

    @Test
    public void createFromSettingsSavesThePatternAndChecksIt() {
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.rl_lock_patten_setting).performClick();
        // With no pattern stored, the pattern row starts pattern creation for a result instead of
        // switching the lock type.
        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        LockPatternActivity screen = start(LockPatternActivity.class, create);
        draw(screen, "1235");
        assertEquals("Draw the pattern again to confirm", info(screen));
        draw(screen, "1235");
        // The second drawing matches, so creation ends with RESULT_OK, saves 1235, and switches
        // the radios to pattern.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("1235", String.valueOf(Utilities.loadPatternFromSharePreferences(mApp)));
        assertEquals(SettingData.LOCK_TYPE.LOCK_PATTERM, SettingData.getInstance(mApp).getLockType());
        assertTrue(((CompoundButton) main.findViewById(R.id.rb_lock_pattern)).isChecked());
        assertFalse(((CompoundButton) main.findViewById(R.id.rb_passcode)).isChecked());
    }

    @Test
    public void changeRefusesASecondDrawingThatDiffers() {
        storePattern("123");
        MainActivity main = start(MainActivity.class, null);
        // The change row starts a pattern screen whose second drawing must repeat the first.
        main.findViewById(R.id.tl_lock_pattern_setting).performClick();
        LockPatternActivity screen = start(LockPatternActivity.class, shadowOf(main).getNextStartedActivity());
        draw(screen, "147");
        draw(screen, "148");
        // A mismatch sends the screen back to a new first drawing, so 159 is then drawn twice.
        assertEquals("The patterns differ. Draw a new pattern", info(screen));
        assertFalse(screen.isFinishing());
        draw(screen, "159");
        draw(screen, "159");
        assertTrue(screen.isFinishing());
        assertEquals("159", String.valueOf(Utilities.loadPatternFromSharePreferences(mApp)));
    }

    @Test
    public void theStoredPatternUnlocksTheAppAWrongOneMayBeRetriedAndBackGoesHome() {
        storePattern("123");
        LockPatternActivity screen = start(LockPatternActivity.class, launch());
        // At launch the action bar shows the app's own title; when another app is locked it shows
        // that app's label, as the next test checks.
        assertEquals("App Lock", screen.getActionBar().getTitle());
        draw(screen, "124");
        assertEquals("Wrong pattern. Try again", info(screen));
        assertFalse(screen.isFinishing());
        // Back after a wrong pattern opens the home screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        screen = start(LockPatternActivity.class, launch());
        draw(screen, "123");
        // Only the result is passed back to the splash, which then opens the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(mSplash).receiveResult(shadowOf(mSplash).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(MainActivity.class.getName(), shadowOf(mSplash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLockedAppIsUnlockedByItsPatternScreen() throws InterruptedException {
        storePattern("123");
        installApp(LOCKED, "Alpha");
        // addLockApp tells the running service directly, so no saved list is needed.
        mService.addLockApp(LOCKED);
        setFront(LOCKED);
        Intent lock = nextStarted();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, lock.getAction());
        assertEquals(LOCKED, lock.getStringExtra("package_name"));
        LockPatternActivity screen = start(LockPatternActivity.class, lock);
        assertEquals("Alpha", screen.getActionBar().getTitle());
        draw(screen, "123");
        assertTrue(screen.isFinishing());
        // No lock screen follows within 1.2 s, so the unlock told the service to leave the app
        // open while it stays in front.
        assertNull(startedWithin(1200));
    }

    @Test
    public void hackActivityUnlocksThroughTheReplacementScreenAndBackGoesHome() throws InterruptedException {
        storePattern("123");
        installApp(LOCKED, "Alpha");
        mService.addLockApp(LOCKED);
        Intent hackIntent = new Intent(mApp, HackActivity.class).putExtra("package_name", LOCKED);
        // This first HackActivity receives RESULT_CANCELED from its pattern request and therefore
        // opens the home screen.
        HackActivity backedOut = start(HackActivity.class, hackIntent);
        shadowOf(backedOut).receiveResult(shadowOf(backedOut).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(backedOut).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        HackActivity hack = start(HackActivity.class, hackIntent);
        Intent compare = shadowOf(hack).getNextStartedActivityForResult().intent;
        // HackActivity asks for the library's LockPatternActivity, not the app's screen of the
        // same simple name.
        assertEquals(com.haibison.android.lockpattern.LockPatternActivity.class.getName(), compare.getComponent().getClassName());
        com.haibison.android.lockpattern.LockPatternActivity screen =
                start(com.haibison.android.lockpattern.LockPatternActivity.class, compare);
        draw(screen, "123");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The locked app is put in front before the result arrives, so the quiet 1.2 s that
        // follows shows the result unlocked it.
        setFront(LOCKED);
        shadowOf(hack).receiveResult(compare, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(hack.isFinishing());
        assertNull(startedWithin(1200));
    }
}
