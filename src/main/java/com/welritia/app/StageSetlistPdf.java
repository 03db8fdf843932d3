/*
 * Writes the setlist to a PDF file with one A4 page for each look. Songs are walked in setlist
 * order and, inside each song, looks in stored order. It works on source.copy(): ensure and select
 * run on that copy, and selecting a look comes before reading its scene and light rows. Each page
 * draws the rendered scene, a title and date line, a song and look line, one row per light in
 * display order, and then the notes or a pointer to them. Notes too tall for their box go onto
 * continuation pages. The document is synced to disk and always closed.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

final class StageSetlistPdf {
    static void write(Context context, ColorProject source, File file) throws Exception {
        ColorProject project = source.copy();
        StageSetlist.ensure(project);
        StageColorNames names = new StageColorNames(context);
        PdfDocument document = new PdfDocument();
        int pageNumber = 0;
        try {
            for (JSONObject song : FixtureProject.objects(StageSetlist.songs(project))) {
                // Looks whose song_id matches no song are never printed.
                for (JSONObject look : FixtureProject.objects(StageLooks.items(project))) {
                    if (!song.getString("id").equals(look.getString("song_id"))) continue;
                    StageLooks.select(project, look.getString("id"));
                    pageNumber++;
                    // 595×842 points is A4 at 72 points per inch. Continuation pages also advance
                    // pageNumber, so numbers stay in sequence across the whole file.
                    PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create());
                    Canvas canvas = page.getCanvas();
                    canvas.drawColor(0xFF090C11);
                    Bitmap scene = StageSceneRenderer.render(context, project, 480);
                    try {
                        // The 480px render is scaled into a 380×380 box centred across the width:
                        // (595 − 380) / 2 = 107.5.
                        canvas.drawBitmap(scene, null, new RectF(107.5F, 0, 487.5F, 380), new Paint(Paint.FILTER_BITMAP_FLAG));
                    } finally {
                        // The bitmap is recycled in finally, so it is released even if drawing
                        // throws.
                        scene.recycle();
                    }
                    // With an empty date the line reads "Title · ".
                    ChannelChartExport.label(canvas, project.title() + " · " + project.data.getJSONObject("stage_setlist").optString("date"),
                            24, 398, 547, 17, 0xFFDCE3EA, false, 2);
                    ChannelChartExport.label(canvas, song.getString("name") + " · " + look.getString("name"), 24, 442, 547, 20,
                            0xFFDCE3EA, false, 2);
                    for (int displayIndex = 0; displayIndex < StageLighting.DISPLAY_ORDER.length; displayIndex++) {
                        int index = StageLighting.DISPLAY_ORDER[displayIndex];
                        String light = StageLighting.IDS[index];
                        JSONObject state = StageLighting.light(project, light);
                        // Each row sits 46pt below the one before, starting at 505, e.g. the third
                        // row (displayIndex 2) starts at 597.
                        float top = 505 + displayIndex * 46;
                        Paint swatch = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                        swatch.setColor(AppPalette.parse(project.color(state.getString("color_id")).getString("srgb_hex")));
                        canvas.drawRoundRect(24, top, 46, top + 22, 4, 4, swatch);
                        ChannelChartExport.label(canvas, StageLighting.NAMES[index], 58, top, 85, 12,
                                0xFFDCE3EA, false, 1);
                        ChannelChartExport.label(canvas, names.label(project, light), 154, top, 205, 12,
                                0xFFDCE3EA, false, 1);
                        ChannelChartExport.label(canvas, StageLighting.rgb(project, light), 365, top, 140, 12,
                                0xFFA6B0BC, false, 1);
                        // A light prints "Off" unless it contributes and its intensity is above
                        // zero.
                        ChannelChartExport.label(canvas, StageLighting.contributing(project, state)
                                        && state.getDouble("intensity") > 0
                                ? "I " + BuilderChannelValues.display(state.getDouble("intensity")) : "Off",
                                515, top, 60, 12, 0xFFA6B0BC, false, 1);
                    }
                    String notes = look.optString("notes");
                    TextPaint notesPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    notesPaint.setColor(0xFFA6B0BC);
                    notesPaint.setTextSize(12);
                    // 547 is the page width less two 24pt margins. The 4pt extra spacing is added
                    // to every line.
                    StaticLayout notesLayout = StaticLayout.Builder.obtain(notes, 0, notes.length(), notesPaint, 547)
                            .setLineSpacing(4, 1).build();
                    // Notes start at 748, and 54pt keeps them above the footer at 812. Anything
                    // taller is replaced by a pointer and printed in full on later pages.
                    boolean long_notes = notesLayout.getHeight() > 54;
                    if (long_notes) {
                        ChannelChartExport.label(canvas, "Notes on following page", 24, 748, 547, 12, 0xFFA6B0BC, false, 1);
                    } else {
                        canvas.save();
                        canvas.translate(24, 748);
                        notesLayout.draw(canvas);
                        canvas.restore();
                    }
                    ChannelChartExport.label(canvas, "Screen sRGB reference · " + pageNumber, 24, 812, 547, 10,
                            0xFFA6B0BC, false, 1);
                    document.finishPage(page);
                    // Long notes continue on extra pages, as many lines per page as fit.
                    for (int start = 0; long_notes && start < notesLayout.getLineCount(); ) {
                        pageNumber++;
                        page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create());
                        canvas = page.getCanvas();
                        canvas.drawColor(0xFF090C11);
                        ChannelChartExport.label(canvas, song.getString("name") + " · " + look.getString("name") + " · Notes",
                                24, 24, 547, 16, 0xFFDCE3EA, false, 2);
                        // lineTop is the layout y of the first line for this page, so later
                        // offsets are measured from it.
                        int lineTop = notesLayout.getLineTop(start);
                        int end = start;
                        while (end < notesLayout.getLineCount() && notesLayout.getLineBottom(end) - lineTop <= 710) end++;
                        // A single line taller than 710pt still advances start, so the loop cannot
                        // stall.
                        if (end == start) end++;
                        canvas.save();
                        // The clip stops at the last chosen line, so the top of the next line does
                        // not leak onto this page.
                        canvas.clipRect(24, 80, 571, 80 + notesLayout.getLineBottom(end - 1) - lineTop);
                        // The translation puts layout line start at y 80.
                        canvas.translate(24, 80 - lineTop);
                        notesLayout.draw(canvas);
                        canvas.restore();
                        document.finishPage(page);
                        start = end;
                    }
                }
            }
            try (FileOutputStream output = new FileOutputStream(file)) {
                document.writeTo(output);
                // sync forces the bytes to storage before the method returns.
                output.getFD().sync();
            }
        } finally {
            // The document is closed even on failure, and a partly written file may then remain.
            document.close();
        }
    }

    private StageSetlistPdf() {
    }
}
