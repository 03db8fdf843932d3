/*
 * Drives the palette manager screen under Robolectric the way a user would, and checks both what
 * it shows and what it stores. Each test seeds palettes through StagePalettes and starts the
 * screen from the palettes module's intent. It then taps labelled views, fills dialog fields found
 * by content description, and answers menus and confirmations. Every tapping helper idles the main
 * looper, so the next dialog or redraw exists before the following step. Results are read back
 * through a new StagePalettes. One test also feeds a saved colour into StagePaletteDialog to check
 * that both screens see the same data.
 */
package com.welritia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StagePaletteManagerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the screen from its home tile, after saving the given palettes (the last one selected). */
    private Activity open(String... names) throws Exception {
        // Every seeded palette gets the same two swatches, Red then Blue, so the colour tests can
        // count on Red at index 0 and Blue at index 1 before any move.
        StagePalettes palettes = new StagePalettes(context);
        for (String name : names) palettes.add(name, new JSONArray()
                .put(StagePalettes.swatch("Red", 0xffff0000)).put(StagePalettes.swatch("Blue", 0xff0000ff)), "");
        // Building from the module's intent also checks that the palettes tile leads to this
        // screen; setup() runs create, start and resume so the views exist.
        return Robolectric.buildActivity(StagePaletteManagerActivity.class,
                ConsoleModules.get("palettes").intent(context)).setup().get();
    }

    /**
     * A fresh StagePalettes on each call reads what the screen has stored; the result is null when
     * nothing is selected, as the refused-import test expects.
     */
    private static JSONObject selected() throws Exception { return new StagePalettes(RuntimeEnvironment.getApplication()).selected(); }

    /**
     * Views.find locates the view by its label; the idle afterwards lets dialogs and list
     * refreshes caused by the click happen before the test looks again.
     */
    private static void click(View root, String label) { Views.find(root, label).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * Matches the content description exactly, not the hint or text, and fails the test when no
     * such field is in the tree.
     */
    private static EditText field(View root, String description) {
        for (View view : Views.all(root))
            if (view instanceof EditText && description.contentEquals(view.getContentDescription())) return (EditText) view;
        throw new AssertionError("No field " + description);
    }

    private static void choose(String item) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(menu);
        // Clicks each list item whose text equals the label; a label that matches nothing clicks
        // nothing, and the later assertions then fail.
        for (int i = 0; i < shadow.getItems().length; i++) if (shadow.getItems()[i].toString().equals(item)) shadow.clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The empty start shows the empty-state text, and the new palette becomes the selection. The
     * one colour added is what StagePaletteDialog offers, with #FF8000 delivered as ARGB
     * 0xffff8000: full alpha is prepended to the six hex digits.
     */
    @Test public void newPaletteGetsColorsThatStagePaletteDialogOffers() throws Exception {
        Activity screen = open();
        assertTrue(Views.texts(screen.getWindow().getDecorView()).contains("No palettes yet"));
        click(screen.getWindow().getDecorView(), "New palette");
        field(dialog(), "New palette").setText("Warm");
        click(dialog(), "Save");
        click(screen.getWindow().getDecorView(), "Add color");
        field(dialog(), "Color name").setText("Amber");
        field(dialog(), "Hex color").setText("#FF8000");
        click(dialog(), "Save");
        assertEquals("Warm", selected().getString("name"));

        // A lambda cannot assign to locals, so the callback writes the chosen name and colour into
        // this array.
        Object[] applied = new Object[2];
        StagePaletteDialog.show(screen, (name, argb) -> { applied[0] = name; applied[1] = argb; return true; });
        GridView grid = (GridView) dialog().findViewWithTag("stage_palette_swatches");
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals("Amber", applied[0]);
        assertEquals(0xffff8000, applied[1]);
    }

    /**
     * Back wash is seeded last and starts selected; choosing Front moves the selection, and the
     * header shows the name followed by ▾.
     */
    @Test public void choosingAPaletteSelectsIt() throws Exception {
        Activity screen = open("Front", "Back wash");
        click(screen.getWindow().getDecorView(), "Choose palette");
        choose("Front");
        assertEquals("Front", selected().getString("name"));
        assertTrue(Views.texts(screen.getWindow().getDecorView()).contains("Front ▾"));
    }

    @Test public void renameKeepsThePaletteAndRefusesATakenName() throws Exception {
        Activity screen = open("Front", "Back wash");
        click(screen.getWindow().getDecorView(), "Rename palette");
        EditText name = field(dialog(), "Rename palette");
        // "front" differs from "Front" only in case and is still refused; the dialog stays open,
        // so the same field carries the error.
        name.setText("front");
        click(dialog(), "Save");
        assertEquals("A palette with this name already exists", name.getError().toString());
        name.setText("Rear");
        click(dialog(), "Save");
        assertEquals("Rear", selected().getString("name"));
        assertEquals(2, new StagePalettes(context).palettes.length());
    }

    /**
     * Back wash, seeded last, is the selected palette being deleted; Front is what remains, and it
     * becomes the shown selection.
     */
    @Test public void deletingThePaletteFallsBackToTheFirst() throws Exception {
        Activity screen = open("Front", "Back wash");
        click(screen.getWindow().getDecorView(), "Delete palette");
        confirm();
        assertEquals(1, new StagePalettes(context).palettes.length());
        assertTrue(Views.texts(screen.getWindow().getDecorView()).contains("Front ▾"));
    }

    @Test public void editingAColorReplacesIt() throws Exception {
        Activity screen = open("Front");
        click(screen.getWindow().getDecorView(), "Red");
        choose("Edit");
        assertEquals("Red", field(dialog(), "Color name").getText().toString());
        field(dialog(), "Hex color").setText("#800000");
        click(dialog(), "Save");
        // The edited colour keeps its place at index 0 and its hex is stored as typed.
        assertEquals("#800000", selected().getJSONArray("colors").getJSONObject(0).getString("hex"));
    }

    @Test public void movingAndDeletingColors() throws Exception {
        Activity screen = open("Front");
        click(screen.getWindow().getDecorView(), "Red");
        // Red starts at index 0, so Move down swaps it with Blue; deleting Blue then waits for the
        // confirmation.
        choose("Move down");
        assertEquals("Red", selected().getJSONArray("colors").getJSONObject(1).getString("name"));
        click(screen.getWindow().getDecorView(), "Blue");
        choose("Delete");
        confirm();
        JSONArray colors = selected().getJSONArray("colors");
        assertEquals(1, colors.length());
        assertEquals("Red", colors.getJSONObject(0).getString("name"));
    }

    @Test public void sortingByNameReordersTheList() throws Exception {
        Activity screen = open("Front");
        // The chosen order is stored on the palette as its sort key. Position in the joined screen
        // texts shows that Blue is listed above Red.
        click(screen.getWindow().getDecorView(), "Order by Name");
        assertEquals("Name", selected().getString("sort"));
        String texts = Views.texts(screen.getWindow().getDecorView());
        assertTrue(texts.indexOf("Blue") < texts.indexOf("Red"));
        // Move up goes one place up in the order shown.
        click(screen.getWindow().getDecorView(), "Red");
        choose("Move up");
        assertEquals("Red", selected().getJSONArray("colors").getJSONObject(0).getString("name"));
    }

    /**
     * Plays the user's side of the document picker. The screen must ask with ACTION_OPEN_DOCUMENT;
     * the test registers the bytes under a content URI and returns that URI as the picked result.
     * The last path segment gives the palette name, so Gels.csv becomes Gels.
     */
    private Activity importFile(String name, String text) throws Exception {
        Activity screen = open();
        click(screen.getWindow().getDecorView(), "Import palette");
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri uri = Uri.parse("content://picked/" + name);
        // The bytes are registered before the result is delivered, because the screen opens the
        // URI while handling that result.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test public void importedCsvBecomesTheSelectedPalette() throws Exception {
        // The name,r,g,b header selects the RGB columns, and the quoted field keeps its comma, so
        // the second colour is named Blue, steel.
        Activity screen = importFile("Gels.csv", "name,r,g,b\nStraw,255,200,120\n\"Blue, steel\",90,120,200\n");
        JSONObject palette = selected();
        assertEquals("Gels", palette.getString("name"));
        assertEquals("Blue, steel", palette.getJSONArray("colors").getJSONObject(1).getString("name"));
        assertTrue(Views.texts(screen.getWindow().getDecorView()).contains("Straw"));
    }

    @Test public void refusedImportSaysWhyAndAddsNothing() throws Exception {
        // A semicolon-separated file with a colour;hex header matches neither accepted layout, so
        // an alert explains why and nothing is saved.
        importFile("gels.csv", "colour;hex\nStraw;#FFC878\n");
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("Use CSV columns name,hex or name,r,g,b, or a palette JSON file", message.getText().toString());
        assertNull(selected());
    }
}
