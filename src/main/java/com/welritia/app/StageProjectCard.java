/*
 * Builds a card for one stage project. It shows the title, a date and count line, chip strips for
 * songs and for the active song's looks, a rendered preview, a grid of light swatches and the
 * active look's note. The card works on its own copy of the project, so a chip tap changes only
 * that copy and calls render to rebuild the strips, grid and note. Tapping the preview or the Edit
 * look button passes the active look id to the edit callback. Previews are drawn on a background
 * executor, and a generation counter shared with onDetachedFromWindow decides whether a finished
 * bitmap is shown or recycled.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

final class StageProjectCard extends LinearLayout {
    private final ColorProject project; private final Consumer<String> edit; private final ImageView image; private final LinearLayout songs, looks, details; private final TextView note;
    private final StageColorNames names;
    /**
     * Counts preview requests; each render and each detach bumps it, so only a result whose number
     * still matches is shown.
     */
    private int generation;

    StageProjectCard(Context context, ColorProject source, String look, Consumer<String> edit, Runnable options) throws Exception {
        // Copying keeps song and look choices made on the card out of the caller's project.
        super(context); project = source.copy(); this.edit = edit;
        names = new StageColorNames(context);
        // Runs before the stage_setlist object is read for the date line.
        StageSetlist.ensure(project);
        // A look that cannot be selected is ignored, and the project's current look stays active.
        if (look != null) try { StageLooks.select(project, look); } catch (Exception e) { }
        setOrientation(VERTICAL); setPadding(dp(12), dp(10), dp(12), dp(10));
        setBackground(UiKit.surface(context, 0xFF000000, UiKit.LINE, 16)); setTag("stage_project:" + project.idValue());
        LinearLayout heading = UiKit.row(context); addView(heading, new LayoutParams(-1, -2));
        TextView title = UiKit.text(context, project.title(), 19, 0xFFDCE3EA); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        heading.addView(title, new LayoutParams(0, -2, 1));
        Button more = UiKit.button(context, "Options"); more.setTextColor(0xFFB2CDDC); more.setBackground(UiKit.feedback(context, 0)); more.setContentDescription("Scene options " + project.title());
        heading.addView(more); more.setOnClickListener(view -> options.run());
        String date = project.data.getJSONObject("stage_setlist").optString("date");
        addView(UiKit.text(context, (date.isEmpty() ? "" : date + " · ") + StageSetlist.songs(project).length() + " songs · " + StageLooks.items(project).length() + " looks", 12, 0xFF98A4B5));

        // Each strip is added to the card as it is created, so both sit between the summary line
        // and the preview.
        songs = strip(); looks = strip(); songs.setTag("stage_cover_songs"); looks.setTag("stage_cover_looks");
        image = new ImageView(context); image.setTag("stage_cover_preview"); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Zero height with weight 1 lets the preview take whatever height the other rows leave.
        image.setContentDescription("Preview " + project.title()); LayoutParams imageLayout = new LayoutParams(-1, 0, 1); imageLayout.topMargin = dp(8);
        addView(image, imageLayout);

        details = UiKit.column(context); LayoutParams detailsLayout = new LayoutParams(-1, -2); detailsLayout.topMargin = dp(8); addView(details, detailsLayout);
        note = UiKit.text(context, "", 13, 0xFF98A4B5); note.setMinLines(1); note.setMaxLines(1); note.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams noteLayout = new LayoutParams(-1, -2); noteLayout.topMargin = dp(6); addView(note, noteLayout);
        image.setOnClickListener(view -> open()); render();
    }

    /**
     * If the active look cannot be read, the callback is not called.
     */
    private void open() { try { edit.accept(StageLooks.active(project)); } catch (Exception e) { } }
    String selected() throws Exception { return StageLooks.active(project); }

    private int dp(int dips) { return UiKit.dp(getContext(), dips); }
    /**
     * Returns the inner row of a horizontal scroller with no scrollbar, already attached to the
     * card at 32 dp high.
     */
    private LinearLayout strip() {
        HorizontalScrollView scroll = new HorizontalScrollView(getContext()); scroll.setHorizontalScrollBarEnabled(false);
        LayoutParams layout = new LayoutParams(-1, dp(32)); layout.topMargin = dp(6); addView(scroll, layout);
        LinearLayout row = UiKit.row(getContext()); scroll.addView(row); return row;
    }
    private void chip(LinearLayout parent, String label, boolean selected, Runnable action) {
        Button button = UiKit.button(getContext(), label); button.setSingleLine(true); button.setHorizontallyScrolling(false); button.setTextSize(12);
        button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(dp(10), 0, dp(10), 0);
        button.setTextColor(selected ? 0xFFB2CDDC : 0xFF98A4B5); button.setBackground(UiKit.feedback(getContext(), selected ? 0xFF19232F : 0xFF0A0F15));
        LayoutParams layout = new LayoutParams(-2, dp(32)); layout.rightMargin = dp(8); parent.addView(button, layout); button.setOnClickListener(view -> action.run());
    }

    private void render() throws Exception {
        // Everything is rebuilt from empty containers, so repeated calls never stack duplicate
        // chips or grid rows.
        songs.removeAllViews(); looks.removeAllViews(); details.removeAllViews(); String song = StageSetlist.activeSong(project), look = StageLooks.active(project);
        for (JSONObject item : FixtureProject.objects(StageSetlist.songs(project))) { String id = item.getString("id"); chip(songs, item.getString("name"), song.equals(id), () -> { try { StageSetlist.select(project, id); render(); } catch (Exception e) { } }); }
        // Only looks whose song_id matches the active song get chips.
        for (JSONObject item : FixtureProject.objects(StageLooks.items(project))) if (song.equals(item.getString("song_id"))) { String id = item.getString("id"); chip(looks, item.getString("name"), look.equals(id), () -> { try { StageLooks.select(project, id); render(); } catch (Exception e) { } }); }
        int[] order = StageLighting.DISPLAY_ORDER;
        for (int row = 0; row < 3; row++) {
            LinearLayout line = UiKit.row(getContext()); line.setGravity(Gravity.TOP);
            LayoutParams lineLayout = new LayoutParams(-1, -2); if (row > 0) lineLayout.topMargin = dp(10); details.addView(line, lineLayout);
            for (int column = 0; column < 2; column++) {
                LayoutParams cellLayout = new LayoutParams(0, -2, 1); if (column == 0) cellLayout.rightMargin = dp(14);
                // Six cells, filled row by row: slots 0 to 4 show lights through DISPLAY_ORDER,
                // and slot 5 holds the Edit look button. Row 1, column 0 gives slot 2, which shows
                // light IDS[order[2]].
                int slot = row * 2 + column;
                if (slot == 5) {
                    Button override = UiKit.button(getContext(), "Edit look"); override.setContentDescription("Edit look " + project.title());
                    override.setTextColor(0xFFB2CDDC); override.setMinHeight(dp(52)); line.addView(override, cellLayout); override.setOnClickListener(view -> open());
                } else {
                    String id = StageLighting.IDS[order[slot]]; JSONObject light = StageLighting.light(project, id);
                    LinearLayout cell = UiKit.column(getContext()); line.addView(cell, cellLayout);
                    LinearLayout labels = UiKit.row(getContext());
                    // The swatch fill is the colour the light references by color_id, looked up in
                    // the project.
                    View swatch = new View(getContext()); swatch.setBackground(UiKit.surface(getContext(), AppPalette.parse(project.color(light.getString("color_id")).getString("srgb_hex")), UiKit.LINE, 4));
                    LayoutParams swatchLayout = new LayoutParams(dp(18), dp(18)); swatchLayout.rightMargin = dp(8); labels.addView(swatch, swatchLayout);
                    labels.addView(UiKit.text(getContext(), StageLighting.NAMES[order[slot]], 13, 0xFFC6D0DA)); cell.addView(labels);
                    TextView colorName = UiKit.text(getContext(), names.label(project, id), 12, 0xFFC6D0DA); colorName.setSingleLine(); colorName.setEllipsize(TextUtils.TruncateAt.END);
                    LayoutParams colorLayout = new LayoutParams(-1, -2); colorLayout.topMargin = dp(5); cell.addView(colorName, colorLayout);
                    TextView value = UiKit.text(getContext(), StageLighting.rgb(project, id), 12, 0xFF98A4B5); LayoutParams valueLayout = new LayoutParams(-1, -2); valueLayout.topMargin = dp(3); cell.addView(value, valueLayout);
                }
            }
        }
        // INVISIBLE rather than GONE keeps the one-line note area, so the card height does not
        // change between looks with and without notes.
        String selectedNote = StageLooks.item(project, look).optString("notes"); note.setText(selectedNote); note.setVisibility(selectedNote.isEmpty() ? INVISIBLE : VISIBLE);
        // Only the newest preview request may replace the image; older results are recycled.
        int current = ++generation; ColorProject frame = project.copy();
        // The frame copy gives the background render a snapshot while later chip taps change
        // project. The outer post moves the work to a later UI-thread turn and drops it if the
        // card is detached. The render runs on the IO executor at 480 px, and the result comes
        // back to the UI thread, where the attached check and generation match choose between
        // showing and recycling it.
        post(() -> { if (!isAttachedToWindow()) return; ColorProjectStore.IO.execute(() -> { try { Bitmap rendered = StageSceneRenderer.render(getContext().getApplicationContext(), frame, 480); post(() -> { if (isAttachedToWindow() && current == generation) image.setImageBitmap(rendered); else rendered.recycle(); }); } catch (Exception e) { } }); });
    }

    /**
     * Bumping generation makes any preview still in flight recycle itself on arrival; clearing the
     * drawable drops the shown bitmap.
     */
    @Override protected void onDetachedFromWindow() { generation++; image.setImageDrawable(null); super.onDetachedFromWindow(); }
}
