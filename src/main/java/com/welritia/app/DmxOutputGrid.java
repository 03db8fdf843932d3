/*
 * Shows one tappable cell per DMX output address, from 1 up to the output's footprint, and lets
 * the user pick the channel that owns a byte. Callers push state through update, which stores the
 * latest snapshot and selected channel id, rebuilds the set of related channel ids from the
 * results' dependency lists, and refreshes the adapter. The adapter maps zero-based grid positions
 * to one-based addresses and copies per-address flags and text into each Cell view, which then
 * paints itself. Until update has run the snapshot is null, so every cell shows a dash and none
 * can be clicked.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Grid of output byte cells covering the bench output's footprint. */
final class DmxOutputGrid extends GridView {
    private final DmxBenchOutput output;
    /**
     * Latest state from update; null until the first call, which every adapter method checks for.
     */
    private DmxBenchOutput.Snapshot snapshot;
    private String selected = "";
    /**
     * Channel ids highlighted as related to the selected one: those whose result lists it as a
     * dependency, plus its own dependencies.
     */
    private final Set<String> linked = new HashSet<>();
    private final BaseAdapter cells = new BaseAdapter() {
        // One cell per address of the footprint, whether or not a byte is currently assigned to
        // it.
        public int getCount() { return output.footprint; }
        public Object getItem(int index) { return snapshot == null ? null : snapshot.bytes.get(index + 1); }
        public long getItemId(int index) { return index + 1L; }
        // Disabled positions ignore clicks; a cell is enabled only when the snapshot holds a byte
        // for its address and that address is not in the conflict set, which also guarantees the
        // click listener finds a non-null value.
        public boolean isEnabled(int index) {
            int address = index + 1;
            return snapshot != null && snapshot.bytes.containsKey(address)
                    && !snapshot.conflicts.contains(address);
        }

        public View getView(int index, View convert, ViewGroup parent) {
            // Reuses a previous Cell when the grid offers one, which is why every field below is
            // reassigned on each bind rather than left from an earlier address.
            Cell cell = convert instanceof Cell ? (Cell) convert : new Cell(getContext());
            int address = index + 1;
            DmxBenchOutput.ByteValue value = snapshot == null ? null : snapshot.bytes.get(address);
            cell.address = address;
            cell.value = value;
            cell.conflict = snapshot != null && snapshot.conflicts.contains(address);
            cell.chosen = value != null && value.channel.id.equals(selected);
            cell.related = value != null && linked.contains(value.channel.id);
            // Conflicted or unassigned addresses get an empty label, and onDraw skips drawing an
            // empty label.
            cell.channelLabel = value == null || cell.conflict ? "" : shortAttribute(value.channel.attribute);
            // Same text rule as Cell.onDraw: a conflict, or an assigned byte with no value, gives
            // "?"; no byte gives a dash; otherwise the number, so value 200 reads "200".
            String shown = cell.conflict ? "?" : value == null || value.value != null
                    ? value == null ? "—" : value.value.toString() : "?";
            String channel = value == null ? getContext().getString(R.string.bench_unassigned)
                    : value.channel.attribute + " · " + value.channel.part;
            cell.setContentDescription(getContext().getString(
                    R.string.bench_cell, address, shown, channel));
            // Forces a redraw because a reused cell may keep its size while its fields changed.
            cell.invalidate();
            return cell;
        }
    };

    DmxOutputGrid(Context context, DmxBenchOutput output, Consumer<DmxBench.Channel> select) {
        super(context);
        this.output = output;
        // Auto-fit 48dp columns stretched to fill the width, so the column count follows the
        // grid's width.
        setNumColumns(AUTO_FIT);
        setColumnWidth(UiKit.dp(context, 48));
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setHorizontalSpacing(UiKit.dp(context, 3));
        setVerticalSpacing(UiKit.dp(context, 3));
        setClipToPadding(false);
        setPadding(0, 0, 0, UiKit.dp(context, 4));
        // Transparent selector so the list highlight does not cover the cell's own chosen and
        // related colours.
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setContentDescription(getContext().getString(R.string.bench_output));
        setAdapter(cells);
        setOnItemClickListener((parent, view, index, id) -> {
            // Re-checks isEnabled so the bytes lookup below cannot return null for an unassigned
            // or conflicted address.
            if (cells.isEnabled(index)) {
                select.accept(snapshot.bytes.get(index + 1).channel);
            }
        });
    }

    /**
     * Shortens attribute names for the small cell label, e.g. "ColorRGB_Red" becomes "Red" and
     * "Shutter1" becomes "Shutter"; other names pass through unchanged.
     */
    private static String shortAttribute(String value) {
        if (value.equals("Shutter1")) return "Shutter";
        if (value.equals("Focus1")) return "Focus";
        if (value.startsWith("ColorRGB_")) return value.substring("ColorRGB_".length());
        return value;
    }

    void update(DmxBenchOutput.Snapshot state, String chosen) {
        snapshot = state;
        selected = chosen;
        // Rebuilt from scratch on each call so ids linked to a previous selection do not linger.
        linked.clear();
        for (Map.Entry<String, DmxBenchOutput.Result> entry : state.results.entrySet()) {
            if (entry.getValue().dependencies.contains(chosen)) linked.add(entry.getKey());
        }
        // The chosen id may have no result, e.g. when nothing is selected, in which case only
        // reverse dependencies are linked.
        DmxBenchOutput.Result result = state.results.get(chosen);
        if (result != null) linked.addAll(result.dependencies);
        cells.notifyDataSetChanged();
    }

    private static final class Cell extends View {
        private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        int address;
        DmxBenchOutput.ByteValue value;
        boolean conflict, chosen, related;
        String channelLabel = "";

        Cell(Context context) {
            super(context);
            setMinimumHeight(UiKit.dp(context, 48));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        protected void onMeasure(int width, int height) {
            // Takes whatever width the column gives and asks for 48dp of height, which the spec's
            // mode may cap or override.
            setMeasuredDimension(MeasureSpec.getSize(width),
                    resolveSize(UiKit.dp(getContext(), 48), height));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float right = getWidth(), bottom = getHeight();
            float density = getResources().getDisplayMetrics().density;
            // Caps text scaling at 1.35 times the density so large system font settings cannot
            // overflow the cell; with density 2 and scaledDensity 3 the scale becomes 2.7.
            float scale = Math.min(getResources().getDisplayMetrics().scaledDensity,
                    density * 1.35f);
            // Background priority: selected channel first, then related, then the plain panel
            // colour.
            paint.setColor(chosen ? UiKit.PANEL2
                    : related ? AppPalette.mix(UiKit.PANEL, UiKit.ACCENT, .12f)
                    : UiKit.PANEL);
            canvas.drawRoundRect(0, 0, right, bottom, density * 5, density * 5, paint);

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(10 * scale);
            paint.setColor(UiKit.MUTED);
            canvas.drawText(String.valueOf(address), right / 2, bottom * .24f, paint);

            paint.setTextSize(14 * scale);
            paint.setColor(chosen ? UiKit.ACCENT : UiKit.TEXT);
            String shown = conflict ? "?" : value == null || value.value != null
                    ? value == null ? "—" : value.value.toString() : "?";
            canvas.drawText(shown, right / 2, bottom * .58f, paint);

            if (!channelLabel.isEmpty()) {
                paint.setTextSize(8 * scale);
                paint.setColor(UiKit.MUTED);
                CharSequence text = TextUtils.ellipsize(
                        channelLabel, paint, Math.max(0, right - density * 6),
                        TextUtils.TruncateAt.END);
                canvas.drawText(text, 0, text.length(), right / 2, bottom * .82f, paint);
            }
            if (value != null && value.value != null && !conflict) {
                paint.setColor(chosen || related ? UiKit.ACCENT : UiKit.MUTED);
                // The value bar spans the cell width minus 4dp on each side, in proportion to
                // value/255: 255 fills it, 0 draws nothing and 51 draws a fifth.
                float width = (right - density * 8) * value.value / 255f;
                canvas.drawRect(density * 4, bottom - density * 4,
                        density * 4 + width, bottom - density * 2, paint);
            }
        }
    }
}
