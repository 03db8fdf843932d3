/*
 * Robolectric tests that drive the home console's settings screens by tapping views found by their
 * labels, then read the results back from the stores those screens write to. The theme test works
 * one ThemesActivity through choosing, editing a colour, saving, creating, renaming and deleting
 * themes. The customize test presses each console control once and compares the stored value
 * before and after. The about test checks the dialog text, the next fact, the outgoing link and
 * the language change that recreates the activity. The two static helpers find what Views.find is
 * not used for here: a Button by content description, and the first EditText on screen.
 */
package com.welritia.app;

import static com.welritia.app.HomeConsoleTest.open;
import static com.welritia.app.HomeConsoleTest.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings from the home console: Customize (themes and the console controls) and App. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {
    @Test public void themesArePickedEditedSavedSavedAsNewRenamedAndDeletedKeepingOne() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ThemesActivity themes = open(home, "Customize", "Theme & colours", ThemesActivity.class);
        Views.find(themes, "Choose theme").performClick();
        Views.find(themes, "Select theme Matrix").performClick();
        assertEquals("Matrix", ThemeStore.current(themes).name);
        Views.find(themes, "Background").performClick();
        ((EditText) Views.find(themes, "Hex color")).setText("#102030");
        Views.find(themes, "Back").performClick();
        Views.find(themes, "Save theme changes").performClick();
        assertEquals("Theme saved", ShadowToast.getTextOfLatestToast());
        // Slot 0 of the colour array is the one the Background editor changed. The AppPalette
        // check shows the saved theme is also the palette the app reads.
        assertEquals(0xFF102030, ThemeStore.current(themes).colors[0]);
        assertEquals(0xFF102030, AppPalette.read(themes)[0]);

        Views.find(themes, "Save as new").performClick();
        EditText name = input(themes);
        // Each pair is a refused name and the error it leaves on the field. A lone space fails the
        // 1–80 rule, so blank names count as empty. 81 characters is one over the limit. "matrix"
        // clashes with the existing "Matrix", so the duplicate check ignores case.
        for (String[] refused : new String[][]{{" ", "Use 1–80 characters"}, {"x".repeat(81), "Use 1–80 characters"},
                {"matrix", "A theme with this name already exists"}}) {
            name.setText(refused[0]);
            Views.find(themes, "Create theme").performClick();
            assertEquals(refused[1], String.valueOf(name.getError()));
        }
        name.setText("Stage blue");
        Views.find(themes, "Create theme").performClick();
        assertEquals("Stage blue", ThemeStore.current(themes).name);
        Views.find(themes, "Rename theme").performClick();
        input(themes).setText("Stage night");
        Views.find(themes, "Save name").performClick();
        // The id is taken after the rename, so the deletion below can be checked by id even though
        // the name has changed.
        String id = ThemeStore.current(themes).id;
        assertEquals("Stage night", ThemeStore.current(themes).name);

        Views.find(themes, "Choose theme").performClick();
        Views.find(themes, "Manage themes").performClick();
        Views.find(themes, "Manage theme Stage night").performClick();
        Views.find(themes, "Delete theme").performClick();
        Views.find(themes, "Delete theme").performClick();
        assertNull(ThemeStore.find(themes, id));
        assertEquals("Default", ThemeStore.current(themes).name);
        // Removes every theme except Default straight through the store, and recreate redraws the
        // screen from that state, so Default is the last theme left to delete.
        for (ThemeStore.Theme other : ThemeStore.list(themes)) if (!other.name.equals("Default")) ThemeStore.remove(themes, other.id);
        themes.recreate();
        Views.find(themes, "Manage theme Default").performClick();
        Views.find(themes, "Delete theme").performClick();
        Views.find(themes, "Delete theme").performClick();
        // With a single theme left, deletion is refused with a toast and the list still holds one
        // entry.
        assertEquals("Keep at least one theme", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ThemeStore.list(themes).size());
    }

    @Test public void customizeCyclesTileSurfaceHapticsAndGlowAndSwitchesStatusLeds() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.find(home, "Settings").performClick();
        String surface = new ConsolePreferences(home).surface();
        // The surface button is found by its tag. One press both saves a different surface and
        // relabels the button with ConsoleSurfaces.label of the new value.
        home.getWindow().getDecorView().findViewWithTag("settings_surface").performClick();
        assertNotEquals(surface, new ConsolePreferences(home).surface());
        assertEquals(ConsoleSurfaces.label(new ConsolePreferences(home).surface()), ((Button) home.getWindow().getDecorView().findViewWithTag("settings_surface")).getText().toString());
        // The DIP-switch and other-action styles are stored separately. Each press moves its own
        // style one step along ActionHaptics.STYLES, as CycleChoice.next computes it.
        for (boolean dip : new boolean[]{true, false}) {
            String style = ActionHaptics.style(home, dip);
            Views.find(home, dip ? "DIP switches feedback" : "Other actions feedback").performClick();
            assertEquals(CycleChoice.next(style, ActionHaptics.STYLES), ActionHaptics.style(home, dip));
        }
        int glow = ActiveGlow.level(home);
        described(home, "Active glow").performClick();
        // The glow level wraps through the modulo. With three levels, for example, level 2 goes to
        // (2 + 1) % 3 = 0.
        assertEquals((glow + 1) % ActiveGlow.LEVELS.length, ActiveGlow.level(home));
        boolean leds = StatusLed.enabled(home);
        ((Switch) home.getWindow().getDecorView().findViewWithTag("settings_leds")).performClick();
        assertNotEquals(leds, StatusLed.enabled(home));
    }

    @Test public void aboutShowsVersionAndFactsWithTheirSourceAndLanguageSwitches() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.find(home, "Settings").performClick();
        Views.find(home, "App").performClick();
        Views.find(home, "About").performClick();
        View about = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String version = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName;
        String first = Views.texts(about);
        // The dialog's texts are joined one per line in order, so this pins the title, the version
        // line built from the package's versionName, and the fact heading as the first three
        // lines.
        assertTrue(first.startsWith("About\nVersion " + version + "\nLighting fact\n"));
        Views.find(about, "Next fact").performClick();
        assertNotEquals(first, Views.texts(about));
        // The source button's label begins with this prefix. Its tap starts an ACTION_VIEW intent
        // to an https address, which the shadow records instead of opening.
        Views.find(about, "Wikipedia · ").performClick();
        Intent source = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, source.getAction());
        assertTrue(source.getDataString().startsWith("https://"));
        Views.find(about, "Close").performClick();

        described(home, "Language").performClick();
        // Item 1 is the second entry in the language list. settle lets the queued recreation run,
        // after which the old activity is destroyed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Alternate
        settle();
        assertEquals("alternate", L10n.language(home));
        assertTrue(home.isDestroyed()); // recreated in the chosen language
    }

    /**
     * Searches every view under the window's decor view and returns the first Button whose content
     * description matches. String.valueOf turns a missing description into "null" instead of
     * failing. A missing button ends the test with its description in the message.
     */
    static View described(android.app.Activity screen, String description) {
        for (View view : Views.all(screen.getWindow().getDecorView()))
            if (view instanceof Button && description.equals(String.valueOf(view.getContentDescription()))) return view;
        throw new AssertionError("No button " + description);
    }

    /**
     * Returns the first EditText in the tree. The tests call it where the name field is the only
     * text field shown.
     */
    static EditText input(android.app.Activity screen) {
        for (View view : Views.all(screen.getWindow().getDecorView())) if (view instanceof EditText) return (EditText) view;
        throw new AssertionError("No field");
    }
}
