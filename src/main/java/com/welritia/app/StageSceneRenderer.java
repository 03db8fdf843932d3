/*
 * Lights a bundled greyscale stage image with the project's five lights and returns the result as
 * a bitmap. atlas decodes a 3×2 mosaic once, turns five tiles into per-pixel brightness arrays and
 * caches them. render builds per-light lookup tables from each light's colour and intensity, then
 * sums the five passes per pixel in integer linear light. The sum goes through a precomputed tone
 * table into sRGB bytes.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/** Renders the bundled stage artwork lit by the project's five lights. */
final class StageSceneRenderer {
    static final class Atlas { final int size; final byte[][] passes;
        Atlas(int size, byte[][] passes) { this.size = size; this.passes = passes; } }

    /**
     * MAX_LIGHT is the fixed-point scale for linear light, and TONE_SIZE is the tone table's
     * resolution.
     */
    private static final int MAX_LIGHT = 65_535, TONE_SIZE = 32_768;
    private static final int[] TONE = new int[TONE_SIZE + 1];
    static { for (int index = 0; index <= TONE_SIZE; index++) { double x = index * 5.0 / TONE_SIZE;
        double mapped = (x * (2.51 * x + 0.03)) / (x * (2.43 * x + 0.59) + 0.14);
        TONE[index] = (int) Math.round(ColorMath.srgb(Math.max(0, Math.min(1, mapped))) * 255); } }
    private static volatile Atlas cached;

    static Atlas atlas(Context context) throws IOException {
        // The volatile field gives a lock-free fast path, and the second check inside the lock
        // keeps two threads from decoding the asset twice.
        Atlas ready = cached; if (ready != null) return ready;
        synchronized (StageSceneRenderer.class) {
            if (cached != null) return cached;
            Bitmap mosaic = null;
            try (InputStream input = context.getAssets().open("stage/industrial-v1.png")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inScaled false keeps the asset at its pixel size rather than scaling it for
                // screen density, which the size checks depend on.
                options.inScaled = false; options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                mosaic = BitmapFactory.decodeStream(input, null, options);
                // The mosaic must split into six square tiles, three across and two down, each at
                // most 1024 pixels wide.
                if (mosaic == null || mosaic.getWidth() % 3 != 0 || mosaic.getHeight() % 2 != 0
                        || mosaic.getWidth() / 3 != mosaic.getHeight() / 2 || mosaic.getWidth() > 3072)
                    throw new IOException("Stage artwork is invalid");
                int tile = mosaic.getWidth() / 3; byte[][] passes = new byte[5][tile * tile];
                int[] tilePixels = new int[tile * tile];
                for (int pass = 0; pass < 5; pass++) {
                    // Pass p reads the tile at column p % 3 and row p / 3, so passes 0–2 come from
                    // the top row and 3–4 from the left two tiles of the bottom row.
                    mosaic.getPixels(tilePixels, 0, tile, pass % 3 * tile, pass / 3 * tile, tile, tile);
                    for (int index = 0; index < tilePixels.length; index++) {
                        int pixel = tilePixels[index];
                        // Integer luma weights sum to 256, so the shift by 8 keeps results in
                        // 0–255; values of 3 or less become 0.
                        int luma = (Color.red(pixel) * 54 + Color.green(pixel) * 183 + Color.blue(pixel) * 19) >> 8;
                        passes[pass][index]= (byte) (luma <= 3 ? 0 : luma);
                    }
                }
                cached = new Atlas(tile, passes); return cached;
            } finally { if (mosaic != null) mosaic.recycle(); }
        }
    }

    static Bitmap render(Context context, ColorProject project) throws Exception {
        return render(context, project, Integer.MAX_VALUE);
    }

    static Bitmap render(Context context, ColorProject project, int requestedSize) throws Exception {
        Atlas atlas = atlas(context); int[][] red = new int[5][256], green = new int[5][256], blue = new int[5][256];
        for (int pass = 0; pass < 5; pass++) {
            JSONObject light = StageLighting.light(project, StageLighting.IDS[pass]);
            if (!StageLighting.contributing(project, light)) continue; // Its tables stay at zero.
            double level = light.getDouble("intensity") / 100.0;
            int srgb = AppPalette.parse(project.color(light.getString("color_id")).getString("srgb_hex"));
            double r = ColorMath.linear(Color.red(srgb) / 255.0) * level;
            double g = ColorMath.linear(Color.green(srgb) / 255.0) * level;
            double b = ColorMath.linear(Color.blue(srgb) / 255.0) * level;
            for (int code = 0; code < 256; code++) {
                // Each table maps a stored code to that pass's scaled linear contribution, so the
                // pixel loop only adds integers.
                double value = ColorMath.linear(code / 255.0) * MAX_LIGHT;
                red[pass][code] = (int) Math.round(value * r);
                green[pass][code] = (int) Math.round(value * g);
                blue[pass][code] = (int) Math.round(value * b);
            }
        }
        // Never upscales; the two-argument overload gets the full tile size.
        int size = Math.min(atlas.size, requestedSize);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Nearest-neighbour sampling: with a 960-pixel tile and size 480, output (x, y)
                // reads source (2x, 2y).
                int source = atlas.size * y / size * atlas.size + atlas.size * x / size;
                int r = 0, g = 0, b = 0;
                for (int pass = 0; pass < 5; pass++) {
                    int code = atlas.passes[pass][source] & 255;
                    r += red[pass][code]; g += green[pass][code]; b += blue[pass][code];
                }
                pixels[y * size + x] = 0xFF000000 | (tone(r) << 16) | (tone(g) << 8) | tone(b);
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    private static int tone(int light) {
        // A sum of 5 × MAX_LIGHT reaches the end of the table, and larger sums clamp there. A sum
        // of 65535 gives index 6553 and x ≈ 1.0, where the curve yields 2.54 / 3.16 ≈ 0.80 before
        // sRGB encoding.
        int index = (int) Math.min((long) TONE_SIZE, light * (long) TONE_SIZE / ((long) MAX_LIGHT * 5));
        return TONE[index];
    }
    private StageSceneRenderer() { }
}
