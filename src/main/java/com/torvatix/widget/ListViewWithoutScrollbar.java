/*
 * Reports the height of all its items by measuring with an AT_MOST height spec of
 * Integer.MAX_VALUE >> 2.
 */
package com.torvatix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures to the height of all its items, for use inside a scrolling page. Every
 * item then has a child view, so getChildAt reaches any item.
 */
public class ListViewWithoutScrollbar extends ListView {

    public ListViewWithoutScrollbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The shift by two keeps the size within the 30 low bits that MeasureSpec keeps for size.
        // The top two bits carry the AT_MOST mode, and a full MAX_VALUE would overwrite them.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
