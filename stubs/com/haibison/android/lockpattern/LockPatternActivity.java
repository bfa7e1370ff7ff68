/*
 * Stand-in for the lock pattern library's activity (not served by any registry). The user draws
 * a pattern on nine dots. ACTION_CREATE_PATTERN asks for it twice and hands it on when both
 * drawings match; ACTION_COMPARE_PATTERN hands it on when it equals EXTRA_PATTERN. Either way
 * finishWithResultOk ends the activity with RESULT_OK and the pattern in EXTRA_PATTERN.
 */
package com.haibison.android.lockpattern;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Arrays;

public class LockPatternActivity extends Activity {
    public static final String ACTION_CREATE_PATTERN = "com.haibison.android.lockpattern.CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "com.haibison.android.lockpattern.COMPARE_PATTERN";
    public static final String EXTRA_PATTERN = "com.haibison.android.lockpattern.PATTERN";

    private TextView mTxvInfo;
    private char[] mFirstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_pattern_layout);
        mTxvInfo = (TextView) findViewById(R.id.txv_pattern_info);
        mTxvInfo.setText(isCreating() ? R.string.pattern_draw_new : R.string.pattern_draw_to_unlock);
        LockPatternView patternView = (LockPatternView) findViewById(R.id.lock_pattern_view);
        patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternDetected(char[] pattern) {
                onPattern(pattern);
            }
        });
    }

    private boolean isCreating() {
        return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
    }

    /**
     * Any non-empty pattern is taken here, while the library's activity by default refuses
     * patterns of fewer than four dots.
     */
    private void onPattern(char[] pattern) {
        if (!isCreating()) {
            if (Arrays.equals(pattern, getIntent().getCharArrayExtra(EXTRA_PATTERN))) {
                finishWithResultOk(pattern);
            } else {
                mTxvInfo.setText(R.string.pattern_wrong);
            }
        } else if (mFirstPattern == null) {
            mFirstPattern = pattern;
            mTxvInfo.setText(R.string.pattern_confirm);
        } else if (Arrays.equals(pattern, mFirstPattern)) {
            finishWithResultOk(pattern);
        } else {
            mFirstPattern = null;
            mTxvInfo.setText(R.string.pattern_mismatch);
        }
    }

    protected void finishWithResultOk(char[] pattern) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
        finish();
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
