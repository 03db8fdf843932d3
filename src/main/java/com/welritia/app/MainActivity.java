/*
 * Hosts the app's main screen and swaps its content between a console workspace (home, tools,
 * laboratory, folders, settings), app-wide search, a file browser, a fixture catalog and a tabbed
 * fixture card. Helper objects built in onCreate do the editing, file, photo and chart work, and
 * report back through callbacks that mostly update the selection fields and call render. render
 * throws away the previous screen objects and rebuilds the view from currentSection, cardOpen,
 * selectedId and currentTab. rememberScreen must capture live screen state before any rebuild.
 * That state is pushed onto the navigation deque when switching sections, popped by
 * handleSystemBack, and written to the instance-state Bundle so recreation restores the same
 * screen.
 */
package com.welritia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MainActivity extends ThemedActivity {
    /**
     * Copied from UiKit here and copied again at the start of every render, so dialogs built
     * later, such as showAbout, pick up a palette change.
     */
    private int BG = UiKit.BG, PANEL = UiKit.PANEL, PANEL2 = UiKit.PANEL2, LINE = UiKit.LINE;
    private int TEXT = UiKit.TEXT, MUTED = UiKit.MUTED, ACCENT = UiKit.ACCENT;

    private LibraryDb db;
    private EditorDraftStore drafts;
    private FileActions fileActions;
    private FixtureProfileEditor profileEditor;
    /**
     * Settings pane state, kept while no pane is live; releaseSettings and rememberScreen refresh
     * it from the live pane.
     */
    private Bundle settingsState;
    private Bundle fixtureCatalogState;
    private AlertDialog workingDialog;
    private FixturePhotoActions photoActions;
    private FixtureDescription descriptionTab;
    private FixtureSpecifications specificationsTab;
    private FixtureDmxChart dmxChart;
    private BrandLogos brandLogos;
    /**
     * Replaced in onCreate by the restored or legacy state, and replaced again with a fresh
     * instance after a data change in onActivityResult.
     */
    private FixtureCardState fixtureCardState = new FixtureCardState();
    /**
     * Tab on the fixture card; render shows "files", "dmx", "description" and "notes" and treats
     * any other value as the specifications tab.
     */
    private String currentTab = "specs";
    private FixtureCardScreen fixtureCard;
    private FixtureCatalogScreen fixtureCatalog;
    private FileBrowserScreen fileBrowser;
    private Bundle fileBrowserState;
    private LibraryStartup startup;
    private String query = "";
    /**
     * Drives render: console ids, "search", "library", "fixtures", or a "folder:"-prefixed id;
     * "database" is rewritten to "settings" wherever it appears.
     */
    private String currentSection = "home";
    /**
     * Scroll view of the current console page; rememberScreen stores its offset under
     * renderedScreen.
     */
    private ScrollView activeScroll;
    private SearchResultsList searchResults;
    private SettingsPane settingsPane;
    /**
     * Key under which rememberScreen stores scroll and search-list positions for the screen on
     * display; it is null for the file browser and the fixture card, so their positions never go
     * into those maps.
     */
    private String renderedScreen;
    /**
     * Back stack of navigationState snapshots: switchSection pushes at the end, handleSystemBack
     * pops from the end, and it is cleared on going home or after a data change.
     */
    private final ArrayDeque<Bundle> navigation = new ArrayDeque<>();
    private boolean cardOpen = false;
    /**
     * Per-section query text; onCreate moves the fixtures and library entries into their screen
     * bundles and removes them, and switchSection never stores queries for those two sections.
     */
    private final Map<String, String> sectionQueries = new LinkedHashMap<>();
    private final Map<String, Integer> scrollPositions = new LinkedHashMap<>();
    /**
     * True between beginLibraryWork and finishLibraryWork; while set, handleSystemBack ignores
     * back presses.
     */
    private boolean libraryBusy = false;
    /**
     * Orientation requested before beginLibraryWork locked the screen; finishLibraryWork restores
     * it.
     */
    private int priorOrientation;
    /**
     * Saved list state of search results, keyed by renderedScreen, which only the search screen
     * sets for this map.
     */
    private final Map<String, Parcelable> searchPositions = new LinkedHashMap<>();
    private CatalogPreferences shortcuts;
    /**
     * Only saved, restored and normalized in this class.
     */
    private String catalogScope = "recent";

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Runs first so live screen objects flush their state and positions into the fields
        // written below.
        rememberScreen();
        state.putBundle("settingsPane", settingsState);
        state.putBundle("fixtureCatalog", fixtureCatalogState);
        state.putBundle("fileBrowser", fileBrowserState);
        state.putBundle("fileActions", fileActions.state());
        state.putBoolean("externalEntry", externalEntry);
        // Copied into an ArrayList because Bundle stores parcelable lists, not deques; onCreate
        // appends the entries back in the same order.
        state.putParcelableArrayList("navigation", new ArrayList<>(navigation));
        state.putBundle("fixtureChart", dmxChart.state());
        state.putBundle("fixturePhotos", photoActions.state());
        state.putBundle("fixtureCard", fixtureCardState.save());
        state.putString("catalogScope", catalogScope);
        state.putString("section", currentSection);
        state.putString("query", query);
        state.putString("selected", selectedId);
        state.putBoolean("card", cardOpen);
        state.putString("tab", currentTab);
        // Each map is flattened into a Bundle keyed by section id; onCreate reads these three
        // bundles back into the maps.
        Bundle savedQueries = new Bundle();
        for (Map.Entry<String,String> e : sectionQueries.entrySet()) savedQueries.putString(e.getKey(), e.getValue());
        state.putBundle("queries", savedQueries);
        Bundle savedScrolls = new Bundle();
        for (Map.Entry<String,Integer> e : scrollPositions.entrySet()) savedScrolls.putInt(e.getKey(), e.getValue());
        state.putBundle("positions", savedScrolls);
        Bundle savedSearch = new Bundle();
        for (Map.Entry<String, Parcelable> e : searchPositions.entrySet()) savedSearch.putParcelable(e.getKey(), e.getValue());
        state.putBundle("searchPositions", savedSearch);
        super.onSaveInstanceState(state);
    }

    /**
     * Wraps the base context with L10n before any resources are read, so strings load in the
     * chosen language; a new choice takes effect through recreate in showLanguagePicker.
     */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(L10n.wrap(base)); }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // From API 30 the content lays out behind the system bars instead of being inset by the
        // window.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // From API 33 the back gesture reaches handleSystemBack through this dispatcher; on older
        // versions onBackPressed forwards to the same method.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleSystemBack);
        }
        // The database, draft store and shortcut preferences are created first because the helpers
        // below take them in their constructors.
        db = new LibraryDb(this);
        drafts = new EditorDraftStore(this);
        shortcuts = new CatalogPreferences(this);
        // Gets its own saved bundle after recreation and null on a fresh launch.
        fileActions = new FileActions(this, db, drafts,
                saved == null ? null : saved.getBundle("fileActions"), new FileActions.Host() {
            @Override public void changed() { render(); }
            // Moves to the files tab only when the imported item belongs to the fixture whose card
            // is open; any other import just re-renders.
            @Override public void imported(String openedFixtureId) {
                if ("fixtures".equals(currentSection) && cardOpen
                        && openedFixtureId.equals(selectedId)) currentTab = "files";
                render();
            }
            @Override public void busy(String title) { beginLibraryWork(title); }
            @Override public void ready() { finishLibraryWork(); }
            // Opens the chosen fixture's card straight on the DMX tab, and tells the chart its
            // source changed before the card is rebuilt.
            @Override public void chartSelected(String fixtureId) {
                selectedId = fixtureId;
                currentSection = "fixtures";
                cardOpen = true;
                currentTab = "dmx";
                dmxChart.sourceChanged(fixtureId);
                render();
            }
            @Override public void photo(LibraryDb.LocalFile file) {
                photoActions.open(file.id);
            }
        });
        profileEditor = new FixtureProfileEditor(this, db, drafts,
                new FixtureProfileEditor.Actions() {
            @Override public void created(String fixtureId) {
                selectedId = fixtureId;
                cardOpen = true;
                currentSection = "fixtures";
                currentTab = "description";
                render();
            }
            @Override public void changed(String fixtureId) { render(); }
            // If the deleted fixture is the open one, the card closes; when the activity was
            // launched only to show that fixture and nothing is on the back stack, the activity
            // finishes instead of falling back to the catalog.
            @Override public void removed(String fixtureId) {
                if (fixtureId.equals(selectedId)) {
                    selectedId = null;
                    cardOpen = false;
                    if (externalEntry && getIntent().hasExtra("open_fixture") && navigation.isEmpty()) {
                        finish();
                        return;
                    }
                }
                render();
            }
        });
        // Uses the "fixturePhotos" bundle when one was saved; otherwise the whole saved Bundle, or
        // null on a fresh launch, goes to FixturePhotoActions.legacy.
        photoActions = new FixturePhotoActions(this, db,
                saved != null && saved.containsKey("fixturePhotos")
                        ? saved.getBundle("fixturePhotos") : FixturePhotoActions.legacy(saved),
                new FixturePhotoActions.Actions() {
            // render runs first so fixtureCard is the new card; the gallery then scrolls to its
            // end only for an added photo on the shown fixture while that gallery's state has
            // "editing" set.
            @Override public void changed(String fixtureId, boolean added) {
                render();
                if (added && fixtureCard != null && fixtureId.equals(selectedId)
                        && fixtureCardState
                        .gallery(fixtureId)
                        .getBoolean("editing")) {
                    fixtureCard.gallery().revealEnd();
                }
            }
            @Override public void share(long id) { fileActions.share(id); }
            @Override public void remove(long id) { fileActions.remove(id); }
        });
        FixtureDetailsStore details = new FixtureDetailsStore(db);
        descriptionTab = new FixtureDescription(this, details, drafts,
                fixtureId -> render());
        // The description and specifications tabs share one FixtureDetailsStore over the same
        // database.
        specificationsTab = new FixtureSpecifications(this, details, drafts,
                new FixtureSpecifications.Actions() {
            @Override public void changed(String fixtureId) { render(); }
            @Override public void share(String fixtureId) {
                FixtureCardSharing.show(MainActivity.this, db, fixtureId);
            }
            @Override public void importData(String fixtureId) {
                // onActivityResult handles request 54 by re-rendering, so imported specifications
                // appear when this activity returns.
                startActivityForResult(new Intent(MainActivity.this,
                        SpecificationImportActivity.class)
                        .putExtra("fixture_id", fixtureId), 54);
            }
        });
        // Restored the same way as the photo helper, from "fixtureChart" or from
        // FixtureChartState.legacy(saved).
        dmxChart = new FixtureDmxChart(this, db,
                saved != null && saved.containsKey("fixtureChart")
                        ? saved.getBundle("fixtureChart")
                        : FixtureChartState.legacy(saved),
                new FixtureDmxChart.Actions() {
            @Override public void changed(String fixtureId) { render(); }
            @Override public void files(String fixtureId) {
                // Switches tabs only when the request concerns the fixture whose card is open.
                if (cardOpen && fixtureId.equals(selectedId)) currentTab = "files";
                render();
            }
        });
        // Restores the plain fields; each default equals the value a fresh launch starts with.
        if (saved != null) {
            settingsState = saved.getBundle("settingsPane");
            fixtureCatalogState = saved.getBundle("fixtureCatalog");
            fileBrowserState = saved.getBundle("fileBrowser");
            externalEntry = saved.getBoolean("externalEntry", false);
            ArrayList<Bundle> savedNavigation = saved.getParcelableArrayList("navigation");
            // A missing list leaves the back stack empty.
            if (savedNavigation != null) navigation.addAll(savedNavigation);
            catalogScope = saved.getString("catalogScope", "recent");
            currentSection = saved.getString("section", "home");
            query = saved.getString("query", "");
            selectedId = saved.getString("selected");
            cardOpen = saved.getBoolean("card");
            currentTab = saved.getString("tab", "specs");
            // A saved tab holding this literal value is mapped to "specs" before normalization.
            if (currentTab.equals("Обзор")) currentTab = "specs";
            Bundle queries = saved.getBundle("queries");
            Bundle positions = saved.getBundle("positions");
            Bundle savedSearch = saved.getBundle("searchPositions");
            if (savedSearch != null) {
                for (String section : savedSearch.keySet()) {
                    searchPositions.put(section, savedSearch.getParcelable(section));
                }
            }
            if (queries != null) for (String section : queries.keySet()) sectionQueries.put(section, queries.getString(section, ""));
            if (positions != null) for (String section : positions.keySet()) scrollPositions.put(section, positions.getInt(section));
        }
        // Restored from "fixtureCard" when present; otherwise FixtureCardState.legacy gets the
        // whole saved Bundle, or null on a fresh launch.
        fixtureCardState = saved != null && saved.containsKey("fixtureCard")
                ? FixtureCardState.restore(saved.getBundle("fixtureCard"))
                : FixtureCardState.legacy(saved);
        // Normalizing here, after restore, makes the comparisons with "fixtures", "library" and
        // "settings" below and in render match.
        currentSection = UiId.normalize(currentSection);
        currentTab = UiId.normalize(currentTab);
        catalogScope = UiId.normalize(catalogScope);
        // Re-keys the query map through normalize, working from a copy so the map is not changed
        // while being iterated; if two keys normalize to one id, the later entry overwrites the
        // earlier one.
        Map<String, String> migratedQueries = new LinkedHashMap<>(sectionQueries);
        sectionQueries.clear();
        for (Map.Entry<String, String> e : migratedQueries.entrySet()) {
            sectionQueries.put(UiId.normalize(e.getKey()), e.getValue());
        }
        // With no saved catalog bundle, builds one from the fixtures query: the live query if
        // fixtures is the current section, otherwise the remembered per-section query. The map
        // entries are then removed because the catalog bundle now holds them.
        if (fixtureCatalogState == null) {
            fixtureCatalogState = FixtureCatalogScreen.initial(
                    "fixtures".equals(currentSection) ? query : sectionQueries.get("fixtures"),
                    searchPositions.get("fixtures"));
        }
        sectionQueries.remove("fixtures");
        searchPositions.remove("fixtures");
        // Same rule for the file browser, which also takes the "filesExplore" flag and the
        // "materialsType" filter; with no saved state it starts non-explore with type "all".
        if (fileBrowserState == null) {
            fileBrowserState = FileBrowserScreen.initial(
                    "library".equals(currentSection) ? query : sectionQueries.get("library"),
                    saved != null && saved.getBoolean("filesExplore"),
                    saved == null ? "all" : UiId.normalize(saved.getString("materialsType", "all")),
                    searchPositions.get("library"));
        }
        sectionQueries.remove("library");
        searchPositions.remove("library");
        // Scroll keys pass through stateKey, and any key that then begins with "card:" is dropped,
        // so card scroll offsets are not kept in this map.
        Map<String, Integer> migratedScrolls = new LinkedHashMap<>(scrollPositions);
        scrollPositions.clear();
        for (Map.Entry<String, Integer> e : migratedScrolls.entrySet()) {
            String key = UiId.stateKey(e.getKey());
            if (!key.startsWith("card:")) scrollPositions.put(key, e.getValue());
        }
        // Launch extras apply only on a fresh start, so recreation does not reapply them over
        // restored state. With "libraries_only" true the file browser opens in explore mode
        // filtered to "libraries".
        if (saved == null && getIntent().hasExtra("open_section")) {
            externalEntry = true;
            currentSection = getIntent().getStringExtra("open_section");
            if ("library".equals(currentSection)) fileBrowserState = FileBrowserScreen.initial("",
                    getIntent().getBooleanExtra("libraries_only", false),
                    getIntent().getBooleanExtra("libraries_only", false) ? "libraries" : "all",
                    null);
        }
        // A launch for one fixture opens its card on the description tab. A null id finishes at
        // once and returns before startup is created, which is why onDestroy checks startup for
        // null.
        if (saved == null && getIntent().hasExtra("open_fixture")) {
            externalEntry = true;
            currentSection = "fixtures";
            selectedId = getIntent().getStringExtra("open_fixture");
            if (selectedId == null) { finish(); return; }
            currentTab = "description";
            cardOpen = true;
            shortcuts.opened(selectedId);
        }
        // Runs when library startup completes. A reset recreates the activity. Otherwise an
        // externally requested fixture that no longer exists ends the activity, pending imports
        // resume, and the first render happens here, before the draft offer.
        startup = new LibraryStartup(this, reset -> {
            if (reset) { recreate(); return; }
            if (externalEntry && getIntent().hasExtra("open_fixture")
                    && !db.fixtureExists(selectedId)) { finish(); return; }
            if (externalEntry && getIntent().hasExtra("open_fixture")) {
                LibraryDb.Fixture fixture = db.fixture(selectedId);
                if (fixture != null) ContinueWork.remember(this, "fixture",
                        selectedId, fixture.name);
            }
            // Imports resume only after startup, so they run against a ready library.
            fileActions.resumeImport();
            photoActions.resumeImport();
            render();
            offerDraftRecovery();
        });
        startup.start();
    }

    /**
     * Asks about the most recent draft once the library is ready; it returns early while the chart
     * editor is open, when last() gives an empty id, or when that draft is gone. "Later" keeps the
     * draft, "Delete" clears it.
     */
    private void offerDraftRecovery() {
        if (dmxChart.editorOpen()) return;
        String id = drafts.last();
        if (id.isEmpty() || !drafts.has(id)) return;
        JSONObject payload = drafts.read(id);
        new ThemeAlertBuilder(this,
                R.style.LibraryDialogTheme).setTitle(L10n.text(R.string.ui_saved_draft_found_6458c))
                .setMessage(L10n
                        .text(R.string.ui_continue_editing_your_saved_draft_f0244))
                .setPositiveButton(L10n.text(R.string.ui_continue_3f753),
                        (d, w) -> resumeDraft(id, payload))
                .setNegativeButton(L10n.text(R.string.ui_later_fd042),
                        null)
                .setNeutralButton(L10n.text(R.string.ui_delete_86ea3),
                        (d, w) -> drafts.clear(id))
                .show();
    }

    /**
     * Reads "_kind" and "_fixture" with optString, which gives an empty string for a missing key.
     * Every kind except "create" and "rename" needs its fixture to still exist, and opens that
     * fixture's card before the editor.
     */
    private void resumeDraft(String draftId, JSONObject payload) {
        String kind = payload.optString("_kind"), fixtureId = payload.optString("_fixture");
        if (!kind.equals("create") && !kind.equals("rename")
                && !db.fixtureExists(fixtureId)) {
            toast(L10n.text(R.string.ui_this_draft_s_fixture_no_longer_exists_d9f72));
            return;
        }
        if (!kind.equals("create") && !kind.equals("rename")) {
            selectedId = fixtureId;
            currentSection = "fixtures";
            cardOpen = true;
            // Example: "addmode" and "dmx" open the DMX tab, "description" opens description, and
            // "profile", "copy" and "overview" open specs.
            currentTab = kind.equals("dmx") || kind.equals("addmode") ? "dmx"
                    : kind.equals("description") ? "description" : "specs";
            render();
        }
        switch (kind) {
            case "create" -> profileEditor.create();
            case "copy" -> profileEditor.edit(fixtureId, true);
            case "profile" -> profileEditor.edit(fixtureId, false);
            case "addmode" -> dmxChart.editReference(fixtureId, -1L);
            // Reopens the chart editor only if the mode id saved as "_mode" is still among the
            // fixture's modes; otherwise the card stays open and a toast explains.
            case "dmx" -> {
                boolean restored = false;
                for (LibraryDb.DmxMode mode : db.modes(fixtureId)) {
                    if (mode.id == payload.optLong("_mode")) {
                        dmxChart.editReference(fixtureId, mode.id);
                        restored = true;
                        break;
                    }
                }
                if (!restored)
                    toast(L10n.text(R.string.ui_this_draft_s_mode_no_longer_exists_95248));
            }
            // A rename draft keeps its target id under "_mode", and it is passed to the file
            // helper.
            case "rename" -> fileActions.rename(payload.optLong("_mode"));
            case "description" -> descriptionTab.edit(fixtureId);
            case "overview" -> specificationsTab.resumeLegacy(fixtureId);
            default -> { }
        }
    }

    /**
     * Pulls state out of whichever screen objects are live into fields that survive a rebuild, and
     * must run before render, switchSection, back navigation or saving drops them. Scroll and
     * search-list offsets are stored only when renderedScreen names the screen.
     */
    private void rememberScreen() {
        if (settingsPane != null) settingsState = settingsPane.state();
        if (fileBrowser != null) fileBrowserState = fileBrowser.state();
        if (fixtureCard != null) fixtureCard.remember();
        if (fixtureCatalog != null) fixtureCatalogState = fixtureCatalog.state();
        if (searchResults != null && renderedScreen != null) {
            searchPositions.put(renderedScreen, searchResults.onSaveInstanceState());
        }
        if (activeScroll != null && renderedScreen != null) {
            scrollPositions.put(renderedScreen, activeScroll.getScrollY());
        }
    }

    /**
     * Snapshot pushed onto the back stack. Scroll offsets are not included because they stay in
     * scrollPositions under the section key.
     */
    private Bundle navigationState() {
        Bundle state = new Bundle();
        state.putBundle("fixtureCatalog", fixtureCatalogState);
        state.putString("section", currentSection);
        state.putString("query", query);
        state.putString("selected", selectedId);
        state.putString("tab", currentTab);
        state.putBoolean("card", cardOpen);
        state.putBundle("fileBrowser", fileBrowserState);
        return state;
    }

    /**
     * Handled in priority order: ignored while any helper is busy, then closing file-browser
     * explore mode, closing an open card, popping the back stack, and finally leaving or going
     * home.
     */
    private void handleSystemBack() {
        if (libraryBusy || profileEditor.busy() || photoActions.busy()
                || fileActions.importBusy() || startup.busy()) return;
        if (currentSection.equals("library") && fileBrowser != null
                && fileBrowser.closeExplore()) return;
        if (cardOpen) {
            // For a single-fixture launch with nothing pushed, back ends the activity rather than
            // showing the catalog.
            if (externalEntry && getIntent().hasExtra("open_fixture")
                    && navigation.isEmpty()) { finish(); return; }
            cardOpen = false;
            // Example: search opens a fixture through switchSection("fixtures"), which pushes a
            // "search" snapshot. Back first closes the card, then this recursive call pops that
            // snapshot, so the user lands on search rather than the catalog.
            if (!navigation.isEmpty() && "search".equals(
                    navigation.peekLast().getString("section"))) {
                handleSystemBack();
                return;
            }
            render();
        } else if (!navigation.isEmpty()) {
            // Live catalog and browser objects are cleared so render rebuilds them from the
            // restored bundles instead of reusing the current ones.
            rememberScreen();
            fixtureCatalog = null;
            fileBrowser = null;
            Bundle saved = navigation.removeLast();
            String returnSection = UiId.normalize(saved.getString("section", ""));
            // Snapshots without a "fileBrowser" bundle are rebuilt from their query,
            // "filesExplore" and "materialsType" keys.
            if ("library".equals(returnSection)) fileBrowserState = saved.containsKey("fileBrowser")
                    ? saved.getBundle("fileBrowser") : FileBrowserScreen.initial(saved.getString("query", ""),
                    saved.getBoolean("filesExplore"),
                    UiId.normalize(saved.getString("materialsType", "all")), null);
            if (saved.containsKey("fixtureCatalog")) fixtureCatalogState =
                    saved.getBundle("fixtureCatalog");
            currentSection = saved.getString("section", "home");
            query = saved.getString("query", "");
            selectedId = saved.getString("selected");
            // The default here is "description", while onCreate defaults a missing tab to "specs".
            currentTab = saved.getString("tab", "description");
            cardOpen = saved.getBoolean("card");
            // Passed on to the console page's enter motion: -1 when going back, 1 when
            // switchSection changes section, 0 otherwise; presentConsole resets it after each use.
            consoleDirection = -1;
            render();
        } else if (externalEntry || currentSection.equals("home")) finish();
        else switchSection("home");
    }

    @Override public void onBackPressed() { handleSystemBack(); }

    /**
     * "database" maps to settings on the "organise" category, and "customize" or any
     * appearance-menu id maps to settings on "customize". The current view is pushed onto the back
     * stack when the section changes or a card is open; going home clears the stack instead.
     */
    private void switchSection(String section) {
        rememberScreen();
        releaseSettings();
        String requested = UiId.normalize(section);
        if (requested.equals("database")) {
            settingsState = new Bundle();
            settingsState.putString("category", "organise");
            requested = "settings";
        } else if (requested.equals("customize") || AppearanceMenu.contains(requested)) {
            settingsState = new Bundle();
            settingsState.putString("category", "customize");
            requested = "settings";
        }
        consoleDirection = requested.equals(currentSection) ? 0 : 1;
        rememberScreen();
        if (!requested.equals(currentSection) || cardOpen) {
            if (requested.equals("home")) navigation.clear();
            else navigation.addLast(navigationState());
        }
        // Fixtures and library keep their queries in their own screen bundles, so only other
        // sections store the live query here.
        if (!currentSection.equals("fixtures") && !currentSection.equals("library")) {
            sectionQueries.put(currentSection, query);
        }
        currentSection = requested;
        // The new section starts from its remembered query, or empty text.
        query = sectionQueries.getOrDefault(requested, "");
        cardOpen = false;
        render();
    }

    /**
     * Saves the pane's state before closing it. Leaving settingsPane null also lets presentConsole
     * restore scroll on the next console page.
     */
    private void releaseSettings() {
        if (settingsPane != null) {
            settingsState = settingsPane.state();
            settingsPane.close();
            settingsPane = null;
        }
    }

    /**
     * smallButton maps "‹" to the back icon with a localized description, and this then overrides
     * the description with a fixed text.
     */
    private Button backIcon() {
        Button back = smallButton("‹");
        back.setContentDescription("Back");
        return back;
    }

    private int consoleDirection;

    /**
     * Sections drawn on the shared console page; render drops that page whenever the section is
     * not one of these or a card is open.
     */
    private boolean consoleSection() {
        return AppearanceMenu.contains(currentSection)
                || currentSection.startsWith("folder:")
                || currentSection.equals("home")
                || currentSection.equals("tools")
                || currentSection.equals("laboratory")
                || currentSection.equals("settings")
                || currentSection.equals("customize");
    }

    private void consoleSystemBars() {
        boolean console = consoleSection();
        // Console screens draw behind a transparent navigation bar.
        getWindow().setNavigationBarColor(console ? Color.TRANSPARENT : UiKit.BG);
        // Contrast enforcement exists from API 29; it is turned off on console screens so the
        // transparent bar stays clear.
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(!console);
        }
    }

    /**
     * consoleRoom is set only by a console render, so this cannot trigger a render before startup
     * finishes.
     */
    @Override protected void onResume() {
        super.onResume();
        consoleSystemBars();
        // Rebuild the console when its decoration changed while away.
        if (consoleRoom != null && consoleSection()
                && !AppearanceMenu.decorationState(this).equals(consoleDecorState)) render();
    }

    /**
     * Console sections plus search; all are drawn by renderWorkspace.
     */
    private boolean workspaceSection() {
        return consoleSection() || currentSection.equals("search");
    }

    private WorkspaceView.ConsolePage consoleRoom;
    private String consoleDecorState;

    /**
     * A rebuilt page is attached with setContentView, while a reused one is only cleared. On home
     * the header action leads to settings instead of back. Raising the serial invalidates scroll
     * restores posted by earlier renders.
     */
    private WorkspaceView.ConsolePage prepareConsole(String subtitle, boolean home) {
        // The console page is reused unless its decoration changed.
        String decorState = AppearanceMenu.decorationState(this);
        if (consoleRoom == null || !decorState.equals(consoleDecorState)) {
            consoleRoom = new WorkspaceView.ConsolePage(this, subtitle, this::handleSystemBack);
            consoleDecorState = decorState;
            setContentView(consoleRoom.screen);
        } else {
            consoleRoom.clear();
        }
        consoleRoom.navigation(subtitle, home,
                home ? () -> switchSection("settings") : this::handleSystemBack);
        activeScroll = consoleRoom.scroll;
        consoleRenderSerial++;
        return consoleRoom;
    }

    /**
     * Counts console renders so presentConsole can tell whether a posted scroll restore is stale.
     */
    private int consoleRenderSerial;

    /**
     * The scroll restore is posted so it runs after layout. Example: a render at serial 5 posts a
     * restore, and a second render moves the serial to 6 before it runs, so the first restore does
     * nothing. No restore is posted while a settings pane exists.
     */
    private void presentConsole(WorkspaceView.ConsolePage room) {
        int serial = consoleRenderSerial;
        int saved = scrollPositions.getOrDefault(currentSection, 0);
        if (settingsPane == null) {
            room.scroll.post(() -> {
                if (consoleRoom == room && consoleRenderSerial == serial) {
                    room.scroll.scrollTo(0, saved);
                }
            });
        }
        room.motion.enter(consoleDirection);
        consoleDirection = 0;
    }

    /**
     * Hides the keyboard before swapping content. Search, home and folders have their own
     * branches; any other console section ends up as settings.
     */
    private void renderWorkspace() {
        View focused = getCurrentFocus();
        if (focused != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        activeScroll = null;
        renderedScreen = currentSection;
        if (currentSection.equals("search")) {
            AppSearchView search = new AppSearchView(this, query,
                    this::handleSystemBack, null,
                    value -> { query = value; sectionQueries.put("search", value); },
                    new AppSearchView.Open() {
                @Override public void file(long id) { fileActions.open(id); }
                @Override public void fixture(String id) {
                    switchSection("fixtures"); openFixture(id); }
                @Override public void library(String id) {
                    startActivityForResult(new Intent(MainActivity.this,
                            FixtureBuilderActivity.class)
                            .putExtra("fixture_id", id), 49); }
                @Override public void palette(String id) {
                    startActivityForResult(new Intent(MainActivity.this,
                            PaletteLabActivity.class)
                            .putExtra("palette_id", id), 53); }
            });
            setContentView(search);
            // Setting renderedScreen to "search" lets rememberScreen save the result list position
            // under that key.
            searchResults = search.scroll;
            renderedScreen = "search";
            search.restorePosition(searchPositions.get("search"));
            return;
        }
        if (currentSection.equals("home")) {
            WorkspaceView.ConsolePage room = prepareConsole("Settings", true);
            WorkspaceView.fillHome(this, room, new WorkspaceView.Routes() {
                @Override public void search() {
                    switchSection("search");
                    // switchSection has already rebuilt the view, so the search input can be found
                    // by tag; the keyboard request is posted so it runs once the input is
                    // attached.
                    View input = MainActivity.this
                            .getWindow().getDecorView().findViewWithTag("app_search_input");
                    if (input != null) {
                        input.requestFocus();
                        input.post(() -> ((InputMethodManager)
                                getSystemService(INPUT_METHOD_SERVICE))
                                .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT));
                    }
                }
                @Override public void section(String id) { switchSection(id); }
                @Override public void fixture(String id) {
                    switchSection("fixtures"); openFixture(id); }
                @Override public void shows() {
                    startActivity(new Intent(MainActivity.this, ShowsActivity.class)); }
                @Override public void libraries() { switchSection("laboratory"); }
                @Override public void module(String route) { openConsoleModule(route); }
            });
            presentConsole(room);
            return;
        }
        if (currentSection.equals("tools") || currentSection.equals("laboratory")
                || currentSection.startsWith("folder:")) { renderConsoleFolder(); return; }
        // Any console section without its own branch, such as an appearance id, is rewritten to
        // settings on the "customize" category.
        if (!currentSection.equals("settings")) {
            currentSection = "settings";
            settingsState = new Bundle();
            settingsState.putString("category", "customize");
        }
        WorkspaceView.ConsolePage room = prepareConsole("Settings", false);
            settingsPane = new SettingsPane(this, room, settingsState,
                    new SettingsPane.Actions() {
                @Override public void open(Class<?> destination) {
                    startActivityForResult(new Intent(MainActivity.this, destination), 54); }
                @Override public void transfer(String action, String category) {
                    startActivityForResult(DataBackupActivity.intent(MainActivity.this,
                            action, category), DataBackupActivity.REQUEST); }
                @Override public void about() { showAbout(); }
                @Override public void language() { showLanguagePicker(); }
                @Override public void changed() { render(); }
            });
        // Reads the state straight back so settingsState matches the new pane, even if the pane is
        // released before rememberScreen runs again.
        settingsState = settingsPane.state();
        presentConsole(room);
    }

    /**
     * Unknown route ids come back as IllegalArgumentException, whose message is shown as a toast.
     * Fixtures and files routes switch sections in place; activity routes use
     * startActivityForResult only when the module has a non-negative result code.
     */
    private void openConsoleModule(String routeId) {
        ConsoleModules.Module route;
        try {
            route = ConsoleModules.get(routeId);
        } catch (IllegalArgumentException invalid) {
            toast(invalid.getMessage());
            return;
        }
        switch (route.destination) {
            case FIXTURES -> switchSection("fixtures");
            case FILES -> switchSection("library");
            case DICTIONARY -> FunctionDictionaryDialog.show(this);
            case ACTIVITY -> {
                Intent intent = route.intent(this);
                // A "usb" route opened from the laboratory folder asks the next activity to show
                // libraries only.
                if (routeId.equals("usb") && currentSection.equals("laboratory")) {
                    intent.putExtra("libraries_only", true);
                }
                if (route.resultCode >= 0) startActivityForResult(intent, route.resultCode);
                else startActivity(intent);
            }
            default -> { }
        }
    }

    /**
     * Strips the 7-character "folder:" prefix, while "tools" and "laboratory" are used as ids
     * directly. A folder the tree rejects, or one that throws, falls back to rendering home
     * without touching the back stack.
     */
    private void renderConsoleFolder() {
        ConsoleTree tree = new ConsoleTree(this);
        String folderId = currentSection.startsWith("folder:")
                ? currentSection.substring(7) : currentSection;
        try {
            if (!tree.folder(folderId)) {
                currentSection = "home";
                renderWorkspace();
                return;
            }
        } catch (Exception stale) {
            currentSection = "home";
            renderWorkspace();
            return;
        }
        WorkspaceView.ConsolePage room = prepareConsole(tree.title(folderId), false);
        LinearLayout body = room.body;
        if (folderId.equals("tools")) body.setTag("tools_grid");
        // Folder nodes switch section, using the bare id for tools and laboratory and a "folder:"
        // id for the rest; leaf nodes open their route. The last callback re-renders the page.
        ConsoleGrid.fill(this, body, folderId,
                node -> {
                    if (node.folder) {
                        switchSection(node.id.equals("tools")
                                || node.id.equals("laboratory")
                                ? node.id : "folder:" + node.id);
                    } else openConsoleModule(node.route);
                },
                this::render);
        presentConsole(room);
    }

    /**
     * Set when the activity was launched with an "open_section" or "open_fixture" extra; it
     * survives recreation and makes back finish instead of going home.
     */
    private boolean externalEntry = false;

    /**
     * The version comes from the package manager, and any failure while building the dialog ends
     * in a toast. The dialog is shown only after the first fact fills the panel.
     */
    private void showAbout() {
        try {
            LinearLayout root = column();
            root.addView(text(getString(R.string.about_version,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName),
                    14, MUTED));
            space(root, 16);
            root.addView(text(getString(R.string.about_fact), 12, MUTED));
            space(root, 8);
            LinearLayout panel = column();
            pad(panel, 16, 16);
            panel.setBackground(round(PANEL2, LINE, 12));
            TextView factText = text("", 16, TEXT);
            factText.setLineSpacing(dp(4), 1);
            factText.setTextIsSelectable(true);
            panel.addView(factText);
            space(panel, 8);
            Button source = smallButton("");
            source.setTextSize(12);
            source.setTextColor(UiKit.ACCENT);
            panel.addView(source, lp(-1, -2));
            root.addView(panel, lp(-1, -2));
            space(root, 16);
            LinearLayout actions = row();
            Button next = smallButton(getString(R.string.about_next));
            Button close = smallButton(getString(R.string.ui_close_4ae50));
            LinearLayout.LayoutParams nextParams =
                    new LinearLayout.LayoutParams(0, -2, 1);
            nextParams.rightMargin = dp(8);
            actions.addView(next, nextParams);
            actions.addView(close, new LinearLayout.LayoutParams(0, -2, 1));
            root.addView(actions);
            // Each run loads the next fact. "text" and "source_title" are read with getString,
            // which throws when missing and is shown as a toast; the source link uses optString,
            // and a missing browser is reported rather than crashing.
            Runnable showFact = () -> {
                try {
                    JSONObject fact = LightingFacts.next(this);
                    factText.setText(fact.getString("text"));
                    source.setText(fact.getString("source_title"));
                    source.setOnClickListener(ignored -> {
                        try {
                            Intent open = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(fact.optString("source")));
                            startActivity(open);
                        } catch (ActivityNotFoundException browserError) {
                            toast(getString(R.string.about_no_browser));
                        }
                    });
                } catch (Exception error) {
                    toast(error.getMessage());
                }
            };
            showFact.run();
            Dialog dialog = darkDialog(getString(R.string.about), root);
            next.setOnClickListener(ignored -> showFact.run());
            close.setOnClickListener(ignored -> dialog.dismiss());
        } catch (Exception error) {
            toast(error.getMessage());
        }
    }

    /**
     * Index 0 is "en" and index 1 is "alternate"; any language other than "en" checks the second
     * item. The activity recreates only when the choice differs from the current one.
     */
    private void showLanguagePicker() {
        String[] labels = {getString(R.string.english), getString(R.string.alternate)};
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle(R.string.language)
                .setSingleChoiceItems(labels,
                        L10n.language(this).equals("en") ? 0 : 1, (dialog, item) -> {
                    String selected = item == 0 ? "en" : "alternate";
                    dialog.dismiss();
                    if (!selected.equals(L10n.language(this))) {
                        L10n.choose(this, selected);
                        recreate();
                    }
                })
                .setNegativeButton(L10n
                        .text(R.string.ui_cancel_0ec75), null).show();
    }


    private int dp(float value) {
        return UiKit.dp(this, value);
    }

    private LinearLayout column() { return UiKit.column(this); }
    private LinearLayout row() { return UiKit.row(this); }

    /**
     * Negative sizes such as -1 and -2 pass through as layout constants, and positive ones are
     * converted from dp. Example: height 48 at font scale 1.5 becomes wrap-content. Width 1 is
     * excluded so spacers from space keep their fixed height.
     */
    private LinearLayout.LayoutParams lp(int width, int height) {
        // Let touch-height rows wrap their content at large font scales.
        if (width != 1 && height >= 44 && height <= 52
                && getResources().getConfiguration().fontScale > 1.3f) {
            height = -2;
        }
        return new LinearLayout.LayoutParams(width < 0 ? width : dp(width), height < 0 ? height : dp(height));
    }

    private TextView text(String value, int size, int color) { return UiKit.text(this, value, size, color); }

    private void pad(View view, int x, int y) { view.setPadding(dp(x), dp(y), dp(x), dp(y)); }

    /**
     * An empty 1 dp wide view used as a vertical gap of the given height.
     */
    private void space(LinearLayout parent, int height) { parent.addView(new View(this), lp(1, height)); }

    /**
     * Releases every helper. startup is null when onCreate finished early, and an open work dialog
     * is dismissed so the orientation lock is also lifted.
     */
    @Override protected void onDestroy() {
        releaseSettings(); dmxChart.close(); profileEditor.close(); photoActions.close();
        fileActions.close(); if (startup != null) startup.close();
        if (workingDialog != null) finishLibraryWork();
        super.onDestroy();
    }
    private String selectedId;

    /**
     * Rebuilds the whole screen from the navigation fields: it refreshes colours, saves and drops
     * every live screen object, records which fixture card is visible, then dispatches to the
     * workspace, file browser, catalog or fixture card.
     */
    private void render() {
        // Refresh colours from the current palette.
        BG = UiKit.BG; PANEL = UiKit.PANEL; PANEL2 = UiKit.PANEL2; LINE = UiKit.LINE;
        TEXT = UiKit.TEXT; MUTED = UiKit.MUTED; ACCENT = UiKit.ACCENT;
        paletteRendered();
        consoleSystemBars();
        dmxChart.deactivate(); rememberScreen(); releaseSettings();
        fixtureCatalog = null;
        fileBrowser = null;
        fixtureCard = null;
        // The card state is told about the selected fixture only when its card will be shown;
        // otherwise it gets null.
        fixtureCardState.visit(cardOpen && "fixtures".equals(currentSection)
                ? selectedId : null);
        activeScroll = null; searchResults = null;
        if (currentSection.equals("database")) {
            currentSection = "settings";
            settingsState = new Bundle();
            settingsState.putString("category", "organise");
        }
        // Leaving the console, or covering it with a card, drops the cached page so returning
        // builds it fresh and attaches it again.
        if (!consoleSection() || cardOpen) {
            consoleRoom = null;
            consoleDecorState = null;
            consoleDirection = 0;
        }
        if (workspaceSection()) {
            brandLogos = new BrandLogos(this, db);
            renderWorkspace();
            return;
        }
        if (currentSection.equals("library")) { renderFileSearchPage(); return; }
        if (currentSection.equals("fixtures") && !cardOpen) { renderFixtureCatalog(); return; }

        brandLogos = new BrandLogos(this, db);
        LibraryDb.Fixture fixture = db.fixture(selectedId);
        // A selected fixture that no longer exists closes the card, and the catalog is shown
        // instead.
        if (fixture == null) { cardOpen = false; fixtureCardState.visit(null); }
        if (!cardOpen) { renderFixtureCatalog(); return; }

        fixtureCard = new FixtureCardScreen(this, fixture, brandLogos,
                FixturePhotos.list(this, db, fixture), currentTab,
                fixtureCardState, new FixtureCardScreen.Actions() {
            @Override public void back() { handleSystemBack(); }
            @Override public void options(String fixtureId) { profileEditor.menu(fixtureId); }
            @Override public void tab(String target) { currentTab = target; render(); }
            @Override public void add(String fixtureId) { photoActions.pick(fixtureId); }
            @Override public void open(long fileId) { fileActions.open(fileId); }
            @Override public void remove(long fileId) { fileActions.remove(fileId); }
            @Override public void move(String fixtureId, String photoId, String direction) {
                photoActions.reorder(fixtureId, photoId, direction); }
        });
        setContentView(fixtureCard);
        // Card positions live in fixtureCardState, so nothing is stored under a section key for
        // this screen.
        renderedScreen = null;
        LinearLayout page = fixtureCard.body();
        // Each tab fills the card body and hands its action buttons to the card, except the DMX
        // chart, which renders into the card itself; the notes tab is created fresh on every
        // render.
        if (currentTab.equals("files")) fixtureCard.actions(fileActions.renderFiles(fixture.id, page));
        else if (currentTab.equals("dmx")) dmxChart.render(fixture.id, fixtureCard);
        else if (currentTab.equals("description")) fixtureCard.actions(descriptionTab.render(fixture.id, page));
        else if (currentTab.equals("notes")) fixtureCard.actions(
                new FixtureNotesTab(this, db).render(fixture.id, page));
        else fixtureCard.actions(specificationsTab.render(fixture.id, page));
    }

    /**
     * Records the fixture as recent work and in the shortcuts, resets the card and chart state for
     * it, and always opens on the description tab.
     */
    private void openFixture(String id) {
        LibraryDb.Fixture fixture = db.fixture(id);
        if (fixture != null) ContinueWork.remember(this, "fixture",
                id, fixture.name);
        rememberScreen();
        fixtureCard = null;
        fixtureCardState.open(id);
        dmxChart.open(id);
        shortcuts.opened(id);
        selectedId = id; currentTab = "description"; cardOpen = true;
        render();
    }

    private GradientDrawable round(int color, int stroke, int radius) { return UiKit.surface(this, color, stroke, radius); }

    private Button smallButton(String label) {
        // Known glyph labels become icon buttons with a localized description.
        int icon, label_resource; switch (label) {
            case "＋" -> { icon = R.drawable.ic_plus;
                label_resource = R.string.ui_add_559a8; }
            case "⋮" -> { icon = R.drawable.ic_more;
                label_resource = R.string.ui_actions_9978a; }
            case "×" -> { icon = R.drawable.ic_close;
                label_resource = R.string.ui_remove_9c744; }
            case "‹" -> { icon = R.drawable.ic_back;
                label_resource = R.string.ui_back_f6dab; }
            // Any other label gives a plain text button.
            default -> { return UiKit.button(this, label); }
        }
        return iconButton(icon, L10n.text(label_resource));
    }

    private Button iconButton(int drawable, String description) {
        return UiKit.icon(this, drawable, description);
    }

    /**
     * renderedScreen is "fixtures" but activeScroll and searchResults stay null, so rememberScreen
     * saves this screen only through fixtureCatalog.state().
     */
    private void renderFixtureCatalog() {
        activeScroll = null; renderedScreen = "fixtures";
        setContentView(fixtureCatalog = new FixtureCatalogScreen(this, fixtureCatalogState,
                new FixtureCatalogScreen.Actions() {
            @Override public void back() { handleSystemBack(); }
            @Override public void add() { profileEditor.create(); }
            @Override public void open(String fixtureId) { openFixture(fixtureId); }
        }));
    }

    /**
     * Browser state is saved only through fileBrowser.state(), which is why renderedScreen stays
     * null.
     */
    private void renderFileSearchPage() {
        activeScroll = null; renderedScreen = null;
        setContentView(fileBrowser = new FileBrowserScreen(this, fileBrowserState,
                new FileBrowserScreen.Actions() {
            @Override public void back() { handleSystemBack(); }
            @Override public void add() { fileActions.addFilesMenu(); }
            @Override public void open(long id) { fileActions.open(id); }
            @Override public void share(long id) { fileActions.share(id); }
            @Override public void options(long id) { fileActions.options(id); }
        }));
    }

    /**
     * fileBrowser is cleared before switchSection so its rememberScreen call cannot overwrite the
     * fresh state. Explore mode starts filtered to "libraries".
     */
    private void showFileBrowser(boolean explore) {
        rememberScreen(); fileBrowser = null;
        fileBrowserState = FileBrowserScreen.initial("", explore,
                explore ? "libraries" : "all", null);
        switchSection("library");
    }

    private Dialog darkDialog(String title, LinearLayout content) {
        return UiKit.dialog(this, title, content);
    }

    /**
     * Locks orientation so a rotation cannot recreate the activity mid-work, and shows a dialog
     * the user cannot cancel until finishLibraryWork.
     */
    private void beginLibraryWork(String title) {
        libraryBusy = true; priorOrientation = getRequestedOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        workingDialog = new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setMessage(title).setCancelable(false).create();
        workingDialog.show();
    }

    /**
     * Also safe when no dialog is showing; it always clears the busy flag and restores the saved
     * orientation.
     */
    private void finishLibraryWork() {
        if (workingDialog != null) {
            workingDialog.dismiss();
            workingDialog = null;
        }
        libraryBusy = false; setRequestedOrientation(priorOrientation);
    }


    /**
     * A backup result with only a settings change reloads language and palette and recreates. A
     * data change clears every cached query, position, screen state and back-stack entry first. A
     * library reset also lands on fixtures with no selection.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request == DataBackupActivity.REQUEST) {
            if (result == RESULT_OK && data != null
                    && data.getBooleanExtra("settings_changed", false)
                    && !data.getBooleanExtra("data_changed", false)) {
                rememberScreen(); L10n.initialize(getApplicationContext());
                AppPalette.activate(AppPalette.read(this)); recreate(); return;
            }
            // After a data change, drop all cached screen state before rendering.
            if (result == RESULT_OK && data != null
                    && data.getBooleanExtra("data_changed", false)) {
                boolean settingsChanged = data.getBooleanExtra("settings_changed", false);
                sectionQueries.clear(); scrollPositions.clear();
                fixtureCard = null; fixtureCardState = new FixtureCardState();
                searchPositions.clear(); fixtureCatalog = null;
                fixtureCatalogState = null; fileBrowser = null; fileBrowserState = null;
                fileActions.reset(); dmxChart.reset(); photoActions.reset();
                navigation.clear(); query = ""; cardOpen = false;
                if (data.getBooleanExtra("library_reset", false)) {
                    currentSection = "fixtures"; selectedId = "";
                }
                if (settingsChanged) { L10n.initialize(getApplicationContext());
                    AppPalette.activate(AppPalette.read(this)); recreate(); return; }
            }
            render(); return;
        }
        // Requests 54, 53 and 52 only need a fresh render; they return before super and the chart
        // are consulted.
        if (request == 54) { render(); return; }
        if (request == 53) { render(); return; }
        if (request == 52) { render(); return; }
        super.onActivityResult(request, result, data);
        // The chart helper consumes its own request codes first and returns true when it handled
        // one.
        if (dmxChart.result(request, result, data)) return;
        if (request == 50) { render(); return; }
        if (request == 49) {
            // Request 49 comes from FixtureBuilderActivity; "show_files" opens the file browser
            // outside explore mode, and anything else re-renders.
            if (data != null && data.getBooleanExtra("show_files", false)) showFileBrowser(false);
            else render(); return;
        }
        if (request == 48) {
            // Like 49, but "libraries_only" picks explore mode.
            if (data != null && data.getBooleanExtra("show_files", false))
                showFileBrowser(data.getBooleanExtra("libraries_only", false));
            else render(); return;
        }
        if (request == FileActions.PICK_FILE) { fileActions.documentResult(result, data); return; }
        // Any request left over goes to the photo helper.
        photoActions.result(request, result, data);
    }

    /**
     * Posts through runOnUiThread, so background helpers can call it too.
     */
    private void toast(String message) { runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show()); }
}
