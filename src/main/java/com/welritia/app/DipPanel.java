/*
 * Shows a row of ten numbered DIP switches above a blinking Signal LED. A click on a switch plays
 * a haptic pulse and hands its zero-based index to the callback. The panel never flips a switch
 * itself; the caller shows the state through showMask. Toggle and Led are views drawn by hand on
 * the canvas.
 */
package com.welritia.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class DipPanel extends LinearLayout {
    DipPanel(Context context, IntConsumer onToggle) {
        super(context);
        setOrientation(VERTICAL);
        int padding = UiKit.dp(context, 7);
        setPadding(padding, padding, padding, padding);
        // A top-to-bottom blue gradient with rounded corners and a border forms the panel body.
        GradientDrawable body = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0874C8, 0xFF054182}
        );
        body.setCornerRadius(UiKit.dp(context, 9));
        body.setStroke(UiKit.dp(context, 2), 0xFF105998);
        setBackground(body);

        LinearLayout switches = UiKit.row(context);
        // -1 is MATCH_PARENT. Each switch gets zero width and weight 1, so the ten share the 76dp
        // row equally.
        addView(switches, new LayoutParams(-1, UiKit.dp(context, 76)));
        // toggles is declared further down, but its field initializer runs before this constructor
        // body, so the array already exists here.
        for (int index = 0; index < toggles.length; index++) {
            final int number = index + 1;
            // Loop values are copied into finals so the lambda can capture them: number is the
            // one-based label, position the zero-based index.
            final int position = index;
            Toggle toggle = new Toggle(context, number);
            toggles[index] = toggle;
            switches.addView(toggle, new LayoutParams(0, -1, 1));
            toggle.setOnClickListener(view -> {
                ActionHaptics.pulse(view, true);
                onToggle.accept(position);
            });
        }
        LinearLayout signal = UiKit.row(context);
        addView(signal);
        signal.addView(new Led(context), new LayoutParams(UiKit.dp(context, 20), UiKit.dp(context, 20)));
        signal.addView(UiKit.text(context, "Signal", 12, 0xFFFFFFFF), new LayoutParams(0, -2, 1));
        TextView on = UiKit.text(context, "ON ↓", 12, 0xFFFFFFFF);
        on.setGravity(Gravity.END);
        signal.addView(on, new LayoutParams(-2, -2));
    }

    /**
     * Bit i sets switch i+1; for example, mask 5 (binary 101) turns on switches 1 and 3. Bits
     * above bit 9 are ignored.
     */
    void showMask(int mask) {
        for (int index = 0; index < toggles.length; index++) {
            toggles[index].setOn((mask & (1 << index)) != 0);
        }
    }

    private final Toggle[] toggles = new Toggle[10];

    private static final class Toggle extends View {
        Toggle(Context context, int number) {
            super(context);
            this.number = number;
            setFocusable(true);
            setOn(false);
        }

        void setOn(boolean value) {
            on = value;
            // Selection state and the content description expose the switch position to
            // accessibility services.
            setSelected(value);
            setContentDescription("Switch " + number + ", " + (value ? "ON" : "OFF"));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Drawing uses a 30×76 unit space scaled to the view, so the shapes stretch with it.
            canvas.scale(getWidth() / 30f, getHeight() / 76f);
            paint.setColor(0xFF051B36);
            canvas.drawRoundRect(3, 4, 27, 56, 3, 3, paint);
            paint.setColor(0xFF092F57);
            canvas.drawRoundRect(5, 7, 25, 53, 2, 2, paint);
            // The knob sits low (top 25) when on, which matches the "ON ↓" label, and high (top 8)
            // when off. The shadow drawn 2 units lower and the reversed gradient give the knob
            // depth.
            float top = on ? 25 : 8;
            paint.setColor(0xFF000814);
            canvas.drawRoundRect(5, top + 2, 25, top + 28, 3, 3, paint);
            paint.setShader(new LinearGradient(
                    0, top, 0, top + 25, on ? 0xFFC5CBD0 : 0xFFFCFCFD,
                    on ? 0xFFFCFCFD : 0xFF9CA6AF,
                    Shader.TileMode.CLAMP
            ));
            canvas.drawRoundRect(5, top, 25, top + 25, 3, 3, paint);
            // The shader is cleared so the label is filled with a plain color.
            paint.setShader(null);
            paint.setColor(0xFFF0F6FF);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(14);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // The number is drawn at y 72 in scaled units, below the track that ends at 56.
            canvas.drawText(Integer.toString(number), 15, 72, paint);
            canvas.restore();
        }

        final int number;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean on;
    }

    private static final class Led extends View {
        Led(Context context) {
            super(context);
            // The LED is decoration, so it is hidden from accessibility services.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            boolean animated = ValueAnimator.areAnimatorsEnabled();
            // Blinks when animations are enabled, stays lit otherwise
            boolean bright = !animated || SystemClock.uptimeMillis() % 1400 < 380;
            paint.setColor(0xFF13253B);
            canvas.drawCircle(cx, cy, getWidth() * .31f, paint);
            if (bright) {
                paint.setColor(0x70FF3939);
                canvas.drawCircle(cx, cy, getWidth() * .27f, paint);
            }
            paint.setColor(bright ? 0xFFFF5555 : 0xFF711F29);
            canvas.drawCircle(cx, cy, getWidth() * .17f, paint);
            // Redraws every 100 ms only while animations are on and the view is visible, so no
            // redraw loop runs when it is hidden or static.
            if (animated && isShown() && getWindowVisibility() == VISIBLE) postInvalidateDelayed(100);
        }

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
}
