/*
 * Builds console panel backgrounds from named surface materials and offers a dialog for picking
 * one. background wraps a Material drawable in a ripple, with the surface id either passed in or
 * read from ConsolePreferences. Material draws a drop shadow, a gradient face, an optional tiled
 * texture clipped to the rounded face, and an outline. The texture comes from texture, which
 * renders a procedural bitmap per id and pixel size and caches its shader in a small shared map.
 * choose saves the picked id to preferences, dismisses the dialog, then runs the caller's refresh.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** Console surface materials and their picker. */
final class ConsoleSurfaces {
    /**
     * IDS and LABELS are parallel, so the label at index i names the id at index i. Both must keep
     * the same length and order, and choose lays tiles out two per row in this order.
     */
    static final String[] IDS = {
            "classic", "matte", "rubber", "metal", "carbon", "roadcase", "acrylic", "perforated"};
    static final String[] LABELS = {
            "Classic", "Matte plastic", "Rubber", "Rack metal", "Carbon", "Road case",
            "Smoked acrylic", "Perforated steel"};

    /**
     * Shaders keyed by "id:size". Access goes only through the synchronized texture method, which
     * empties the map once it holds eight entries.
     */
    private static final Map<String, BitmapShader> TEXTURES = new HashMap<>();

    static boolean known(String id) {
        return Arrays.asList(IDS).contains(id);
    }

    /**
     * An unknown id gives indexOf -1, which Math.max turns into 0, so it reads as "Classic".
     */
    static String label(String id) {
        return LABELS[Math.max(0, Arrays.asList(IDS).indexOf(id))];
    }

    /**
     * Uses whichever surface is currently saved in ConsolePreferences.
     */
    static Drawable background(Context context, int intensity) {
        return background(context, intensity, new ConsolePreferences(context).surface());
    }

    static Drawable background(Context context, int intensity, String id) {
        // The third argument is the ripple mask, so ripples stay inside the 16dp rounded shape.
        // Intensity sets the panel depth, for example 65 gives a face lifted 0.65 of 3dp above its
        // shadow.
        return new RippleDrawable(
                ColorStateList.valueOf(AppPalette.alpha(UiKit.ACCENT, 26)),
                new Material(context, intensity, id),
                UiKit.surface(context, 0xffffffff, UiKit.LINE, 16));
    }

    static void choose(Activity host, Runnable refresh) {
        ConsolePreferences preferences = new ConsolePreferences(host);
        LinearLayout content = UiKit.column(host);
        Dialog dialog = UiKit.dialog(host, "Surface", content);
        // Steps by two so each EqualHeightConsoleRow holds a pair of tiles; eight ids give four
        // rows.
        for (int row = 0; row < IDS.length; row += 2) {
            EqualHeightConsoleRow wrapper = new EqualHeightConsoleRow(host);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (row > 0) rowParams.topMargin = UiKit.dp(host, 12);
            content.addView(wrapper, rowParams);
            // Covers row and row + 1, capped at IDS.length so an odd count leaves one tile in the
            // last row.
            for (int column = row; column < Math.min(row + 2, IDS.length); column++) {
                String id = IDS[column];
                LinearLayout tile = WorkspaceView.tile(host, LABELS[column],
                        id.equals(preferences.surface()) ? R.drawable.ic_select : R.drawable.ic_tools,
                        true, 65);
                tile.setBackground(background(host, 65, id));
                tile.setTag("surface_option:" + id);
                tile.setContentDescription("Surface " + LABELS[column]);
                tile.setSelected(id.equals(preferences.surface()));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // Only the left tile of a pair gets a right margin, which leaves a 12dp gap
                // between two equal-weight tiles.
                if (column == row) params.rightMargin = UiKit.dp(host, 12);
                wrapper.addView(tile, params);
                // The id is saved before refresh runs, so refresh reads the new surface.
                tile.setOnClickListener(v -> {
                    preferences.surface(id);
                    dialog.dismiss();
                    refresh.run();
                });
            }
            // When the last row holds a single tile, an empty weighted spacer keeps that tile at
            // half width. With eight ids the last row starts at 6, and 7 < 8, so no spacer is
            // added.
            if (row + 1 >= IDS.length) wrapper.addView(new View(host),
                    new LinearLayout.LayoutParams(0, 1, 1));
        }
    }

    /**
     * Returns null for classic, and Material then skips the texture pass. The carbon bitmap is
     * exactly 12 weave cells wide, so the tile repeats without breaking the weave. Every other
     * material uses 64dp with a 32px floor.
     */
    private static synchronized BitmapShader texture(Context context, String id) {
        if (id.equals("classic")) return null;
        int size = id.equals("carbon")
                ? Math.max(4, UiKit.dp(context, 5)) * 12 : Math.max(32, UiKit.dp(context, 64));
        // The size is part of the key because it depends on screen density.
        String key = id + ":" + size;
        BitmapShader cached = TEXTURES.get(key);
        if (cached != null) return cached;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Fixed seed so every texture looks the same on each run.
        Random random = new Random(4297L);
        float density = context.getResources().getDisplayMetrics().density;
        // Brushed streaks: a row every half dp, each filled with segments of random length and
        // shade.
        if (id.equals("metal")) {
            paint.setStrokeWidth(Math.max(1, density * 0.3f));
            for (float y = 0; y < size; y += Math.max(1, density * 0.5f)) {
                float width;
                // x starts at a random negative offset so the segments in each row don't all begin
                // at the left edge.
                for (float x = -random.nextFloat() * size / 2; x < size; x += width + density) {
                    width = 4 * density + random.nextFloat() * size / 2;
                    paint.setColor(random.nextBoolean()
                            ? AppPalette.alpha(0xffffffff, 18 + random.nextInt(25))
                            : AppPalette.alpha(0xff000000, 20 + random.nextInt(30)));
                    canvas.drawLine(x, y, x + width, y, paint);
                }
            }
        } else if (id.equals("roadcase")) {
            // Diamond-plate marks. Both loops start one stride before the edge and end one stride
            // past it, so marks that cross the bitmap edges are still drawn. The third line is a
            // shadow 2dp down and right of the first highlight.
            paint.setStrokeWidth(1.8f * density);
            float stride = 18 * density;
            for (float y = -stride; y < size + stride; y += stride) {
                for (float x = -stride; x < size + stride; x += stride) {
                    paint.setColor(0x35ffffff);
                    canvas.drawLine(x, y + stride * 0.4f, x + stride * 0.35f, y, paint);
                    canvas.drawLine(x + stride * 0.55f, y + stride * 0.9f,
                            x + stride * 0.9f, y + stride * 0.55f, paint);
                    paint.setColor(0x60000000);
                    canvas.drawLine(x + 2 * density, y + stride * 0.4f + 2 * density,
                            x + stride * 0.35f + 2 * density, y + 2 * density, paint);
                }
            }
        } else if (id.equals("rubber")) {
            paint.setStrokeWidth(2 * density);
            // Ridges every 6dp: a thick dark line, then a thin highlight 1.7dp below it. The
            // stroke width is reset so the next ridge is thick again.
            for (float y = 0; y < size; y += 6 * density) {
                paint.setColor(0x65000000);
                canvas.drawLine(0, y, size, y, paint);
                paint.setStrokeWidth(0.7f * density);
                paint.setColor(0x18ffffff);
                canvas.drawLine(0, y + 1.7f * density, size, y + 1.7f * density, paint);
                paint.setStrokeWidth(2 * density);
            }
        } else if (id.equals("perforated")) {
            // Holes on an 8dp grid, centred in each cell, with a small highlight just below each
            // hole.
            float pitch = 8 * density;
            for (float y = 0; y < size; y += pitch) for (float x = 0; x < size; x += pitch) {
                paint.setColor(0x80000000);
                canvas.drawCircle(x + pitch / 2, y + pitch / 2, 1.6f * density, paint);
                paint.setColor(0x20ffffff);
                canvas.drawCircle(x + pitch / 2, y + pitch / 2 + 1.8f * density,
                        0.5f * density, paint);
            }
        } else if (id.equals("acrylic")) {
            // One faint diagonal line across the tile.
            paint.setColor(0x09ffffff); paint.setStrokeWidth(density * 0.5f);
            canvas.drawLine(0, size, size, 0, paint);
        } else if (id.equals("carbon")) {
            // floorMod(column - row, 4) < 2 gives diagonal twill bands two cells wide. For
            // example, cell (0,0) has difference 0 and is weft, while cell (3,0) has difference 3
            // and is warp. Weft cells get horizontal fibre lines and warp cells vertical ones.
            int cell = Math.max(4, UiKit.dp(context, 5));
            for (int y = 0; y < size + cell; y += cell)
                for (int x = 0; x < size + cell; x += cell) {
                    boolean weft = Math.floorMod((x / cell) - (y / cell), 4) < 2;
                    paint.setColor(weft ? 0x10ffffff : 0x20000000);
                    canvas.drawRoundRect(x, y, x + cell - 1, y + cell - 1,
                            density, density, paint);
                    paint.setStrokeWidth(Math.max(1, density * 0.5f));
                    paint.setColor(weft ? 0x0a000000 : 0x0affffff);
                    for (int line = 1; line < cell;
                         line += Math.max(1, Math.round(density)))
                        if (weft) canvas.drawLine(x, y + line, x + cell, y + line, paint);
                        else canvas.drawLine(x + line, y, x + line, y + cell, paint);
                }
        } else for (int i = 0, count = id.equals("rubber") ? 900 : 500; i < count; i++) {
            // Matte is the only id that reaches this branch. It gets 500 specks with alpha 5 to 14
            // and a radius of 0.25dp.
            int alpha = (id.equals("rubber") ? random.nextInt(18) : random.nextInt(10)) + 5;
            paint.setColor(AppPalette.alpha(random.nextBoolean() ? 0xffffffff : 0xff000000, alpha));
            canvas.drawCircle(random.nextFloat() * size, random.nextFloat() * size,
                    (id.equals("rubber") ? 0.35f : 0.25f) * density, paint);
        }
        // REPEAT tiles the bitmap across a face of any size.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // The whole map is cleared rather than one entry evicted, so after a clear the new shader
        // is the only entry.
        if (TEXTURES.size() >= 8) TEXTURES.clear();
        TEXTURES.put(key, shader);
        return shader;
    }

    private ConsoleSurfaces() { }

    /**
     * Draws one console panel: the shadow, then the tinted face, then the texture, then the
     * outline. The fill gradient is rebuilt on each bounds change.
     */
    private static final class Material extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF face = new RectF(), shadow = new RectF();
        final Path clip = new Path();
        final String material;
        final BitmapShader texture;
        final float radius, inset, depth, offset;
        Shader fill; int alpha = 255;
        Material(Context context, int intensity, String id) {
            // Falling back to classic means the fill and texture code only ever sees known ids.
            material = known(id) ? id : "classic";
            radius = UiKit.dp(context, 16); inset = UiKit.dp(context, 1);
            // depth maps intensity onto a fraction: 65 gives 0.65 and an offset of 0.65 × 3dp.
            depth = intensity / 100f; offset = UiKit.dp(context, 3) * depth;
            texture = texture(context, material);
        }
        @Override protected void onBoundsChange(Rect bounds) {
            // The face shrinks by inset on every side and by offset at the bottom. The shadow is
            // the same rectangle moved down by offset, so only its lower strip shows beneath the
            // face.
            face.set(bounds); face.inset(inset, inset); face.bottom -= offset;
            shadow.set(face); shadow.offset(0, offset); clip.reset();
            clip.addRoundRect(face, radius, radius, Path.Direction.CW);
            int panel = UiKit.PANEL2;
            // In the acrylic gradient the colour jumps sharply between stops 0.3 and 0.32, giving
            // a glossy band. Metal uses a vertical gradient. The other materials use a diagonal
            // gradient whose tint is fixed per material, except classic, whose tint scales with
            // depth.
            if (material.equals("acrylic")) fill = new LinearGradient(0, face.top,
                    face.width(), face.bottom, new int[] {
                            AppPalette.mix(panel, UiKit.ACCENT, 0.15f),
                            AppPalette.mix(panel, UiKit.TEXT, 0.16f), panel,
                            AppPalette.mix(panel, UiKit.ACCENT, 0.07f)
                    }, new float[] {0, 0.3f, 0.32f, 1}, Shader.TileMode.CLAMP);
            else if (material.equals("metal")) fill = new LinearGradient(0, face.top, 0,
                    face.bottom, new int[] {
                            AppPalette.mix(panel, UiKit.TEXT, 0.25f),
                            AppPalette.mix(panel, UiKit.TEXT, 0.06f),
                            AppPalette.mix(panel, UiKit.TEXT, 0.16f), panel
                    }, new float[] {0, 0.4f, 0.65f, 1}, Shader.TileMode.CLAMP);
            else fill = new LinearGradient(face.left, face.top, face.right, face.bottom,
                    AppPalette.mix(panel, UiKit.TEXT,
                            material.equals("classic") ? 0.07f * depth
                                    : material.equals("rubber") ? 0.025f
                                    : material.equals("carbon") ? 0.06f : 0.04f),
                    panel, Shader.TileMode.CLAMP);
        }
        @Override public void draw(Canvas canvas) {
            // The face stays empty until bounds are first set, so nothing is drawn before layout.
            if (face.isEmpty()) return;
            // An offscreen layer is used only when alpha is below 255, so shadow, face and outline
            // fade together.
            int save = alpha < 255 ? canvas.saveLayerAlpha(null, alpha) : canvas.save();
            paint.setShader(null); paint.setStyle(Paint.Style.FILL);
            paint.setColor(AppPalette.alpha(UiKit.SHADOW, 140));
            canvas.drawRoundRect(shadow, radius, radius, paint);
            // With a shader set, the paint's alpha still applies, so the classic face draws at
            // 140/255 opacity.
            paint.setColor(material.equals("classic") ? 0x8cffffff : 0xffffffff);
            paint.setShader(fill); canvas.drawRoundRect(face, radius, radius, paint);
            if (texture != null) {
                int clipped = canvas.save();
                // The texture is drawn as a plain rectangle, so clipping to the rounded path keeps
                // it inside the corners.
                canvas.clipPath(clip); paint.setShader(texture);
                paint.setAlpha(material.equals("metal") ? 180
                        : material.equals("carbon") ? 150 : 190);
                // Alpha is restored because the same paint draws the outline next.
                canvas.drawRect(face, paint); paint.setAlpha(255);
                canvas.restoreToCount(clipped);
            }
            paint.setShader(null); paint.setStyle(Paint.Style.STROKE);
            // Outline alpha scales with depth, for example 80 × 0.65 = 52.
            paint.setStrokeWidth(inset); paint.setColor(AppPalette.alpha(UiKit.SHADOW,
                    (int) (80 * depth)));
            canvas.drawRoundRect(face, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL); canvas.restoreToCount(save);
        }
        @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter); invalidateSelf();
        }
        /**
         * Always reported as translucent because of the rounded corners, the shadow and the partly
         * transparent classic face.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
