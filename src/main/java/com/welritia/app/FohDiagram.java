/*
 * A custom view that draws either a top-down plan with a heatmap of the grid values or a side
 * projection of one front light's beam. update copies the grid into a reused bitmap and stores the
 * layout and tap callback, and onDraw draws nothing until a layout is set. plan stores the scale,
 * origin and stage rectangle, which onTouchEvent reuses to turn a tap back into stage metres.
 * performClick then passes the selected point to the tap callback.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BiConsumer;

final class FohDiagram extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF stage = new RectF();
    private FohLayout layout; private FohLayout.Grid grid; private Bitmap heatmap; private int[] pixels; private boolean side, selected;
    private BiConsumer<Double, Double> tap; private float scale, x0, y0; private double selectedX, selectedY;
    FohDiagram(Context c) { super(c); setContentDescription("FOH plan. Tap the stage to inspect a point."); setFocusable(true); }
    void update(FohLayout layout, FohLayout.Grid grid, boolean side, BiConsumer<Double, Double> tap) {
        this.layout = layout; this.grid = grid; this.side = side; this.tap = tap;
        // The bitmap is reused when the grid size matches, and the old one is recycled before a
        // new size is created. grid must be non-null here.
        if (heatmap == null || heatmap.getWidth() != grid.cols || heatmap.getHeight() != grid.rows) {
            if (heatmap != null) heatmap.recycle();
            heatmap = Bitmap.createBitmap(grid.cols, grid.rows, Bitmap.Config.ARGB_8888);
            pixels = new int[grid.cols * grid.rows];
        }
        // Flooring max at 1 makes an all-zero grid draw at the base tint. The square root lifts
        // low values: a sample at 25% of max gives t = 0.5 and a blend of 0.06 + 0.42 = 0.48.
        double max = Math.max(1, grid.max);
        for (int row = 0; row < grid.rows; row++) for (int col = 0; col < grid.cols; col++) {
            double t = Math.sqrt(grid.values[row * grid.cols + col] / max);
            // Grid rows are flipped vertically, so row 0 lands at the bottom of the bitmap, which
            // is the downstage edge once the bitmap is drawn into the stage rectangle.
            pixels[(grid.rows - 1 - row) * grid.cols + col] = AppPalette.mix(UiKit.BG, UiKit.ACCENT, (float) (.06 + t * .84));
        }
        heatmap.setPixels(pixels, 0, grid.cols, 0, 0, grid.cols, grid.rows);
        setContentDescription(side ? "Side projection of the central front light; performer and beam angles." : grid.lux ? "Stage illuminance map. Tap a point for lux and fixture contributions." : "Stage beam coverage. Photometry is unavailable; tap a point for overlap.");
        invalidate();
    }
    /**
     * Switches the view mode without rebuilding the heatmap, so a later plan draw reuses the last
     * bitmap.
     */
    void projection(boolean side) {
        this.side = side;
        setContentDescription(side ? "Side projection of the central front light; performer and beam angles." : grid != null && grid.lux ? "Stage illuminance map. Tap a point for lux and fixture contributions." : "Stage beam coverage. Photometry is unavailable; tap a point for overlap.");
        invalidate();
    }
    private float dp(float v) { return UiKit.dp(getContext(), v); }
    private void text(Canvas c, String s, float x, float y, int col, Paint.Align a) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(col); paint.setTextSize(dp(11)); paint.setTextAlign(a);
        c.drawText(s, x, y, paint);
    }
    private void line(Canvas c, float a, float b, float x, float y, int col) {
        paint.setColor(col); paint.setStrokeWidth(dp(1)); paint.setStyle(Paint.Style.STROKE); c.drawLine(a, b, x, y, paint); paint.setStyle(Paint.Style.FILL);
    }
    /**
     * Converts metres to pixels around the origin x0.
     */
    private float x(double m) { return x0 + (float) m * scale; }
    /**
     * The sign is flipped because canvas y grows downward, while stage y grows upstage.
     */
    private float y(double m) { return y0 - (float) m * scale; }
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c); if (layout == null || getWidth() < 50 || getHeight() < 50) return;
        paint.setColor(UiKit.PANEL); c.drawRoundRect(0, 0, getWidth(), getHeight(), dp(14), dp(14), paint);
        if (side) side(c); else plan(c);
    }
    private void plan(Canvas c) {
        // The world spans the wider of the stage and the light bar, and runs from the bar at
        // -offset to the back of the stage, inside fixed margins of 60 dp and 38 dp.
        double worldW = Math.max(layout.width, layout.span), worldH = layout.depth + layout.offset;
        scale = (float) Math.min((getWidth() - dp(60)) / worldW, (getHeight() - dp(38)) / worldH);
        // The origin sits slightly left of centre to leave room for the depth label on the right,
        // and is raised so the offset strip fits below the stage front.
        x0 = (getWidth() - dp(28)) / 2f; y0 = getHeight() - dp(14) - (float) layout.offset * scale;
        stage.set(x(-layout.width / 2), y(layout.depth), x(layout.width / 2), y(0));
        paint.setFilterBitmap(true); paint.setAlpha(255); c.drawBitmap(heatmap, null, stage, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(UiKit.MUTED); c.drawRect(stage, paint);
        // The FOH bar is drawn at y = -offset, in front of the downstage edge.
        paint.setStyle(Paint.Style.FILL); line(c, x(-layout.span / 2), y(-layout.offset), x(layout.span / 2), y(-layout.offset), UiKit.MUTED);
        for (int i = 0; i < layout.count; i++) {
            paint.setColor(UiKit.TEXT); float cx = x(layout.lightX(i)), cy = y(-layout.offset);
            c.drawRoundRect(cx - dp(3), cy - dp(3), cx + dp(3), cy + dp(3), dp(1), dp(1), paint);
            // A faint line runs from each fixture to its aim point on the stage.
            paint.setColor(AppPalette.alpha(UiKit.MUTED, 45)); paint.setStrokeWidth(dp(.6f)); c.drawLine(cx, cy, x(layout.aimX(i)), y(layout.aimY), paint);
        }
        text(c, BeamWorkspace.number(layout.width) + " m", stage.centerX(), stage.top - dp(10), UiKit.MUTED, Paint.Align.CENTER);
        text(c, "Downstage", stage.centerX(), stage.bottom + dp(15), UiKit.MUTED, Paint.Align.CENTER);
        text(c, BeamWorkspace.number(layout.depth) + " m", stage.right + dp(5), stage.centerY(), UiKit.MUTED, Paint.Align.LEFT);
        if (selected) {
            float cx = x(selectedX), cy = y(selectedY); line(c, cx - dp(5), cy, cx + dp(5), cy, UiKit.TEXT); line(c, cx, cy - dp(5), cx, cy + dp(5), UiKit.TEXT);
        }
    }
    /**
     * The horizontal axis is distance from the stage front, with the fixture at -offset and at rig
     * height, and the vertical axis is height above the floor.
     */
    private void side(Canvas c) {
        double worldW = layout.offset + layout.depth, worldH = layout.height;
        scale = (float) Math.min((getWidth() - dp(46)) / worldW, (getHeight() - dp(52)) / worldH);
        x0 = dp(24) + (float) layout.offset * scale; y0 = getHeight() - dp(30);
        line(c, x(0), y(0), x(layout.depth), y(0), UiKit.TEXT); line(c, x(-layout.offset), y(0), x(-layout.offset), y(layout.height), UiKit.MUTED);
        float hx = x(-layout.offset), hy = y(layout.height);
        // This is the downward angle from the fixture to face height at aimY. For height 6, face
        // 1.6, offset 8 and aimY 3, atan2(4.4, 11) is about 21.8°, labelled 22°.
        double beamAngle = Math.atan2(layout.height - layout.face, layout.offset + layout.aimY);
        // The two beam edges sit at plus and minus half the zoom angle (zoom·π/360 radians). Each
        // edge meets the floor at height/tan(a), and an edge at or above horizontal uses a point
        // 20 m past the stage so the polygon stays finite.
        float[] xs = new float[4]; int k = 0; for (double a : new double[]{beamAngle - layout.zoom * Math.PI / 360, beamAngle + layout.zoom * Math.PI / 360}) {
            double distance = a <= .001 ? layout.depth + layout.offset + 20 : layout.height / Math.tan(a);
            xs[k++] = x(-layout.offset + distance); xs[k++] = y(0);
        }
        // Clipping just below the floor line keeps the beam triangle from spilling under the stage
        // or past the panel margins. restoreToCount removes the clip before the fixture and
        // performer are drawn.
        int save = c.save(); c.clipRect(dp(12), dp(12), getWidth() - dp(16), y(0) + dp(1));
        Path fill = new Path(); fill.moveTo(hx, hy); fill.lineTo(xs[0], xs[1]); fill.lineTo(xs[2], xs[3]); fill.close();
        paint.setColor(AppPalette.alpha(UiKit.ACCENT, 28)); c.drawPath(fill, paint);
        line(c, hx, hy, xs[0], xs[1], AppPalette.alpha(UiKit.ACCENT, 100)); line(c, hx, hy, xs[2], xs[3], AppPalette.alpha(UiKit.ACCENT, 100));
        line(c, hx, hy, x(layout.aimY), y(layout.face), UiKit.ACCENT); c.restoreToCount(save);
        paint.setColor(UiKit.TEXT); c.drawRoundRect(hx - dp(6), hy - dp(5), hx + dp(6), hy + dp(5), dp(2), dp(2), paint);
        float px = x(layout.aimY), py = y(layout.face); paint.setColor(UiKit.MUTED); c.drawCircle(px, py, dp(4), paint);
        // The performer is a head circle at face height, a body down to 0.5 m, and two legs to the
        // floor.
        line(c, px, py + dp(5), px, y(.5), UiKit.MUTED); line(c, px, y(.5), px - dp(5), y(0), UiKit.MUTED); line(c, px, y(.5), px + dp(5), y(0), UiKit.MUTED);
        text(c, BeamWorkspace.number(layout.height) + " m", hx + dp(9), hy - dp(9), UiKit.TEXT, Paint.Align.LEFT);
        text(c, "Aim · " + Math.round(Math.toDegrees(beamAngle)) + "°", px, y(layout.face) - dp(13), UiKit.ACCENT, Paint.Align.CENTER);
        text(c, "FOH → edge  " + BeamWorkspace.number(layout.offset) + " m", getWidth() / 2f, getHeight() - dp(10), UiKit.MUTED, Paint.Align.CENTER);
    }
    /**
     * Returning true keeps the down event so the up event arrives. Only an up event inside the
     * stage in plan mode selects a point, using the inverse of x() and y(), clamped to the stage.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP && !side && stage.contains(event.getX(), event.getY())) {
            selectedX = Math.max(-layout.width / 2, Math.min(layout.width / 2, (event.getX() - x0) / scale));
            selectedY = Math.max(0, Math.min(layout.depth, (y0 - event.getY()) / scale));
            selected = true; performClick(); invalidate();
        }
        return true;
    }
    /**
     * A click without an earlier tap, such as from the keyboard or accessibility, selects the
     * stage centre at half depth.
     */
    @Override public boolean performClick() {
        super.performClick();
        if (!side && layout != null && tap != null) { if (!selected) { selectedX = 0; selectedY = layout.depth / 2; selected = true; } tap.accept(selectedX, selectedY); invalidate(); }
        return true;
    }
}
