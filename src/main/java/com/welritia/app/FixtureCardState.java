/*
 * Keeps fixture-card state across recreation: one current fixture id with scroll offsets keyed by
 * tab, plus gallery bundles keyed by fixture id for any number of fixtures. Offsets belong only to
 * the current fixture: visit() drops them when the id changes, and scroll() and remember() ignore
 * other ids. save() and restore() use the keys "fixture", "tabs" and "galleries". legacy()
 * converts a bundle that uses "selected", "card", "section", "positions" and "galleryEdit"
 * instead.
 */
package com.welritia.app;

import android.os.Bundle;

/** Scroll positions per tab for the current fixture and gallery state per fixture. */
final class FixtureCardState {
    private String fixture = "";
    private Bundle positions = new Bundle();
    private final Bundle galleries = new Bundle();

    /**
     * A null bundle yields an empty state. Each nested bundle is copied, so later edits do not
     * reach the source.
     */
    static FixtureCardState restore(Bundle bundle) {
        FixtureCardState state = new FixtureCardState();
        if (bundle == null) return state;
        state.fixture = bundle.getString("fixture", "");
        Bundle positions = bundle.getBundle("tabs"), galleries = bundle.getBundle("galleries");
        if (positions != null) state.positions = new Bundle(positions);
        if (galleries != null) for (String id : galleries.keySet()) {
            Bundle gallery = galleries.getBundle(id);
            if (gallery != null) state.galleries.putBundle(id, new Bundle(gallery));
        }
        return state;
    }

    static FixtureCardState legacy(Bundle bundle) {
        FixtureCardState state = new FixtureCardState();
        if (bundle == null) return state;
        String selected = bundle.getString("selected", "");
        // The fixture and its offsets are taken only when the card flag is set and the section
        // normalizes to "fixtures". Only keys of the form "card:<selected>:<tab>" are kept,
        // re-keyed by the normalized tab part.
        if (bundle.getBoolean("card") && "fixtures".equals(UiId.normalize(bundle.getString("section", "")))) {
            state.fixture = selected;
            Bundle positions = bundle.getBundle("positions");
            String prefix = "card:" + selected + ":";
            if (positions != null) for (String key : positions.keySet()) if (key.startsWith(prefix)) {
                state.positions.putInt(UiId.normalize(key.substring(prefix.length())), positions.getInt(key));
            }
        }
        Bundle galleries = bundle.getBundle("galleries");
        // Each gallery entry here is a bare int per id, wrapped as a bundle under "x".
        if (galleries != null) for (String id : galleries.keySet()) {
            Bundle gallery = new Bundle();
            gallery.putInt("x", galleries.getInt(id));
            state.galleries.putBundle(id, gallery);
        }
        String editing = bundle.getString("galleryEdit", "");
        // The editing flag is merged into that id's gallery, which starts empty if none was
        // stored.
        if (!editing.isEmpty()) {
            Bundle gallery = state.gallery(editing);
            gallery.putBoolean("editing", true);
            state.galleries.putBundle(editing, gallery);
        }
        return state;
    }

    void visit(String id) {
        String next = id == null ? "" : id;
        // Null counts as the empty id, and offsets are cleared only when the id actually changes.
        if (!fixture.equals(next)) { positions.clear(); fixture = next; }
    }

    /**
     * Passing through the empty id clears offsets even when reopening the same fixture, unless
     * both old and new ids are empty. The gallery's editing flag is reset.
     */
    void open(String id) { visit(null); visit(id); Bundle gallery = gallery(id); gallery.putBoolean("editing", false); galleries.putBundle(id, gallery); }
    /**
     * Returns 0 for any fixture other than the current one, or for a tab with no stored offset.
     */
    int scroll(String id, String tab) { return fixture.equals(id) ? positions.getInt(tab, 0) : 0; }
    void remember(String id, String tab, int y, Bundle gallery) {
        if (!fixture.equals(id)) return;
        // Negative offsets are stored as 0.
        positions.putInt(tab, Math.max(0, y));
        galleries.putBundle(id, new Bundle(gallery));
    }
    /**
     * Returns a copy, so a caller's changes take effect only once passed back through remember()
     * or open().
     */
    Bundle gallery(String id) { Bundle gallery = galleries.getBundle(id); return gallery == null ? new Bundle() : new Bundle(gallery); }

    Bundle save() {
        Bundle bundle = new Bundle();
        bundle.putString("fixture", fixture);
        bundle.putBundle("tabs", new Bundle(positions));
        Bundle copy = new Bundle();
        for (String id : galleries.keySet()) copy.putBundle(id, gallery(id));
        bundle.putBundle("galleries", copy);
        return bundle;
    }
}
