/*
 * Draws a beam-coverage diagram on a rounded panel. The top view shows a grid of circular spots,
 * or a single row with a continuous strip band; the side view shows three light cones from a truss
 * down to the ground. layout() and strip() store the geometry and mode in fields and request a
 * redraw. onDraw then picks drawTop or drawSide, which convert metres to pixels and share one
 * Paint through the line, dim and text helpers; line() sets the paint back to fill after every
 * stroke.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

final class BeamDiagram extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Null until layout() is given geometry, and again whenever it is given null; onDraw then
     * shows only the empty panel.
     */
    private BeamLayout layout;
    private boolean top;
    /**
     * strip() always sets stripVisible and stripDepth together, and stripDepth is 0 whenever the
     * strip is hidden.
     */
    private boolean stripVisible;
    private double stripDepth;

    BeamDiagram(Context context) {
        super(context);
        setContentDescription("Beam geometry");
    }

    void layout(BeamLayout geometry, boolean topView) {
        layout = geometry;
        top = topView;
        // The spoken description repeats every dimension, while a null geometry gives a prompt
        // instead.
        setContentDescription(geometry == null
                ? "Beam geometry: enter valid dimensions"
                : (topView ? "Top" : "Side") + " view. Beam angle "
                + formatNumber(geometry.angle) + " degrees, height "
                + formatNumber(geometry.height) + " metres, spot diameter "
                + formatNumber(geometry.diameter) + " metres, along-truss spacing "
                + formatNumber(geometry.x) + " metres, between-truss spacing "
                + formatNumber(geometry.y) + " metres. "
                + (geometry.covered() ? "No centre gaps" : "Gaps between four beams"));
        invalidate();
    }

    void strip(boolean visible, double depth) {
        // NaN, infinite or negative depths hide the strip rather than failing, e.g. strip(true,
        // -1) leaves stripVisible false and stripDepth 0.
        stripVisible = visible && Double.isFinite(depth) && depth >= 0;
        stripDepth = stripVisible ? depth : 0;
        // The depth note is only added when there is geometry, since the null-layout description
        // is a prompt with no dimensions.
        if (layout != null && stripVisible) {
            setContentDescription(getContentDescription()
                    + " Continuous strip depth " + formatNumber(stripDepth) + " metres.");
        }
        invalidate();
    }

    private String formatNumber(double value) {
        return BeamWorkspace.number(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(UiKit.PANEL);
        // The panel background is drawn even when nothing else is.
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(14), dp(14), paint);

        // Without geometry, or narrower than 130 dp, only the empty panel is shown.
        if (layout == null || getWidth() < dp(130)) {
            return;
        }
        if (top) {
            drawTop(canvas);
        } else {
            drawSide(canvas);
        }
    }

    private void drawTop(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The centres of three columns span 2x, and each outer spot adds a radius, so e.g. x = 2 m
        // with diameter 1.5 m gives 5.5 m.
        double span = layout.x * 2 + layout.diameter;
        // With one row in strip mode the vertical extent is the spot or the strip, whichever is
        // deeper; three rows give 2y + diameter.
        double depth = stripVisible
                ? Math.max(layout.diameter, stripDepth)
                : layout.y * 2 + layout.diameter;
        // Pixels per metre, limited by the tighter axis after margins; e.g. 400 px wide at density
        // 1 with a 5.5 m span gives 324 / 5.5 ≈ 58.9.
        double scale = Math.min((width - dp(76)) / span, (height - dp(68)) / depth);
        // Zero or non-finite geometry, or a view smaller than the margins, gives an infinite, NaN
        // or non-positive scale, so nothing is drawn.
        if (!Double.isFinite(scale) || scale <= 0) {
            return;
        }

        // The centre is shifted 9 dp right and 12 dp up, leaving space for the left spacing
        // dimension and the bottom label.
        float cx = (dp(18) + width) / 2f;
        float cy = (height - dp(24)) / 2f;
        float r = (float) (layout.diameter * scale / 2);
        float dx = (float) (layout.x * scale);
        float dy = (float) (layout.y * scale);

        // In strip mode only the centre row is drawn.
        int first = stripVisible ? 0 : -1;
        int last = stripVisible ? 0 : 1;
        for (int row = first; row <= last; row++) {
            for (int col = -1; col <= 1; col++) {
                float x = cx + col * dx;
                float y = cy + row * dy;
                boolean center = col == 0 && row == 0;
                // The centre spot gets a stronger fill and outline than its neighbours.
                paint.setColor(AppPalette.alpha(UiKit.ACCENT, center ? 40 : 15));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, r, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setColor(AppPalette.alpha(UiKit.ACCENT, center ? 220 : 66));
                canvas.drawCircle(x, y, r, paint);
                // Restores fill so the next shapes drawn with the shared paint are not outlined.
                paint.setStyle(Paint.Style.FILL);
            }
        }

        if (stripVisible) {
            // The band runs from the left to the right column centre and is stripDepth tall,
            // centred on the row.
            float stripHalf = (float) (stripDepth * scale / 2);
            float left = cx - dx;
            float right = cx + dx;
            int accent = AppPalette.alpha(UiKit.ACCENT, 180);
            paint.setColor(AppPalette.alpha(UiKit.ACCENT, 48));
            canvas.drawRect(left, cy - stripHalf, right, cy + stripHalf, paint);
            paint.setPathEffect(new android.graphics.DashPathEffect(
                    new float[]{dp(5), dp(4)}, 0));
            line(canvas, left, cy - stripHalf, right, cy - stripHalf, accent);
            line(canvas, left, cy + stripHalf, right, cy + stripHalf, accent);
            // The dash effect lives on the shared paint, so it must be cleared before any other
            // drawing.
            paint.setPathEffect(null);
            // A zero-depth strip gets no dimension, since its two edges coincide.
            if (stripDepth > 0) {
                dim(canvas, width - dp(13), cy - stripHalf, width - dp(13), cy + stripHalf,
                        formatNumber(stripDepth) + " m");
            }
        }

        // A dashed truss line runs through each drawn row, 0.8 radii past the outer spots, with a
        // small square marking each fixture.
        for (int row = first; row <= last; row++) {
            float y = cy + row * dy;
            paint.setPathEffect(new android.graphics.DashPathEffect(
                    new float[]{dp(3), dp(5)}, 0));
            line(canvas, cx - dx - r * 0.8f, y,
                    cx + dx + r * 0.8f, y, AppPalette.alpha(UiKit.MUTED, 100));
            paint.setPathEffect(null);
            for (int col = -1; col <= 1; col++) {
                float x = cx + col * dx;
                paint.setColor(col == 0 && row == 0 ? UiKit.ACCENT : UiKit.MUTED);
                canvas.drawRoundRect(x - dp(3), y - dp(3), x + dp(3), y + dp(3),
                        dp(1), dp(1), paint);
            }
        }

        float labelY = height - dp(28);
        float yLabel = dp(19);
        // Extension lines drop from the centre and right fixtures to the along-truss dimension
        // near the bottom edge.
        line(canvas, cx, cy, cx, labelY + dp(4), AppPalette.alpha(UiKit.MUTED, 70));
        line(canvas, cx + dx, cy, cx + dx, labelY + dp(4), AppPalette.alpha(UiKit.MUTED, 70));
        dim(canvas, cx, labelY, cx + dx, labelY, formatNumber(layout.x) + " m");
        // With one row there is no second row to measure to, so the between-truss dimension
        // appears only with three rows.
        if (!stripVisible) {
            line(canvas, yLabel - dp(4), cy - dy, cx - dp(5), cy - dy,
                    AppPalette.alpha(UiKit.MUTED, 70));
            line(canvas, yLabel - dp(4), cy, cx - dp(5), cy, AppPalette.alpha(UiKit.MUTED, 70));
            dim(canvas, yLabel, cy - dy, yLabel, cy, formatNumber(layout.y) + " m");
        }
        text(canvas, stripVisible ? "Continuous strip" : "Along truss",
                cx + dx / 2, height - dp(8), 11, UiKit.MUTED);
    }

    private void drawSide(Canvas canvas) {
        float width = getWidth();
        // Ground sits 43 dp above the bottom, leaving room for the spot-diameter dimension below
        // it.
        float ground = getHeight() - dp(43);
        double span = layout.x * 2 + layout.diameter;
        // The horizontal fit uses the same span as the top view; the vertical fit maps the
        // mounting height into the space above the ground less 60 dp.
        double scale = Math.min((width - dp(76)) / span, (ground - dp(60)) / layout.height);
        if (!Double.isFinite(scale) || scale <= 0) {
            return;
        }

        float cx = (width - dp(22)) / 2f;
        // apex is the pixel y of the fixtures; each beam is a triangle from there to a ground
        // chord one diameter wide.
        float apex = ground - (float) (layout.height * scale);
        float r = (float) (layout.diameter * scale / 2);
        float dx = (float) (layout.x * scale);

        line(canvas, dp(8), ground, width - dp(8), ground, AppPalette.alpha(UiKit.MUTED, 120));
        line(canvas, dp(12), apex - dp(20), width - dp(35), apex - dp(20),
                AppPalette.alpha(UiKit.MUTED, 90));
        for (int i = -1; i <= 1; i++) {
            float x = cx + i * dx;
            android.graphics.Path beam = new android.graphics.Path();
            beam.moveTo(x, apex);
            beam.lineTo(x - r, ground);
            beam.lineTo(x + r, ground);
            beam.close();
            paint.setColor(AppPalette.alpha(UiKit.ACCENT, i == 0 ? 35 : 13));
            canvas.drawPath(beam, paint);
            int color = i == 0 ? UiKit.ACCENT : AppPalette.alpha(UiKit.MUTED, 120);
            line(canvas, x, apex, x - r, ground, color);
            line(canvas, x, apex, x + r, ground, color);
            line(canvas, x, apex - dp(20), x, apex - dp(13), UiKit.MUTED);
            paint.setColor(color);
            // Fixture body from 13 to 3 dp above the apex, with a narrower piece joining it to the
            // apex.
            canvas.drawRoundRect(x - dp(9), apex - dp(13), x + dp(9), apex - dp(3),
                    dp(3), dp(3), paint);
            canvas.drawRect(x - dp(5), apex - dp(3), x + dp(5), apex, paint);
        }

        float topDim = apex - dp(38);
        dim(canvas, cx, topDim, cx + dx, topDim, formatNumber(layout.x) + " m");
        // Height is dimensioned along the right edge, from apex to ground.
        dim(canvas, width - dp(13), apex, width - dp(13), ground, formatNumber(layout.height) + " m");
        // Extension lines mark the centre spot's edges on the ground for the diameter dimension
        // below.
        line(canvas, cx - r, ground, cx - r, ground + dp(22), UiKit.MUTED);
        line(canvas, cx + r, ground, cx + r, ground + dp(22), UiKit.MUTED);
        dim(canvas, cx - r, ground + dp(21), cx + r, ground + dp(21), "Ø " + formatNumber(layout.diameter) + " m");
        text(canvas, formatNumber(layout.angle) + "°", cx, apex + dp(23), 13, UiKit.TEXT);
    }

    private void dim(Canvas canvas, float ax, float ay, float bx, float by, String label) {
        line(canvas, ax, ay, bx, by, UiKit.MUTED);
        // The flag is true when both ends share nearly the same y; then the end ticks cross the
        // line vertically and the label stays upright, otherwise the ticks are horizontal and the
        // canvas is turned a quarter turn so the label follows the line.
        boolean vertical = Math.abs(by - ay) < dp(1);
        float tick = dp(4);
        if (vertical) {
            line(canvas, ax, ay - tick, ax, ay + dp(4), UiKit.MUTED);
            line(canvas, bx, by - dp(4), bx, by + dp(4), UiKit.MUTED);
        } else {
            line(canvas, ax - tick, ay, ax + dp(4), ay, UiKit.MUTED);
            line(canvas, bx - dp(4), by, bx + dp(4), by, UiKit.MUTED);
        }
        // save and restore keep the translate and rotate from affecting later drawing.
        canvas.save();
        canvas.translate((ax + bx) / 2, (ay + by) / 2);
        if (!vertical) {
            canvas.rotate(-90);
        }
        paint.setTextSize(dp(12));
        // The label sits on a background-coloured pill 6 dp wider than the text on each side,
        // hiding the dimension line behind it.
        float width = paint.measureText(label) + dp(12);
        paint.setColor(UiKit.BG);
        canvas.drawRoundRect(-width / 2, -dp(9), width / 2, dp(9), dp(4), dp(4), paint);
        text(canvas, label, 0, 0, 12, UiKit.MUTED);
        canvas.restore();
    }

    /**
     * Draws one 1 dp stroke, then sets the style back to fill, which the other drawing code relies
     * on.
     */
    private void line(Canvas canvas, float ax, float ay, float bx, float by, int color) {
        paint.setColor(color);
        paint.setStrokeWidth(dp(1));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(ax, ay, bx, by, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color) {
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(dp(size));
        // ascent is negative, so shifting the baseline by half of ascent plus descent centres the
        // text vertically on y.
        canvas.drawText(value, x, y - (paint.ascent() + paint.descent()) / 2, paint);
    }

    private float dp(float value) {
        // Converts density-independent pixels to pixels, e.g. 14 dp at density 2 gives 28 px.
        return value * getResources().getDisplayMetrics().density;
    }
}
