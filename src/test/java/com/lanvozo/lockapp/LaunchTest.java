/*
 * Tests which screen the splash opens after its 3 s delay: passcode setup on a fresh install, the
 * unlock screen of the stored lock type when a password is required, and the main screen when it
 * is not.
 */
package com.lanvozo.lockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanvozo.data.SettingData;
import com.lanvozo.util.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class LaunchTest extends Hosted {

    @Test
    public void freshInstallOpensPasscodeSetupAfterTheSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing has started after 2.9 s; 0.1 s more brings the total to 3 s, and then the next
        // screen starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PassCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SETUP_PASSWORD_ACTION", next.getStringExtra(PassCodeActivity.PASS_CODE_ACTION));
    }

    @Test
    public void requiredPasswordOpensUnlockScreenOfLockType() {
        SettingData.getInstance(mApp).setPassCode("1234", mApp);
        Intent next = launch();
        assertEquals(PassCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("UNLOCK_ACTION", next.getStringExtra(PassCodeActivity.PASS_CODE_ACTION));

        // The lock type switches to pattern while the passcode stays stored, so launch now chooses
        // the pattern screen and passes it the stored pattern as a char-array extra.
        SettingData.getInstance(mApp).setLockType(SettingData.LOCK_TYPE.LOCK_PATTERM, mApp);
        Utilities.savePatternToSharedPreferences(mApp, "123".toCharArray());
        next = launch();
        assertEquals(LockPatternActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, next.getAction());
        assertEquals("123", String.valueOf(next.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));
    }

    @Test
    public void passwordNotRequiredOpensMainScreen() {
        SettingData.getInstance(mApp).setPassCode("1234", mApp);
        // A stored passcode alone does not lead to the unlock screen: with require password off,
        // the splash goes straight to the main screen.
        SettingData.getInstance(mApp).setRequirePassword(false, mApp);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
