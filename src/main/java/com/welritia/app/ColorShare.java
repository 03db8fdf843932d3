/*
 * Builds shareable exports of a ColorProject. It can produce a plain-text summary, or a pdf, png,
 * colorpack or JSON file written into its own folder under the app cache. A written file can be
 * wrapped in a content URI and an ACTION_SEND intent, or copied into the app library and recorded
 * in LibraryDb. write is the hub: it prunes old export folders, picks a renderer by format and by
 * whether stage lighting is active, records a display name beside the file, and deletes the folder
 * on any failure. uri depends on write's one-folder-per-export layout, and savePack calls write
 * before copying its output.
 */
package com.welritia.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

final class ColorShare {
    /**
     * Builds the text from the title, then the active look name if the project has looks, then two
     * lines per color with sRGB channel percentages. After those come either composition shares
     * or, with stage lighting active, one line per light group. Notes and a fixed disclaimer end
     * the text.
     */
    static String text(ColorProject project)
            throws Exception {
        StringBuilder value = new StringBuilder();
        value.append(project.title()).append('\n');
        if (project.data.has("stage_looks")) {
            value.append("Look: ").append(StageLooks.item(project,
                            StageLooks.active(project)).getString("name"))
                    .append('\n');
        }
        value.append("\nsRGB colors\n");
        // The weights are summed first because each color's share divides by this total; weights
        // 1, 1 and 2 give a total of 4 and shares of 25, 25 and 50 percent.
        double total = 0;
        for (int index = 0; index < project.colors().length(); index++) {
            total += project.colors().getJSONObject(index).getDouble("weight");
        }
        for (int index = 0; index < project.colors().length(); index++) {
            JSONObject color = project.colors().getJSONObject(index);
            int argb = project.colorAt(index);
            value.append(color.getString("name")).append("  ")
                    .append(color.getString("srgb_hex"))
                    .append("\nR ")
                    .append(ColorMath.percent(Color.red(argb))).append("%  G ")
                    .append(ColorMath.percent(Color.green(argb))).append("%  B ")
                    .append(ColorMath.percent(Color.blue(argb))).append('%');
            // Composition shares are left out while stage lighting is active, because the light
            // group lines below take their place.
            if (!StageLighting.active(project)) {
                value.append("  · ")
                        .append(BuilderChannelValues.display(color.getDouble("weight")
                                / total * 100))
                        .append("% of composition");
            }
            value.append('\n');
        }
        if (StageLighting.active(project)) {
            value.append("\nStage light groups\n");
            String solo = project.data.getJSONObject("stage").optString("solo");
            if (!solo.isEmpty()) {
                // The solo id's position in IDS picks its entry in NAMES, so the two arrays are
                // read as parallel.
                value.append("Solo: ").append(StageLighting.NAMES[Arrays.asList(
                                StageLighting.IDS).indexOf(solo)]).append('\n');
            }
            // DISPLAY_ORDER holds indexes into IDS and NAMES and fixes the row order;
            // writeStagePng uses the same order.
            for (int display : StageLighting.DISPLAY_ORDER) {
                JSONObject light = StageLighting.light(project,
                        StageLighting.IDS[display]);
                value.append(StageLighting.NAMES[display]).append("  ")
                        .append(project.color(light.getString("color_id"))
                                .getString("srgb_hex")).append("  ")
                        .append(BuilderChannelValues.display(
                                light.getDouble("intensity")))
                        .append("%  ").append(StageLighting.contributing(
                                project, light) ? "On" : "Off").append('\n');
            }
        }
        if (!project.data.optString("notes").isEmpty()) {
            value.append('\n').append(project.data.optString("notes"))
                    .append('\n');
        }
        return value.append("\nScreen sRGB reference; not calibrated fixture DMX values.").toString();
    }

    static File write(Context context, ColorProject project, String format)
            throws Exception {
        // Every call prunes entries older than 48 hours (172,800,000 ms) before it makes a new
        // folder; listFiles returns null when the folder can't be listed, so that case skips
        // pruning.
        File parent = new File(context.getCacheDir(), "palette-exports");
        parent.mkdirs();
        File[] children = parent.listFiles();
        if (children != null) {
            for (File child : children) {
                if (System.currentTimeMillis() - child.lastModified()
                        > 48 * 60 * 60 * 1000L) {
                    ChannelChartExport.delete(child);
                }
            }
        }
        // A random subfolder per export lets the file always be named palette.<format> without
        // clashes; display-name.txt carries the name the user sees.
        File directory = new File(parent, UUID.randomUUID().toString());
        if (!directory.mkdirs()) {
            throw new IOException("Could not create export folder");
        }
        File file = new File(directory, "palette." + format);
        try {
            if (format.equals("pdf")) {
                StageSetlistPdf.write(context, project, file);
            } else if (format.equals("png")
                    && StageLighting.active(project)) {
                writeStagePng(context, project, file);
            } else if (format.equals("png")) {
                // Three swatches per row, rounded up: 7 colors give (7+2)/3 = 3 rows and a height
                // of 3*76+660 = 888 px.
                int rows = (project.colors().length() + 2) / 3;
                int height = rows * 76 + 660;
                Bitmap bitmap = Bitmap.createBitmap(1200, height,
                        Bitmap.Config.ARGB_8888);
                try {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(0xFF090C11);
                    ChannelChartExport.label(canvas, project.title(), 40, 30,
                            1120, 32, 0xFFE0E6ED, false, 2);
                    canvas.save();
                    canvas.translate(40, 120);
                    // The composition view fills a 1120x420 area at (40,120). The default focus
                    // argument reads the first color before optString runs, so an empty color list
                    // throws here even when a focus is stored.
                    new PaletteCompositionView(context).draw(canvas, 1120,
                            420, project, project.data.getJSONObject(
                                    "composition").optString("focus",
                                    project.colors().getJSONObject(0)
                                            .getString("id")), false);
                    canvas.restore();
                    for (int index = 0; index < project.colors().length();
                            index++) {
                        JSONObject color = project.colors().getJSONObject(index);
                        int column = index % 3;
                        int row = index / 3;
                        // Columns are 380 px apart and rows 76 px apart from y = 566; index 4
                        // lands in column 1, row 1, at left 420, top 642.
                        float left = 40 + column * 380;
                        float top = 620 - 54 + row * 76;
                        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                        fill.setColor(project.colorAt(index));
                        canvas.drawRoundRect(new RectF(left, top,
                                left + 52, top + 52), 8, 8, fill);
                        ChannelChartExport.label(canvas, color.getString("name"),
                                left + 68, top, 280, 17, 0xFFE0E6ED, false, 1);
                        ChannelChartExport.label(canvas,
                                color.getString("srgb_hex"), left + 68,
                                top + 28, 280, 16, 0xFF98A4B5, false, 1);
                    }
                    // The footer sits 116 px below the top of the last swatch row, leaving 54 px
                    // of the 660 px allowance below it.
                    ChannelChartExport.label(canvas,
                            "sRGB · Relative proportions · Screen reference, not fixture DMX",
                            40, rows * 76 + 606, 1120, 16, 0xFF98A4B5, false, 1);
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                                output)) {
                            throw new IOException("PNG export failed");
                        }
                        // Syncing the descriptor pushes the bytes to storage before the file can
                        // be handed to another app.
                        output.getFD().sync();
                    }
                } finally {
                    // Recycling in finally frees the pixel memory even when drawing or compression
                    // throws.
                    bitmap.recycle();
                }
            } else {
                byte[] bytes;
                // Any format other than pdf, png and colorpack is written as the JSON exchange
                // document with two-space indent; intent maps a json suffix to application/json.
                if (format.equals("colorpack")) {
                    bytes = ColorPackExchange.zip(Collections.singletonList(project));
                } else {
                    bytes = ColorPackExchange.document(Collections.singletonList(
                            project)).toString(2)
                            .getBytes(StandardCharsets.UTF_8);
                }
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(bytes);
                    output.getFD().sync();
                }
            }
            // The display name is the sanitized title plus the format, written only after the
            // export itself succeeded.
            Files.write(new File(directory, "display-name.txt").toPath(),
                    (UsbExportJob.safeFileName(project.title()) + '.' + format)
                            .getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (Exception exception) {
            ChannelChartExport.delete(directory);
            throw exception;
        }
    }

    /**
     * Draws a 1200x1770 sheet: the rendered stage scene scaled into the top 1200x1200 square, a
     * title line at y 1220, one row per light group from y 1320 every 76 px, and a footer at y
     * 1710. Each row shows a swatch, the group name, the color label with RGB, and intensity with
     * on, off and solo state.
     */
    private static void writeStagePng(Context context, ColorProject project,
            File output) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1200, 1770,
                Bitmap.Config.ARGB_8888);
        // scene starts as null so finally recycles it only if render returned a bitmap.
        Bitmap scene = null;
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFF090C11);
            scene = StageSceneRenderer.render(context, project);
            canvas.drawBitmap(scene, null, new RectF(0, 0, 1200, 1200),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            ChannelChartExport.label(canvas, project.title()
                            + (project.data.has("stage_looks")
                            ? " · " + StageLooks.item(project,
                            StageLooks.active(project)).getString("name") : "") + " · "
                            + StageLighting.assetName(project), 40, 1220, 1120, 30,
                    0xFFE0E6ED, false, 2);
            Paint swatch = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            String solo = project.data.getJSONObject("stage").optString("solo");
            for (int row = 0; row < StageLighting.DISPLAY_ORDER.length; row++) {
                int index = StageLighting.DISPLAY_ORDER[row];
                JSONObject light = StageLighting.light(project,
                        StageLighting.IDS[index]);
                JSONObject color = project.color(light.getString("color_id"));
                // Row 2 starts at 1320 + 2*76 = 1472.
                float top = 1320 + row * 76;
                swatch.setColor(AppPalette.parse(color.getString("srgb_hex")));
                canvas.drawRoundRect(new RectF(40, top, 82, top + 42), 5, 5,
                        swatch);
                ChannelChartExport.label(canvas, StageLighting.NAMES[index],
                        100, top, 250, 20, 0xFFDCE2E8, false, 1);
                ChannelChartExport.label(canvas, new StageColorNames(context)
                                .label(project, StageLighting.IDS[index]) + "  RGB "
                                + StageLighting.rgb(project,
                                StageLighting.IDS[index]), 380, top, 480, 19,
                        0xFF9DA9B6, false, 2);
                ChannelChartExport.label(canvas,
                        BuilderChannelValues.display(light.getDouble("intensity"))
                                + "%   " + (StageLighting.contributing(project, light)
                                ? "On" : "Off") + (solo.equals(
                                StageLighting.IDS[index]) ? " · Solo" : ""), 900, top,
                        260, 19, 0xFF9DA9B6, false, 1);
            }
            ChannelChartExport.label(canvas,
                    "Illustrative stage study · Screen sRGB · Not calibrated fixture output",
                    40, 1710, 1120, 17, 0xFF98A4B5, false, 2);
            try (FileOutputStream stream = new FileOutputStream(output)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw new IOException("PNG export failed");
                }
                stream.getFD().sync();
            }
        } finally {
            bitmap.recycle();
            if (scene != null) scene.recycle();
        }
    }

    /**
     * The path holds the export folder name and then the file name, matching write's layout of one
     * random folder per export.
     */
    static Uri uri(File file) {
        return new Uri.Builder().scheme("content")
                .authority("com.welritia.app.files")
                .appendPath("palettes").appendPath(file.getParentFile().getName())
                .appendPath(file.getName()).build();
    }

    static Intent intent(File file) {
        // The MIME type is chosen by file suffix, and anything unmatched, such as a colorpack
        // file, is sent as application/zip.
        String mime = file.getName().endsWith("pdf") ? "application/pdf"
                : file.getName().endsWith("png") ? "image/png"
                : file.getName().endsWith("json") ? "application/json"
                : "application/zip";
        Uri value = uri(file);
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, value)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Setting the URI as ClipData as well as EXTRA_STREAM lets the read grant flag apply to it
        // when the intent is delivered.
        intent.setClipData(ClipData.newRawUri("Palette", value));
        return intent;
    }

    /**
     * Writes a colorpack through write into the cache, copies it under files/library with a random
     * name, syncs it, and registers it in LibraryDb. On failure only the library copy is deleted;
     * the cache export is left for the 48-hour pruning in write.
     */
    static void savePack(Context context, ColorProject project) throws Exception {
        File source = write(context, project, "colorpack");
        File directory = new File(context.getFilesDir(), "library");
        directory.mkdirs();
        File destination = new File(directory, UUID.randomUUID() + ".colorpack");
        try {
            Files.copy(source.toPath(), destination.toPath());
            // Opening in append mode leaves the copied bytes untouched while giving a descriptor
            // to sync.
            try (FileOutputStream stream = new FileOutputStream(destination, true)) {
                stream.getFD().sync();
            }
            try (LibraryDb database = new LibraryDb(context)) {
                database.importFile("__library__",
                        UsbExportJob.safeFileName(project.title()) + ".colorpack",
                        destination.getName(), "application/zip", destination.length(),
                        "colorpack:v1");
            }
        } catch (Throwable error) {
            destination.delete();
            throw error;
        }
    }
}
