/*
 * Paints a full-size, non-interactive background that fades from a header tone to a darker content
 * tone across a band around the boundary given by setHeaderBottom.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

final class CardBackdrop extends View {
    static int HEADER = Color.rgb(12, 17, 24);
    static int CONTENT = Color.rgb(1, 2, 4);
    private final Paint paint = new Paint();
    private int headerBottom;

    CardBackdrop(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
    }

    /**
     * Redraws only when the boundary actually moves.
     */
    void setHeaderBottom(int bottom) {
        if (headerBottom == bottom) return;
        headerBottom = bottom;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // The fade runs from 12dp above the boundary, clamped at 0, to 36dp below it; CLAMP fills
        // solid colors outside that band.
        paint.setShader(new LinearGradient(
                0, Math.max(0, headerBottom - 12 * density),
                0, headerBottom + 36 * density,
                HEADER, CONTENT, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
