/*
 * Robolectric tests of the English and alternate (Russian) languages. One test switches the
 * language through the Settings dialog and reads the demo fixture card's headings after each
 * switch. The other walks every R.string field and compares the English and alternate texts. The
 * helpers share one ActivityController: cardTexts goes to the card and back home, languageDialog
 * opens the dialog, choose clicks a row and waits for the recreated activity, and tap clicks then
 * idles the main looper. Because the controller hands out the new activity after recreation, each
 * helper calls app.get() afresh.
 */
package com.welritia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LanguageDialogTest {
    /**
     * The headings are checked as a newline-joined run, so their order matters as well as their
     * wording. The dialog title also follows the current language, while both language names stay
     * in their own script.
     */
    @Test public void languageDialogTurnsTheFixtureCardRussianAndBack() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(cardTexts(app).contains("Description\nSpecifications\nDMX chart\nFiles\n"));

        AlertDialog dialog = languageDialog(app);
        assertTrue(Views.texts(dialog.getWindow().getDecorView()).contains("Language\nEnglish\nРусский\n"));
        choose(app, dialog, 1);
        assertEquals("alternate", L10n.language(app.get()));
        String card = cardTexts(app);
        assertTrue(card, card.contains("Описание\nХарактеристики\nDMX-таблица\nФайлы\n"));
        assertTrue(card, card.contains("Добавить фото\n"));

        dialog = languageDialog(app);
        assertTrue(Views.texts(dialog.getWindow().getDecorView()).contains("Язык\nEnglish\nРусский\n"));
        choose(app, dialog, 0);
        assertEquals("en", L10n.language(app.get()));
        assertTrue(cardTexts(app).contains("Description\nSpecifications\nDMX chart\nFiles\n"));
    }

    /** Every string has a Russian text with the English one's placeholders and outer spaces. */
    @Test public void alternateStringsKeepFormatsAndJoinedSpaces() throws Exception {
        Context base = RuntimeEnvironment.getApplication();
        Context english = L10n.forLanguage(base, "en"), russian = L10n.forLanguage(base, "alternate");
        // Matches printf-style specifiers: an optional argument index such as "1$", flags, width,
        // precision and the conversion letter. "%1$.2f" matches as one item, and "%%" is counted
        // too.
        Pattern placeholder = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]");
        List<String> same = new ArrayList<>();
        for (Field field : R.string.class.getFields()) {
            int id = field.getInt(null);
            String en = english.getString(id), ru = russian.getString(id);
            // Strings whose alternate text equals the English one are gathered and compared to a
            // fixed list below. Any new untranslated string fails, and so does a translated entry
            // from that list.
            if (en.equals(ru)) same.add(field.getName());
            // The specifier lists are compared in order, so the Russian text must use the same
            // placeholders in the same sequence.
            assertEquals(field.getName(), found(placeholder, en), found(placeholder, ru));
            // Counts leading and, on the next line, trailing whitespace. A text such as " · " has
            // one of each, and its translation must keep both so joined strings stay spaced.
            assertEquals(field.getName(), en.length() - en.stripLeading().length(), ru.length() - ru.stripLeading().length());
            assertEquals(field.getName(), en.length() - en.stripTrailing().length(), ru.length() - ru.stripTrailing().length());
        }
        assertEquals(Arrays.asList("alternate", "app_name", "bench_address", "bench_cell",
                "builder_project_status", "english", "library_source_item"), same);
        // This string's alternate text must equal what LegacySpecNames gives for the same resource
        // id.
        assertEquals(LegacySpecNames.name(R.string.ui_gobos_effects_cce87), russian.getString(R.string.ui_gobos_effects_cce87));
        // For 2 the Russian plural rules pick the "few" form, and the count is substituted into
        // it.
        assertEquals("Изменено полей: 2", russian.getResources().getQuantityString(R.plurals.comparison_fields, 2, 2));
    }

    /**
     * Collects every match in the order found, so repeated placeholders are each counted.
     */
    private static List<String> found(Pattern pattern, String text) {
        List<String> all = new ArrayList<>();
        for (Matcher m = pattern.matcher(text); m.find(); ) all.add(m.group());
        return all;
    }

    /** Home → Fixtures → the demo fixture's card; returns its texts and goes back home. */
    private static String cardTexts(ActivityController<MainActivity> app) {
        tap(Views.find(app.get(), "Fixtures"));
        tap(Views.find(app.get(), "Demo Demo Fixture"));
        String texts = Views.texts(app.get().getWindow().getDecorView());
        // Two Back presses go from the card to the fixture list and then home. Idling afterwards
        // lets the navigation finish before the next helper looks for home's buttons.
        app.get().onBackPressed();
        app.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        return texts;
    }

    /** Home → Settings → App → Language. */
    private static AlertDialog languageDialog(ActivityController<MainActivity> app) {
        tap(Views.find(app.get(), "Settings"));
        tap(Views.find(app.get(), "App"));
        // Taps every Button whose content description is "Language".
        for (View view : Views.all(app.get().getWindow().getDecorView())) {
            if (view instanceof Button && "Language".contentEquals(view.getContentDescription())) tap(view);
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a language; the activity recreates itself and Back leaves Settings for home. */
    private static void choose(ActivityController<MainActivity> app, AlertDialog dialog, int item) {
        MainActivity before = app.get();
        ListView list = dialog.getListView();
        // Clicks the row at the given position through its laid-out child view, which sets off the
        // language change.
        list.performItemClick(list.getChildAt(item), item, item);
        ShadowLooper.idleMainLooper();
        // A different activity instance shows the choice recreated the screen.
        assertTrue(app.get() != before);
        app.get().onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    private static void tap(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
