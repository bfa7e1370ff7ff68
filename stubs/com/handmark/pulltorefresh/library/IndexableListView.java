/*
 * Stand-in for the pull-to-refresh library's indexable list (not served by any registry): a
 * ListView whose letter index is the framework's fast scroll, which takes its sections from the
 * adapter's SectionIndexer.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class IndexableListView extends ListView {

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFastScrollEnabled(true);
    }
}
