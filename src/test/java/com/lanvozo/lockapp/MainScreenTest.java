/*
 * Tests the main screen's two pages. On the app list it checks the sort order, the section index
 * and tap-to-lock; on settings it checks the lock-type, trigger and require-password rows, the
 * market links, and the redraw when the service reports a change. Locking is checked end to end:
 * after a tap the test puts the app in front and waits for the real service to start a lock
 * screen, or to start none.
 */
package com.lanvozo.lockapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanvozo.data.SettingData;
import com.lanvozo.util.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class MainScreenTest extends Hosted {

    private static boolean checked(MainActivity main, int id) {
        return ((CompoundButton) main.findViewById(id)).isChecked();
    }

    /**
     * The order is passcode, pattern, fake force close, and the expected arrays in the tests
     * follow it.
     */
    private static boolean[] lockTypeRadios(MainActivity main) {
        return new boolean[] {checked(main, R.id.rb_passcode), checked(main, R.id.rb_lock_pattern),
                checked(main, R.id.rb_fake_force_close)};
    }

    private SettingData stored() {
        return SettingData.getInstance(mApp);
    }

    @Test
    public void theMainScreenPagesAreTheAppListAndTheSettings() {
        MainActivity main = start(MainActivity.class, null);
        ViewPager pager = (ViewPager) main.findViewById(R.id.vp_main);
        assertEquals("Apps", pager.getAdapter().getPageTitle(0));
        assertEquals("Settings", pager.getAdapter().getPageTitle(1));
        assertTrue(main.findViewById(R.id.lv_app).isShown());
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.rl_passcode).isShown());
    }

    @Test
    public void theAppListLocksAndUnlocksAppsByTap() throws InterruptedException {
        // Labels are installed out of order and one is lowercase. The expected order Alpha, Zeta,
        // beta shows that uppercase labels sort before lowercase ones.
        installApp("com.example.zeta", "Zeta");
        installApp("com.example.alpha", "Alpha");
        installApp("com.example.beta", "beta");
        // Only zeta is stored as locked beforehand, so only row 1 starts checked.
        Utilities.saveListAppLocked(mApp, Arrays.asList("com.example.zeta"));
        MainActivity main = start(MainActivity.class, null);
        ListView list = (ListView) main.findViewById(R.id.lv_app);
        // Rows may appear only after the looper has run more than once, so it is pumped until all
        // three exist.
        idleUntil(() -> list.getChildCount() == 3);
        String[] names = new String[3];
        boolean[] locked = new boolean[3];
        for (int i = 0; i < 3; i++) {
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.txv_appname)).getText().toString();
            locked[i] = ((CheckBox) list.getChildAt(i).findViewById(R.id.chb_selected)).isChecked();
        }
        assertArrayEquals(new String[] {"Alpha", "Zeta", "beta"}, names);
        assertArrayEquals(new boolean[] {false, true, false}, locked);
        ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.imv_icon);
        // Icons arrive from loader threads, so the looper is pumped until row 0 has its drawable.
        idleUntil(() -> icon.getDrawable() != null);
        assertNotNull(icon.getDrawable());

        SectionIndexer index = (SectionIndexer) list.getAdapter();
        // Sections are upper-cased first letters: beta gives B, so the sections sort to A, B, Z.
        assertArrayEquals(new Object[] {"A", "B", "Z"}, index.getSections());
        // Position 1 is Zeta, in section Z at index 2. Position 2 is beta, in section B at index
        // 1, and section B starts at position 2.
        assertEquals(2, index.getSectionForPosition(1));
        assertEquals(1, index.getSectionForPosition(2));
        assertEquals(2, index.getPositionForSection(1));

        View alpha = list.getChildAt(0);
        list.performItemClick(alpha, 0, 0);
        assertTrue(((CheckBox) alpha.findViewById(R.id.chb_selected)).isChecked());
        assertTrue(Utilities.isLocked("com.example.alpha", mApp));
        // Putting the newly locked app in front shows that the service saw the tap, because a lock
        // screen naming the app follows.
        setFront("com.example.alpha");
        assertEquals("com.example.alpha", nextStarted().getStringExtra("package_name"));

        // With this app's own package in front, the service starts nothing while alpha is toggled
        // back.
        setFront(mApp.getPackageName());
        list.performItemClick(alpha, 0, 0);
        assertFalse(((CheckBox) alpha.findViewById(R.id.chb_selected)).isChecked());
        assertFalse(Utilities.isLocked("com.example.alpha", mApp));
        setFront("com.example.alpha");
        // Alpha stays in front for 1.2 s with no start, which shows the unlock tap reached the
        // service.
        assertNull(startedWithin(1200));
    }

    @Test
    public void eachLockTypeIsSavedWithOnlyItsRadioChecked() {
        // With a pattern already stored, the pattern row switches the lock type at once;
        // PatternTest shows that without a pattern the row opens pattern creation instead.
        Utilities.savePatternToSharedPreferences(mApp, "123".toCharArray());
        MainActivity main = start(MainActivity.class, null);
        // Passcode is the lock type on a fresh start.
        assertArrayEquals(new boolean[] {true, false, false}, lockTypeRadios(main));

        main.findViewById(R.id.rl_lock_patten_setting).performClick();
        assertArrayEquals(new boolean[] {false, true, false}, lockTypeRadios(main));
        assertEquals(SettingData.LOCK_TYPE.LOCK_PATTERM, stored().getLockType());

        main.findViewById(R.id.rl_fake_force_close).performClick();
        assertArrayEquals(new boolean[] {false, false, true}, lockTypeRadios(main));
        assertEquals(SettingData.LOCK_TYPE.FAKE_FORCE_CLOSE, stored().getLockType());

        main.findViewById(R.id.rl_passcode).performClick();
        assertArrayEquals(new boolean[] {true, false, false}, lockTypeRadios(main));
        assertEquals(SettingData.LOCK_TYPE.PASS_CODE, stored().getLockType());
    }

    @Test
    public void triggerAndRequirePasswordRows() {
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.ll_home_setting).performClick();
        assertTrue(checked(main, R.id.rb_home_setting));
        // The trigger choice is stored as the string HOME under lock_setting_key.
        assertEquals("HOME", Utilities.getStringFromSharedPreferences("lock_setting_key", mApp));
        ShadowToast.reset();
        main.findViewById(R.id.rl_time_setting).performClick();
        assertEquals("Function not supported", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.findViewById(R.id.ll_exit_setting).performClick();
        assertEquals("Function not supported", ShadowToast.getTextOfLatestToast());

        // Require password starts checked, and each tap on its row flips both the box and the
        // stored value.
        assertTrue(checked(main, R.id.chb_require_password));
        main.findViewById(R.id.rl_require_password).performClick();
        assertFalse(checked(main, R.id.chb_require_password));
        assertFalse(stored().getRequirePassword());
        main.findViewById(R.id.rl_require_password).performClick();
        assertTrue(stored().getRequirePassword());
    }

    @Test
    public void rateUsAndLockPhotosOpenTheirMarketPages() {
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.ll_rate_for_us).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Each link is a market details URI built from a package id.
        assertEquals("market://details?id=com.lanvozo.lockapp", rate.getDataString());
        main.findViewById(R.id.txv_lock_photos).performClick();
        assertEquals("market://details?id=com.lanvozo.lockphotos", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsRedrawWhenTheServiceReportsAChangeUntilTheScreenCloses() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        stored().setLockType(SettingData.LOCK_TYPE.FAKE_FORCE_CLOSE, mApp);
        stored().setRequirePassword(false, mApp);
        // Both settings were changed only in storage, so the radios and box can match them only if
        // the service's notice made the page redraw from storage.
        mService.notifySettingChange();
        assertArrayEquals(new boolean[] {false, false, true}, lockTypeRadios(main));
        assertFalse(checked(main, R.id.chb_require_password));

        // After destroy the screen must not react to a further notice; the test passes as long as
        // this call does not throw.
        controller.destroy();
        stored().setLockType(SettingData.LOCK_TYPE.PASS_CODE, mApp);
        mService.notifySettingChange();
    }
}
