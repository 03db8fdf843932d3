/*
 * Wraps visible children into rows with one walk that runs twice. onMeasure uses it to size the
 * group to the widest row and the summed row heights. onLayout repeats it at the final width to
 * place each child. Both passes must keep the same wrap test, or children land outside the
 * measured size. Both cast to MarginLayoutParams, which the layout-params overrides make sure
 * every child has.
 */
package com.welritia.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next one would not fit. Each
 * child keeps the margins of its LayoutParams; a child added without margins gets a GAP to its
 * right.
 */
final class ChipCloud extends ViewGroup {
    ChipCloud(Context context) {
        super(context);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // With UNSPECIFIED width, rows never wrap. Otherwise the room is the spec size minus
        // horizontal padding.
        int available = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, line = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Each child is measured against the whole spec with nothing used, so one child may
            // claim the full width.
            measureChildWithMargins(child, widthSpec, 0, heightSpec, 0);
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            // Margins count toward the width, so a GAP can itself push a child onto the next row.
            int width = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int height = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            // The first child of a row always stays on it, however wide it is.
            if (x > 0 && x + width > available) { y += line; x = 0; line = 0; }
            x += width;
            line = Math.max(line, height);
            widest = Math.max(widest, x);
        }
        // Example: rows 40 and 30 tall with 8 padding top and bottom give 40+30+16=86, which
        // resolveSize then fits to the spec.
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(y + line + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int available = right - left - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, line = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int height = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            // This matches the wrap test in onMeasure, so rows break before the same children.
            if (x > 0 && x + width > available) { y += line; x = 0; line = 0; }
            // The left margin offsets the child, and the right margin only advances x.
            int childLeft = getPaddingLeft() + x + params.leftMargin;
            int childTop = getPaddingTop() + y + params.topMargin;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
            x += width;
            line = Math.max(line, height);
        }
    }

    /**
     * Returning false for plain LayoutParams makes addView convert them through
     * generateLayoutParams.
     */
    @Override protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }

    @Override protected LayoutParams generateLayoutParams(LayoutParams params) {
        // Margins the caller set are copied as they are, with no GAP added.
        if (params instanceof MarginLayoutParams) return new MarginLayoutParams((MarginLayoutParams) params);
        MarginLayoutParams spaced = new MarginLayoutParams(params);
        spaced.rightMargin = UiKit.dp(getContext(), UiKit.GAP);
        return spaced;
    }

    @Override protected LayoutParams generateDefaultLayoutParams() {
        // Default params take the plain branch, so they get the GAP.
        return generateLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
