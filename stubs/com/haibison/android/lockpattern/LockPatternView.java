/*
 * Part of the stand-in for the lock pattern library (not served by any registry): nine dots on
 * a 3x3 grid, numbered '1' to '9' row by row. A stroke over the dots draws a pattern, which goes
 * to the listener when the finger lifts.
 */
package com.haibison.android.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LockPatternView extends View {

    public interface OnPatternListener {
        /**
         * The library's listener gets a List of Cell objects and also has start, cleared and
         * cell-added callbacks. This one only gets the dots as the characters '1' to '9'.
         */
        void onPatternDetected(char[] pattern);
    }

    private final StringBuilder mPattern = new StringBuilder();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener mListener;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPattern.setLength(0);
                // the finger may already rest on the first dot
            case MotionEvent.ACTION_MOVE:
                char dot = dotAt(event.getX(), event.getY());
                // A dot the stroke jumps over is not added here, whereas the library's view also
                // adds an unchosen dot lying between two chosen ones.
                if (dot != 0 && mPattern.indexOf(String.valueOf(dot)) < 0) {
                    mPattern.append(dot);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mPattern.length() > 0 && mListener != null) {
                    mListener.onPatternDetected(mPattern.toString().toCharArray());
                }
                mPattern.setLength(0);
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The dot whose centre lies within a third of a cell of the point, or 0 for none. */
    private char dotAt(float x, float y) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        int column = (int) Math.floor(x / cellWidth);
        int row = (int) Math.floor(y / cellHeight);
        if (column < 0 || column > 2 || row < 0 || row > 2) {
            return 0;
        }
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        float radius = Math.min(cellWidth, cellHeight) / 3;
        return dx * dx + dy * dy <= radius * radius ? (char) ('1' + row * 3 + column) : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        for (int i = 0; i < 9; i++) {
            boolean chosen = mPattern.indexOf(String.valueOf((char) ('1' + i))) >= 0;
            mPaint.setColor(chosen ? Color.rgb(0x00, 0x79, 0x6B) : Color.GRAY);
            canvas.drawCircle((i % 3 + 0.5f) * cellWidth, (i / 3 + 0.5f) * cellHeight,
                    Math.min(cellWidth, cellHeight) / 6, mPaint);
        }
    }
}
