/*
 * Draws six equal-width vertical gradient columns behind the color component editor, one ramp per
 * channel as the comment in build lists. The saturation ramp starts from the current hue, so hue()
 * rebuilds the shaders. Because the gradients use absolute top and bottom coordinates, they are
 * also rebuilt whenever the bounds change. A 10px rounded outline lets the host view clip its
 * corners.
 */
package com.welritia.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class ColorComponentBackdrop extends Drawable {
    private float hue;
    private final Shader[] columns = new Shader[6];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ColorComponentBackdrop(float hue) { this.hue = hue; }
    void hue(float hue) {
        // Changes under 0.001 degree are ignored, so repeated refreshes with the same hue skip
        // allocating six new shaders.
        if (Math.abs(hue - this.hue) < 0.001F) return;
        this.hue = hue; build(); invalidateSelf();
    }
    @Override protected void onBoundsChange(Rect b) { build(); }
    private void build() {
        // With zero height the shaders are left as they were, because a gradient over no distance
        // has nothing to show.
        Rect b = getBounds(); if (b.height() == 0) return;
        int color = Color.HSVToColor(new float[]{hue, 1, 1});
        // One vertical ramp per column: R, G, B, hue, saturation, brightness
        int[][] stops = {{0xffff0000, 0xff000000}, {0xff00ff00, 0xff000000}, {0xff0000ff, 0xff000000},
                {0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000},
                {color, 0xffffffff}, {0xffffffff, 0xff000000}};
        for (int i = 0; i < columns.length; i++)
            columns[i] = new LinearGradient(0, b.top, 0, b.bottom, stops[i], null, Shader.TileMode.CLAMP);
    }
    @Override public void draw(Canvas canvas) {
        // Each column gets a sixth of the width: bounds 300px wide give columns of 50px starting
        // at left, left+50, and so on.
        Rect b = getBounds(); float width = b.width() / 6F;
        for (int i = 0; i < columns.length; i++) {
            paint.setShader(columns[i]);
            canvas.drawRect(b.left + i * width, b.top, b.left + (i + 1) * width, b.bottom, paint);
        }
        // The shader is cleared so the shared paint keeps no reference to the last column's
        // gradient.
        paint.setShader(null);
    }
    @Override public void getOutline(Outline outline) { outline.setRoundRect(getBounds(), 10); }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
