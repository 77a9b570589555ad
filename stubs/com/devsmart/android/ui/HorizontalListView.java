/*
 * Stand-in for DevsmartLib's HorizontalListView (com.devsmart.android.ui), which is not served:
 * the smallest working horizontal AdapterView, built on android.widget.Gallery. It takes the
 * adapter and the item-click listener and is usable as an XML tag.
 */
package com.devsmart.android.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A row of the adapter's views that scrolls sideways; a tap on one calls the item-click listener.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends android.widget.Gallery {

    /**
     * This extends Gallery; the library's class extends AdapterView directly.
     */
    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
