/*
 * A TextView subclass with only the inflation constructor, so layouts can use it from XML but code
 * cannot build it from a Context alone.
 */
package com.lanvozo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view the layouts use for labels and passcode keys.
 */
public class TextViewPlus extends TextView {

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
