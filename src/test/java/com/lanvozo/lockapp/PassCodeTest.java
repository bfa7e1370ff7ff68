/*
 * Tests the passcode screen in its three modes: setup (enter, then confirm), unlock (checked as
 * each digit is typed), and change (the old code, then the new one twice). The screen is reached
 * from the splash or from the settings page. returnToSplash hands a finished screen's result back
 * to the splash, so the tests can see where it goes next.
 */
package com.lanvozo.lockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvozo.data.SettingData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PassCodeTest extends Hosted {

    private static String hint(Activity passCode) {
        return ((TextView) passCode.findViewById(R.id.txv_hint)).getText().toString();
    }

    private static String typed(Activity passCode) {
        return ((EditText) passCode.findViewById(R.id.edt_passcode)).getText().toString();
    }

    private static void ok(Activity passCode) {
        passCode.findViewById(R.id.btn_ok).performClick();
    }

    private void returnToSplash(Activity passCode) {
        // The splash started the screen for a result, so its recorded request intent is replayed
        // together with the result code and data that the screen set.
        shadowOf(mSplash).receiveResult(shadowOf(mSplash).getNextStartedActivityForResult().intent,
                shadowOf(passCode).getResultCode(), shadowOf(passCode).getResultIntent());
    }

    private String storedPassCode() {
        return SettingData.getInstance(mApp).getPassCode();
    }

    @Test
    public void setupSavesThePasscodeAndOpensTheMainScreen() {
        PassCodeActivity setup = start(PassCodeActivity.class, launch());
        assertEquals("Set up a passcode", ((TextView) setup.findViewById(R.id.txv_title)).getText().toString());
        type(setup, "1234");
        ok(setup);
        assertEquals("Confirm your passcode", hint(setup));
        type(setup, "1234");
        ok(setup);
        // Setup finishes, with RESULT_OK, only after a matching confirmation.
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals("1234", storedPassCode());
        returnToSplash(setup);
        assertEquals(MainActivity.class.getName(), shadowOf(mSplash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setupRefusesAnEmptyOrDifferentEntryAndBackStartsOver() {
        PassCodeActivity setup = start(PassCodeActivity.class, launch());
        // OK on an empty entry is ignored and the hint stays on the first step, so the following
        // entry, 12, is taken as the new code.
        ok(setup);
        type(setup, "12");
        ok(setup);
        assertEquals("Confirm your passcode", hint(setup));
        type(setup, "13");
        ok(setup);
        // A mismatched confirmation clears the field but stays on the confirm step.
        assertEquals("Confirm passcode incorrect", hint(setup));
        assertEquals("", typed(setup));
        assertFalse(setup.isFinishing());

        // Back returns to the first step, so the code is entered and confirmed anew; a single
        // digit is accepted as a code.
        setup.findViewById(R.id.bnt_back).performClick();
        assertEquals("Enter a passcode", hint(setup));
        type(setup, "5");
        ok(setup);
        type(setup, "5");
        ok(setup);
        assertEquals("5", storedPassCode());
    }

    @Test
    public void theRightCodeUnlocksAtOnceAndOpensTheMainScreen() {
        SettingData.getInstance(mApp).setPassCode("1234", mApp);
        PassCodeActivity unlock = start(PassCodeActivity.class, launch());
        // No OK is pressed. Three digits leave the screen open, and the fourth, which completes
        // the stored code, finishes it at once.
        type(unlock, "123");
        assertFalse(unlock.isFinishing());
        type(unlock, "4");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        returnToSplash(unlock);
        assertEquals(MainActivity.class.getName(), shadowOf(mSplash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongCodeIsRefusedBackspaceEditsAndBackGoesHome() {
        SettingData.getInstance(mApp).setPassCode("1234", mApp);
        PassCodeActivity unlock = start(PassCodeActivity.class, launch());
        type(unlock, "12");
        unlock.findViewById(R.id.btn_backspace).performClick();
        assertEquals("1", typed(unlock));
        // Backspace on an empty field does nothing, so the extra press leaves it empty.
        unlock.findViewById(R.id.btn_backspace).performClick();
        unlock.findViewById(R.id.btn_backspace).performClick();
        assertEquals("", typed(unlock));
        type(unlock, "99");
        ok(unlock);
        assertEquals("Password incorrect", hint(unlock));
        assertEquals("", typed(unlock));
        assertFalse(unlock.isFinishing());

        // Back on the unlock screen cancels it and sends the user to the home screen instead of to
        // whatever was locked.
        unlock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unlock).getResultCode());
        assertTrue(shadowOf(unlock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    private PassCodeActivity openChangeFromSettings() {
        // Settings start the screen with the change action, and the stored old code is 1234.
        SettingData.getInstance(mApp).setPassCode("1234", mApp);
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.tr_change_passcode).performClick();
        Intent change = shadowOf(main).getNextStartedActivity();
        assertEquals("CHANGE_PASSWORD_ACTION", change.getStringExtra(PassCodeActivity.PASS_CODE_ACTION));
        return start(PassCodeActivity.class, change);
    }

    @Test
    public void changeTakesTheOldCodeThenTheNewOneTwice() {
        PassCodeActivity change = openChangeFromSettings();
        assertEquals("Enter your old passcode", hint(change));
        type(change, "1234");
        ok(change);
        assertEquals("Enter your new passcode", hint(change));
        type(change, "5678");
        ok(change);
        assertEquals("Confirm your new passcode", hint(change));
        type(change, "5678");
        ok(change);
        assertTrue(change.isFinishing());
        assertEquals("5678", storedPassCode());
        // A toast reports success once the new code is saved.
        assertEquals("Passcode changed successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeRefusesAWrongOldCode() {
        PassCodeActivity change = openChangeFromSettings();
        // A wrong old code leaves the stored code as it was and lets the user retry on the same
        // step.
        type(change, "9999");
        ok(change);
        assertEquals("Password incorrect", hint(change));
        type(change, "1234");
        ok(change);
        assertEquals("Enter your new passcode", hint(change));
        assertEquals("1234", storedPassCode());
    }
}
