/*
 * Stores segment templates in a SQLite table and moves them between the library and fixture
 * projects. capture turns the parameters that one owner node has in a mode into a JSON
 * composition. save wraps that composition with the project's attribute definitions and copied
 * wheel and physical-description resources into a schema-1 payload. Every payload passes validate,
 * which includes a trial build in a scratch project, before importItem writes it. load validates
 * again, rejects conflicting attribute definitions, then merges definitions and resources into the
 * target project and returns a fresh copy of the composition.
 */
package com.welritia.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class SegmentTemplates {
  /**
   * Row of the segment_templates table; payload is the template JSON as text.
   */
  static final class Item {
    final String id, name, payload;
    Item(String id, String name, String payload) {
      this.id = id;
      this.name = name;
      this.payload = payload;
    }
  }

  /**
   * IF NOT EXISTS lets repeated calls succeed once the table exists.
   */
  static void createTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS segment_templates(" +
        "id TEXT PRIMARY KEY,name TEXT NOT NULL,payload TEXT NOT NULL)");
  }

  /**
   * Reads every stored template; sorting by case-insensitive name and then by id keeps rows with
   * equal names in a fixed order.
   */
  static List<Item> list(LibraryDb library) {
    List<Item> items = new ArrayList<>();
    // try-with-resources closes the cursor even when reading a row throws.
    try (Cursor cursor = library.getReadableDatabase().rawQuery(
        "SELECT id,name,payload FROM segment_templates " +
            "ORDER BY name COLLATE NOCASE,id", null)) {
      while (cursor.moveToNext())
        items.add(new Item(cursor.getString(0), cursor.getString(1),
            cursor.getString(2)));
    }
    return items;
  }

  static JSONArray capture(FixtureProject project, JSONObject mode,
      String owner) throws Exception {
    // Refuses any mode for which modeRestrictions reports something, before any JSON is built.
    if (!project.modeRestrictions(mode).isEmpty())
      throw new IllegalArgumentException("This mode has unsupported objects and "
          + "cannot be captured as a segment template.");
    // composition is the returned list, channels maps a parameter id to its entry so relations can
    // be attached later, and names catches a repeated attribute on this owner.
    JSONArray composition = new JSONArray();
    Map<String, JSONObject> channels = new HashMap<>();
    Set<String> names = new HashSet<>();
    List<JSONObject> parameters = FixtureProject.objects(
        mode.getJSONArray("parameters"));
    // Order by first DMX offset; virtual parameters without offsets go last.
    parameters.sort(Comparator.comparingInt(parameter -> {
      JSONArray offsets = parameter.optJSONArray("offsets");
      // 513 lies above any offset of a 512-slot DMX universe, so parameters without offsets sort
      // after all others.
      return offsets.length() == 0 ? 513 : offsets.optInt(0);
    }));
    for (JSONObject parameter : parameters) {
      // Parameters of other owner nodes are skipped, so only this owner's parameters enter the
      // template.
      if (!parameter.getString("node").equals(owner)) continue;
      String attribute = parameter.getString("attribute");
      if (!names.add(attribute))
        throw new IllegalArgumentException("Duplicate owner attribute: " +
            attribute);
      int bytes = parameter.getJSONArray("offsets").length();
      // The byte count is the number of offsets: 1, 2 or 3 gives an 8, 16 or 24-bit channel, and 0
      // is allowed only for Dimmer, which becomes a virtual dimmer; 4 offsets, or a Zoom with no
      // offsets, throws.
      if (bytes > 3 || bytes == 0 && !attribute.equals("Dimmer"))
        throw new IllegalArgumentException("Capture supports 8/16/24-bit " +
            "channels and virtual dimmers");
      JSONObject channel = new JSONObject()
          .put("attribute", attribute)
          .put("bytes", bytes)
          .put("channel_xml", parameter.getString("xml"))
          .put("default_percent", "0");
      composition.put(channel);
      channels.put(parameter.getString("id"), channel);
    }
    if (composition.length() == 0)
      throw new IllegalArgumentException("This owner has no own channels to capture");
    for (JSONObject relation : FixtureProject.objects(
        mode.getJSONArray("relations"))) {
      // A relation must have both ends inside this owner or both outside; one end inside throws,
      // and both ends outside means the relation is ignored.
      boolean master = channels.containsKey(relation.getString("master"));
      if (master != channels.containsKey(relation.getString("follower")))
        throw new IllegalArgumentException("This owner has external relations. "
            + "Single-owner templates cannot include them.");
      if (!master) continue;
      JSONObject hostChannel = channels.get(relation.getString("master"));
      JSONObject follower = channels.get(relation.getString("follower"));
      // Only one shape is accepted: a virtual 0-byte master multiplying a ColorRGB_ follower, with
      // relation attrs Type equal to Multiply.
      if (hostChannel.getInt("bytes") != 0 ||
          !follower.getString("attribute").startsWith("ColorRGB_") ||
          !relation.getJSONObject("attrs").optString("Type").equals("Multiply"))
        throw new IllegalArgumentException("This owner has an advanced relation " +
            "that cannot be templated here");
      JSONArray array = hostChannel.optJSONArray("followers");
      // The first accepted relation on a master creates the followers list and the two maps keyed
      // by follower attribute.
      if (array == null) {
        array = new JSONArray();
        hostChannel.put("followers", array);
        hostChannel.put("follower_functions", new JSONObject());
        hostChannel.put("follower_attrs", new JSONObject());
      }
      String target = follower.getString("attribute");
      // A second relation from the same master to the same color throws, because the maps keyed by
      // attribute can hold only one entry for it.
      for (int i = 0; i < array.length(); ++i)
        if (array.getString(i).equals(target))
          throw new IllegalArgumentException("Multiple relations to the same " +
              "color need a custom template");
      array.put(target);
      hostChannel.getJSONObject("follower_functions").put(target,
          relation.getString("tail"));
      hostChannel.getJSONObject("follower_attrs").put(target,
          new JSONObject(relation.getJSONObject("attrs").toString()));
    }
    // A virtual dimmer with no accepted Multiply follower would carry nothing, so capture fails.
    for (JSONObject channel :
        FixtureProject.objects(composition))
      if (channel.getInt("bytes") == 0 &&
          !channel.has("follower_functions"))
        throw new IllegalArgumentException("The virtual dimmer has no " +
            "internal color followers to capture");
    return composition;
  }

  /**
   * Builds a standalone FixtureType document. It holds the source's Wheels copied whole and the
   * PhysicalDescriptions children other than PhysicalProperties; a section absent from the source
   * stays an empty placeholder.
   */
  static String resources(FixtureProject project) throws Exception {
    Document source = FixtureProject.parse(project.data.getString("source"));
    Document document = FixtureProject.parse("<FixtureType><Wheels/>" +
        "<PhysicalDescriptions/></FixtureType>");
    Element sourceRoot = FixtureProject.required(source.getDocumentElement(),
        "FixtureType"), root = document.getDocumentElement();
    Element wheels = FixtureProject.child(sourceRoot, "Wheels");
    // replaceChild swaps the empty placeholder for the imported copy, so the result keeps a single
    // Wheels element.
    if (wheels != null)
      root.replaceChild(document.importNode(wheels, true),
          FixtureProject.required(root, "Wheels"));
    Element descriptions = FixtureProject.child(sourceRoot, "PhysicalDescriptions");
    if (descriptions != null)
      for (Element physical : FixtureProject.children(descriptions, null))
        if (!physical.getTagName().equals("PhysicalProperties"))
          FixtureProject.required(root, "PhysicalDescriptions")
              .appendChild(document.importNode(physical, true));
    return FixtureProject.xml(document);
  }

  /**
   * Canonicalises comma-separated numbers so that equal values compare equal as text: " 0.500,
   * 1.0,abc" gives "0.5,1,abc", and parts BigDecimal cannot parse are kept trimmed. toPlainString
   * keeps "100" as "100" instead of "1E+2".
   */
  static String normalized(String value) {
    String[] parts = value.trim().split(",");
    List<String> result = new ArrayList<>();
    for (String part : parts) {
      try {
        result.add(new BigDecimal(part.trim()).stripTrailingZeros().toPlainString());
      } catch (Exception bad) {
        result.add(part.trim());
      }
    }
    return String.join(",", result);
  }
  /**
   * Deep equality of two resource elements. They need the same attribute names with values equal
   * after normalized, and the same number of child elements with matching tags in the same order,
   * each equal in turn; only childless elements also compare their trimmed text.
   */
  static boolean sameResource(Element a, Element b) throws Exception {
    JSONObject left = FixtureProject.attrs(a), right = FixtureProject.attrs(b);
    if (left.length() != right.length()) return false;
    for (Iterator<String> keys = left.keys(); keys.hasNext();) {
      String key = keys.next();
      if (!right.has(key) || !normalized(left.getString(key)).equals(
          normalized(right.getString(key)))) return false;
    }
    List<Element> leftChildren = FixtureProject.children(a, null);
    List<Element> rightChildren = FixtureProject.children(b, null);
    if (leftChildren.size() != rightChildren.size()) return false;
    for (int i = 0; i < leftChildren.size(); ++i)
      if (!leftChildren.get(i).getTagName().equals(rightChildren.get(i).getTagName()) ||
          !sameResource(leftChildren.get(i), rightChildren.get(i))) return false;
    return !leftChildren.isEmpty() || a.getTextContent().trim()
        .equals(b.getTextContent().trim());
  }

  /**
   * Merges source children into target by tag plus Name. A missing element is imported whole, a
   * named element already present must pass sameResource or the merge throws, and an unnamed match
   * such as a container is merged recursively.
   */
  static void mergeResourceNodes(Element target, Element source) throws Exception {
    for (Element item : FixtureProject.children(source, null)) {
      Element existing = null;
      for (Element candidate : FixtureProject.children(target, item.getTagName()))
        if (item.hasAttribute("Name")
            ? item.getAttribute("Name").equals(candidate.getAttribute("Name"))
            : !candidate.hasAttribute("Name")) {
          existing = candidate;
          break;
        }
      if (existing == null) {
        target.appendChild(target.getOwnerDocument().importNode(item, true));
      } else if (item.hasAttribute("Name")) {
        if (!sameResource(existing, item))
          throw new IllegalArgumentException("Template resource differs: " +
              item.getAttribute("Name") + ". Use a compatible project.");
      } else mergeResourceNodes(existing, item);
    }
  }

  static void mergeResources(FixtureProject project, String xml) throws Exception {
    // An empty resources string means the template carries none, and the project is left
    // untouched.
    if (xml.isEmpty()) return;
    Document document = FixtureProject.parse(project.data.getString("source"));
    mergeResourceNodes(FixtureProject.required(document.getDocumentElement(),
        "FixtureType"), FixtureProject.parse(xml).getDocumentElement());
    // The merged document replaces the project source.
    project.replaceSource(FixtureProject.xml(document));
  }

  /**
   * Every Wheel, Emitter, Filter or DMXProfile reference in a channel function must name an
   * element of that tag anywhere in the template's resources; a Filter may also be an FTFilter.
   * Empty and "None" references need nothing, and with no resources any other reference throws.
   */
  static void validateReferences(JSONObject template) throws Exception {
    String xml = template.optString("resources");
    Element root = xml.isEmpty() ? null :
        FixtureProject.parse(xml).getDocumentElement();
    for (JSONObject attribute : FixtureProject.objects(
        template.getJSONArray("composition")))
      if (attribute.has("channel_xml")) {
        NodeList functions = FixtureProject.parse(attribute
            .getString("channel_xml")).getDocumentElement()
            .getElementsByTagName("ChannelFunction");
        for (int i = 0; i < functions.getLength(); ++i) {
          Element function = (Element) functions.item(i);
          for (String name : new String[] {"Wheel", "Emitter", "Filter",
              "DMXProfile"}) {
            String reference = function.getAttribute(name);
            if (reference.isEmpty() || reference.equals("None")) continue;
            boolean exists = false;
            if (root != null) {
              NodeList nodes = root.getElementsByTagName("*");
              for (int j = 0; !exists && j < nodes.getLength(); ++j) {
                Element node = (Element) nodes.item(j);
                String tag = node.getTagName();
                exists = (tag.equals(name) ||
                    name.equals("Filter") && tag.equals("FTFilter")) &&
                    reference.equals(node.getAttribute("Name"));
              }
            }
            if (!exists) throw new IllegalArgumentException("Template resource is" +
                " missing: " + name + " " + reference);
          }
        }
      }
  }

  /**
   * Checks a payload in this order: size, schema, definitions, resource references, channel shape,
   * attribute count, then a trial build; the first failing check throws.
   */
  static void validate(String payload) throws Exception {
    // The limit is on UTF-8 bytes, 4 * 1024 * 1024 = 4,194,304, so non-ASCII text reaches it with
    // fewer characters.
    if (payload.getBytes(StandardCharsets.UTF_8).length > 4 * 1024 * 1024)
      throw new IllegalArgumentException("Template exceeds 4 MB");
    JSONObject template = new JSONObject(payload);
    if (template.getInt("schema") != 1)
      throw new IllegalArgumentException("Unsupported template version");
    AttributeLibrary.validate(AttributeLibrary.definitions(
        FixtureProject.parse(template.getString("definitions"))));
    validateReferences(template);
    JSONArray composition = template.getJSONArray("composition");
    for (JSONObject attribute : FixtureProject.objects(composition)) {
      if (!attribute.has("channel_xml")) continue;
      Element channel = FixtureProject.parse(attribute.getString("channel_xml"))
          .getDocumentElement();
      // The stored channel must be a DMXChannel whose LogicalChannel Attribute equals the entry's
      // attribute name.
      if (!channel.getTagName().equals("DMXChannel") ||
          !FixtureProject.required(channel, "LogicalChannel")
              .getAttribute("Attribute").equals(attribute.getString("attribute")))
        throw new IllegalArgumentException("Invalid native template channel");
      NodeList functions = channel.getElementsByTagName("ChannelFunction");
      for (int i = 0; i < functions.getLength(); ++i)
        if (!((Element) functions.item(i))
            .getAttribute("ModeMaster").isEmpty())
          throw new IllegalArgumentException("Native template channels with " +
              "ModeMaster references are not supported");
    }
    // Every entry counts toward the 1 to 64 limit, whether or not it has channel_xml.
    if (composition.length() == 0 || composition.length() > 64)
      throw new IllegalArgumentException("Use 1–64 attributes in a template");
    // The trial build creates a scratch project from the template's own definitions and resources,
    // adds the composition as a segment under the first node of its first mode, and reports the
    // first project error.
    FixtureProject project = FixtureProject.create("", "Template",
        template.getString("definitions"));
    mergeResources(project, template.optString("resources"));
    JSONObject mode = project.modes().getJSONObject(0);
    OwnerSetup.addSegments(project, mode, mode.getJSONArray("nodes")
            .getJSONObject(0).getString("id"), "Segment", 1, true, 1, composition);
    List<String> errors = project.errors();
    if (!errors.isEmpty()) throw new IllegalArgumentException(errors.get(0));
  }

  static Item save(LibraryDb library, FixtureProject project, String rawName,
      JSONArray composition) throws Exception {
    // The trimmed name must be 1 to 80 characters and must differ case-insensitively from every
    // stored name, so "Wash" rejects "wash".
    String name = rawName.trim();
    if (name.isEmpty() || name.length() > 80)
      throw new IllegalArgumentException("Enter a template name (up to 80 characters)");
    for (Item item : list(library))
      if (item.name.equalsIgnoreCase(name))
        throw new IllegalArgumentException("A template with this name already exists");
    Document source = FixtureProject.parse(project.data.getString("source"));
    String definitions = FixtureProject.xml(AttributeLibrary.definitions(source));
    JSONObject template = new JSONObject()
        .put("schema", 1)
        .put("composition", new JSONArray(composition.toString()))
        .put("definitions", definitions)
        .put("resources", resources(project));
    Item saved = new Item(UUID.randomUUID().toString(), name, template.toString());
    // Saving goes through importItem so the new payload is validated before it is stored.
    importItem(library, saved, true);
    return saved;
  }

  static void importItem(LibraryDb library, Item item, boolean replace)
      throws Exception {
    // UUID.fromString throws on a malformed id, and the untrimmed name length counts against 80.
    UUID.fromString(item.id);
    if (item.name.trim().isEmpty() || item.name.length() > 80)
      throw new IllegalArgumentException("Invalid template name");
    validate(item.payload);
    ContentValues values = new ContentValues();
    values.put("id", item.id);
    values.put("name", item.name);
    values.put("payload", item.payload);
    // With replace false, an existing row with this id is left as it is and insertWithOnConflict
    // returns -1; that result raises an error only when replace is true.
    if (library.getWritableDatabase().insertWithOnConflict("segment_templates",
        null, values, replace ? SQLiteDatabase.CONFLICT_REPLACE :
            SQLiteDatabase.CONFLICT_IGNORE) < 0 && replace)
      throw new IllegalStateException("Could not save template");
  }
  /**
   * Compares one attribute of two attribute definitions, treating a missing value as its default.
   * Color defaults to "0,0,0,1" and matches when all four comma parts differ by at most 1e-9, so
   * "1,0,0,1" equals "1.0,0,0,1.0"; a part count other than 4, or a part that does not parse, is a
   * mismatch.
   */
  static boolean equivalent(Element left, Element right, String name) {
    String a = left.getAttribute(name), b = right.getAttribute(name);
    if (name.equals("Color")) {
      if (a.isEmpty()) a = "0,0,0,1";
      if (b.isEmpty()) b = "0,0,0,1";
      try {
        String[] leftParts = a.split(",");
        String[] rightParts = b.split(",");
        if (leftParts.length != 4 || rightParts.length != 4) return false;
        for (int i = 0; i < 4; ++i) if (Math.abs(
            Double.parseDouble(leftParts[i].trim()) -
            Double.parseDouble(rightParts[i].trim())) > 1e-9) return false;
        return true;
      } catch (Exception bad) {
        return false;
      }
    }
    // Empty and "None" both map to the fallback, so a missing NaturalReadout equals "Percent" and
    // a missing SpecialIndex equals "0".
    String fallback = name.equals("NaturalReadout") ? "Percent" :
        name.equals("EncoderResolution") ? "Coarse" :
            name.equals("SpecialIndex") ? "0" : "";
    if (a.isEmpty() || a.equals("None")) a = fallback;
    if (b.isEmpty() || b.equals("None")) b = fallback;
    return a.equals(b);
  }

  static JSONArray load(FixtureProject project, Item item) throws Exception {
    validate(item.payload);
    JSONObject template = new JSONObject(item.payload);
    Element destination = AttributeLibrary.definitions(FixtureProject.parse(
        project.data.getString("source")));
    Element incoming = AttributeLibrary.definitions(FixtureProject.parse(
        template.getString("definitions")));
    // Only attributes the composition uses are compared, and only those already defined in the
    // project; new attributes are taken from the template as they are.
    Set<String> used = new HashSet<>();
    for (JSONObject attribute : FixtureProject.objects(
        template.getJSONArray("composition")))
      used.add(attribute.getString("attribute"));
    // All definition checks finish before any merge, so a differing attribute throws while the
    // project is still unchanged.
    for (Element candidate : FixtureProject.children(FixtureProject.child(
        incoming, "Attributes"), "Attribute"))
      if (used.contains(candidate.getAttribute("Name")))
        for (Element current : FixtureProject.children(FixtureProject.child(
            destination, "Attributes"), "Attribute"))
          if (current.getAttribute("Name").equals(candidate.getAttribute("Name")))
            for (String name : new String[] {"Feature", "PhysicalUnit",
                "MainAttribute", "ActivationGroup", "DeactivationGroup",
                "NaturalReadout", "EncoderResolution", "Special",
                "SpecialIndex", "Color"})
              if (!equivalent(current, candidate, name))
                throw new IllegalArgumentException("Attribute definition differs: "
                    + candidate.getAttribute("Name") + " (" + name + "). "
                    + "Rename the custom attribute or use a compatible template.");
    // Definitions are merged before resources.
    AttributeLibrary.merge(project, template.getString("definitions"));
    mergeResources(project, template.optString("resources"));
    return new JSONArray(template.getJSONArray("composition").toString());
  }

  /**
   * Renames a stored template in place, or with copy true stores it under a new UUID with the new
   * name. A rename may keep the item's own name in a different case, but a copy must differ
   * case-insensitively from every stored name, the original's included; the item must still be in
   * the table.
   */
  static Item rename(LibraryDb library, Item current, String rawName, boolean copy)
      throws Exception {
    String name = rawName.trim();
    if (name.isEmpty() || name.length() > 80)
      throw new IllegalArgumentException("Enter a template name (up to 80 characters)");
    boolean found = false;
    for (Item item : list(library)) {
      if (item.id.equals(current.id)) found = true;
      if (item.name.equalsIgnoreCase(name) &&
          (copy || !item.id.equals(current.id)))
        throw new IllegalArgumentException("A template with this name already exists");
    }
    if (!found) throw new IllegalArgumentException("Template is unavailable");
    Item result = new Item(copy ? UUID.randomUUID().toString() : current.id, name,
        current.payload);
    if (copy) {
      // A copy goes through importItem, which validates the payload again; with replace false a
      // clashing id leaves the stored row unchanged.
      importItem(library, result, false);
      return result;
    }
    ContentValues values = new ContentValues();
    values.put("name", name);
    // update must report exactly one row; zero means no row has this id.
    if (library.getWritableDatabase().update("segment_templates", values, "id=?",
        new String[] {current.id}) != 1)
      throw new IllegalArgumentException("Template is unavailable");
    return result;
  }

  /**
   * Deletes by id; an unknown id removes nothing and raises nothing.
   */
  static void remove(LibraryDb library, String id) {
    library.getWritableDatabase().delete("segment_templates", "id=?",
        new String[] {id});
  }
}
