/*
 * Loads colour recipes from bundled JSON assets and can turn any recipe into a Stage lighting
 * project. read parses the main record array and, for Russian, also parses an object keyed by
 * recipe id whose entries replace the display text and swatch names. Each Recipe stores its
 * palette as [name, hex] pairs and its light states as [swatch index, intensity] pairs. stageStudy
 * converts these pairs into a validated ColorProject, and find looks up a recipe by id.
 */
package com.welritia.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ColorRecipes {
  static final String STAGE_RECIPE = "stage_recipe";
  static final String STAGE_RECIPE_RUSSIAN = "stage_recipe_russian";

  static final class Recipe {
    final String id, title, reference, tags, story, effect, exercise, source, url;
    final JSONArray palette;
    final JSONArray lights;
    private final boolean russian;
    private final String searchText;

    /**
     * record always supplies id, url, palette hexes and lights; a non-null content supplies every
     * display field and the swatch names, matched to palette entries by position.
     */
    Recipe(JSONObject record, JSONObject content) throws Exception {
      id = record.getString("id");
      russian = content != null;
      JSONObject text = russian ? content : record;
      title = text.getString("title"); reference = text.getString("reference");
      tags = text.getString("tags"); story = text.getString("story");
      effect = text.getString("effect"); exercise = text.getString("exercise");
      source = text.getString("source"); url = record.getString("url");
      JSONArray swatches = record.getJSONArray("palette");
      palette = new JSONArray();
      for (int i = 0; i < swatches.length(); i++) {
        JSONArray swatch = swatches.getJSONArray(i);
        // The translated "swatches" array must have at least as many entries as the palette, or
        // getString throws and the whole recipe fails to load.
        String name = russian ? content.getJSONArray("swatches").getString(i) : swatch.getString(0);
        palette.put(new JSONArray().put(name).put(swatch.getString(1)));
      }
      lights = record.getJSONArray("lights");
      // Search always covers the English fields, plus the translated ones when present.
      String base = record.getString("title") + ' ' + record.getString("reference") + ' ' +
          record.getString("tags") + ' ' + record.getString("source");
      // In Russian mode the English words stay searchable, so an English query still finds a
      // translated recipe.
      searchText = russian ? base + ' ' + title + ' ' + reference + ' ' + tags + ' ' + source : base;
    }

    boolean matches(String query) {
      return CatalogSearch.containsTerms(query, searchText);
    }

    ColorProject stageStudy() throws Exception {
      ColorProject project = StageLighting.blank(title);
      JSONArray swatches = new JSONArray();
      for (int i = 0; i < palette.length(); i++) {
        JSONArray swatch = palette.getJSONArray(i);
        swatches.put(ColorProject.swatch(swatch.getString(0), AppPalette.parse(swatch.getString(1)), 1));
      }

      // nameUUIDFromBytes gives a name-based UUID derived only from the id, so repeated calls, in
      // either language, produce the same origin_id.
      String projectId = UUID.nameUUIDFromBytes(("color-recipe:" + id).getBytes(StandardCharsets.UTF_8)).toString();
      JSONObject reference = new JSONObject().put("title", this.reference).put("relation", "inspired_by").put("url", url);
      project.data.put("origin_id", projectId).put("swatches", swatches).put("sources", new JSONArray().put(reference))
          .put("notes", this.reference + "\n\n" + story + "\n\n" + effect + "\n\n" +
              (russian ? "Практика в Stage: " : "Stage study: ") + exercise + "\n\n" + source + '\n' + url);
      // Focus goes to the first swatch, so this step requires a non-empty palette;
      // getJSONObject(0) throws otherwise.
      project.data.getJSONObject("composition").put("focus", swatches.getJSONObject(0).getString("id"));

      // Light i takes lights[i], read as [swatch index, intensity], so lights needs at least
      // IDS.length entries and each index must point into the palette.
      for (int i = 0; i < StageLighting.IDS.length; i++) {
        JSONArray state = lights.getJSONArray(i);
        StageLighting.light(project, StageLighting.IDS[i]).put("color_id", swatches.getJSONObject(state.getInt(0)).getString("id"))
            .put("intensity", state.getInt(1));
      }
      project.validate();
      return project;
    }
  }

  static List<Recipe> read(Context context) throws Exception {
    return read(context, false);
  }

  static List<Recipe> read(Context context, boolean russian) throws Exception {
    JSONArray records = new JSONArray(asset(context, "color-recipes.json"));
    // getJSONObject throws if any record id lacks a translated entry, so one missing translation
    // fails the whole read.
    JSONObject content = russian ? new JSONObject(asset(context, "color-recipes-ru.json")) : null;
    List<Recipe> recipes = new ArrayList<>(records.length());
    for (int i = 0; i < records.length(); i++) {
      JSONObject record = records.getJSONObject(i);
      recipes.add(new Recipe(record, content == null ? null : content.getJSONObject(record.getString("id"))));
    }
    return recipes;
  }

  private static String asset(Context context, String name) throws Exception {
    StringBuilder text = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        context.getAssets().open(name), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) text.append(line);
    }
    return text.toString();
  }

  /**
   * Linear scan returning the first match; a null id or an unknown id yields null.
   */
  static Recipe find(List<Recipe> recipes, String id) {
    for (Recipe recipe : recipes) if (recipe.id.equals(id)) return recipe;
    return null;
  }

  private ColorRecipes() {}
}
