/*
 * Scrolls an AbsListView to its end with synthetic touch gestures: each gesture presses near the
 * bottom, moves up in 20 px steps 500 ms apart and lifts near the top. Gestures repeat until the
 * last item is visible or 20 have been spent.
 */
package com.torvatix;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;

/** Test support: a finger drags a list up slowly until its last row shows, then lifts (scroll state idle). */
public final class ListDrag {

    private ListDrag() {
    }

    public static void toEnd(AbsListView list) {
        int x = list.getWidth() / 2, bottom = list.getHeight() - 2;
        for (int drag = 0; drag < 20 && list.getLastVisiblePosition() < list.getCount() - 1; drag++) {
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
            // For a 600 px list the press is at y 598 and the moves run 578, 558, and so on down
            // to 18, after which the lift comes at y 2.
            for (int y = bottom - 20; y > 1; y -= 20) {
                t += 500;
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            t += 500;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 2, 0));
        }
    }
}
