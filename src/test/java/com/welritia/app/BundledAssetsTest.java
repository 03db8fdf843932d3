/*
 * Drives screens and readers through the bundled asset files and checks that what they produce
 * matches those files. Most tests build an activity under Robolectric, find views by their text
 * through Views.find and click them with tap, which runs the main looper so posted work lands
 * before the next step. The prompt tests press Copy prompt, read the prompt back from the
 * clipboard, cut its JSON example out with example and paste it into the same screen. They then
 * follow the import until a new activity starts or the screen finishes, and read the stored result
 * from LibraryDb. Waits poll the main looper with 50 ms sleeps and give up after about ten
 * seconds.
 */
package com.welritia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;

/** The files in src/main/assets, read by the jobs that open them. */
@RunWith(RobolectricTestRunner.class)
public class BundledAssetsTest {
    /**
     * The test can pass only if Next fact changes the text on screen, so the facts asset must hold
     * more than one entry.
     */
    @Test public void aboutShowsAFactAndNextShowsAnother() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(Views.find(home, "Settings"));
        tap(Views.find(home, "App"));
        tap(Views.find(home, "About"));
        // The About panel is a dialog, so its views are searched from the dialog window's decor
        // view rather than from the activity.
        View about = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        JSONArray facts = new JSONArray(asset("lighting-facts.json"));
        String first = shownFact(about, facts);
        tap(Views.find(about, "Next fact"));
        assertNotEquals(first, shownFact(about, facts));
    }

    /**
     * Only the second edit field of the New fixture dialog is filled; the first keeps whatever the
     * dialog puts there.
     */
    @Test public void aNewBuilderProjectHoldsTheAttributeDefinitions() throws Exception {
        BuilderProjectsActivity projects = Robolectric.buildActivity(BuilderProjectsActivity.class).setup().get();
        tap(Views.find(projects, "New fixture"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<EditText> fields = new ArrayList<>();
        for (View view : Views.all(dialog)) if (view instanceof EditText) fields.add((EditText) view);
        fields.get(1).setText("Wash 7");
        // The dialog can show "New fixture" more than once, so only a clickable, non-editable text
        // view with exactly that label is tapped.
        for (View view : Views.all(dialog))
            if (view instanceof TextView && !(view instanceof EditText) && view.isClickable()
                    && "New fixture".contentEquals(((TextView) view).getText())) tap(view);
        // The builder start is polled for rather than read once, so it may come from work posted
        // after the tap.
        Intent builder = awaitStarted(projects);
        assertEquals(FixtureBuilderActivity.class.getName(), builder.getComponent().getClassName());
        FixtureProject project;
        try (LibraryDb db = new LibraryDb(projects)) {
            // The started intent's fixture_id extra is the key under which the new builder
            // project's JSON was stored.
            project = new FixtureProject(new JSONObject(db.builderProject(builder.getStringExtra("fixture_id"))));
        }
        Element bundled = FixtureProject.parse(asset("builder-attributes.xml")).getDocumentElement();
        List<String> names = AttributeLibrary.names(FixtureProject.child(bundled, "Attributes"), "Attribute");
        // The project lists attribute names sorted case-insensitively, while activation groups
        // keep the order they have in the XML asset.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(names, project.attributes());
        assertEquals(AttributeLibrary.names(FixtureProject.child(bundled, "ActivationGroups"), "ActivationGroup"),
                AttributeLibrary.groups(project, "ActivationGroups", "ActivationGroup"));
        assertTrue(AttributeLibrary.features(project).contains("Color.RGB"));
    }

    @Test public void aReplyShapedAsTheDmxPromptAsksBecomesABuilderProject() throws Exception {
        DmxTextImportActivity screen = Robolectric.buildActivity(DmxTextImportActivity.class).setup().get();
        tap(Views.find(screen, "Copy prompt"));
        // The clipboard holds the prompt that Copy prompt placed there, and the reply is the
        // example that prompt contains.
        String reply = example(clipboard(screen));
        ((EditText) Views.find(screen, "Paste DMX JSON")).setText(reply);
        tap(Views.find(screen, "Review channels"));
        // await is needed because the Create Builder project button appears only after the
        // reviewed channels come back to the main thread.
        tap(await(screen, "Create Builder project"));
        Intent builder = awaitStarted(screen);
        try (LibraryDb db = new LibraryDb(screen)) {
            FixtureProject project = new FixtureProject(new JSONObject(db.builderProject(builder.getStringExtra("fixture_id"))));
            // The checks cover the first mode's name and parameters 1 to 3: Pan spanning offsets 2
            // and 3, a strobe function, and a NoFeature channel.
            JSONObject mode = project.modes().getJSONObject(0);
            assertEquals("Basic 5ch", mode.getString("name"));
            JSONArray parameters = mode.getJSONArray("parameters");
            assertEquals("Pan", parameters.getJSONObject(1).getString("attribute"));
            assertEquals("[2,3]", parameters.getJSONObject(1).getJSONArray("offsets").toString());
            assertTrue(FixtureProject.hasFunction(parameters.getJSONObject(2), "Shutter1.Strobe"));
            assertEquals("NoFeature", parameters.getJSONObject(3).getString("attribute"));
        }
    }

    @Test public void aReplyShapedAsTheSpecificationsPromptAsksIsApplied() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecificationImportActivity.class)
                .putExtra("fixture_id", DemoLibrary.ID);
        SpecificationImportActivity screen = Robolectric.buildActivity(SpecificationImportActivity.class, intent).setup().get();
        tap(Views.find(screen, "Copy prompt"));
        String prompt = clipboard(screen);
        // The prompt must name the target fixture taken from the fixture_id extra, here the demo
        // fixture's maker and model.
        assertTrue(prompt.contains("TARGET FIXTURE\nManufacturer: Demo\nModel: Demo Fixture"));
        ((EditText) Views.find(screen, "Specifications JSON")).setText(example(prompt));
        tap(Views.find(screen, "Review"));
        tap(Views.find(screen, "Use this document for Demo Fixture"));
        // The button label carries the number of selected rows, so it reads "· 3" only when all
        // three specifications in the example are selected.
        tap(Views.find(screen, "Apply selected · 3"));
        assertTrue(screen.isFinishing());
        List<String> saved = new ArrayList<>();
        try (LibraryDb db = new LibraryDb(screen)) {
            for (LibraryDb.FixtureSpec spec : db.specs(DemoLibrary.ID)) saved.add(spec.name + " = " + spec.value);
        }
        // Stored values keep their unit, and an extra note is joined to the value with " · ", as
        // in the power figure.
        assertEquals(List.of("Weight = 21.5 kg", "Power consumption = 650 W · at 230 V, full output",
                "Zoom range = 5-50 °"), saved);
    }

    /**
     * Parses the example inside the photometry prompt asset and checks that it yields two
     * calculable profiles.
     */
    @Test public void aReplyShapedAsThePhotometryPromptAsksIsCalculable() throws Exception {
        FohPhotometry photometry = new FohPhotometry(example(asset("foh-photometry-prompt.txt")));
        assertEquals(2, photometry.profiles.size());
        FohPhotometry.Profile narrow = photometry.profiles.get(0), wide = photometry.profiles.get(1);
        assertTrue(narrow.calculable() && wide.calculable());
        // The narrow profile's intensity at (0, 5) must be 1,200,000 within 1, and the wide
        // profile's model beam must be exactly 50.
        assertEquals(1_200_000, narrow.intensity(0, 5), 1);
        assertEquals(50, wide.modelBeam, 1e-9);
        assertEquals("Approximate radial model", wide.accuracy(50));
        // With no other limits and a null argument, the zoom range's minimum comes from the narrow
        // profile alone.
        assertEquals(5, FohZoomLimits.resolve(narrow, List.of(), null).min, 0);
    }

    /**
     * Native graphics mode lets StageSceneRenderer draw into a real bitmap, whose width is then
     * checked.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wikiAndRecipesReadTheirFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EnumSet<LightingWiki.Topic> topics = EnumSet.noneOf(LightingWiki.Topic.class);
        for (LightingWiki.Article article : LightingWiki.read(context)) {
            topics.add(article.topic);
            // The article id is the failure message, so a failing check names the article that has
            // no paragraphs or no sources.
            assertTrue(article.id, !article.paragraphs.isEmpty() && !article.sources.isEmpty());
        }
        assertEquals(EnumSet.allOf(LightingWiki.Topic.class), topics);
        // Recipes are read in both languages, and each recipe's stage study is rendered at 64
        // pixels wide.
        for (boolean russian : new boolean[]{false, true}) {
            for (ColorRecipes.Recipe recipe : ColorRecipes.read(context, russian)) {
                Bitmap scene = StageSceneRenderer.render(context, recipe.stageStudy(), 64);
                assertEquals(64, scene.getWidth());
            }
        }
        assertEquals("Свет из окна", ColorRecipes.find(ColorRecipes.read(context, true), "vermeer-milkmaid").title);
    }

    /** The JSON example between a prompt's first "{" line and its RULES. */
    private static String example(String prompt) {
        // The start index is one past the newline, so the result begins with the "{" line itself
        // and stops just before the line starting RULES. If RULES is missing, indexOf gives -1 and
        // substring throws StringIndexOutOfBoundsException.
        return prompt.substring(prompt.indexOf("\n{\n") + 1, prompt.indexOf("\nRULES"));
    }

    /**
     * Reads a whole asset as UTF-8 text and closes the stream even when reading fails.
     */
    private static String asset(String name) throws Exception {
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String clipboard(Context context) {
        // Returns the text of the first item in the primary clip, which is what Copy prompt placed
        // there.
        return context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The fact text the About panel shows, checked against the asset, and its source title. */
    private static String shownFact(View about, JSONArray facts) throws Exception {
        // A fact counts as shown only when its text is followed by a newline, its source title and
        // another newline. That way a fact whose text is the start of a longer fact's text is not
        // matched by mistake; the first match in asset order wins.
        String texts = Views.texts(about);
        for (int i = 0; i < facts.length(); i++) {
            JSONObject fact = facts.getJSONObject(i);
            if (texts.contains(fact.getString("text") + "\n" + fact.getString("source_title") + "\n"))
                return fact.getString("text");
        }
        throw new AssertionError("No fact shown in\n" + texts);
    }

    /** Waits for a worker thread to hand its result back to the main thread. */
    private static View await(android.app.Activity screen, String prefix) throws Exception {
        // Tries up to 201 lookups, running the main looper before each and sleeping 50 ms after
        // each miss. After the last miss it rethrows the lookup's own AssertionError.
        for (int i = 0; ; i++) {
            ShadowLooper.idleMainLooper();
            try { return Views.find(screen, prefix); }
            catch (AssertionError notYet) { if (i == 200) throw notYet; Thread.sleep(50); }
        }
    }

    private static Intent awaitStarted(android.app.Activity screen) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so a later call sees only
            // activities started after it.
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(50);
        }
        throw new AssertionError("Nothing started");
    }

    private static void tap(View view) {
        // Idling right after the click runs the handlers that the click posted, so the next lookup
        // sees their result.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
