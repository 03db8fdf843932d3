/*
 * Holds the hazer effect's settings with defaults and moves them to and from a JSON string in the
 * console_v1 shared preferences. read parses the stored object through parse, which checks each
 * field against a range or a fixed set; any bad field throws, and read then falls back to an
 * all-default instance. json writes the same keys back, and save stores that text with apply.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Color;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Persisted Hazer effect settings. */
final class HazerPreferences {
  static final String KEY = "hazer_effect_v2";

  int output = 10, speed = 43, curl = 10, fillSpeed = 100;
  int smoke = Color.rgb(151, 166, 184), led = Color.rgb(218, 78, 78);
  int brightness = 100; float period = 0.7f; String mode = "blink";

  static HazerPreferences read(Context context) {
    try {
      return parse(new JSONObject(context.getSharedPreferences("console_v1", Context.MODE_PRIVATE)
          .getString(KEY, "{}")));
    } catch (Exception ignored) {
      return new HazerPreferences();
    }
  }

  static HazerPreferences parse(JSONObject saved) throws JSONException {
    HazerPreferences current = new HazerPreferences();
    current.output = number(saved, "output", current.output, 10, 100);
    current.speed = number(saved, "speed", current.speed, 10, 100);
    current.curl = number(saved, "curl", current.curl, 0, 100);
    current.fillSpeed = number(saved, "fillSpeed", current.fillSpeed, 10, 300);
    current.brightness = number(saved, "brightness", current.brightness, 0, 100);
    // Without a period key, 0.7 is kept; a stored value that is not finite or lies outside 0.3–4
    // rejects the whole object.
    current.period = (float) saved.optDouble("period", current.period);
    if (!Float.isFinite(current.period) || current.period < .3f || current.period > 4f)
      throw new IllegalArgumentException("Invalid LED period");
    current.mode = saved.optString("mode", current.mode);
    if (!Arrays.asList("blink", "pulse", "steady", "off").contains(current.mode))
      throw new IllegalArgumentException("Invalid LED behaviour");
    current.smoke = color(saved, "smoke", current.smoke);
    current.led = color(saved, "led", current.led);
    return current;
  }

  static int number(JSONObject saved, String key, int fallback, int lower, int upper)
      throws JSONException {
    // Missing keys keep the default; present ones must be whole numbers within lower..upper, so
    // 42.5 or 101 for output throws.
    if (!saved.has(key)) return fallback;
    double value = saved.getDouble(key);
    if (!Double.isFinite(value) || value != Math.rint(value) || value < lower || value > upper)
      throw new IllegalArgumentException("Invalid hazer " + key);
    return (int) value;
  }

  static int color(JSONObject saved, String key, int fallback) throws JSONException {
    if (!saved.has(key)) return fallback;
    String value = saved.getString(key);
    // Only # followed by exactly six hex digits passes, so alpha forms and named colours are
    // refused before parseColor.
    if (!value.matches("#[A-Fa-f0-9]{6}")) throw new IllegalArgumentException("Invalid hazer colour");
    return Color.parseColor(value);
  }

  JSONObject json() {
    JSONObject value = new JSONObject();
    try {
      // Period is rounded to one decimal, so 0.7f is written as 0.7 rather than its float
      // expansion.
      value.put("output", output).put("speed", speed).put("curl", curl)
          .put("fillSpeed", fillSpeed).put("smoke", AppPalette.hex(smoke))
          .put("led", AppPalette.hex(led)).put("brightness", brightness)
          .put("period", Math.round(period * 10) / 10.0).put("mode", mode);
    } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    return value;
  }

  void save(Context context) {
    context.getSharedPreferences("console_v1", Context.MODE_PRIVATE).edit()
        .putString(KEY, json().toString()).apply();
  }
}
