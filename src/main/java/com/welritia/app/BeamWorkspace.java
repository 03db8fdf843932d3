/*
 * Builds a beam-coverage calculator inside the given LinearLayout: a diagram, Side/Top tabs, a
 * result row with diameter, fit button and coverage text, and numeric inputs for height, beam
 * angle, spacing along and between trusses, and an optional strip depth. Every input after the
 * result row is moved into a ScrollView, so the diagram and result stay fixed above it. Text
 * edits, stepper taps and button clicks call refresh(), which parses the fields, computes the
 * diameter, builds a BeamLayout, redraws the diagram and rewrites every label. The overlap flag
 * switches the spacing fields between metres and overlap percentages. The updating flag suppresses
 * refresh while several fields are written together. The save method and the constructor exchange
 * state through a Bundle under keys prefixed "beam_".
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The layout field holds the last BeamLayout that refresh computed without error, or null when
 * parsing or calculation failed; the fit and basis buttons do nothing while it is null.
 */
final class BeamWorkspace {
    private final Context context;
    private final LinearLayout body;
    private final BeamDiagram diagram;
    private final Button side;
    private final Button top;
    private final TextView diameter;
    private final Button fit;
    private final TextView coverage;
    private final NumberField height;
    private final NumberField angle;
    private final Button basis;
    private final NumberField along;
    private final NumberField between;
    private final TextView alongNote;
    private final TextView betweenNote;
    private final Button strip;
    private final LinearLayout stripBody;
    private final NumberField depth;
    private final TextView stripResult;
    /**
     * The topView field is true when the diagram shows the top view; overlap is true when along
     * and between hold percentages instead of metres.
     */
    private boolean topView;
    private boolean overlap;
    /**
     * While updating is true, refresh returns at once, so a batch of field writes causes no work
     * on half-updated values.
     */
    private boolean updating;
    private BeamLayout layout;

    /**
     * Children must be added to body in this order, because a later step moves every view added
     * after the result row into the scroll container; saved may be null, which leaves every
     * default in place.
     */
    BeamWorkspace(Context context, LinearLayout body, Bundle saved) {
        this.context = context;
        this.body = body;
        topView = saved != null && saved.getBoolean("beam_top");
        overlap = saved != null && saved.getBoolean("beam_overlap");

        diagram = new BeamDiagram(context);
        diagram.setTag("beam_diagram");
        LinearLayout.LayoutParams stage = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(254));
        stage.topMargin = dp(12);
        body.addView(diagram, stage);

        LinearLayout viewRow = UiKit.row(context);
        viewRow.setTag("beam_view_controls");
        side = UiKit.button(context, "Side");
        top = UiKit.button(context, "Top");
        side.setContentDescription("Side view");
        top.setContentDescription("Top view");
        addPair(viewRow, side, top, 44);
        add(viewRow, 8, 4);
        TextView viewHint = UiKit.text(
                context, "Vertical beams · rectangular grid", 11, UiKit.MUTED);
        add(viewHint, 0, 4);

        LinearLayout result = UiKit.row(context);
        result.setTag("beam_result");
        diameter = UiKit.text(context, "", 24, UiKit.TEXT);
        diameter.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        diameter.setTag("beam_diameter");
        result.addView(diameter, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        fit = UiKit.icon(context, R.drawable.ic_fit_beams, "Fit without gaps");
        fit.setTag("beam_fit");
        LinearLayout.LayoutParams fitParams =
                new LinearLayout.LayoutParams(dp(44), dp(44));
        fitParams.leftMargin = dp(6);
        result.addView(fit, fitParams);
        coverage = UiKit.text(context, "", 12, UiKit.MUTED);
        coverage.setGravity(Gravity.END);
        LinearLayout.LayoutParams coverageParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        coverageParams.leftMargin = dp(8);
        result.addView(coverage, coverageParams);
        add(result, 0, 14);

        LinearLayout rig = UiKit.row(context);
        rig.setGravity(Gravity.TOP);
        body.addView(rig);
        height = new NumberField("Height", "Distance to floor (m)", "m",
                10.0, 0.5, false, Double.POSITIVE_INFINITY);
        angle = new NumberField("Beam angle", "Beam angle (°)", "°",
                30.0, 5.0, false, 180.0);
        // WRAP_CONTENT is a negative constant, so addPair passes it through unchanged instead of
        // converting it to dp.
        addPair(rig, height.view, angle.view, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout layoutHeader = UiKit.row(context);
        layoutHeader.addView(
                section("Fixture layout"),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        basis = UiKit.button(context, "");
        basis.setContentDescription("Switch distance and overlap");
        layoutHeader.addView(basis, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(36)));
        add(layoutHeader, 18, 8);
        LinearLayout spacing = UiKit.row(context);
        spacing.setGravity(Gravity.TOP);
        body.addView(spacing);
        along = new NumberField("Along truss", "Along truss", "m",
                3.0, 0.5, false, Double.POSITIVE_INFINITY);
        between = new NumberField("Between trusses", "Between trusses", "m",
                3.0, 0.5, false, Double.POSITIVE_INFINITY);
        addPair(spacing, along.view, between.view, LinearLayout.LayoutParams.WRAP_CONTENT);
        alongNote = UiKit.text(context, "", 12, UiKit.MUTED);
        betweenNote = UiKit.text(context, "", 12, UiKit.MUTED);
        alongNote.setMinLines(1);
        betweenNote.setMinLines(1);
        // Each note goes into its field's own column, so it sits directly under that input.
        along.view.addView(alongNote);
        between.view.addView(betweenNote);

        strip = UiKit.button(context, "Continuous strip ▾");
        strip.setContentDescription("Continuous strip");
        add(strip, 16, 0);
        stripBody = UiKit.column(context);
        add(stripBody, 12, 4);
        // The strip section starts hidden unless the saved state recorded it as open.
        stripBody.setVisibility(saved != null && saved.getBoolean("beam_strip")
                ? View.VISIBLE : View.GONE);
        // Strip depth is the only field that accepts zero.
        depth = new NumberField("Strip depth", "Strip depth (m)", "m",
                2.0, 0.5, true, Double.POSITIVE_INFINITY);
        stripBody.addView(depth.view);
        stripResult = UiKit.text(context, "", 16, UiKit.ACCENT);
        stripResult.setPadding(0, dp(12), 0, dp(8));
        stripBody.addView(stripResult);
        stripBody.addView(UiKit.text(context,
                "Maximum spacing for one row to light a continuous strip. "
                        + "The strip is shown in Top view.", 12, UiKit.MUTED));

        // Restoring sets text, which fires each field's watcher and so refresh; updating makes
        // those calls return, and the one refresh at the end of the constructor sees all five
        // values at once.
        updating = true;
        height.restore(saved, "height");
        angle.restore(saved, "angle");
        along.restore(saved, "along");
        between.restore(saved, "between");
        depth.restore(saved, "depth");
        updating = false;

        // Move everything below the result row into a scrolling container.
        LinearLayout inputs = UiKit.column(context);
        inputs.setPadding(0, 0, 0, dp(12));
        // Removing the child at index first shifts the next one into that slot, so the loop keeps
        // taking index first until only the diagram, view tabs, hint and result row remain in
        // body.
        int first = body.indexOfChild(result) + 1;
        while (body.getChildCount() > first) {
            View child = body.getChildAt(first);
            body.removeViewAt(first);
            inputs.addView(child);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.setTag("beam_inputs_scroll");
        scroll.setVerticalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(dp(12));
        scroll.setFillViewport(false);
        scroll.addView(inputs);
        // Zero height with weight 1 makes the scroll view take exactly the vertical space left
        // under the fixed views.
        body.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // When body is a FohPlannerPane, that pane receives the diagram, the result row and the
        // hint text.
        if (body instanceof FohPlannerPane) {
            FohPlannerPane pane = (FohPlannerPane) body;
            pane.drawing = diagram;
            pane.metrics = result;
            pane.note = viewHint;
        }

        side.setOnClickListener(view -> {
            topView = false;
            refresh();
        });
        top.setOnClickListener(view -> {
            topView = true;
            refresh();
        });
        // Toggles between metres and percent while keeping the same geometry: the current layout's
        // metre spacings are converted with overlap(), or written back as metres. Updating stays
        // true across both writes, so no refresh sees along in one unit and between in the other.
        basis.setOnClickListener(view -> {
            BeamLayout value = layout;
            if (value == null) return;
            updating = true;
            overlap = !overlap;
            along.setValue(overlap ? value.overlap(value.x) : value.x);
            between.setValue(overlap ? value.overlap(value.y) : value.y);
            updating = false;
            refresh();
        });
        // With the strip panel open, only the along spacing is set, to the largest spacing that
        // keeps the strip continuous for the current diameter and depth, and errors are ignored
        // silently. Otherwise BeamLayout.fit supplies both spacings, and its error message is
        // shown as a toast.
        fit.setOnClickListener(view -> {
            BeamLayout current = layout;
            if (current == null) return;
            if (stripBody.getVisibility() == View.VISIBLE) {
                try {
                    double stripSpacing = CalculatorMath.beamSpacing(
                            current.diameter,
                            depth.value());
                    // A nonpositive spacing means the strip is too deep for this diameter, so the
                    // field is left unchanged.
                    if (stripSpacing <= 0) return;
                    updating = true;
                    // In overlap mode fitValue turns the metre spacing into a percentage before it
                    // is written.
                    along.setValue(fitValue(this.layout, stripSpacing));
                } catch (RuntimeException error) {
                    return;
                } finally {
                    updating = false;
                }
                refresh();
                return;
            }
            BeamLayout fitted;
            try {
                fitted = current.fit();
            } catch (RuntimeException error) {
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            updating = true;
            // Both fields are written under updating, so a single refresh at the end recomputes
            // the layout from the fitted pair.
            along.setValue(fitValue(fitted, fitted.x));
            between.setValue(fitValue(fitted, fitted.y));
            updating = false;
            refresh();
        });
        strip.setOnClickListener(view -> {
            boolean show = stripBody.getVisibility() != View.VISIBLE;
            stripBody.setVisibility(show ? View.VISIBLE : View.GONE);
            // Opening the strip also switches to the top view, where the hint text says the strip
            // is drawn.
            if (show) topView = true;
            refresh();
        });
        refresh();
    }

    /**
     * Rounds a fitted value to three decimals in the direction that keeps coverage. Metres are
     * floored, so the spacing never grows: 2.34567 becomes 2.345. Percentages are raised, so the
     * overlap never shrinks: 12.3401 becomes 12.341. The value is converted to percent first when
     * overlap is on.
     */
    private double fitValue(BeamLayout fitted, double value) {
        if (overlap) value = fitted.overlap(value);
        double rounded = BigDecimal.valueOf(value)
                .setScale(3, overlap ? RoundingMode.CEILING : RoundingMode.FLOOR)
                .doubleValue();
        // If flooring a tiny metre value gives 0, for example 0.0004, the unrounded value is
        // returned, because valid rejects a zero spacing.
        return overlap || rounded != 0 ? rounded : value;
    }

    private TextView section(String value) {
        TextView view = UiKit.text(context, value, 14, UiKit.TEXT);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    private void add(View view, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        params.bottomMargin = dp(bottom);
        body.addView(view, params);
    }

    /**
     * Equal weights split the row width between the two views, and the left view gets a 12 dp
     * gutter. A negative height is a LayoutParams constant and is used as is; any other value is
     * treated as dp.
     */
    private void addPair(LinearLayout row, View left, View right, int height) {
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                0, height < 0 ? height : dp(height), 1);
        leftParams.rightMargin = dp(12);
        row.addView(left, leftParams);
        row.addView(right, new LinearLayout.LayoutParams(
                0, height >= 0 ? dp(height) : height, 1));
    }

    private int dp(int value) {
        return UiKit.dp(context, value);
    }

    /**
     * Formats with at most three decimals, half-up, no trailing zeros and no exponent: 1.23456
     * gives "1.235", 2.5 gives "2.5", and 10.0 gives "10" rather than "1E+1".
     */
    static String number(double value) {
        return BigDecimal.valueOf(value)
                .setScale(3, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    /**
     * Any RuntimeException from parsing, such as empty or non-numeric text, or from the
     * calculation falls to the outer catch. That catch clears layout, blanks the results and
     * disables fit. Strip depth has its own inner try, so a bad depth leaves the main result
     * intact.
     */
    private void refresh() {
        if (updating) return;
        UiKit.tabState(side, !topView);
        UiKit.tabState(top, topView);
        basis.setText(overlap ? "Overlap ⇄" : "Distance ⇄");
        along.unit.setText(overlap ? "%" : "m");
        between.unit.setText(overlap ? "%" : "m");
        // Stepper limits depend on overlap for along and between, so all five fields re-check
        // their buttons on every refresh.
        for (NumberField field : new NumberField[]{height, angle, along, between, depth}) {
            field.buttons();
        }
        strip.setText(stripBody.getVisibility() == View.VISIBLE
                ? "Continuous strip ▴" : "Continuous strip ▾");
        double diameter;
        double x;
        double y;
        try {
            double h = height.value();
            double a = angle.value();
            diameter = CalculatorMath.beamDiameter(h, a);
            // In overlap mode the fields hold percentages, which BeamLayout.spacing turns into
            // metres for this diameter before the layout is built.
            x = overlap ? BeamLayout.spacing(diameter, along.value()) : along.value();
            y = overlap ? BeamLayout.spacing(diameter, between.value()) : between.value();
            layout = new BeamLayout(h, a, x, y);
            diagram.layout(layout, topView);
            this.diameter.setText("Ø " + number(diameter) + " m");
            // When the strip panel is open, this coverage text is replaced below by the strip
            // verdict.
            coverage.setText(layout.covered() ? "No centre gaps" : "Gaps between four beams");
            fit.setEnabled(true);
            fit.setAlpha(1f);
            alongNote.setText(note(layout.x));
            betweenNote.setText(note(layout.y));
            try {
                double stripDepth = depth.value();
                // The diagram gets the depth even when the panel is closed; it is then told not to
                // show the strip.
                diagram.strip(stripBody.getVisibility() == View.VISIBLE, stripDepth);
                double stripSpacing = CalculatorMath.beamSpacing(diameter, stripDepth);
                if (stripBody.getVisibility() == View.VISIBLE) {
                    coverage.setText(stripSpacing <= 0 ? "Strip too deep"
                            : layout.x <= stripSpacing + 0.000000001
                            ? "Continuous strip" : "Gaps in strip");
                    fit.setEnabled(stripSpacing > 0);
                    fit.setAlpha(stripSpacing > 0 ? 1f : 0.4f);
                }
                // The maximum is floored to three decimals, so the displayed value never exceeds
                // the computed one: 1.23489 shows as "1.234".
                stripResult.setText(stripSpacing <= 0 ? "Strip exceeds beam diameter"
                        : "Max spacing  " + BigDecimal.valueOf(stripSpacing)
                        .setScale(3, RoundingMode.FLOOR)
                        .stripTrailingZeros().toPlainString() + " m");
            } catch (RuntimeException error) {
                // A depth that does not parse removes the strip from the diagram, and with the
                // panel open it also disables fit.
                diagram.strip(false, 0);
                stripResult.setText("Enter a nonnegative strip depth");
                if (stripBody.getVisibility() == View.VISIBLE) {
                    coverage.setText("Check strip depth");
                    fit.setEnabled(false);
                    fit.setAlpha(0.4f);
                }
            }
        } catch (RuntimeException error) {
            layout = null;
            diagram.layout(null, topView);
            this.diameter.setText("Ø —");
            coverage.setText("Check geometry and spacing");
            alongNote.setText("");
            betweenNote.setText("");
            stripResult.setText("—");
            fit.setEnabled(false);
            fit.setAlpha(0.4f);
        }
    }

    /**
     * Shows the other reading of a spacing: in overlap mode the metre spacing; otherwise the
     * rounded overlap percent when the spacing is at most the diameter, or the gap width beyond
     * it. With a 5 m diameter, a spacing of 6 gives "1 m gap". This is only called after refresh
     * has set layout.
     */
    private String note(double value) {
        if (overlap) return number(value) + " m spacing";
        if (value <= layout.diameter) return Math.round(layout.overlap(value)) + "% overlap";
        return number(value - layout.diameter) + " m gap";
    }

    /**
     * Writes the same keys that the constructor and restore read back.
     */
    void save(Bundle state) {
        state.putBoolean("beam_top", topView);
        state.putBoolean("beam_overlap", overlap);
        state.putBoolean("beam_strip", stripBody.getVisibility() == View.VISIBLE);
        height.save(state, "height");
        angle.save(state, "angle");
        along.save(state, "along");
        between.save(state, "between");
        depth.save(state, "depth");
    }

    /**
     * Wraps one PlannerNumberControl with stepper logic. The exact field keeps the full double
     * from the last programmatic write, so value() can return it instead of re-parsing the
     * three-decimal text. After setValue(2.34567) the field shows "2.346" but reports 2.34567
     * until the user types.
     */
    private final class NumberField {
        final String description;
        final LinearLayout view;
        final LinearLayout control;
        final EditText input;
        final TextView unit;
        final Button minus;
        final Button plus;
        final double step;
        final boolean allowZero;
        final double upper;
        private Double exact;
        private boolean writing;

        NumberField(String label, String description, String suffix, double value,
                double step, boolean allowZero, double upper) {
            this.description = description;
            this.step = step;
            this.allowZero = allowZero;
            this.upper = upper;
            // Picks the control kind from the description prefix: "Beam angle" gives zoom,
            // "Distance…" gives height, "Between…" and "Strip…" give depth, and anything else,
            // such as "Along truss", gives span.
            String kind = description.startsWith("Beam angle") ? "zoom"
                    : description.startsWith("Distance") ? "height"
                    : description.startsWith("Between") || description.startsWith("Strip")
                    ? "depth" : "span";
            PlannerNumberControl shared = new PlannerNumberControl(
                    context, kind, label, description, suffix, value);
            view = shared.view;
            control = (LinearLayout) shared.view.getChildAt(1);
            input = shared.input;
            unit = shared.unit;
            minus = shared.minus;
            plus = shared.plus;
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start,
                        int count, int after) {}
                @Override public void onTextChanged(CharSequence text, int start,
                        int before, int count) {
                    // Writing is true only inside setValue, so a programmatic write keeps exact
                    // while a user edit clears it.
                    if (!writing) exact = null;
                    refresh();
                }
                @Override public void afterTextChanged(Editable text) {}
            });
            minus.setOnClickListener(view -> increment(-1));
            plus.setOnClickListener(view -> increment(1));
        }

        /**
         * Trims spaces and accepts a comma as the decimal point, so " 2,5" reads as 2.5; empty or
         * invalid text throws NumberFormatException, which every caller catches as
         * RuntimeException.
         */
        double value() {
            Double fixed = exact;
            return fixed != null
                    ? fixed
                    : Double.parseDouble(input.getText().toString().trim().replace(',', '.'));
        }

        /**
         * Setting the text fires the watcher, which calls refresh unless updating is set.
         */
        void setValue(double value) {
            writing = true;
            exact = value;
            input.setText(number(value));
            writing = false;
        }

        /**
         * In overlap mode along and between accept any finite value below 100. Other values must
         * be positive, or zero where allowZero is set, and strictly below upper: an angle of 180
         * fails, while 175 passes.
         */
        boolean valid(double value) {
            if (!Double.isFinite(value)) return false;
            if ((this == along || this == between) && overlap) return value < 100;
            return (value > 0 || allowZero && value == 0) && value < upper;
        }

        /**
         * Adds in BigDecimal so repeated steps stay on the decimal grid; percentages step by 5,
         * everything else by the field's step.
         */
        double next(int direction) {
            BigDecimal current = BigDecimal.valueOf(value());
            double delta = (this == along || this == between) && overlap
                    ? direction * 5
                    : direction * step;
            return current.add(BigDecimal.valueOf(delta)).doubleValue();
        }

        /**
         * A stepper is disabled when its step would leave the valid range or when the current text
         * does not parse.
         */
        void buttons() {
            for (int direction : new int[]{-1, 1}) {
                Button button = direction < 0 ? minus : plus;
                boolean enabled;
                try {
                    enabled = valid(next(direction));
                } catch (RuntimeException error) {
                    enabled = false;
                }
                button.setEnabled(enabled);
                button.setAlpha(enabled ? 1f : 0.4f);
            }
        }

        /**
         * Steps that would leave the range are ignored, and parse failures are swallowed, so
         * tapping on bad text does nothing.
         */
        void increment(int direction) {
            try {
                double candidate = next(direction);
                if (!valid(candidate)) return;
                setValue(candidate);
                refresh();
            } catch (RuntimeException ignored) {}
        }

        /**
         * Both the raw text and, when set, the exact double are saved, so restoring keeps full
         * precision and not only the rounded text.
         */
        void save(Bundle state, String key) {
            state.putString("beam_" + key, input.getText().toString());
            if (exact != null) state.putDouble("beam_" + key + "_exact", exact);
        }

        /**
         * A null bundle or missing key keeps the constructor default; a saved exact value takes
         * precedence over the saved text.
         */
        void restore(Bundle state, String key) {
            if (state == null || !state.containsKey("beam_" + key)) return;
            if (state.containsKey("beam_" + key + "_exact")) {
                setValue(state.getDouble("beam_" + key + "_exact"));
                return;
            }
            input.setText(state.getString("beam_" + key));
        }
    }
}
