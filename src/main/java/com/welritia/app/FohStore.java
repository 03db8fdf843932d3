/*
 * Stores FOH records as JSON text in one SQLite table keyed by id, and checks size and structure
 * before anything is written. write is the only insert path: add, apply, reference and
 * importExchange all build a document and pass it to write, which runs validate and then checks
 * the table-wide count and byte totals. A fixture record holds manufacturer, model, an "imports"
 * array of raw photometry texts and optional "reference_overrides" keyed by profile name; profiles
 * parses the imports and overlays those overrides. Ids accepted by FohCalculations.is and the
 * "__setup__" id hold other document shapes, each with its own checks. all, validateExchange and
 * importExchange pass backups as an array of {id, data} pairs.
 */
package com.welritia.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FohStore {
  static final String TABLE = "foh_workspace";
  /**
   * 16 MiB (16,777,216 bytes) caps a serialized backup array; the stored-data ceiling in write,
   * 16,515,072 bytes, is 256 KiB lower.
   */
  static final int MAX_EXCHANGE = 16 * 1024 * 1024;

  static void create(SQLiteDatabase database) {
    // IF NOT EXISTS lets this run on every open without touching an existing table or its rows.
    database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
      + "(id TEXT PRIMARY KEY,document TEXT NOT NULL)");
  }

  /**
   * Returns null when no row has this id; stored text that is not a JSON object raises
   * JSONException.
   */
  static JSONObject get(LibraryDb store, String id) throws JSONException {
    try (Cursor c = store.getReadableDatabase().query(TABLE, new String[]{"document"},
      "id=?", new String[]{id}, null, null, null)) {
      return c.moveToFirst() ? new JSONObject(c.getString(0)) : null;
    }
  }

  /**
   * Rows are ordered by id, and each becomes {"id", "data"}, the shape that validateExchange and
   * importExchange read back.
   */
  static JSONArray all(SQLiteDatabase db) throws JSONException {
    JSONArray array = new JSONArray();
    try (Cursor c = db.query(TABLE, new String[]{"id","document"}, null, null,
      null, null, "id")) {
      while (c.moveToNext())
        array.put(new JSONObject().put("id", c.getString(0))
          .put("data", new JSONObject(c.getString(1))));
    }
    return array;
  }

  static void write(LibraryDb store, String id, JSONObject data) throws JSONException {
    validate(id, data);
    // Other rows are counted and summed with id<>? so that replacing a record does not count its
    // old copy. CAST to BLOB makes LENGTH count bytes instead of characters, and COALESCE gives 0
    // on an empty table.
    try (Cursor c = store.getReadableDatabase().rawQuery(
      "SELECT COUNT(*),COALESCE(SUM(LENGTH(CAST(document AS BLOB))),0) FROM "
      + TABLE + " WHERE id<>?", new String[]{id})) {
      c.moveToFirst();
      long next = data.toString().getBytes(StandardCharsets.UTF_8).length;
      // The write is refused when 513 other rows exist, or when their bytes plus this document
      // exceed 16,515,072. For example, 16,000,000 stored bytes plus a 600,000-byte document gives
      // 16,600,000, which is rejected.
      if (c.getInt(0) >= 513
        || c.getLong(1) + next > 16515072L)
        throw new IllegalArgumentException(
          "FOH storage limit reached. Export or remove unused profiles first.");
    }
    ContentValues value = new ContentValues();
    value.put("id", id); value.put("document", data.toString());
    // CONFLICT_REPLACE overwrites a row with the same id; a result of -1 means the insert failed.
    if (store.getWritableDatabase().insertWithOnConflict(TABLE, null, value,
      SQLiteDatabase.CONFLICT_REPLACE) < 0)
      throw new IllegalStateException("Could not save FOH data");
  }

  /**
   * An existing record is left as it is, so its imports and overrides survive; a new record starts
   * with no imports.
   */
  static void add(LibraryDb store, LibraryDb.Fixture fixture) throws JSONException {
    if (get(store, fixture.id) != null) return;
    write(store, fixture.id, new JSONObject()
      .put("manufacturer", fixture.maker).put("model", fixture.name)
      .put("imports", new JSONArray()));
  }

  static void remove(LibraryDb store, String id) {
    store.getWritableDatabase().delete(TABLE, "id=?", new String[]{id});
  }

  /**
   * Profiles are flattened in import order, each import being parsed again. An override found
   * under a profile's exact name is applied to a copy of that profile's JSON, marked with
   * _manual_reference. Null data yields an empty list.
   */
  static List<FohPhotometry.Profile> profiles(JSONObject data) throws JSONException {
    List<FohPhotometry.Profile> out = new ArrayList<>();
    if (data == null) return out;
    JSONArray imports = data.getJSONArray("imports");
    for (int index = 0; index < imports.length(); index++)
      for (FohPhotometry.Profile profile : new FohPhotometry(imports.getString(index)).profiles) {
        JSONObject references = data.optJSONObject("reference_overrides");
        JSONObject reference = references == null ? null : references.optJSONObject(profile.name);
        if (reference == null) out.add(profile);
        else {
          JSONObject adjusted = new JSONObject(profile.json.toString())
            .put("reference_angle_deg", reference.getDouble("reference_angle_deg"))
            .put("angle_definition", reference.getString("angle_definition"))
            .put("_manual_reference", true);
          if (reference.optBoolean("assume_rotational"))
            adjusted.put("symmetry", "assumed_rotational");
          out.add(new FohPhotometry.Profile(adjusted));
        }
      }
    return out;
  }

  /**
   * The record must already exist, and the raw text must parse as photometry, before it is
   * appended or replaces all imports.
   */
  static void apply(LibraryDb store, String id, String raw, boolean replace) throws JSONException {
    JSONObject data = get(store, id);
    if (data == null) throw new IllegalArgumentException("Add the fixture to FOH first");
    // Parsing validates the import before it is stored.
    new FohPhotometry(raw);
    JSONArray imports = replace ? new JSONArray() : new JSONArray(data.getJSONArray("imports").toString());
    imports.put(raw); data = new JSONObject(data.toString()).put("imports", imports);
    // Overrides are dropped on replace because they name profiles from the discarded imports, and
    // validate rejects overrides for missing profiles.
    if (replace) data.remove("reference_overrides");
    write(store, id, data);
  }

  /**
   * A null angle clears the override for this profile name; otherwise the override is stored and
   * then range-checked by validate inside write.
   */
  static void reference(LibraryDb store, String id, String name, Double angle,
    String definition, boolean rotational) throws JSONException {
    JSONObject data = get(store, id);
    if (data == null) throw new IllegalArgumentException("FOH fixture no longer exists");
    boolean found = false;
    // Matching is exact and case-sensitive, like the override lookup in profiles.
    for (FohPhotometry.Profile profile : profiles(data)) if (profile.name.equals(name)) found = true;
    if (!found) throw new IllegalArgumentException("Profile no longer exists");
    JSONObject references = data.optJSONObject("reference_overrides");
    if (references == null) references = new JSONObject();
    if (angle == null) references.remove(name);
    else references.put(name, new JSONObject().put("reference_angle_deg", angle)
      .put("angle_definition", definition).put("assume_rotational", rotational));
    data.put("reference_overrides", references); write(store, id, data);
  }

  /**
   * Every record shares the id and size limits: 1 to 200 characters, and at most 4 MiB (4,194,304
   * bytes) of UTF-8. Calculation ids and "__setup__" are then checked separately, and any other id
   * is treated as a fixture record.
   */
  static void validate(String id, JSONObject data) throws JSONException {
    if (id.isEmpty() || id.length() > 200
      || data.toString().getBytes(StandardCharsets.UTF_8).length > 4194304)
      throw new IllegalArgumentException("FOH record is too large");
    if (FohCalculations.is(id)) {
      FohCalculations.validate(id, data);
      return;
    }
    if (id.equals("__setup__")) {
      FohCalculations.validateSetup(data);
      // quality may be absent; when present it must be 0, 1 or 2. layout, fixture and profile are
      // required, and the profile index must be 0 to 255.
      if (data.has("quality") && (data.getInt("quality") < 0
        || data.getInt("quality") > 2))
        throw new IllegalArgumentException("Unknown calculation quality");
      if (data.has("assessment")) FohAssessment.parse(data.getJSONObject("assessment"));
      FohLayout.parse(data.getJSONObject("layout"));
      FohPhotometry.text(data, "fixture", 200, false);
      int profile = data.getInt("profile");
      if (profile < 0 || profile > 255) throw new IllegalArgumentException("Invalid profile index");
      return;
    }
    FohPhotometry.text(data, "manufacturer", 200, false); FohPhotometry.text(data, "model", 200, true);
    if (data.getJSONArray("imports").length() > 32)
      throw new IllegalArgumentException("Too many imports");
    JSONObject references = data.optJSONObject("reference_overrides");
    // optJSONObject gives null for a key that holds something other than an object, so a present
    // but non-object value is caught here.
    if (data.has("reference_overrides") && references == null)
      throw new IllegalArgumentException("Invalid reference overrides");
    if (references != null) {
      Iterator<String> keys = references.keys();
      while (keys.hasNext()) {
        JSONObject reference = references.getJSONObject(keys.next());
        FohPhotometry.number(reference, "reference_angle_deg", 0, 170);
        String definition = reference.getString("angle_definition");
        if (!Arrays.asList("beam_50", "field_10", "unspecified").contains(definition))
          throw new IllegalArgumentException("Invalid angle definition");
        // The flag may be absent, but if present it must be a JSON boolean; the string "true" is
        // rejected.
        if (reference.has("assume_rotational")
          && !(reference.get("assume_rotational") instanceof Boolean))
          throw new IllegalArgumentException("Invalid symmetry assumption");
      }
    }
    // Lower-cased names with Locale.ROOT catch duplicates that differ only in case, such as "Wide"
    // in one import and "wide" in another. original keeps the exact names, because override keys
    // are matched exactly.
    Set<String> names = new HashSet<>(), original = new HashSet<>();
    for (FohPhotometry.Profile profile : profiles(data)) {
      original.add(profile.name);
      if (!names.add(profile.name.toLowerCase(Locale.ROOT)))
        throw new IllegalArgumentException(
          "A profile with this name already exists. Replace the current profiles"
          + " or give the imported profile a different name.");
    }
    if (references != null) {
      Iterator<String> keys = references.keys();
      while (keys.hasNext()) if (!original.contains(keys.next()))
        throw new IllegalArgumentException("Reference belongs to a missing profile");
    }
    // This count is checked after the loop, so a duplicate name raises its own error before the
    // 256-profile limit applies.
    if (names.size() > 256) throw new IllegalArgumentException("Too many profiles");
  }

  /**
   * The whole backup is checked before importExchange writes anything, so one invalid item rejects
   * the import. write's storage limit is still checked per item, however, so hitting it partway
   * through leaves earlier items stored.
   */
  static void validateExchange(JSONArray exchange) throws JSONException {
    if (exchange.toString().getBytes(StandardCharsets.UTF_8).length > MAX_EXCHANGE
      || exchange.length() > 513)
      throw new IllegalArgumentException("FOH backup is too large");
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < exchange.length(); i++) {
      JSONObject item = exchange.getJSONObject(i); String id = item.getString("id");
      if (!ids.add(id)) throw new IllegalArgumentException("Duplicate FOH record");
      validate(id, item.getJSONObject("data"));
    }
  }

  static void importExchange(LibraryDb store, JSONArray exchange, boolean merge)
    throws JSONException {
    validateExchange(exchange);
    for (int i = 0; i < exchange.length(); i++) {
      JSONObject item = exchange.getJSONObject(i); String id = item.getString("id");
      // With merge set, incoming records overwrite existing ids; otherwise only ids not yet stored
      // are written.
      if (merge || get(store, id) == null) write(store, id, item.getJSONObject("data"));
    }
  }
}
