/*
 * Stores color themes as JSON in a private SharedPreferences file. "themes" maps each id to a
 * record holding a name, colors and, for bundled themes, a hidden flag. "theme_drafts" maps ids to
 * unsaved edits together with the base colors they started from. list merges user records with the
 * presets in AppPalette.PRESETS and applies any saved overrides. Each mutating method is
 * synchronized: it rereads both JSON objects, edits them, and hands them to commit, which saves
 * them with the active theme's id, colors and name in one write.
 */
package com.welritia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class ThemeStore {
  /**
   * Immutable snapshot of one theme. The constructor clones the incoming array, so later changes
   * to the caller's array don't reach it. builtin marks ids derived from the presets.
   */
  static final class Theme {
    final String id, name;
    final int[] colors;
    final boolean builtin, overridden;
    Theme(String id, String name, int[] colors, boolean builtin, boolean overridden) {
      this.id = id; this.name = name; this.colors = colors.clone();
      this.builtin = builtin; this.overridden = overridden;
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("app_palette_v1", Context.MODE_PRIVATE);
  }

  private static String builtinId(String name) {
    // The root locale keeps ids the same whatever the device language; for example, "Default"
    // becomes "builtin:default".
    return "builtin:" + name.toLowerCase(Locale.ROOT);
  }

  private static JSONObject records(Context context) {
    // A missing key yields "{}", and an unparsable stored string is also treated as empty, so
    // callers never see a parse error.
    try { return new JSONObject(prefs(context).getString("themes", "{}")); }
    catch (Exception e) { return new JSONObject(); }
  }

  private static JSONObject drafts(Context context) {
    try { return new JSONObject(prefs(context).getString("theme_drafts", "{}")); }
    catch (Exception e) { return new JSONObject(); }
  }

  static JSONObject encode(int[] colors) throws JSONException {
    JSONObject result = new JSONObject();
    for (int i = 0; i < AppPalette.KEYS.length; i++)
      result.put(AppPalette.KEYS[i], AppPalette.hex(colors[i]));
    return result;
  }

  static int[] decode(JSONObject colors) throws JSONException {
    // Reads exactly ten slots by key; a missing key makes getString throw, and callers catch that
    // to skip the theme or fall back.
    int[] result = new int[10];
    for (int i = 0; i < 10; i++) result[i] = AppPalette.parse(colors.getString(AppPalette.KEYS[i]));
    return result;
  }

  static List<Theme> list(Context context) {
    // Runs before anything is read, so hidden flags and drafts are already adjusted for the
    // current app build.
    ensureBundled(context);
    List<Theme> result = new ArrayList<>();
    JSONObject records = records(context);
    for (String id : keys(records)) {
      // Bundled records are only overrides; they are applied to the preset list below.
      if (id.startsWith("builtin:")) continue;
      // A malformed user record is left out instead of failing the whole list.
      try {
        JSONObject record = records.getJSONObject(id);
        result.add(new Theme(id, record.getString("name"), decode(record.getJSONObject("colors")), false, false));
      } catch (Exception ignored) { }
    }
    // User themes are sorted by name ignoring case; bundled themes follow in PRESETS iteration
    // order.
    result.sort(Comparator.comparing(theme -> theme.name, String.CASE_INSENSITIVE_ORDER));
    for (Map.Entry<String, int[]> bundled : AppPalette.PRESETS.entrySet()) {
      String id = builtinId(bundled.getKey());
      String name = bundled.getKey();
      int[] colors = bundled.getValue();
      boolean overridden = false;
      // If decode throws partway, the theme keeps any name already read, keeps the preset colors,
      // and is marked not overridden.
      try {
        if (records.has(id)) {
          JSONObject record = records.getJSONObject(id);
          // Hidden bundled themes are left out of the list, so find and required treat them as
          // absent.
          if (record.optBoolean("hidden")) continue;
          name = record.optString("name", name);
          if (record.has("colors")) colors = decode(record.getJSONObject("colors"));
          // Compared against the preset, so a record that repeats the preset's name and colors
          // counts as not overridden.
          overridden = !name.equals(bundled.getKey()) || !Arrays.equals(colors, bundled.getValue());
        }
      } catch (Exception ignored) { }
      result.add(new Theme(id, name, colors, true, overridden));
    }
    return result;
  }

  static Theme find(Context context, String id) {
    // Builds a fresh list on each call, so every lookup rereads preferences.
    for (Theme theme : list(context)) if (theme.id.equals(id)) return theme;
    return null;
  }

  /**
   * First tries the stored active id and recommits it if AppPalette.read disagrees. Next it adopts
   * a theme matching the stored name and colors. Otherwise it saves the current colors as a new
   * user theme.
   */
  static synchronized Theme current(Context context) {
    Theme selected = find(context, prefs(context).getString("active_theme_id", ""));
    if (selected != null) {
      if (!Arrays.equals(selected.colors, AppPalette.read(context))) commit(context, records(context), drafts(context), selected, true);
      return selected;
    }
    int[] colors = AppPalette.read(context);
    String name = prefs(context).getString("preset", "Default");
    for (Theme candidate : list(context)) {
      if (candidate.name.equals(name) && Arrays.equals(candidate.colors, colors)) {
        // applyNow is false here and below, because the committed colors equal what
        // AppPalette.read just returned.
        commit(context, records(context), drafts(context), candidate, false);
        return candidate;
      }
    }
    // For example, a stored name "Ocean" with unmatched colors gives "Ocean · local", or "Ocean ·
    // local 2" if that is taken; "Custom" becomes "My theme".
    String generated = uniqueName(context, name.equals("Custom") ? "My theme" : name + " · local");
    Theme theme = new Theme("user:" + UUID.randomUUID(), generated, colors, false, false);
    JSONObject records = records(context);
    putTheme(records, theme);
    commit(context, records, drafts(context), theme, false);
    return theme;
  }

  static synchronized void select(Context context, String id) {
    Theme theme = required(context, id);
    commit(context, records(context), drafts(context), theme, true);
  }

  /**
   * A draft counts only while its recorded base equals the theme's saved colors. Once the saved
   * theme changes, the draft is ignored and a copy of the saved colors is returned.
   */
  static synchronized int[] draft(Context context, Theme theme) {
    try {
      JSONObject draft = drafts(context).optJSONObject(theme.id);
      if (draft == null || !Arrays.equals(theme.colors, decode(draft.getJSONObject("base")))) return theme.colors.clone();
      return decode(draft.getJSONObject("colors"));
    } catch (Exception e) {
      return theme.colors.clone();
    }
  }

  static synchronized void draft(Context context, Theme theme, int[] colors) {
    try {
      JSONObject drafts = drafts(context);
      // Colors equal to the saved theme delete the draft. Otherwise the base is stored with the
      // edit so the reader can detect staleness.
      if (Arrays.equals(theme.colors, colors)) drafts.remove(theme.id);
      else drafts.put(theme.id, new JSONObject().put("base", encode(theme.colors)).put("colors", encode(colors)));
      write(prefs(context).edit().putString("theme_drafts", drafts.toString()));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  static synchronized void clearDraft(Context context, String id) {
    JSONObject drafts = drafts(context);
    drafts.remove(id);
    write(prefs(context).edit().putString("theme_drafts", drafts.toString()));
  }

  static synchronized Theme update(Context context, Theme expected, int[] colors) {
    Theme current = required(context, expected.id);
    // The caller's snapshot must still match the stored colors, so an edit started from an older
    // version is not saved over a newer one.
    if (!Arrays.equals(current.colors, expected.colors)) throw new IllegalStateException("Theme changed. Reopen it before saving.");
    Theme updated = new Theme(current.id, current.name, colors, current.builtin, current.builtin);
    JSONObject records = records(context);
    JSONObject drafts = drafts(context);
    putTheme(records, updated);
    // Saving consumes the theme's draft in the same write.
    drafts.remove(current.id);
    commit(context, records, drafts, updated, true);
    return updated;
  }

  static synchronized Theme create(Context context, String name, int[] colors, String clearedDraft) {
    // An empty ignoredId makes every existing name count as a clash, compared ignoring case.
    String clean = validName(context, name, "");
    Theme result = new Theme("user:" + UUID.randomUUID(), clean, colors, false, false);
    JSONObject records = records(context);
    JSONObject drafts = drafts(context);
    putTheme(records, result);
    drafts.remove(clearedDraft);
    commit(context, records, drafts, result, true);
    return result;
  }

  static synchronized void rename(Context context, String id, String name) {
    Theme current = required(context, id);
    Theme updated = new Theme(current.id, validName(context, name, id), current.colors, current.builtin, current.builtin);
    // current may itself write preferences, so it runs before records are read here; otherwise its
    // write would be lost.
    Theme active = current(context);
    JSONObject records = records(context);
    JSONObject previous = records.optJSONObject(id);
    // A bundled theme without a saved color override keeps following the bundled colors.
    boolean followsBundled = current.builtin && (previous == null || !previous.has("colors"));
    putTheme(records, updated);
    // The record now holds only the new name, so the bundled colors keep applying.
    if (followsBundled) records.optJSONObject(id).remove("colors");
    commit(context, records, drafts(context), active.id.equals(id) ? updated : active, false);
  }

  static synchronized void remove(Context context, String id) {
    Theme current = required(context, id);
    Theme active = current(context);
    List<Theme> themes = list(context);
    // list leaves out hidden bundled themes, so this counts only visible themes.
    if (themes.size() <= 1) throw new IllegalArgumentException("Keep at least one theme");
    JSONObject records = records(context);
    JSONObject drafts = drafts(context);
    // Presets can't be deleted, so a bundled theme is marked hidden and keeps any override; a user
    // theme loses its record.
    if (current.builtin) {
      try {
        JSONObject record = records.optJSONObject(id);
        if (record == null) record = new JSONObject();
        record.put("hidden", true);
        records.put(id, record);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    } else {
      records.remove(id);
    }
    drafts.remove(id);
    Theme next = active;
    if (active.id.equals(id)) {
      next = null;
      // Picks builtin:default when it is still available, otherwise the first other theme. For [A,
      // B, builtin:default], next goes from A to builtin:default.
      for (Theme theme : themes)
        if (!theme.id.equals(id) && (next == null || theme.id.equals(builtinId("Default")))) next = theme;
    }
    // The palette is applied only when the active theme was the one removed.
    commit(context, records, drafts, next, active.id.equals(id));
  }

  static synchronized void reset(Context context, String id) {
    required(context, id);
    Theme factory = factory(id);
    if (factory == null) throw new IllegalArgumentException("Only bundled palettes can be reset");
    Theme active = current(context);
    JSONObject records = records(context);
    JSONObject drafts = drafts(context);
    // Dropping the record restores the preset name and colors and also clears any hidden flag.
    records.remove(id);
    drafts.remove(id);
    commit(context, records, drafts, active.id.equals(id) ? factory : active, active.id.equals(id));
  }

  static synchronized void restoreBundled(Context context) {
    JSONObject records = records(context);
    // Only hidden flags are removed; name and color overrides stay, and only the "themes" key is
    // written.
    for (String id : keys(records)) if (id.startsWith("builtin:")) {
      JSONObject record = records.optJSONObject(id);
      if (record != null) record.remove("hidden");
    }
    write(prefs(context).edit().putString("themes", records.toString()));
  }

  private static Theme factory(String id) {
    for (Map.Entry<String, int[]> bundled : AppPalette.PRESETS.entrySet())
      if (builtinId(bundled.getKey()).equals(id))
        return new Theme(id, bundled.getKey(), bundled.getValue(), true, false);
    return null;
  }

  /** On a new app build, unhides bundled themes and rebases their drafts onto the new bundled colors. */
  private static synchronized void ensureBundled(Context context) {
    // Stays 0 if package info can't be read, and 0 is then compared like any other build number.
    long build = 0;
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    } catch (Exception ignored) { }
    // The -1 default makes the first call on a device always run the migration.
    if (prefs(context).getLong("bundled_build", -1) == build) return;
    restoreBundled(context);
    JSONObject drafts = drafts(context);
    // Read after restoreBundled has written, so these records already have the hidden flags
    // removed.
    JSONObject records = records(context);
    for (String id : keys(drafts)) {
      Theme bundled = factory(id);
      JSONObject record = records.optJSONObject(id);
      // Drafts of user themes, and of bundled themes with saved colors, are skipped because their
      // base is a saved record rather than the preset.
      if (bundled == null || (record != null && record.has("colors"))) continue;
      try {
        JSONObject draft = drafts.getJSONObject(id);
        int[] base = decode(draft.getJSONObject("base"));
        int[] edited = decode(draft.getJSONObject("colors"));
        if (Arrays.equals(base, bundled.colors)) continue;
        int[] merged = bundled.colors.clone();
        // Slots the user edited keep the edit, and the rest take the new preset. For example, base
        // slot 3 = A, edit = B, new preset = C gives B; an unedited slot takes C.
        for (int i = 0; i < 10; i++) if (edited[i] != base[i]) merged[i] = edited[i];
        draft.put("base", encode(bundled.colors)).put("colors", encode(merged));
      } catch (Exception ignored) { }
    }
    // Saving the build makes later calls return early at the check above.
    write(prefs(context).edit().putString("theme_drafts", drafts.toString()).putLong("bundled_build", build));
  }

  static String uniqueName(Context context, String base) {
    String result = base;
    // Appends 2, 3 and so on until no theme uses the name, ignoring case: "Mine", then "Mine 2",
    // then "Mine 3".
    for (int number = 2; hasName(context, result, ""); number++) result = base + " " + number;
    return result;
  }

  private static String validName(Context context, String raw, String ignoredId) {
    String name = raw.trim();
    // Length is counted in UTF-16 units after trimming.
    if (name.isEmpty() || name.length() > 80) throw new IllegalArgumentException("Use 1–80 characters");
    if (hasName(context, name, ignoredId)) throw new IllegalArgumentException("A theme with this name already exists");
    return name;
  }

  private static boolean hasName(Context context, String name, String ignoredId) {
    // ignoredId lets a rename keep its own name, including a change of case only.
    for (Theme theme : list(context))
      if (!theme.id.equals(ignoredId) && theme.name.equalsIgnoreCase(name)) return true;
    return false;
  }

  private static Theme required(Context context, String id) {
    Theme result = find(context, id);
    if (result == null) throw new IllegalArgumentException("Theme no longer exists");
    return result;
  }

  private static List<String> keys(JSONObject object) {
    ArrayList<String> result = new ArrayList<>();
    // Keys are copied first so callers can remove or change entries while looping.
    Iterator<String> iterator = object.keys();
    while (iterator.hasNext()) result.add(iterator.next());
    return result;
  }

  private static void putTheme(JSONObject records, Theme theme) {
    try { records.put(theme.id, new JSONObject().put("name", theme.name).put("colors", encode(theme.colors))); }
    catch (JSONException e) { throw new IllegalStateException(e); }
  }

  /**
   * One editor commit updates both JSON objects and the active theme's id, colors and name
   * together. applyNow then pushes the colors to AppPalette, but only after the write succeeded.
   */
  private static void commit(Context context, JSONObject records, JSONObject drafts, Theme active, boolean applyNow) {
    try {
      write(prefs(context).edit().putString("themes", records.toString()).putString("theme_drafts", drafts.toString())
        .putString("active_theme_id", active.id).putString("colors", encode(active.colors).toString()).putString("preset", active.name));
      if (applyNow) AppPalette.activate(active.colors);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void write(SharedPreferences.Editor editor) {
    // A false commit result becomes an exception, so no caller returns as if the change had been
    // saved.
    if (!editor.commit()) throw new IllegalStateException("Could not save theme");
  }
}
