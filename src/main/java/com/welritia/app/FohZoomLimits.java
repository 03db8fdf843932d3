/*
 * Holds a zoom range in degrees and a factor that converts those angles to model beam angles.
 * resolve prefers a zoom_range object in the profile JSON, then the first spec whose label names a
 * zoom and whose value parses, and otherwise returns the photometric fallback. structured
 * validates the numbers and derives the factor; json and restore round-trip the range, keeping any
 * stored factor.
 */
package com.welritia.app;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class FohZoomLimits {
  final double min, max, factor; final String definition, source;
  FohZoomLimits(double minimum, double maximum, String convention, String reference,
    double toModelBeam) {
    // Ranges must be finite and positive, with max at least min and below 170 both before and
    // after the factor is applied.
    if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || minimum <= 0
      || maximum < minimum || maximum >= 170 || !Double.isFinite(toModelBeam)
      || toModelBeam <= 0 || maximum * toModelBeam >= 170)
      throw new IllegalArgumentException("Invalid zoom limits");
    min = minimum; max = maximum; definition = convention; source = reference;
    factor = toModelBeam;
  }

  static FohZoomLimits structured(JSONObject data, FohPhotometry.Profile profile)
    throws JSONException {
    double first = FohPhotometry.number(data, "min_deg", 0, 169.999);
    double second = FohPhotometry.number(data, "max_deg", 0, 169.999);
    String convention = data.optString("angle_definition", "unspecified");
    if (!Arrays.asList("beam_50", "field_10", "unspecified").contains(convention))
      throw new IllegalArgumentException("Invalid zoom angle convention");
    String source = FohPhotometry.text(data, "source", 2000, false);
    double factor;
    // field_10 uses sqrt(ln 2 / ln 10) ≈ 0.549, so a 40° field angle gives about 21.9° of beam.
    // unspecified uses modelBeam/reference only when a profile supplies both; everything else uses
    // 1.
    if (convention.equals("field_10"))
      factor = Math.sqrt(Math.log(2) / Math.log(10));
    else factor = convention.equals("beam_50") || profile == null
      || profile.reference == null || profile.modelBeam == null
      ? 1
      : profile.modelBeam / profile.reference;
    // An empty source falls back to a fixed label.
    return new FohZoomLimits(first, second, convention,
      source.isEmpty() ? "Photometry · explicit zoom range" : source, factor);
  }

  static FohZoomLimits resolve(FohPhotometry.Profile profile,
    List<LibraryDb.FixtureSpec> specs, FohZoomLimits photometric) throws JSONException {
    if (profile != null && profile.json.has("zoom_range")
      && !profile.json.isNull("zoom_range"))
      return structured(profile.json.getJSONObject("zoom_range"), profile);
    for (LibraryDb.FixtureSpec spec : specs) {
      if (!zoomName(spec.name)) continue;
      // A spec whose label names a zoom but whose value does not parse is skipped, and later specs
      // are still tried.
      double[] range = spec(spec.value);
      if (range != null) return structured(new JSONObject()
        .put("min_deg", range[0]).put("max_deg", range[1])
        .put("source", "Specs · " + spec.name + " · " + spec.value), profile);
    }
    return photometric;
  }

  private static boolean zoomName(String raw) {
    // A trailing bracketed unit such as "(°)" or "[deg]" is removed before the label is compared
    // with the zoom_range key or the fixed list of normalized labels.
    String label = raw.replaceAll(
      "(?i)\\s*[\\[(]\\s*(?:[°º˚]|deg|degrees?|град\\.?)\\s*[\\])]\\s*$", "");
    if ("zoom_range".equals(SpecificationImport.key(label))) return true;
    return Arrays.asList("zoomangle", "диапазонзума", "зум", "уголзума")
      .contains(SpecificationImport.normalize(label));
  }

  static double[] spec(String raw) {
    // Text after a middle dot is a note and is ignored.
    String value = raw.trim().toLowerCase(Locale.ROOT)
      .replaceAll("[\\p{Z}\\s]+", " ");
    // Example: "12–40° · manual" is cut to "12–40°", which sets degrees; removing the unit and
    // normalizing the dash leaves "12-40", which gives {12, 40}.
    int breakpoint=value.indexOf('·'); if(breakpoint>=0) value=value.substring(0,breakpoint).trim();
    boolean radians=value.matches(".*(?:radians?|rad|радиан(?:а|ов)?).*"),
      degrees=value.matches(".*(?:[°º˚]|degrees?|deg|град(?:ус(?:а|ов)?)?\\.?).*");
    // Text that names both radians and degrees is ambiguous and gives null.
    if (radians && degrees) return null;
    value = value.replaceAll("radians?|rad|радиан(?:а|ов)?|degrees?|deg|град(?:ус(?:а|ов)?)?\\.?|[°º˚]", "")
      .trim().replaceAll("[\u2010\u2011\u2012\u2013\u2014\u2212]", "-");
    Matcher match = Pattern.compile(
      "^(\\d+(?:[.,]\\d+)?)\\s*(?:(?:-|to|\\.\\.|…)\\s*(\\d+(?:[.,]\\d+)?))?$")
      .matcher(value);
    if (!match.matches()) return null;
    try {
      double a = Double.parseDouble(match.group(1).replace(',', '.'));
      double b = match.group(2) == null ? a : Double.parseDouble(match.group(2).replace(',', '.'));
      // A radian value such as "0.5 rad" becomes about 28.65°. A single number like "25°" gives
      // {25, 25}, and a decimal comma like "7,5" reads as 7.5.
      if(radians){a=Math.toDegrees(a);b=Math.toDegrees(b);}
      if (a <= 0 || b < a || b >= 170) return null;
      return new double[]{a, b};
    } catch (NumberFormatException ignored) { return null; }
  }

  /**
   * beam and physical are inverses through the same factor.
   */
  double beam(double fieldDegrees) { return fieldDegrees * factor; }
  double physical(double beamDegrees) { return beamDegrees / factor; }
  boolean contains(double fieldDegrees) {
    // The 1e-7 tolerance accepts angles at the bounds that drift slightly after conversion.
    return Double.isFinite(fieldDegrees) && fieldDegrees >= min - 1e-7
      && fieldDegrees <= max + 1e-7;
  }
  /**
   * Equal bounds print one value, such as "25°"; otherwise a range, such as "12–40°".
   */
  String label() { return BeamWorkspace.number(min)
    + (min == max ? "" : "–" + BeamWorkspace.number(max)) + "°"; }
  JSONObject json() throws JSONException {
    return new JSONObject().put("min_deg", min).put("max_deg", max)
      .put("angle_definition", definition).put("source", source).put("factor", factor);
  }
  /**
   * With no profile, structured gives only the convention-based factor, so a stored factor in 0 to
   * 100 takes precedence and keeps profile-derived ratios after restore. Null input yields null.
   */
  static FohZoomLimits restore(JSONObject data) throws JSONException {
    if (data == null) return null;
    FohZoomLimits limits = structured(data, null);
    return new FohZoomLimits(limits.min, limits.max, limits.definition, limits.source,
      data.has("factor") ? FohPhotometry.number(data, "factor", 0, 100) : limits.factor);
  }
}
