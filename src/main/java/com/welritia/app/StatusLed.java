/*
 * A small round indicator view whose colour shows one of five states. It appears only while the
 * "leds" preference in "interaction_v1" is on, which is the default. set stores the state, copies
 * the description into the accessibility label and tooltip, reads the preference again and
 * redraws. onDraw paints a faint halo and then a solid dot.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class StatusLed extends View {
    enum State { IDLE, WORKING, READY, ATTENTION, ERROR }
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private State state = State.IDLE;

    StatusLed(Context context) {
        super(context);
        setMinimumWidth(UiKit.dp(context, 16));
        setMinimumHeight(UiKit.dp(context, 16));
        set(State.IDLE, "Ready");
    }

    static boolean enabled(Context context) {
        return context.getSharedPreferences("interaction_v1", Context.MODE_PRIVATE).getBoolean("leds", true);
    }

    void set(State state, String description) {
        this.state = state;
        setContentDescription(description);
        setTooltipText(description);
        // The preference is read again on every call; GONE also frees the view's layout space.
        setVisibility(enabled(getContext()) ? VISIBLE : GONE);
        invalidate();
    }

    State state() {
        return state;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reading the preference again on attach picks up changes made while the view was
        // detached.
        setVisibility(enabled(getContext()) ? VISIBLE : GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        float radius = UiKit.dp(getContext(), 3);
        // IDLE falls through to MUTED.
        int color = state == State.READY ? 0xFF74B79B
                : state == State.ATTENTION ? 0xFFBD9E68
                : state == State.ERROR ? 0xFFC5787A
                : state == State.WORKING ? UiKit.ACCENT : UiKit.MUTED;
        // The halo is a faded colour from AppPalette.alpha at 1.8 times the radius, and the dot is
        // drawn over it.
        paint.setColor(AppPalette.alpha(color, 30));
        canvas.drawCircle(x, y, radius * 1.8F, paint);
        paint.setColor(color);
        canvas.drawCircle(x, y, radius, paint);
    }
}
