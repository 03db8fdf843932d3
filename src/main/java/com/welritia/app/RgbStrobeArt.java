/*
 * Paints a strobe fixture from one photo, with eight colour-lit cells and one white strip laid
 * over it. The constructor splits the photo into a body layer outside the OUTLINE polygon and a
 * head layer inside it, both 320 by 256 pixels. It also builds one brightness-based alpha mask per
 * cell. load builds one shared instance on first use. Each draw paints the two layers, then adds
 * every mask in additive mode, tinted by the effect's colour for that cell, plus the white strip
 * at the given level.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

final class RgbStrobeArt {
    static final float W = 1402f;
    static final float H = 1122f;
    static final float AXIS = 701f;
    /**
     * Two convex quads, one per row of lights, with corners in the order top-left, top-right,
     * bottom-right, bottom-left, which point relies on; each quad is split into four cells across
     * its width.
     */
    static final float[][][] BANKS = {
            {{310, 482}, {1083, 479}, {1056, 620}, {261, 620}},
            {{233, 703}, {1044, 708}, {1028, 847}, {190, 847}}};
    static final float[] OUTLINE = {
            282, 458, 1106, 450, 1126, 477, 1094, 911, 1073, 949, 180, 952,
            132, 901, 135, 858, 273, 482};
    static RgbStrobeArt instance;
    final Bitmap body;
    final Bitmap head;
    final Mask[] leds = new Mask[8];
    final Mask white;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF rect = new RectF();
    final float[] hsv = new float[3];
    final PorterDuffXfermode additive = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    final ColorMatrixColorFilter idle = exposure(0.62f);
    final ColorMatrixColorFilter lit = exposure(0.93f);

    RgbStrobeArt(Bitmap source) {
        int w = 320;
        // The cache is 320 wide and round(320 × 1122 / 1402) = 256 high, which keeps the art's
        // aspect ratio.
        int h = Math.round(w * H / W);
        Path slot = HomeLightRig.Assets.polygon(OUTLINE);

        body = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(body);
        c.scale(w / W, h / H);
        // clipOutPath keeps what lies outside the outline and the head below uses clipPath for the
        // inside, so the two layers split the source along the same edge.
        c.clipOutPath(slot);
        c.drawBitmap(source, null, new RectF(0, 0, W, H), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        head = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        c = new Canvas(head);
        c.scale(w / W, h / H);
        c.clipPath(slot);
        c.drawBitmap(source, null, new RectF(0, 0, W, H), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        Bitmap mask = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        mask.getPixels(pixels, 0, w, 0, 0, w, h);
        // Pixels outside a cell keep the array's default of zero, which is fully transparent.
        int[][] luma = new int[8][pixels.length];
        for (int b = 0; b < 2; b++) for (int l = 0; l < 4; l++) {
            float[][] light = new float[][]{
                    point(BANKS[b], l / 4f, 0),
                    point(BANKS[b], (l + 1) / 4f, 0),
                    point(BANKS[b], (l + 1) / 4f, 1),
                    point(BANKS[b], l / 4f, 1)};
            int led = b * 4 + l;
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (inside(light, x * W / w, y * H / h)) {
                int p = pixels[y * w + x];
                // Bright parts of the source become the opaque parts of this LED's white mask.
                float y0 = (0.2126f * Color.red(p) + 0.7152f * Color.green(p) + 0.0722f * Color.blue(p) - 54f) / 145f;
                // Rec. 709 luma is remapped so values of 54 and below give zero and 199 and above
                // give one, then eased by the 0.85 power and scaled by the source alpha; an opaque
                // grey of 126 gives 0.497, about 0.552 after the power, so alpha 141.
                luma[led][y * w + x] = Math.round((float) Math.pow(Math.max(0, Math.min(1, y0)), 0.85) * Color.alpha(p)) << 24 | 0x00FFFFFF;
            }
            Bitmap one = Bitmap.createBitmap(luma[led], w, h, Bitmap.Config.ARGB_8888);
            leds[led] = new Mask(one.extractAlpha());
            one.recycle();
        }
        // createScaledBitmap returns the source itself when no resize is needed, so only a new
        // copy is recycled here.
        if (mask != source) mask.recycle();

        Bitmap whiteLight = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        c = new Canvas(whiteLight);
        c.scale(w / W, h / H);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setColor(Color.WHITE);
        c.drawPath(HomeLightRig.Assets.polygon(246, 628, 1051, 627, 1031, 700, 237, 697), p);
        white = new Mask(whiteLight);
    }

    /**
     * Colour matrix that multiplies red, green and blue by g and leaves alpha unchanged; with g =
     * 0.62 a channel of 200 becomes 124.
     */
    static ColorMatrixColorFilter exposure(float g) {
        return new ColorMatrixColorFilter(new float[]{g, 0, 0, 0, 0, 0, g, 0, 0, 0, 0, 0, g, 0, 0, 0, 0, 0, 1, 0});
    }

    /**
     * Builds the shared instance under the class lock; if the asset can't be read it returns null
     * and tries again on the next call.
     */
    static synchronized RgbStrobeArt load(Context context) {
        if (instance == null) {
            Bitmap image = HomeLightRig.Assets.read(context, "rgb-strobe-off.png");
            if (image != null) instance = new RgbStrobeArt(image);
        }
        return instance;
    }

    /**
     * The cross product of each edge with the point must keep one sign, so either winding works;
     * values under 0.01 are skipped, which counts points on an edge's line as inside.
     */
    static boolean inside(float[][] p, float x, float y) {
        float sign = 0;
        for (int i = 0; i < 4; i++) {
            float[] a = p[i];
            float[] b = p[(i + 1) % 4];
            float c = (b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]);
            if (Math.abs(c) < 0.01) continue;
            if (sign != 0 && Math.signum(c) != sign) return false;
            sign = Math.signum(c);
        }
        return true;
    }

    // Bilinear point inside the quad: x runs from edge 0-1 to edge 3-2, y from top to bottom.
    static float[] point(float[][] quad, float x, float y) {
        return new float[]{
                (quad[0][0] * (1 - x) + quad[1][0] * x) * (1 - y) + (quad[3][0] * (1 - x) + quad[2][0] * x) * y,
                (quad[0][1] * (1 - x) + quad[1][1] * x) * (1 - y) + (quad[3][1] * (1 - x) + quad[2][1] * x) * y};
    }

    void mask(Canvas canvas, Bitmap shape, int x, int y, int color, float alpha) {
        if (alpha <= 0) return;
        paint.setColorFilter(null);
        paint.setColor(color);
        paint.setAlpha(Math.min(255, Math.round(alpha * 255)));
        canvas.drawBitmap(shape, x, y, paint);
    }

    /**
     * Stacks four layers: the 10-pixel blur at 80% of strength × glow, the 3-pixel blur at
     * strength × glow, the core, and the core pushed 30% toward white at 85% strength. The blurs
     * are placed at their extractAlpha offsets.
     */
    void emission(Canvas canvas, Mask shape, int color, float strength, float glow) {
        mask(canvas, shape.wide, shape.wideOffset[0], shape.wideOffset[1], color, strength * glow * 0.8f);
        mask(canvas, shape.near, shape.nearOffset[0], shape.nearOffset[1], color, strength * glow);
        mask(canvas, shape.core, 0, 0, color, strength);
        mask(canvas, shape.core, 0, 0, AppPalette.mix(color, Color.WHITE, 0.3f), strength * 0.85f);
    }

    void draw(Canvas canvas, int width, int height, DecorPreferences preferences, double time, float level) {
        int save = canvas.save();
        float scale = Math.min(width / W, height / H);
        canvas.translate((width - scale * W) / 2, (height - scale * H) / 2);
        canvas.scale(scale, scale);
        rect.set(0, 0, W, H);
        paint.setAlpha(255);
        paint.setXfermode(null);
        paint.setColorFilter(level > 0 ? lit : idle);
        canvas.drawBitmap(body, null, rect, paint);
        // The head is drawn mirrored vertically.
        canvas.translate(0, H);
        canvas.scale(1, -1);
        canvas.drawBitmap(head, null, rect, paint);

        paint.setColorFilter(null);
        // Scales the 320 by 256 masks back up to art units; the masks keep the vertical flip
        // above, so BANKS[1] appears above BANKS[0].
        canvas.scale(W / body.getWidth(), H / body.getHeight());
        paint.setXfermode(additive);
        float intensity = preferences.brightness / 100f, glow = preferences.glow / 100f;
        for (int i = 0; i < 8; i++) {
            // Swaps the rows so effect indices 0–3 go to BANKS[1], the upper row on screen; for i
            // = 5, row 1 and column 1 give index 1.
            int row = i / 4, column = i % 4, index = (1 - row) * 4 + column;
            float ambient = preferences.effect.sample(index, time, hsv) * intensity;
            emission(canvas, leds[i], Color.HSVToColor(hsv), ambient, glow);
        }
        emission(canvas, white, Color.rgb(232, 246, 255), level, glow);
        paint.setXfermode(null);
        paint.setAlpha(255);
        canvas.restoreToCount(save);
    }

    /**
     * Three forms of one alpha mask for layered glow: the sharp shape, plus blurs of radius 3 and
     * 10 pixels with their drawing offsets.
     */
    static final class Mask {
        final Bitmap core, near, wide;
        final int[] nearOffset = new int[2];
        final int[] wideOffset = new int[2];

        Mask(Bitmap shape) {
            core = shape;
            Paint blur = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            blur.setMaskFilter(new BlurMaskFilter(3f, BlurMaskFilter.Blur.NORMAL));
            near = shape.extractAlpha(blur, nearOffset);
            blur.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL));
            wide = shape.extractAlpha(blur, wideOffset);
        }
    }
}
