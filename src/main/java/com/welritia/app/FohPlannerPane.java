/*
 * Stacks its children vertically and, on each measure, sizes the drawing view from the available
 * height, hiding the metrics and note views when space is short.
 */
package com.welritia.app;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

final class FohPlannerPane extends LinearLayout {

    /**
     * The owner assigns these before layout. Resizing runs only once drawing is set, and metrics
     * and note must be set with it.
     */
    View drawing, metrics, note;

    FohPlannerPane(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int available = MeasureSpec.getSize(heightSpec) - getPaddingTop()
                - getPaddingBottom();
        if (drawing != null && available > 0) {
            boolean compact = available < dp(420);
            boolean minimal = available < dp(340);
            metrics.setVisibility(minimal ? GONE : VISIBLE);
            note.setVisibility(compact ? GONE : VISIBLE);
            // For example, at an available height of 400 dp the pane is compact but not minimal,
            // so 180 dp is reserved and the cap is min(254, 220) = 220. The 30% share gives 120
            // dp, which stays above the 84 dp floor.
            int reserved = dp(minimal ? 126 : compact ? 180 : 240);
            int maximum = Math.min(dp(254), available - reserved);
            int drawingHeight = Math.min(Math.round(available * 0.30f), maximum);
            drawing.getLayoutParams().height = Math.max(dp(84), drawingHeight);
        }
        // Runs after the height change so that this same pass already measures the new drawing
        // height.
        super.onMeasure(widthSpec, heightSpec);
    }

    private int dp(int value) { return UiKit.dp(getContext(), value); }
}
