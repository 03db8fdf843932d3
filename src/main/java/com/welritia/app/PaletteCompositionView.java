/*
 * Draws a preview of a color project. When stage lighting is inactive, it paints a flat
 * composition of the palette in a 380-unit-wide space. When stage lighting is active, it shows a
 * rendered stage bitmap. Stage images are rendered off the UI thread by one shared worker. serial,
 * pending and rendering are guarded by the view's monitor and coordinate requests with results,
 * and each finished bitmap is posted back to the UI thread and dropped if a newer request has
 * replaced it. Attach and detach clear and re-request the bitmap.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

final class PaletteCompositionView extends View {
    /**
     * One daemon render thread is shared by every instance, so stage renders run one at a time and
     * do not keep the process alive.
     */
    private static final ExecutorService RENDER =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "stage-preview");
                thread.setDaemon(true);
                return thread;
            });

    private ColorProject project;
    private String selected = "";
    private boolean reference;
    private boolean immersive;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The stage bitmap is owned by this view and is only swapped or recycled on the UI thread.
     */
    private Bitmap stageImage;
    private String stageKey = "";
    private String completedKey = "";
    private String stageError = "";
    /**
     * serial is bumped by every new request and every cancel. A finished render is shown only if
     * its request serial still matches.
     */
    private long serial;
    private long pendingSerial;
    private ColorProject pending;
    private boolean rendering;

    PaletteCompositionView(Context context) {
        super(context);
        setContentDescription("Palette composition preview");
        setTag("palette_preview");
    }

    void immersive(boolean value) {
        immersive = value;
        invalidate();
    }

    /**
     * Keeps a private copy of the project. If stage lighting is inactive, it clears the key and
     * bumps serial, so a render that is still in flight is discarded when it finishes.
     */
    void project(ColorProject project, String selected, boolean reference) throws Exception {
        this.project = project.copy();
        this.selected = selected;
        this.reference = reference;
        if (!StageLighting.active(project)) {
            stageKey = "";
            synchronized (this) {
                serial++;
                pending = null;
            }
        } else {
            requestStage();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until project has been called at least once.
        if (project == null) {
            return;
        }
        try {
            if (StageLighting.active(project)) {
                drawStage(canvas, getWidth(), getHeight(), stageImage, reference, stageError);
            } else {
                draw(canvas, getWidth(), getHeight(), project, selected, reference);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws one project onto any canvas at the given size. A stage project is rendered here
     * synchronously, and its bitmap is recycled right after drawing. Otherwise the flat
     * composition is drawn in units where the width is 380, with a 28-unit header and a 24-unit
     * footer.
     */
    void draw(Canvas canvas, float width, float height, ColorProject value,
              String selectedId, boolean compare) throws Exception {
        if (StageLighting.active(value)) {
            Bitmap stage = StageSceneRenderer.render(getContext(), value);
            try {
                drawStage(canvas, width, height, stage, compare, "");
            } finally {
                stage.recycle();
            }
            return;
        }
        float uniform = width / 380f;
        canvas.save();
        canvas.scale(uniform, uniform);
        // Height in scaled units. For example, a 760 by 400 canvas gives a scale of 2 and a
        // 200-unit-tall drawing area.
        float scaledHeight = height / uniform;
        int background = AppPalette.parse(
                value.data.getJSONObject("composition").getString("background"));
        paint.setColor(background);
        canvas.drawRoundRect(
                new RectF(0, 0, 380, scaledHeight), 12, 12, paint);
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, 380, scaledHeight), 12, 12,
                Path.Direction.CW);
        canvas.clipPath(clip);
        String mode = value.data.getJSONObject("composition").getString("mode");
        JSONArray colors = value.colors();
        // If no color matches selectedId, the first color is treated as selected.
        int selectedIndex = 0;
        for (int index = 0; index < colors.length(); index++) {
            if (colors.getJSONObject(index).getString("id").equals(selectedId)) {
                selectedIndex = index;
            }
        }
        if (mode.equals("bands")) {
            bands(canvas, value, 0, 28, 380, scaledHeight - 24, -1);
        } else if (mode.equals("split")) {
            paint.setColor(value.colorAt(selectedIndex));
            canvas.drawRect(0, 28, 190, scaledHeight - 24, paint);
            bands(canvas, value, 190, 28, 380, scaledHeight - 24, selectedIndex);
        } else {
            // Grid mode uses up to four columns and enough rows to hold every color. For example,
            // 6 colors give 4 columns of 95 units and 2 rows.
            int count = colors.length();
            int columns = Math.min(count, 4);
            int rows = (count + columns - 1) / columns;
            float cellWidth = 380f / columns;
            float cellHeight = (scaledHeight - 28 - 24) / rows;
            for (int index = 0; index < count; index++) {
                float x = (index % columns) * cellWidth;
                float y = 28 + (index / columns) * cellHeight;
                // The selected color's own cell is filled with the background color. Every cell,
                // the selected one included, gets a dot in the selected color, whose radius never
                // drops below 0.75 units.
                paint.setColor(index == selectedIndex
                        ? background
                        : value.colorAt(index));
                canvas.drawRect(x, y, x + cellWidth, y + cellHeight, paint);
                paint.setColor(value.colorAt(selectedIndex));
                canvas.drawCircle(x + cellWidth / 2, y + cellHeight / 2,
                        Math.max(0.75f, Math.min(cellWidth, cellHeight) * 0.22f), paint);
            }
        }
        paint.setColor(ColorMath.contrast(background));
        paint.setTextSize(11);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        canvas.drawText(compare ? "A · Reference" : "B · Current", 12, 18, paint);
        // "pairs" mode names the selected color. Every mode that is neither "bands" nor "pairs"
        // shares the generic selected-versus-rest label.
        String label = mode.equals("bands")
                ? "Relative proportions"
                : (mode.equals("pairs")
                        ? colors.getJSONObject(selectedIndex).getString("name")
                        + " on palette/background"
                        : "Selected color / rest of palette");
        paint.setTextSize(10);
        canvas.drawText(
                label.length() > 58 ? label.substring(0, 55) + "…" : label,
                12, scaledHeight - 8, paint);
        // The two restores undo the clip and then the scale, in reverse order of the two saves.
        canvas.restore();
        canvas.restore();
    }

    /**
     * Shares the span x0..x1 among the colors in proportion to their "weight", leaving out the
     * color at index skip (use -1 for none). If the total weight is not positive, the whole area
     * takes the first color.
     */
    private void bands(Canvas canvas, ColorProject value, float x0, float y0,
                       float x1, float y1, int skip) throws Exception {
        double total = 0;
        for (int index = 0; index < value.colors().length(); index++) {
            if (index != skip) {
                total += value.colors().getJSONObject(index).getDouble("weight");
            }
        }
        if (total <= 0) {
            paint.setColor(value.colorAt(0));
            canvas.drawRect(x0, y0, x1, y1, paint);
            return;
        }
        float x = x0;
        for (int index = 0; index < value.colors().length(); index++) {
            if (index == skip) {
                continue;
            }
            // For example, weights 1 and 3 across 380 units give bands of 95 and 285. Each band
            // starts where the previous one ended.
            float end = x + (float) ((x1 - x0)
                    * value.colors().getJSONObject(index).getDouble("weight") / total);
            paint.setColor(value.colorAt(index));
            canvas.drawRect(x, y0, end, y1, paint);
            x = end;
        }
    }

    /**
     * Starts a stage render unless the render key matches the last one requested. If a worker is
     * already running, the request only replaces pending, and the running loop picks it up on its
     * next pass. Intermediate requests are skipped.
     */
    private void requestStage() throws Exception {
        String key = StageLighting.renderKey(project);
        if (key.equals(stageKey)) {
            return;
        }
        stageKey = key;
        stageError = "";
        synchronized (this) {
            pending = project.copy();
            pendingSerial = ++serial;
            if (rendering) {
                return;
            }
            rendering = true;
        }
        // A single worker drains the latest pending request; stale results are dropped by serial.
        RENDER.execute(() -> {
            // The loop exits only when it finds pending empty, and it clears rendering under the
            // same lock. A request queued just before that check is still served.
            while (true) {
                ColorProject next;
                long requestSerial;
                synchronized (this) {
                    next = pending;
                    requestSerial = pendingSerial;
                    pending = null;
                    if (next == null) {
                        rendering = false;
                        return;
                    }
                }
                Bitmap image = null;
                String error = "";
                try {
                    image = StageSceneRenderer.render(
                            getContext().getApplicationContext(), next);
                } catch (Exception ignored) {
                    error = "Stage preview unavailable";
                }
                Bitmap rendered = image;
                String finalError = error;
                // The result is applied on the UI thread only if no newer request or cancel has
                // happened and stage lighting is still active. Otherwise the bitmap is recycled.
                // If post fails, the bitmap is recycled here instead.
                if (!post(() -> {
                    if (serial != requestSerial || project == null
                            || !StageLighting.active(project)) {
                        if (rendered != null) {
                            rendered.recycle();
                        }
                        return;
                    }
                    Bitmap old = stageImage;
                    stageImage = rendered;
                    try {
                        completedKey = StageLighting.renderKey(next);
                    } catch (Exception ignored) {
                    }
                    stageError = finalError;
                    if (old != null) {
                        old.recycle();
                    }
                    invalidate();
                }) && rendered != null) {
                    rendered.recycle();
                }
            }
        });
    }

    /**
     * Not immersive: a rounded black card holds a centred square image, sized to leave room for a
     * label above and below, plus a status line. Immersive: a plain black fill and a larger square
     * image, with no text.
     */
    private void drawStage(Canvas canvas, float width, float height, Bitmap image,
                           boolean compare, String error) {
        if (!immersive) {
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(new RectF(0, 0, width, height),
                    UiKit.dp(getContext(), 10), UiKit.dp(getContext(), 10),
                    Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.drawColor(0xff000000);
            float padding = UiKit.dp(getContext(), 8);
            float label = UiKit.dp(getContext(), 18);
            float size = Math.min(width, height - label * 2);
            float left = (width - size) / 2;
            float top = (height - size) / 2;
            if (image != null) {
                paint.setColor(0xffffffff);
                paint.setFilterBitmap(true);
                canvas.drawBitmap(image, null,
                        new RectF(left, top, left + size, top + size), paint);
            }
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setTextSize(UiKit.dp(getContext(), 10));
            paint.setColor(0xff83909a);
            canvas.drawText(compare ? "A · Reference" : "B · Current",
                    padding, label, paint);
            canvas.drawText(!error.isEmpty() ? error
                            : image == null ? "Preparing stage…"
                            : "Stage · Illustrative",
                    padding, height - padding, paint);
            canvas.restore();
            return;
        }
        canvas.drawColor(0xff000000);
        if (image == null) {
            return;
        }
        // For wide views, with an aspect ratio above 3:2, the square matches the height, so 1200
        // by 600 gives 600. Otherwise it matches the larger side, so 800 by 600 gives an 800
        // square that spills past the top and bottom edges.
        float size = width / height > 3f / 2f
                ? height : Math.max(width, height);
        paint.setColor(0xffffffff);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(image, null,
                new RectF((width - size) / 2, (height - size) / 2,
                        (width + size) / 2, (height + size) / 2), paint);
    }

    /**
     * Cancels any in-flight result and frees the bitmap. stageKey is cleared, so reattaching
     * requests a fresh render.
     */
    @Override
    protected void onDetachedFromWindow() {
        synchronized (this) {
            serial++;
            pending = null;
        }
        stageKey = "";
        if (stageImage != null) {
            stageImage.recycle();
            stageImage = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        // Reattaching restarts the stage render that detaching cancelled. Errors are ignored,
        // which leaves the "Preparing stage…" state.
        super.onAttachedToWindow();
        if (project != null && StageLighting.active(project)) {
            try {
                requestStage();
            } catch (Exception ignored) {
            }
        }
    }
}
