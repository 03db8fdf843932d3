/*
 * Wraps child views and turns a clearly horizontal drag into a swipe callback, +1 for rightward
 * and -1 for leftward, while taps and vertical scrolls keep reaching the children.
 */
package com.welritia.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.function.IntConsumer;

final class SourceSwipeFrame extends FrameLayout {
    private final IntConsumer swipe;
    private final float slop;
    private float downX, downY;

    SourceSwipeFrame(Context context, IntConsumer swipe) {
        super(context);
        this.swipe = swipe;
        // Twice the system touch slop, so small jitters never count as a swipe.
        slop = ViewConfiguration.get(context).getScaledTouchSlop() * 2f;
        setTag("source_swipe");
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX(); downY = event.getY(); return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX, dy = event.getY() - downY;
            // Horizontal travel must pass the slop and exceed 1.4 times the vertical travel;
            // returning true sends the rest of the gesture to onTouchEvent.
            return Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.4f;
        }
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX, dy = event.getY() - downY;
            if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.4f)
                swipe.accept(dx > 0f ? 1 : -1);
        }
        // Consuming every event keeps the gesture arriving here until its UP.
        return true;
    }
}
