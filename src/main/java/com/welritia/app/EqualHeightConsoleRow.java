/*
 * Lays children out in a horizontal row and, after a normal measure pass, remeasures each visible
 * child to the row's full inner height so the cards line up with the tallest one.
 */
package com.welritia.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/** Console cards share the tallest card's height. */
final class EqualHeightConsoleRow extends LinearLayout {
    EqualHeightConsoleRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.TOP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces wrap-content heights so the first pass measures each child by its content and the
        // row takes the tallest child's height.
        for (int i = 0; i < getChildCount(); i++) {
            ((LayoutParams) getChildAt(i).getLayoutParams()).height = LayoutParams.WRAP_CONTENT;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Inner height after padding, floored at zero.
        int height = Math.max(0,
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no space, so they are skipped.
            if (child.getVisibility() == GONE) continue;
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // Keeps each child's measured width and forces its height to the inner height minus
            // its vertical margins; with a 200px inner height and 8px margins top and bottom, a
            // child gets 184px.
            child.measure(
                    MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            Math.max(0, height - params.topMargin - params.bottomMargin),
                            MeasureSpec.EXACTLY));
        }
    }
}
