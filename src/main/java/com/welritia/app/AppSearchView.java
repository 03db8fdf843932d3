/*
 * Builds a full-screen search over fixtures, builder libraries, stored files and colour palettes,
 * and filters it as the user types. The constructor lays out a bar (back button, query field with
 * an overlaid clear button, optional action) above a SearchResultsList. It then submits load() to
 * a single background worker. Once the index is posted back, filter() runs matches() on that same
 * worker for each query change and posts the grouped rows back to the UI thread. A generation
 * counter and the closed flag let late results be dropped after a newer query or after detach.
 * Tapping a row calls the Open callback chosen from the entry's id and group.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Full-screen app-wide local search. */
final class AppSearchView extends LinearLayout {
    /**
     * Callbacks fired when a result row is tapped; palette has an empty default, so implementers
     * that have no palette screen can leave it out.
     */
    interface Open { void fixture(String id); void library(String id); void file(long id); default void palette(String id) {} }

    private final Open open;
    final SearchResultsList scroll;
    final EditText search;
    /**
     * One thread runs the index load and every filter task one after another, in submission order,
     * and is shut down on detach.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private List<Entry> index = new ArrayList<>();
    private Future<?> filtering;
    /**
     * Bumped by each filter() call and on detach; every posted result compares its captured value
     * with this one, so only the newest query's results are shown.
     */
    private int generation;
    private boolean closed;
    /**
     * Until the index arrives, filter() returns at once, so typing during loading only updates the
     * clear button and the query callback.
     */
    private boolean loaded;
    /**
     * Saved list position applied once, after the next rendered result set; typing clears it so a
     * new query starts at the top.
     */
    private Parcelable restoredPosition;

    /**
     * One searchable item: group picks both the result section and how a tap is routed, and terms
     * is normalized once here so matching never re-normalizes it.
     */
    static final class Entry {
        final String group;
        final String id;
        final String title;
        final String detail;
        final String terms;

        Entry(String group, String id, String title, String detail, String terms) {
            this.group = group;
            this.id = id;
            this.title = title;
            this.detail = detail;
            this.terms = CatalogSearch.normalize(terms);
        }
    }

    /**
     * initialQuery must be non-null because isEmpty() is called on it; action may be null and is
     * then left out of the bar.
     */
    AppSearchView(Context context, String initialQuery, Runnable close, Button action,
                  Consumer<String> queryChanged, Open open) {
        super(context);
        this.open = open;
        setOrientation(VERTICAL);
        setBackgroundColor(UiKit.BG);
        setPadding(px(16), px(8), px(16), px(12));
        setTag("app_search");
        // Pads the whole view clear of system bars; on API 30+ the IME is included, so the list
        // shrinks above the keyboard, while older versions use the system window insets.
        setOnApplyWindowInsetsListener((view, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                top = safe.top; bottom = safe.bottom;
            }
            setPadding(px(16), top + px(8), px(16), bottom + px(12));
            return insets;
        });

        LinearLayout bar = UiKit.row(context);
        Button back = UiKit.icon(context, R.drawable.ic_back, "Back");
        bar.addView(back, new LayoutParams(px(48), px(48)));
        back.setOnClickListener(view -> close.run());
        FrameLayout field = new FrameLayout(context);
        field.setBackground(UiKit.surface(context, UiKit.PANEL, UiKit.LINE, 12));
        LayoutParams fieldParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        fieldParams.leftMargin = px(8);
        fieldParams.rightMargin = px(8);
        bar.addView(field, fieldParams);
        search = UiKit.input(context, "Search everything", initialQuery);
        search.setTag("app_search_input");
        search.setBackgroundColor(Color.TRANSPARENT);
        // The 48dp right padding keeps typed text from running under the clear button, which is
        // overlaid at the end of the same FrameLayout.
        search.setPadding(px(12), px(8), px(48), px(8));
        field.addView(search, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(48)));
        Button clear = UiKit.icon(context, R.drawable.ic_close, "Clear search");
        clear.setBackgroundColor(Color.TRANSPARENT);
        field.addView(clear, new FrameLayout.LayoutParams(px(48), px(48),
                android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL));
        clear.setVisibility(initialQuery.isEmpty() ? INVISIBLE : VISIBLE);
        clear.setOnClickListener(view -> search.setText(""));
        if (action != null) bar.addView(action, new LayoutParams(px(48), px(48)));
        addView(bar);
        scroll = new SearchResultsList(context);
        // Zero height with weight 1 makes the results list take all space left below the bar.
        addView(scroll, new LayoutParams(-1, 0, 1));
        scroll.message("Loading search…");

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // The saved position is cleared before filter() so it never lands on a different
            // query's rows; setSelection(0) resets the scroll for the new text.
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                queryChanged.accept(text.toString());
                clear.setVisibility(text.length() == 0 ? INVISIBLE : VISIBLE);
                restoredPosition = null;
                filter();
                scroll.setSelection(0);
            }
            @Override public void afterTextChanged(Editable text) {}
        });
        // Opens the database with the application context and closes it when loading ends; success
        // or failure is posted back to the UI thread and ignored if the view was detached
        // meanwhile.
        worker.submit(() -> {
            try (LibraryDb db = new LibraryDb(context.getApplicationContext())) {
                List<Entry> loadedIndex = load(db);
                post(() -> { if (!closed) { index = loadedIndex; loaded = true; filter(); } });
            } catch (Exception e) {
                post(() -> { if (!closed) scroll.message("Could not load search: " + e.getMessage()); });
            }
        });
    }

    /**
     * Builds the index in four passes: fixtures, builder projects, files, then palettes. Fixture
     * names are collected in the first pass so that the file pass can show each file's owning
     * fixture.
     */
    static List<Entry> load(LibraryDb db) throws Exception {
        List<Entry> entries = new ArrayList<>();
        Map<String, String> fixtureNames = new HashMap<>();
        for (LibraryDb.Fixture fixture : db.fixtures()) {
            fixtureNames.put(fixture.id, fixture.name);
            // Fixture terms cover name, maker, tags, shared description text and every
            // specification's name and value, so a search for a spec value finds the fixture.
            StringBuilder terms = new StringBuilder(fixture.name + " " + fixture.maker + " "
                    + fixture.tags + " " + DescriptionText.share(db.description(fixture.id)));
            for (LibraryDb.FixtureSpec spec : db.specs(fixture.id)) {
                terms.append(' ').append(spec.name).append(' ').append(spec.value);
            }
            entries.add(new Entry("Fixtures", fixture.id, fixture.name, fixture.maker, terms.toString()));
        }
        for (String id : db.builderProjectKeys()) {
            try {
                // Any parse failure falls to the catch, which still lists the project as
                // "Unreadable library" with its id as the only search term, so it stays reachable.
                FixtureProject project = new FixtureProject(new JSONObject(db.builderProject(id)));
                LibraryIdentity identity = LibraryIdentity.from(project);
                StringBuilder terms = new StringBuilder(identity.title() + " " + identity.maker
                        + " " + identity.detail());
                // Mode names and each parameter's attribute are added, so searching a channel
                // attribute finds the library.
                for (JSONObject mode : FixtureProject.objects(project.modes())) {
                    terms.append(' ').append(mode.optString("name"));
                    for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) {
                        terms.append(' ').append(parameter.optString("attribute"));
                    }
                }
                entries.add(new Entry("Libraries", id, identity.title(), identity.detail(),
                        terms.toString()));
            } catch (Exception ignored) {
                entries.add(new Entry("Libraries", id, "Unreadable library", "Open in Libraries", id));
            }
        }
        for (LibraryDb.LocalFile file : db.allFiles()) {
            String name = file.displayName.toLowerCase(Locale.ROOT);
            String type = file.mime == null ? "" : file.mime;
            String normalized = FileKinds.group(file);
            // Checks run in order: palette kind, then image by MIME type or extension, then
            // openable builder project, then .pdf, else Files. For example, "Rig.PDF" is
            // lowercased to "rig.pdf" and, when not an image or builder project, lands in
            // Documents.
            String group = normalized.equals("Palettes") ? "Palettes"
                    : type.startsWith("image/") || name.matches(".*\\.(png|jpe?g|webp|gif)$") ? "Images"
                    : BuilderProjects.canOpen(file) ? "Libraries" : name.endsWith(".pdf") ? "Documents" : "Files";
            String owner = group.equals("Libraries") ? "Library file" : group.equals("Images") ? "Image" : "File";
            // Files whose owner id matches no fixture are shown as "Unassigned".
            String ownerName = fixtureNames.containsKey(file.ownerId)
                    ? fixtureNames.get(file.ownerId) : "Unassigned";
            String detail = owner + " · " + ownerName;
            // The "file:" prefix lets the tap handler tell file rows from other ids; terms include
            // the detail, so searching a fixture name also finds its files.
            entries.add(new Entry(group, "file:" + file.id, file.displayName, detail,
                    file.displayName + " " + detail));
        }
        for (ColorProjectStore.Entry palette : ColorProjectStore.list(db, false)) {
            // An unsaved draft is searched in place of the saved document, and the detail line
            // marks dirty palettes as drafts.
            String content = palette.draft == null ? palette.document : palette.draft;
            entries.add(new Entry("Palettes", palette.id, palette.title,
                    palette.dirty ? "Palette draft" : "Color palette",
                    palette.title + " " + content));
        }
        return entries;
    }

    /**
     * Returns matching entries grouped into sections in a fixed order; a blank or whitespace-only
     * query yields an empty map. Each group makes one pass over all entries, so entries keep their
     * load order within a section and empty groups are absent. For example, one matching fixture
     * and two matching files give {"Fixtures": [f], "Files": [a, b]}.
     */
    static Map<String, List<Entry>> matches(List<Entry> entries, String rawQuery) {
        Map<String, List<Entry>> groups = new LinkedHashMap<>();
        if (rawQuery.trim().isEmpty()) return groups;
        CatalogSearch.Query query = new CatalogSearch.Query(rawQuery);
        for (String group : new String[] {"Fixtures", "Libraries", "Images", "Documents", "Palettes", "Files"}) {
            for (Entry entry : entries) {
                if (entry.group.equals(group) && query.matchesNormalized(entry.terms)) {
                    groups.computeIfAbsent(group, ignored -> new ArrayList<>()).add(entry);
                }
            }
        }
        return groups;
    }

    /**
     * Only stored here; it takes effect the next time filter() renders results.
     */
    void restorePosition(Parcelable position) { restoredPosition = position; }

    private void filter() {
        if (!loaded) return;
        // The generation and query text are captured now, so a later keystroke makes this run's
        // result stale.
        int current = ++generation;
        String rawQuery = search.getText().toString();
        // cancel(false) skips a queued task that hasn't started but lets a running one finish; its
        // result is then dropped by the generation check.
        if (filtering != null) filtering.cancel(false);
        filtering = worker.submit(() -> {
            Map<String, List<Entry>> groups = matches(index, rawQuery);
            post(() -> {
                if (closed || current != generation) return;
                // matches() returns nothing for a blank query, so the hint is shown here instead
                // of "No results".
                if (rawQuery.trim().isEmpty()) {
                    scroll.message("Search fixtures, descriptions, specifications, channels and file names.");
                    return;
                }
                if (groups.isEmpty()) { scroll.message("No results"); return; }
                List<SearchResultsList.Item> items = new ArrayList<>();
                for (Map.Entry<String, List<Entry>> section : groups.entrySet()) {
                    // Section header carries the group and its count, for example "Files · 2".
                    items.add(SearchResultsList.text(getContext(), section.getKey()
                            + " · " + section.getValue().size(), true));
                    for (Entry entry : section.getValue()) {
                        // The binder reuses a recycled view when one is passed, and expects it to
                        // be a row built here: title at child 0, detail at child 1.
                        items.add(new SearchResultsList.Item(3, 8, view -> {
                            LinearLayout row;
                            if (view == null) {
                                row = UiKit.column(getContext());
                                row.setBackground(UiKit.feedback(getContext(), UiKit.PANEL));
                                row.setPadding(px(14), px(10), px(14), px(10));
                                row.setMinimumHeight(px(56));
                                row.addView(UiKit.text(getContext(), "", 16, UiKit.TEXT));
                                row.addView(UiKit.text(getContext(), "", 12, UiKit.MUTED));
                                row.setFocusable(true);
                            } else {
                                row = (LinearLayout) view;
                            }
                            ((TextView) row.getChildAt(0)).setText(entry.title);
                            ((TextView) row.getChildAt(1)).setText(entry.detail);
                            row.setContentDescription(entry.group + ": " + entry.title);
                            row.setOnClickListener(ignored -> {
                                // The "file:" prefix is checked first, so file entries in the
                                // Libraries or Palettes groups open as files; for example
                                // "file:42" calls open.file(42).
                                if (entry.id.startsWith("file:")) {
                                    open.file(Long.parseLong(entry.id.substring(5)));
                                } else if (entry.group.equals("Fixtures")) {
                                    open.fixture(entry.id);
                                } else if (entry.group.equals("Palettes")) {
                                    open.palette(entry.id);
                                } else {
                                    // Remaining entries are builder projects from the Libraries
                                    // group, opened by their project key.
                                    open.library(entry.id);
                                }
                            });
                            return row;
                        }));
                    }
                }
                scroll.rows(items);
                // The pending position is taken and cleared before posting, so it is applied at
                // most once. The post waits until the new rows are laid out, and the generation
                // check skips it if another query arrived first.
                Parcelable pending = restoredPosition;
                restoredPosition = null;
                if (pending != null) scroll.post(() -> { if (!closed && current == generation) {
                    scroll.onRestoreInstanceState(pending);
                }});
            });
        });
    }

    /**
     * Setting closed and bumping generation turn every already-posted callback into a no-op;
     * shutdownNow drops queued filter tasks and interrupts the running one.
     */
    @Override protected void onDetachedFromWindow() {
        closed = true;
        generation++;
        worker.shutdownNow();
        super.onDetachedFromWindow();
    }
    /**
     * Converts dp to pixels through UiKit.dp.
     */
    private int px(int value) { return UiKit.dp(getContext(), value); }
}
