/*
 * Draws a small stroked icon for an input field, with the shape picked by key. height, face and
 * depth share a vertical arrow, zoom gets an angle with an arc, count gets four squares, aimY gets
 * a crosshair, and any other key gets a horizontal dimension line. All shapes are drawn on a 20 by
 * 20 unit grid scaled to the bounds.
 */
package com.welritia.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class FohFieldIcon extends Drawable {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final String key;
    FohFieldIcon(String key, int color) {
        this.key = key;
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        // The width is in grid units, so it scales with the bounds along with the shapes.
        p.setStrokeWidth(1.4f);
        p.setStrokeCap(Paint.Cap.ROUND);
    }
    @Override public void draw(Canvas canvas) {
        int save = canvas.save();
        // Translating and then scaling makes 20 units fill the bounds, and restoreToCount undoes
        // both for the caller's canvas.
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(getBounds().width() / 20f, getBounds().height() / 20f);
        if (key.equals("height") || key.equals("face") || key.equals("depth")) {
            canvas.drawLine(10, 3, 10, 17, p);
            canvas.drawLine(6, 6, 10, 2, p); canvas.drawLine(14, 6, 10, 2, p);
            canvas.drawLine(5, 18, 15, 18, p);
        } else if (key.equals("zoom")) {
            canvas.drawLine(3, 17, 3, 3, p); canvas.drawLine(3, 17, 17, 8, p);
            canvas.drawArc(0, 8, 12, 20, -90, 55, false, p);
        } else if (key.equals("count")) {
            canvas.drawRect(2, 3, 8, 9, p); canvas.drawRect(12, 3, 18, 9, p);
            canvas.drawRect(2, 12, 8, 18, p); canvas.drawRect(12, 12, 18, 18, p);
        } else if (key.equals("aimY")) {
            canvas.drawCircle(10, 10, 5, p); canvas.drawLine(1, 10, 19, 10, p);
            canvas.drawLine(10, 1, 10, 19, p);
        } else {
            canvas.drawLine(2, 10, 18, 10, p); canvas.drawLine(2, 5, 2, 15, p); canvas.drawLine(18, 5, 18, 15, p);
            canvas.drawLine(5, 7, 2, 10, p);
            canvas.drawLine(15, 13, 18, 10, p);
        }
        canvas.restoreToCount(save);
    }
    @Override public void setAlpha(int alpha) { p.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { p.setColorFilter(filter); }
    /**
     * Only thin strokes are drawn, so the rest of the bounds stays transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
