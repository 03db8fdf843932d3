/*
 * Hosts the appearance settings in one activity, switching between a home page and two sub-pages
 * by the page string instead of starting new activities. render() either reuses or rebuilds a
 * ConsolePage, lets AppearanceMenu fill its body, and slides the page in by navigation direction.
 * The page survives recreation through saved state, and back returns to home before finishing.
 */
package com.welritia.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.window.OnBackInvokedDispatcher;

/** Looks, colours, icons and visual effects, split into small focused pages. */
public final class AppearanceActivity extends ThemedActivity {
    WorkspaceView.ConsolePage room;
    LinearLayout body;
    /**
     * One of "home", "icons" or "surfaces"; kept across recreation in onSaveInstanceState.
     */
    String page = "home";
    String renderedPage;
    /**
     * Decoration settings key from the last build; onResume compares it to rebuild only when a
     * settings screen changed the look.
     */
    String decorState;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        if (state != null) page = state.getString("page", "home");
        // On API 33+, system back goes through onBackPressed too, so a sub-page returns home
        // first.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        setResult(RESULT_OK);
        render();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("page", page); super.onSaveInstanceState(state);
    }

    @Override protected void onResume() {
        super.onResume();
        if (room != null && !AppearanceMenu.decorationState(this).equals(decorState)) {
            // The rebuilt page starts at the top, so the old scroll offset is saved first and
            // reapplied after layout.
            int scroll = room.scroll.getScrollY(); render();
            room.scroll.post(() -> room.scroll.scrollTo(0, scroll));
        }
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 29) getWindow().setNavigationBarContrastEnforced(false);
    }

    @Override public void onBackPressed() {
        if (page.equals("home")) finish();
        else { page = "home"; render(); }
    }

    void render() {
        String title = page.equals("icons") ? AppearanceMenu.ICONS
                : page.equals("surfaces") ? AppearanceMenu.SURFACES
                : AppearanceMenu.HOME;
        // 0 on the first render or when re-rendering the same page, -1 when returning home, 1 when
        // moving into a sub-page.
        int direction = renderedPage == null || renderedPage.equals(page) ? 0
                : page.equals("home") ? -1 : 1;
        String nextDecorState = AppearanceMenu.decorationState(this);
        // Rebuild the page when decoration settings changed; otherwise reuse it.
        if (room == null || !nextDecorState.equals(decorState)) {
            room = new WorkspaceView.ConsolePage(this, AppearanceMenu.title(title), this::onBackPressed);
            setContentView(room.screen);
        } else {
            room.clear();
        }
        decorState = nextDecorState;
        room.navigation(AppearanceMenu.title(title), false, this::onBackPressed);
        body = room.body;
        // Maps menu ids back to page names; any id not recognised leads home.
        AppearanceMenu.fill(this, body, title, tag -> {
            page = AppearanceMenu.ICONS.equals(tag) ? "icons"
                    : AppearanceMenu.SURFACES.equals(tag) ? "surfaces"
                    : "home";
            render();
        });
        renderedPage = page;
        room.motion.enter(direction);
    }
}
