/*
 * Screen that shows the fixture catalog in a `SearchSurface` results list, filtered by the typed
 * query. The constructor restores the query and scroll position from a saved `Bundle`, reads a
 * `FixtureCatalogData` snapshot once, and renders the list. Each text change re-renders and
 * returns the list to the top. `state` and `initial` write the same "query" and "position" keys
 * that the constructor reads. The saved position is applied in a posted task after attach, and
 * only if the user has not typed in the meantime.
 */
package com.welritia.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

final class FixtureCatalogScreen extends LinearLayout {
    private final FixtureCatalogData data;
    private final ImagePreviews.Cache images = new ImagePreviews.Cache();
    private final BrandLogos logos;
    private final SearchSurface surface;
    private String query;
    /**
     * Saved scroll state still waiting to be applied; it is cleared once applied or as soon as the
     * query changes.
     */
    private Parcelable restorePosition;
    /**
     * Set on the first text change, after which a saved position is neither restored nor saved in
     * place of the live list position.
     */
    private boolean queryChanged;
    /**
     * Set on detach, so a restore task that runs after detaching does nothing.
     */
    private boolean disposed;

    FixtureCatalogScreen(Activity activity, Bundle saved, Actions actions) {
        super(activity);
        setOrientation(VERTICAL);
        setTag("fixture_catalog");
        query = saved != null ? saved.getString("query", "") : "";
        restorePosition = saved == null ? null : saved.getParcelable("position");
        // The catalog is read on the calling thread at construction, and later renders only search
        // this same snapshot.
        data = FixtureCatalogData.read(activity);
        logos = new BrandLogos(activity, data.files);
        surface = new SearchSurface(activity, "Enter fixture name", query,
                "catalog_search", R.drawable.ic_plus, "Add fixture", actions::back,
                actions::add, value -> {
                    query = value;
                    queryChanged = true;
                    // Drops any pending restore, so the attach-time task cannot scroll the new
                    // results to the old query's position.
                    restorePosition = null;
                    render(actions);
                    surfaceList().setSelection(0);
                });
        addView(surface, new LayoutParams(-1, -1));
        render(actions);
    }

    private SearchResultsList surfaceList() {
        return surface.results;
    }

    SearchResultsList results() {
        return surface.results;
    }

    FixtureCatalogData data() {
        return data;
    }

    String query() {
        return query;
    }

    Bundle state() {
        Bundle result = new Bundle();
        result.putString("query", query);
        // While a restore is still pending and nothing was typed, the saved position is passed
        // through unchanged, because the list may not yet have been scrolled to it; otherwise the
        // list's current state is saved.
        Parcelable position = queryChanged || restorePosition == null
                ? surface.results.onSaveInstanceState() : restorePosition;
        result.putParcelable("position", position);
        return result;
    }

    static Bundle initial(String query, Parcelable position) {
        Bundle result = new Bundle();
        result.putString("query", query == null ? "" : query);
        result.putParcelable("position", position);
        return result;
    }

    private void render(Actions actions) {
        List<FixtureCatalogData.Match> found = data.find(query);
        // Which message is shown depends only on whether the raw query string is empty.
        if (found.isEmpty()) {
            surface.results.message(query.isEmpty()
                    ? "No fixtures yet. Tap + to add one." : "No matching fixtures");
            return;
        }
        List<SearchResultsList.Item> items = new ArrayList<>();
        for (FixtureCatalogData.Match match : found) {
            LibraryDb.Fixture fixture = match.fixture;
            // Each item binds its row lazily: with no view it creates a row, and with a recycled
            // view it rebinds that row with this fixture's values.
            items.add(new SearchResultsList.Item(0, 10, view -> {
                // The cover is fetched through the thumbnail cache on every bind, and that cache
                // is emptied on detach.
                Bitmap preview = images.thumbnail(data.covers.get(fixture.id));
                String status = match.fileOnly ? "File name match" : "";
                LinearLayout row = view == null
                        ? FixtureListRow.create(getContext(), logos, fixture.maker,
                        fixture.name, preview, status)
                        : (LinearLayout) view;
                if (view != null) FixtureListRow.bind(row, logos, fixture.maker,
                        fixture.name, preview, status);
                // The tag and click listener are reset on every bind, so a recycled row opens the
                // fixture it now shows.
                row.setTag("fixture_result:" + fixture.id);
                row.setOnClickListener(v -> {
                    InputMethodManager input = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the open callback runs.
                    input.hideSoftInputFromWindow(surface.input.getWindowToken(), 0);
                    actions.open(fixture.id);
                });
                return row;
            }));
        }
        surface.results.rows(items);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        disposed = false;
        surface.keyboard();
        // The position captured at attach time is what the posted task restores, even if the field
        // changes before the task runs.
        Parcelable position = restorePosition;
        // The restore is deferred to the list's message queue rather than applied during attach.
        if (position != null) surface.results.post(() -> {
            if (disposed || queryChanged) return;
            surface.results.onRestoreInstanceState(position);
            restorePosition = null;
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        disposed = true;
        // Releases cached thumbnails; rows bound after a reattach load them again through the
        // cache.
        images.clear();
        super.onDetachedFromWindow();
    }

    interface Actions {
        void back();

        void open(String fixtureId);

        void add();
    }
}
