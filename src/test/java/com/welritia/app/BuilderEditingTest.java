/*
 * Robolectric tests that drive the Fixture Builder the way a user would, by tapping buttons found
 * by their text or spoken label, then check the saved demo project in LibraryDb. The helpers find
 * views across the activity window or the latest dialog. until() advances the main looper and
 * sleeps so that background loads can finish. The checks read a fresh copy of the project each
 * time, so they only pass if the Builder has saved each edit.
 */
package com.welritia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/**
 * Editing in the Fixture Builder: modes, the part tree and channels, and opening it from
 * a fixture's DMX chart. The tall screen lets the lists show all their rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BuilderEditingTest {
    /**
     * The home screen's choice of the Pixels mode travels to the Builder, and the mode picked in
     * the Builder travels back in the result.
     */
    @Test public void theDemoFixturesDmxChartOpensTheBuilderOnItsModeAndShowsTheModeChosenThere() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.find(home, "Fixtures").performClick();
        until(() -> root(home).findViewWithTag("fixture_result:" + DemoLibrary.ID) != null);
        root(home).findViewWithTag("fixture_result:" + DemoLibrary.ID).performClick();
        Views.find(home, "DMX chart").performClick();
        until(() -> shows(root(home), "8 channels"));
        Views.find(home, "Pixels · 19 ch").performClick();
        until(() -> shows(root(home), "19 channels"));

        Views.find(home, "Builder").performClick();
        // Robolectric records the started intent instead of launching it, so the Builder is built
        // by hand from that intent.
        Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(DemoLibrary.ID, opened.getStringExtra("fixture_id"));
        FixtureBuilderActivity builder = Robolectric.buildActivity(FixtureBuilderActivity.class, opened).setup().get();
        until(() -> shows(root(builder), "All parts · 19 DMX · 4 virtual"));
        Views.find(builder, "Basic · 8 ch").performClick();
        Views.find(builder, "Close Builder").performClick();
        assertTrue(builder.isFinishing());
        // Delivers the Builder's result to the home screen, as the system would on return.
        shadowOf(home).receiveResult(opened, shadowOf(builder).getResultCode(), shadowOf(builder).getResultIntent());
        until(() -> shows(root(home), "8 channels"));
    }

    @Test public void modesAreAddedCopiedRenamedAndDeletedAndBadNamesRefused() throws Exception {
        FixtureBuilderActivity builder = open();
        menu(builder, "Add mode");
        tap(dialog(), "Save");
        // Saving an empty name is refused with a toast, and the dialog stays open for the next
        // attempt.
        assertEquals("Error: Enter a mode name", ShadowToast.getTextOfLatestToast());
        field(dialog(), "Mode name").setText("Wash");
        tap(dialog(), "Save");
        // A new mode starts with a footprint of 0 channels.
        assertEquals(0, demo().footprint(mode("Wash")));
        assertTrue(shows(root(builder), "All parts · 0 DMX"));

        // A copy gets a free name to start with, and new ids for all it holds.
        Views.find(builder, "Basic · 8 ch").performClick();
        menu(builder, "Copy mode…");
        // The copy is offered the source mode's name plus " copy".
        assertEquals("Basic · 8 ch copy", field(dialog(), "Mode name").getText().toString());
        field(dialog(), "Mode name").setText("wash");
        tap(dialog(), "Save");
        // "wash" is refused while "Wash" exists, so the duplicate check ignores letter case.
        assertEquals("Error: Mode name already exists", ShadowToast.getTextOfLatestToast());
        field(dialog(), "Mode name").setText("Basic 2");
        tap(dialog(), "Save");
        JSONObject copy = mode("Basic 2");
        assertEquals(8, demo().footprint(copy));
        // The copy's first parameter has a new id, not the source's.
        assertNotEquals(mode("Basic · 8 ch").getJSONArray("parameters").getJSONObject(0).getString("id"),
                copy.getJSONArray("parameters").getJSONObject(0).getString("id"));

        menu(builder, "Rename mode");
        field(dialog(), "Mode name").setText("Pixels · 19 ch");
        tap(dialog(), "Save");
        assertEquals("Error: Pixels · 19 ch: Duplicate or empty mode name", ShadowToast.getTextOfLatestToast());
        field(dialog(), "Mode name").setText("Basic B");
        tap(dialog(), "Save");
        // After the rename the old name no longer finds a mode, and the footprint of 8 carries
        // over.
        assertNull(mode("Basic 2"));
        assertEquals(8, demo().footprint(mode("Basic B")));

        menu(builder, "Delete mode");
        tap(dialog(), "Confirm");
        assertNull(mode("Basic B"));
        // Wash is still there, so the count is one more than the demo started with.
        assertEquals(4, demo().modes().length());
    }

    @Test public void thePartTreeIsBuiltInTheGeometryAndSelectionViews() throws Exception {
        FixtureBuilderActivity builder = open();
        Views.find(builder, "Add owner").performClick();
        field(dialog(), "Name").setText("Head");
        field(dialog(), "Number of owners").setText("2");
        ((CheckBox) Views.find(dialog(), "Add channels to each owner")).setChecked(true);
        tap(dialog(), "RGB");
        tap(dialog(), "Save");
        settle();
        assertTrue(shows(root(builder), "Module 1.2, Head 2"));
        // Two heads with RGB channels raise the footprint from 8 to 14, which is 3 channels per
        // head.
        assertEquals(14, demo().footprint(mode("Basic · 8 ch")));
        Views.find(builder, "Collapse 1").performClick();
        settle();
        // Collapsing level 1 hides its child rows until Expand is tapped.
        assertFalse(shows(root(builder), "Module 1.1, Head 1"));
        Views.find(builder, "Expand 1").performClick();
        settle();

        rowButton(builder, "Module 1.2, Head 2", "Owner actions");
        tap(dialog(), "Rename owner");
        field(dialog(), "Name").setText("Lamp");
        tap(dialog(), "Save");
        settle();
        // The row now reads Lamp, and Add owner from that row creates Cell under it as 1.2.1.
        rowButton(builder, "Module 1.2, Lamp", "Add owner");
        field(dialog(), "Name").setText("Cell");
        tap(dialog(), "Save");
        settle();
        assertTrue(shows(root(builder), "Module 1.2.1, Cell"));

        // A copy of a part takes the next free addresses; deleting a part leaves the others' alone.
        rowButton(builder, "Module 1.1, Head 1", "Owner actions");
        tap(dialog(), "Copy…");
        // The copy starts at 15, the first address after the 14 in use.
        assertEquals("15", field(dialog(), "Start address").getText().toString());
        tap(dialog(), "Save");
        settle();
        rowButton(builder, "Module 1.1, Head 1", "Owner actions");
        Views.find(dialog(), "Delete selected part").performClick();
        tap(dialog(), "Confirm");
        settle();
        // With Head 1 gone, the copy is numbered 1.2.
        assertTrue(shows(root(builder), "Module 1.2, Head 1 copy"));
        // The copy keeps its addresses, so the footprint still reaches 17.
        assertEquals(17, demo().footprint(mode("Basic · 8 ch")));
        assertEquals(12, mode("Basic · 8 ch").getJSONArray("parameters").length());

        // The selection view folds the channel-less Cell into Lamp; from there it moves to the copy.
        Views.find(builder, "Geometry view").performClick();
        settle();
        // Cell has no channels and gets no row of its own in this view.
        assertFalse(shows(root(builder), "Subfixture 1.1.1"));
        rowButton(builder, "Subfixture 1.1, Lamp", "Owner actions");
        tap(dialog(), "Merged geometries…");
        tap(dialog(), "1.1.1  Cell");
        tap(dialog(), "Move owner");
        tap(dialog(), "1.2  Head 1 copy");
        JSONObject mode = mode("Basic · 8 ch");
        // The parent id stored on Cell now points at the copy.
        assertEquals("Head 1 copy", FixtureProject.find(mode.getJSONArray("nodes"),
                node(mode, "Cell").getString("parent")).getString("label"));
    }

    @Test public void aSixteenBitChannelIsAddedWithARawDefaultEditedInPercentAndDeleted() throws Exception {
        FixtureBuilderActivity builder = open();
        Views.find(builder, "Channels").performClick();
        settle();
        Views.find(builder, "Add channel").performClick();
        View form = dialog();
        press(form, "Attribute");
        ((EditText) Views.find(dialog(), "Search")).setText("Iris");
        tap(dialog(), "Iris");
        press(form, "Resolution");
        press(form, "Default units");
        tap(form, "Advanced");
        // The Resolution choice gives this channel two consecutive addresses, 9 and 10.
        assertTrue(shows(form, "DMX addresses: 9, 10"));
        field(form, "Start address").setText("512");
        tap(form, "Save");
        // A start of 512 would put the second address at 513, outside the range 1 to 512.
        assertEquals("Use DMX addresses from 1 to 512", field(form, "Start address").getError().toString());
        field(form, "Start address").setText("9");
        field(form, "Default").setText("70000");
        tap(form, "Save");
        // The raw default must fit the two-byte range 0 to 65535.
        assertEquals("Default must be 0–65535", field(form, "Default").getError().toString());
        field(form, "Default").setText("40000");
        field(form, "Physical from").setText("x");
        tap(form, "Save");
        assertEquals("Physical from must be a number", field(form, "Physical from").getError().toString());
        // None of the refused saves stored a channel.
        assertNull(iris());
        field(form, "Physical from").setText("5");
        // A decimal comma is accepted, and the value is written to the XML as 62.5.
        field(form, "Physical to").setText("62,5");
        tap(form, "Save");
        settle();
        JSONObject iris = iris();
        assertEquals("[9,10]", iris.getJSONArray("offsets").toString());
        assertEquals(40000, FixtureProject.defaultValue(iris));
        Element function = (Element) FixtureProject.parse(iris.getString("xml")).getElementsByTagName("ChannelFunction").item(0);
        assertEquals("5", function.getAttribute("PhysicalFrom"));
        assertEquals("62.5", function.getAttribute("PhysicalTo"));

        // The edit form shows the default in percent; custom byte addresses may run backwards.
        channel(builder, "DMX 9,");
        tap(dialog(), "Edit");
        form = dialog();
        // The raw 40000 appears as 40000 / 65535 × 100 = 61.0361 percent.
        assertEquals("61.0361", field(form, "Default").getText().toString());
        field(form, "Default").setText("25");
        press(form, "Addressing");
        press(form, "Addressing");
        field(form, "Addresses").setText("0, 11");
        tap(form, "Save");
        // 0 is outside 1 to 512, so the list is refused.
        assertEquals("Use distinct DMX addresses from 1 to 512", field(form, "Addresses").getError().toString());
        field(form, "Addresses").setText("12, 11");
        tap(form, "Save");
        settle();
        // The addresses are kept in the order typed, 12 before 11.
        assertEquals("[12,11]", iris().getJSONArray("offsets").toString());
        // 25 percent of 65535 is 16383.75, which is stored as 16384.
        assertEquals(16384, FixtureProject.defaultValue(iris()));

        channel(builder, "DMX 11,");
        tap(dialog(), "Delete channel");
        tap(dialog(), "Confirm");
        assertNull(iris());
        // Deleting the channel brings the footprint back to the demo's 8.
        assertEquals(8, demo().footprint(mode("Basic · 8 ch")));
    }

    private static FixtureBuilderActivity open() throws Exception {
        // Builds the Builder on the demo fixture and waits until it shows Structure, meaning the
        // project has loaded.
        FixtureBuilderActivity builder = Robolectric.buildActivity(FixtureBuilderActivity.class,
                new Intent().putExtra("fixture_id", DemoLibrary.ID)).setup().get();
        until(() -> shows(root(builder), "Structure"));
        return builder;
    }

    private static void menu(FixtureBuilderActivity builder, String item) {
        Views.find(builder, "Builder menu").performClick();
        tap(dialog(), item);
    }

    /** Taps a button in the tree row that reads this. */
    private static void rowButton(FixtureBuilderActivity builder, String row, String button) {
        // Every view in the window is checked, and the first one whose spoken label equals the row
        // text is used.
        for (View view : Views.all(root(builder)))
            if (row.equals(String.valueOf(view.getContentDescription()))) {
                Views.find(view, button).performClick();
                return;
            }
        throw new AssertionError("No row " + row);
    }

    /** Taps the channel row whose spoken text starts so. */
    private static void channel(FixtureBuilderActivity builder, String prefix) {
        // Only the visible children of each ListView are checked. getFirstVisiblePosition turns
        // the child index into the adapter position that performItemClick needs.
        for (View view : Views.all(root(builder)))
            if (view instanceof ListView) {
                ListView list = (ListView) view;
                for (int i = 0; i < list.getChildCount(); i++)
                    if (String.valueOf(list.getChildAt(i).getContentDescription()).startsWith(prefix)) {
                        list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                        return;
                    }
            }
        throw new AssertionError("No channel " + prefix);
    }

    /**
     * Reads the demo project again from the database on each call, so every check sees what the
     * Builder saved last.
     */
    private static FixtureProject demo() throws Exception {
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            return new FixtureProject(new JSONObject(db.builderProject(DemoLibrary.ID)));
        }
    }

    /**
     * Returns null when no mode has that name, which is what the assertNull checks rely on.
     */
    private static JSONObject mode(String name) throws Exception {
        for (JSONObject mode : FixtureProject.objects(demo().modes()))
            if (mode.getString("name").equals(name)) return mode;
        return null;
    }

    private static JSONObject node(JSONObject mode, String label) throws Exception {
        for (JSONObject node : FixtureProject.objects(mode.getJSONArray("nodes")))
            if (node.getString("label").equals(label)) return node;
        throw new AssertionError("No part " + label);
    }

    private static JSONObject iris() throws Exception {
        for (JSONObject parameter : FixtureProject.objects(mode("Basic · 8 ch").getJSONArray("parameters")))
            if (parameter.getString("attribute").equals("Iris")) return parameter;
        return null;
    }

    /** Clicks the button that shows exactly this text. */
    private static void tap(View root, String label) {
        for (View view : Views.all(root))
            if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
                view.performClick();
                return;
            }
        throw new AssertionError("No button " + label);
    }

    /** Clicks the button that a screen reader reads as this. */
    private static void press(View root, String description) {
        for (View view : Views.all(root))
            if (view instanceof Button && description.equals(String.valueOf(view.getContentDescription()))) {
                view.performClick();
                return;
            }
        throw new AssertionError("No button for " + description);
    }

    /** The input whose label is this. */
    private static EditText field(View root, String label) {
        for (View view : Views.all(root))
            if (view instanceof EditText && label.equals(String.valueOf(view.getContentDescription())))
                return (EditText) view;
        throw new AssertionError("No field " + label);
    }

    /**
     * Turns the AssertionError that Views.find throws for a missing view into false.
     */
    private static boolean shows(View root, String prefix) {
        try {
            Views.find(root, prefix);
            return true;
        } catch (AssertionError absent) {
            return false;
        }
    }

    private static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    /**
     * The most recently shown dialog, which is the one each tap just opened.
     */
    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * One round of until: the main looper advances 100 ms and the condition passes at once.
     */
    private static void settle() throws Exception { until(() -> true); }

    /**
     * Up to 200 rounds. Each advances the main looper clock by 100 ms and then sleeps 25 ms of
     * real time so other threads can finish, which is about 5 s of real waiting at most. A timeout
     * reports the latest toast text.
     */
    private static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("Timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
