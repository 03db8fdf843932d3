/*
 * Lists the manufacturers found in the library's fixtures, plus an app-logo entry, filtered by the
 * search box, and lets the user pick an image for each logo or remove it. Choosing an image stores
 * the target in `pending` and opens the system document picker. onActivityResult reads and clears
 * `pending` and passes the returned URI to work(), which saves it on a background thread. While
 * that runs, `busy` blocks back navigation and row taps. On success the activity result becomes
 * RESULT_OK, the cached BrandLogos is dropped and the list is rebuilt; `pending` and the search
 * text survive activity recreation through the saved state.
 */
package com.welritia.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.Map;
import java.util.TreeMap;

public final class ManufacturersActivity extends ThemedActivity {
    /**
     * Task run off the UI thread by work(); if it throws, the exception's message is shown in a
     * toast.
     */
    private interface Work { void run() throws Exception; }

    private LinearLayout list;
    private EditText search;
    private BrandLogos logos;
    private String pending = "";
    /**
     * True from the start of work() until its outcome is posted back to the UI thread.
     */
    private boolean busy;

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(L10n.wrap(base)); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // On API 33+ the system back callback is routed to onBackPressed, so the busy check below
        // applies there too.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        // Restored so that a picker result arriving after recreation still finds its target.
        if (state != null) pending = state.getString("logo_target", "");
        getWindow().setStatusBarColor(UiKit.BG); getWindow().setNavigationBarColor(UiKit.BG);
        // On API 30+ content draws behind the system bars, and the insets listener below supplies
        // the padding instead.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        LinearLayout root = UiKit.column(this); root.setBackgroundColor(UiKit.BG);
        root.setPadding(dp(16), dp(8), dp(16), dp(8));
        root.setOnApplyWindowInsetsListener((v, in) -> {
            int top = in.getSystemWindowInsetTop(), bottom = in.getSystemWindowInsetBottom();
            // On API 30+ the keyboard (ime) and display cutout are included, so the bottom padding
            // grows while typing in the search box.
            if (Build.VERSION.SDK_INT >= 30) { Insets i = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime()); top = i.top; bottom = i.bottom; }
            v.setPadding(dp(16), top + dp(8), dp(16), bottom + dp(8)); return in;
        });
        setContentView(root);
        LinearLayout header = UiKit.row(this); Button back = UiKit.icon(this, R.drawable.ic_back, "Back");
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48))); back.setOnClickListener(v -> { if (!busy) finish(); });
        TextView title = UiKit.text(this, "Manufacturers & logos", 19, UiKit.TEXT);
        title.setPadding(dp(12), 0, 0, 0); header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(header);
        TextView info = UiKit.text(this, "Tap a manufacturer to assign, replace or remove its logo. Transparent PNG works best. The app logo is used in the app header.", 12, UiKit.MUTED);
        var infoParams = new LinearLayout.LayoutParams(-1, -2); infoParams.topMargin = dp(16); infoParams.bottomMargin = dp(16); root.addView(info, infoParams);
        search = UiKit.input(this, "Search manufacturers", state != null ? state.getString("query", "") : "");
        root.addView(search); ScrollView scroll = new ScrollView(this); var scrollParams = new LinearLayout.LayoutParams(-1, 0, 1); scrollParams.topMargin = dp(16); root.addView(scroll, scrollParams);
        list = UiKit.column(this); scroll.addView(list);
        // Every text change rebuilds the whole list from the database.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c) {} public void onTextChanged(CharSequence s,int a,int b,int c) { fill(); } public void afterTextChanged(Editable e) {} });
        // Runs after `search` is assigned, because fill() reads its text.
        fill();
    }

    private int dp(int v) { return UiKit.dp(this, v); }
    /**
     * Returns early if the list view does not exist yet. It opens a LibraryDb for each call,
     * closed by try-with-resources, and creates BrandLogos only when none is cached, which happens
     * first and again after work() clears it.
     */
    private void fill() {
        if (list == null) return; list.removeAllViews();
        try (LibraryDb db = new LibraryDb(this)) {
            if (logos == null) logos = new BrandLogos(this, db);
            // The app-logo row is added first and ignores the search filter.
            add("@app", "App logo");
            Map<String,String> makers = new TreeMap<>();
            // The TreeMap is keyed by BrandLogos.key, so makers with matching keys appear once
            // under the first trimmed spelling seen, sorted by key; blank makers are skipped.
            for (var fixture : db.fixtures()) if (!fixture.maker.trim().isEmpty()) makers.putIfAbsent(BrandLogos.key(fixture.maker), fixture.maker.trim());
            // Only manufacturer rows are counted, so "No manufacturers match" appears below the
            // app-logo row, which is always present.
            int visible = 0; for (String maker : makers.values()) if (CatalogSearch.containsTerms(search.getText().toString(), maker)) { add(maker, maker); visible++; }
            if (visible == 0) list.addView(UiKit.text(this, "No manufacturers match", 13, UiKit.MUTED));
        }
    }

    private void add(String target, String label) {
        LinearLayout row = UiKit.row(this); row.setBackground(UiKit.feedback(this, UiKit.PANEL)); row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.addView(UiKit.text(this, label, 15, UiKit.TEXT), new LinearLayout.LayoutParams(0, -2, 1));
        View logo;
        // The app row always shows an image view filled by appLogo; manufacturer rows show a badge
        // only when a bitmap exists.
        if (target.equals("@app")) { logo = new ImageView(this); logos.appLogo((ImageView) logo); ((ImageView) logo).setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(logo, new LinearLayout.LayoutParams(dp(76), dp(36))); }
        else if (logos.bitmap(target) == null) row.addView(UiKit.text(this, "No logo", 12, UiKit.MUTED));
        else { logo = logos.badge(target, false); row.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(36))); }
        row.setMinimumHeight(dp(56)); row.setContentDescription(label + " logo options");
        // Taps are ignored while a save or removal is running.
        row.setOnClickListener(v -> { if (!busy) options(target, label); });
        var params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = dp(8); list.addView(row, params);
    }

    private void options(String target, String label) {
        LinearLayout body = UiKit.column(this); Dialog dialog = UiKit.dialog(this, label, body);
        Button use = UiKit.button(this, "Choose image"); body.addView(use);
        // `pending` is set before the picker starts; request code 1 is what onActivityResult
        // matches.
        use.setOnClickListener(v -> { dialog.dismiss(); pending = target; startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 1); });
        // The remove button appears only when a logo bitmap exists. The background task uses the
        // application context, which stays valid if the activity is destroyed while the thread
        // runs.
        if (logos.bitmap(target) != null) { Button remove = UiKit.button(this, target.equals("@app") ? "Restore default logo" : "Remove logo"); body.addView(remove); remove.setOnClickListener(v -> { dialog.dismiss(); work(() -> BrandLogos.remove(getApplicationContext(), target)); }); }
        Button cancel = UiKit.button(this, "Cancel"); body.addView(cancel); cancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Marks the screen busy and dims the list, then runs the task on a thread named "save-logo".
     * Both outcomes are posted to the UI thread and do nothing if the activity is destroyed by
     * then. On success, clearing `logos` makes fill() build a new BrandLogos that reflects the
     * saved change.
     */
    private void work(Work run) {
        busy = true; list.setAlpha(0.5f);
        new Thread(() -> { try { run.run(); runOnUiThread(() -> { if (isDestroyed()) return; busy=false; list.setAlpha(1); setResult(RESULT_OK); logos=null; fill(); }); } catch (Exception e) { runOnUiThread(() -> { if (isDestroyed()) return; busy=false; list.setAlpha(1); Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }); } }, "save-logo").start();
    }

    /**
     * Back is swallowed while busy, matching the header back button.
     */
    @Override public void onBackPressed() { if (!busy) super.onBackPressed(); }
    @Override protected void onSaveInstanceState(Bundle outState) { outState.putString("logo_target", pending); outState.putString("query", search.getText().toString()); super.onSaveInstanceState(outState); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // `pending` is cleared before the checks so a later result cannot reuse it; a save starts
        // only for request 1 with RESULT_OK, a non-null URI and a non-empty target.
        if (request == 1) { String target = pending; pending=""; if(result==RESULT_OK && data!=null && data.getData()!=null && !target.isEmpty()) { Uri uri=data.getData(); work(() -> BrandLogos.assign(getApplicationContext(), target, uri)); } }
    }
}
