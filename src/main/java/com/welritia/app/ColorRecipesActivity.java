/*
 * Activity with two screens, both rebuilt from scratch: a searchable recipe list with shuffle and
 * an EN/RU switch, and a detail page for a single recipe. The selected field picks the screen:
 * null means the list, non-null means the detail page, and back() relies on it to return to the
 * list before finishing. The query, list scroll offset, selected id and detail offset are saved
 * across recreation and restored in onCreate. The language choice is kept in activity preferences
 * and reloads the recipes when it changes.
 */
package com.welritia.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;

public final class ColorRecipesActivity extends ThemedActivity {
  private static final String RUSSIAN_PREF = "russian_content";
  private List<ColorRecipes.Recipe> recipes;
  private ColorRecipes.Recipe selected;
  private String query = "";
  /**
   * Scroll position of the list, recorded when a recipe opens so that returning to the list can
   * restore it.
   */
  private int listOffset;
  private boolean russian;
  /**
   * ScrollView of the screen currently shown; scrollBody replaces it on every rebuild, so reading
   * it always gives the current screen's offset.
   */
  private ScrollView scroll;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
    if (Build.VERSION.SDK_INT >= 33)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    russian = getPreferences(MODE_PRIVATE).getBoolean(RUSSIAN_PREF, false);
    // On failure a bare message screen is shown and restoration is skipped, leaving recipes and
    // scroll null.
    try { recipes = ColorRecipes.read(this, russian); }
    catch (Exception error) {
      LinearLayout root = frame(false);
      root.addView(UiKit.text(this, "Could not read recipes", 14, UiKit.MUTED));
      return;
    }
    if (savedInstanceState != null) {
      query = savedInstanceState.getString("query", "");
      listOffset = savedInstanceState.getInt("list_offset");
      // An id that is missing or no longer in the list gives null, which falls back to the list.
      selected = ColorRecipes.find(recipes, savedInstanceState.getString("recipe"));
    }
    // selected is only set from the saved state here, so savedInstanceState is non-null whenever
    // the detail branch runs.
    if (selected == null) showList(); else showRecipe(selected, savedInstanceState.getInt("detail_offset"));
  }

  /**
   * setContentView discards the previous screen's views on each call; only the list passes
   * toggle=true, so the language can't change on a detail page.
   */
  private LinearLayout frame(boolean toggle) {
    LinearLayout root = UiKit.column(this);
    root.setBackgroundColor(UiKit.BG);
    // Focusable in touch mode so showList's requestFocus can keep the search field from taking
    // focus and opening the keyboard.
    root.setFocusableInTouchMode(true);
    ConsoleLayout.bind(root, this);
    setContentView(root);
    LinearLayout top = UiKit.row(this);
    root.addView(top);
    Button back = UiKit.icon(this, R.drawable.ic_back, "Back");
    UiKit.addAction(top, back);
    back.setOnClickListener(v -> back());
    TextView title = UiKit.text(this, ModuleNames.title(this, "recipes"), 18, UiKit.TEXT);
    UiKit.toolbarTitle(title);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
    titleParams.setMarginStart(dp(12));
    top.addView(title, titleParams);
    if (toggle) {
      addLanguage(top, "EN", "English recipe content", false);
      addLanguage(top, "RU", "Russian recipe content", true);
    }
    return root;
  }

  private void addLanguage(LinearLayout top, String label, String description, boolean value) {
    Button language = UiKit.button(this, label);
    language.setPadding(dp(8), 0, dp(8), 0);
    language.setContentDescription(description);
    UiKit.tabState(language, russian == value);
    UiKit.addAction(top, language);
    // Recipes load before the flag and preference change, so a failed read leaves both the list
    // and the language as they were. The offset resets because the list contents differ, while the
    // query is kept.
    language.setOnClickListener(v -> {
      if (russian == value) return;
      try {
        recipes = ColorRecipes.read(this, value);
        russian = value;
        getPreferences(MODE_PRIVATE).edit().putBoolean(RUSSIAN_PREF, russian).apply();
        listOffset = 0;
        showList();
      } catch (Exception error) { Toast.makeText(this, "Could not read recipes", Toast.LENGTH_SHORT).show(); }
    });
  }

  private LinearLayout scrollBody(LinearLayout root) {
    scroll = new ScrollView(this);
    scroll.setClipToPadding(false);
    scroll.setPadding(0, dp(8), 0, dp(8));
    // Zero height with weight 1 lets the scroll area fill the space between the toolbar and any
    // action row below it.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout body = UiKit.column(this);
    scroll.addView(body);
    return body;
  }

  private void showList() {
    selected = null;
    LinearLayout root = frame(true);
    LinearLayout searchRow = UiKit.row(this);
    add(root, searchRow, 8);
    EditText search = UiKit.input(this, "Search recipes", query);
    searchRow.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
    Button shuffle = UiKit.button(this, "Shuffle");
    LinearLayout.LayoutParams shuffleParams = new LinearLayout.LayoutParams(-2, -2);
    shuffleParams.setMarginStart(dp(8));
    searchRow.addView(shuffle, shuffleParams);
    LinearLayout body = scrollBody(root);
    updateList(body, shuffle);
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int before, int count) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        // Each edit rebuilds the whole list from the full recipe set and jumps back to the top.
        query = value.toString();
        updateList(body, shuffle);
        scroll.scrollTo(0, 0);
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    shuffle.setOnClickListener(v -> {
      List<ColorRecipes.Recipe> values = matches();
      // Picks uniformly among the current matches; the empty check also covers the case where the
      // button is disabled.
      if (!values.isEmpty()) open(values.get(ThreadLocalRandom.current().nextInt(values.size())));
    });
    root.requestFocus();
    // A local copy keeps the posted task bound to this screen's ScrollView even if the field is
    // replaced before it runs.
    ScrollView listScroll = scroll;
    // Posted so the scroll happens after layout; before then the content has no height and the
    // offset would be clamped to zero.
    listScroll.post(() -> listScroll.scrollTo(0, listOffset));
  }

  private List<ColorRecipes.Recipe> matches() {
    List<ColorRecipes.Recipe> values = new ArrayList<>();
    for (ColorRecipes.Recipe recipe : recipes) if (recipe.matches(query)) values.add(recipe);
    return values;
  }

  private void updateList(LinearLayout body, Button shuffle) {
    body.removeAllViews();
    List<ColorRecipes.Recipe> values = matches();
    shuffle.setEnabled(!values.isEmpty());
    shuffle.setAlpha(values.isEmpty() ? 0.4f : 1f);
    for (ColorRecipes.Recipe recipe : values) {
      LinearLayout card = UiKit.column(this);
      card.setBackground(UiKit.feedback(this, UiKit.PANEL));
      card.setPadding(dp(14), dp(12), dp(14), dp(12));
      LinearLayout row = UiKit.row(this);
      LinearLayout text = UiKit.column(this);
      row.setGravity(Gravity.CENTER_VERTICAL);
      card.addView(row);
      text.addView(UiKit.text(this, recipe.title, 17, UiKit.TEXT));
      add(text, UiKit.text(this, recipe.reference, 13, UiKit.MUTED), 2);
      row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
      LinearLayout swatches = UiKit.column(this);
      swatches.setTag("recipe_stack:" + recipe.id);
      LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(dp(44), dp(60));
      swatchParams.leftMargin = dp(16);
      row.addView(swatches, swatchParams);
      // Shows at most the first three palette colours as a vertical stack; a two-colour recipe
      // shows two chips.
      for (int i = 0; i < Math.min(3, recipe.palette.length()); i++) {
        View chip = chip(recipe.palette.optJSONArray(i).optString(1));
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-1, 0, 1);
        if (i > 0) chipParams.topMargin = dp(2);
        swatches.addView(chip, chipParams);
      }
      // The first card gets no top margin and each later card gets 8dp.
      add(body, card, body.getChildCount() == 0 ? 0 : 8);
      card.setOnClickListener(v -> open(recipe));
    }
    if (values.isEmpty())
      body.addView(UiKit.text(this, "No matching recipes", 14, UiKit.MUTED));
  }

  private void open(ColorRecipes.Recipe recipe) {
    // Captured before showRecipe replaces scroll with the detail page's ScrollView.
    listOffset = scroll.getScrollY();
    View focused = getCurrentFocus();
    if (focused != null)
      getSystemService(InputMethodManager.class).hideSoftInputFromWindow(focused.getWindowToken(), 0);
    showRecipe(recipe, 0);
  }

  private void showRecipe(ColorRecipes.Recipe recipe, int detailOffset) {
    selected = recipe;
    LinearLayout root = frame(false);
    LinearLayout body = scrollBody(root);
    TextView title = UiKit.text(this, recipe.title, 24, UiKit.TEXT);
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    add(body, title, 4);
    add(body, UiKit.text(this, recipe.reference, 14, UiKit.ACCENT), 4);
    addSection(body, "What they did", recipe.story);
    addSection(body, "Why it works", recipe.effect);
    Button source = UiKit.button(this, recipe.source + " ↗");
    add(body, source, 4);
    source.setOnClickListener(v -> openSource(recipe));
    addSection(body, "Stage interpretation", recipe.exercise);
    ImageView preview = new ImageView(this);
    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    preview.setContentDescription("Stage preview");
    LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(dp(260), dp(260));
    previewParams.gravity = Gravity.CENTER_HORIZONTAL;
    previewParams.topMargin = dp(12);
    body.addView(preview, previewParams);
    for (int i = 0; i < StageLighting.IDS.length; i++) addLight(body, recipe, i);
    LinearLayout actions = UiKit.row(this);
    add(root, actions, 8);
    Button open = UiKit.button(this, "Open in Stage");
    actions.addView(open, new LinearLayout.LayoutParams(0, -2, 1));
    // Passes the id and current language so the Stage screen can rebuild the same recipe in the
    // same text.
    open.setOnClickListener(v -> startActivity(new Intent(this, PaletteLabActivity.class)
        .putExtra(ColorRecipes.STAGE_RECIPE, recipe.id)
        .putExtra(ColorRecipes.STAGE_RECIPE_RUSSIAN, russian)));
    Button share = UiKit.icon(this, R.drawable.ic_share, "Share recipe");
    UiKit.addAction(actions, share);
    share.setOnClickListener(v -> share(recipe));
    ScrollView detailScroll = scroll;
    detailScroll.post(() -> detailScroll.scrollTo(0, detailOffset));
    // Render the preview off the main thread; drop the bitmap if the view is gone by then.
    ColorProjectStore.IO.execute(() -> {
      try {
        Bitmap image = StageSceneRenderer.render(getApplicationContext(), recipe.stageStudy(), 360);
        runOnUiThread(() -> {
          // The preview becomes detached when navigation rebuilds the screen, so a late result is
          // recycled rather than set on a dead view.
          if (!isDestroyed() && preview.isAttachedToWindow()) preview.setImageBitmap(image);
          else image.recycle();
        });
      } catch (Exception error) { runOnUiThread(() -> preview.setVisibility(View.GONE)); }
    });
  }

  private void addLight(LinearLayout body, ColorRecipes.Recipe recipe, int index) {
    // Each light entry is [swatch index, intensity]; the index resolves into the palette for the
    // chip colour, name and hex.
    JSONArray light = recipe.lights.optJSONArray(index);
    JSONArray swatch = recipe.palette.optJSONArray(light.optInt(0));
    String hex = swatch.optString(1);
    LinearLayout row = UiKit.row(this);
    row.setBackground(UiKit.feedback(this, UiKit.PANEL));
    row.setPadding(dp(10), dp(7), dp(10), dp(7));
    row.setMinimumHeight(dp(48));
    row.addView(chip(hex), new LinearLayout.LayoutParams(dp(26), dp(26)));
    LinearLayout text = UiKit.column(this);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
    textParams.setMarginStart(dp(10));
    row.addView(text, textParams);
    text.addView(UiKit.text(this, StageLighting.NAMES[index] + " · " + swatch.optString(0), 14, UiKit.TEXT));
    text.addView(UiKit.text(this, hex, 12, UiKit.MUTED));
    row.addView(UiKit.text(this, light.optInt(1) + "%", 14, UiKit.ACCENT));
    add(body, row, 6);
    row.setOnClickListener(v -> showColor(swatch.optString(0), hex));
  }

  private void showColor(String name, String hex) {
    int rgb = AppPalette.parse(hex);
    // Each 0–255 channel is passed through ColorMath.percent and joined as "R% / G% / B%".
    String rgbText = ColorMath.percent(Color.red(rgb)) + "% / "
        + ColorMath.percent(Color.green(rgb)) + "% / "
        + ColorMath.percent(Color.blue(rgb)) + "%";
    new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
        .setTitle(name).setMessage(hex + "\nsRGB  " + rgbText).setNeutralButton("Close", null)
        .setNegativeButton("Copy RGB", (dialog, which) -> copy(rgbText))
        .setPositiveButton("Copy HEX", (dialog, which) -> copy(hex)).show();
  }

  private void copy(String text) {
    getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Recipe color", text));
    // From API 33 the system shows its own clipboard confirmation, so the toast appears only on
    // older releases.
    if (Build.VERSION.SDK_INT < 33) Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
  }

  private void openSource(ColorRecipes.Recipe recipe) {
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(recipe.url))); }
    catch (ActivityNotFoundException error) { copy(recipe.url); }
  }

  private void share(ColorRecipes.Recipe recipe) {
    try {
      // The shared text is built from the same project that "Open in Stage" and the preview use.
      String text = ColorShare.text(recipe.stageStudy());
      startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
          .putExtra(Intent.EXTRA_TEXT, text), "Share recipe"));
    } catch (Exception error) {
      Toast.makeText(this, "Could not share recipe", Toast.LENGTH_SHORT).show();
    }
  }

  private View chip(String hex) {
    View view = new View(this);
    view.setBackground(UiKit.surface(this, AppPalette.parse(hex), UiKit.LINE, 4));
    return view;
  }

  private void addSection(LinearLayout root, String title, String body) {
    TextView label = UiKit.text(this, title, 16, UiKit.TEXT);
    if (Build.VERSION.SDK_INT >= 28) label.setAccessibilityHeading(true);
    add(root, label, 18);
    TextView text = UiKit.text(this, body, 14, UiKit.MUTED);
    text.setLineSpacing(dp(3), 1);
    add(root, text, 4);
  }

  private void add(LinearLayout root, View view, int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(top);
    root.addView(view, params);
  }

  private int dp(int value) { return UiKit.dp(this, value); }
  /**
   * Leaving a detail page rebuilds the list, which restores listOffset and the current query.
   */
  private void back() { if (selected == null) finish(); else showList(); }

  @Override public void onBackPressed() { back(); }
  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("query", query);
    // scroll is null only when reading the recipes failed, and then only the query is saved.
    if (scroll != null) {
      // On the list the live scroll position is saved; on a detail page scroll belongs to the
      // detail page, so the stored listOffset is saved instead.
      outState.putInt("list_offset", selected == null ? scroll.getScrollY() : listOffset);
      if (selected != null) {
        outState.putString("recipe", selected.id);
        outState.putInt("detail_offset", scroll.getScrollY());
      }
    }
  }
}
