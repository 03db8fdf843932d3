/*
 * Converts a validated fixture project into a zipped GDTF package focused on DMX control. The
 * static build entry creates one converter per call. It fills a fresh FixtureType from the MA3
 * source header, then attribute definitions, wheels and physical descriptions, then geometries and
 * DMX modes. The finished XML is validated, and everything is zipped together with conversion
 * notes and the original sources. Notes and the review flag accumulate in instance state along the
 * way; convertMode needs the attribute map that definitions fills, so the order of calls inside
 * build matters.
 */
package com.welritia.app;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class GdtfExport {
  /**
   * A row-wise 4x4 identity matrix, written on every geometry as its Position, so no source
   * transform is carried over.
   */
  static final String MATRIX = "{1,0,0,0}{0,1,0,0}{0,0,1,0}{0,0,0,1}";

  /**
   * Holds everything one export returns: the zip bytes, the suggested file name, the description
   * XML, the notes in insertion order, and whether any note came through warning().
   */
  static final class Result {
    final byte[] bytes;
    final String filename;
    final String xml;
    final List<String> notes;
    final boolean review;

    Result(byte[] bytes, String filename, String xml, Set<String> notes,
           boolean review) {
      this.bytes = bytes;
      this.filename = filename;
      this.xml = xml;
      this.notes = new ArrayList<>(notes);
      this.review = review;
    }
  }

  /**
   * Each call uses a new converter, so per-export state such as geometry names, notes and the
   * attribute map never leaks between exports.
   */
  static Result build(FixtureProject project) throws Exception {
    return new GdtfExport(project).build();
  }

  /**
   * Trims the value and replaces dots, braces, backslashes and slashes with underscores. For
   * example, " A.B/C " becomes "A_B_C", and an all-blank value becomes "Unnamed".
   */
  static String name(String value) {
    String safe = value.trim().replaceAll("[.{}\\\\/]", "_");
    return safe.isEmpty() ? "Unnamed" : safe;
  }

  /**
   * Only the prefix is rewritten: "ColorRGB_Red" becomes "ColorAdd_Red", and every other name
   * passes through unchanged.
   */
  static String attribute(String value) {
    return value.startsWith("ColorRGB_")
        ? "ColorAdd_" + value.substring("ColorRGB_".length()) : value;
  }

  private final FixtureProject project;
  private final Document doc;
  private final Element type;
  private final Element sourceType;
  private final Element geometries;
  private final Element modes;
  /**
   * A linked set keeps notes in first-seen order and drops repeats, so a message raised once per
   * slot or function still appears only once.
   */
  private final Set<String> notes = new LinkedHashSet<>();
  /**
   * Shared by every mode of this export, so a geometry name is unique across the whole
   * FixtureType, not just within one mode.
   */
  private final Set<String> geometryNames = new HashSet<>();
  /**
   * Set only through warning(); plain notes.add calls are informational and leave it false.
   */
  private boolean review;
  /**
   * Maps source attribute names to converted GDTF names in discovery order. It is empty until
   * definitions() runs, and attr() fails on any name absent here.
   */
  private final Map<String, String> attributes = new LinkedHashMap<>();

  /**
   * Parses a skeleton GDTF document and copies the header attributes from the source FixtureType.
   * Geometries and DMXModes are created here but attached later by build, so they land after the
   * definitions and resources in document order.
   */
  private GdtfExport(FixtureProject project) throws Exception {
    this.project = project;
    doc = FixtureProject.parse(
        "<GDTF DataVersion=\"1.2\"><FixtureType/></GDTF>");
    type = FixtureProject.required(doc.getDocumentElement(), "FixtureType");
    sourceType = FixtureProject.required(FixtureProject.parse(
        project.data.getString("source")).getDocumentElement(), "FixtureType");
    for (String attribute : new String[]{
        "Name", "ShortName", "LongName", "Manufacturer", "Description"}) {
      type.setAttribute(attribute, sourceType.getAttribute(attribute));
    }
    type.setAttribute("Name", name(type.getAttribute("Name")));
    // The project GUID is upper-cased with the root locale, so the result does not depend on the
    // default locale.
    type.setAttribute("FixtureTypeID",
        project.data.getString("guid").toUpperCase(Locale.ROOT));
    type.setAttribute("CanHaveChildren", "No");
    geometries = doc.createElement("Geometries");
    modes = doc.createElement("DMXModes");
  }

  private Element add(Element parent, String tag) {
    Element child = doc.createElement(tag);
    parent.appendChild(child);
    return child;
  }

  /**
   * Copies only the named attributes the source actually has, so absent ones stay absent rather
   * than becoming empty strings.
   */
  private void copy(Element from, Element to, String... names) {
    for (String name : names) {
      if (from.hasAttribute(name)) to.setAttribute(name, from.getAttribute(name));
    }
  }

  /**
   * Every attribute reference in the output passes through here, so a name missing from the
   * definitions stops the export instead of producing a dangling reference.
   */
  private String attr(String name) throws Exception {
    String result = attributes.get(name);
    if (result == null) throw new IllegalArgumentException("Missing attribute definition: " + name);
    return result;
  }

  private void warning(String message) {
    notes.add(message);
    review = true;
  }

  /**
   * Warns once per attribute that is outside the comma-separated allow list and has a non-empty
   * value; empty leftovers are ignored.
   */
  private void audit(Element element, String supported) {
    Set<String> allowed = new HashSet<>(Arrays.asList(supported.split(",")));
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Node item = attributes.item(i);
      if (!allowed.contains(item.getNodeName()) && !item.getNodeValue().isEmpty()) {
        warning("Not converted: " + element.getTagName() + "." + item.getNodeName());
      }
    }
  }

  /**
   * Project errors are raised first, and only the first one is reported. A project with zero modes
   * is also rejected before any XML is built.
   */
  private Result build() throws Exception {
    List<String> blockers = project.errors();
    if (!blockers.isEmpty()) throw new IllegalArgumentException(blockers.get(0));
    if (project.modes().length() == 0) {
      throw new IllegalArgumentException("There are no modes to convert");
    }
    // definitions() must run before convertMode, because convertMode resolves every attribute
    // through the map it fills.
    definitions();
    resources();
    add(type, "Models");
    // Appending the pre-made elements here fixes the child order: AttributeDefinitions, Wheels,
    // PhysicalDescriptions, Models, Geometries, then DMXModes.
    type.appendChild(geometries);
    type.appendChild(modes);
    for (JSONObject mode : FixtureProject.objects(project.modes())) convertMode(mode);
    notes.add("Control-focused export: no 3D meshes, thumbnails or gobo images. Geometry positions use identity transforms; verify subfixture merging and grid layout in the target console.");

    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + FixtureProject.xml(doc);
    // The limit is measured on UTF-8 bytes, including the XML declaration, not on the character
    // count.
    if (xml.getBytes(StandardCharsets.UTF_8).length > FixtureProject.MAX_XML_BYTES) {
      throw new IllegalArgumentException("GDTF description exceeds 16 MB");
    }
    // Validation re-parses the final text, so a broken reference fails the export before any zip
    // bytes are written.
    validate(xml);

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Closing the stream in try-with-resources writes the zip directory before toByteArray reads
    // the output.
    try (ZipOutputStream zip = new ZipOutputStream(output)) {
      entry(zip, "description.xml", xml);
      entry(zip, "conversion-notes.txt", String.join("\n", notes));
      entry(zip, "source/ma3-source.xml", project.data.getString("source"));
      entry(zip, "source/working-project.json", project.data.toString());
    }
    String filename = name(type.getAttribute("Manufacturer")) + "@"
        + name(type.getAttribute("Name")) + ".gdtf";
    return new Result(output.toByteArray(), filename, xml, notes, review);
  }

  private static void entry(ZipOutputStream zip, String path, String text) throws Exception {
    zip.putNextEntry(new ZipEntry(path));
    zip.write(text.getBytes(StandardCharsets.UTF_8));
    zip.closeEntry();
  }

  /**
   * Collects every attribute named by a logical channel or channel function across all modes,
   * closes that set over MainAttribute links, and assigns converted names. It then writes the
   * groups and Attribute elements in discovery order.
   */
  private void definitions() throws Exception {
    Set<String> used = new LinkedHashSet<>();
    for (JSONObject mode : FixtureProject.objects(project.modes())) {
      for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) {
        for (Element channel : FixtureProject.children(FixtureProject.parse(
            parameter.getString("xml")).getDocumentElement(), "LogicalChannel")) {
          used.add(channel.getAttribute("Attribute"));
          for (Element function : FixtureProject.children(channel, "ChannelFunction")) {
            used.add(function.getAttribute("Attribute"));
          }
        }
      }
    }
    Element source = FixtureProject.required(sourceType, "AttributeDefinitions");
    Element sourceAttributes = FixtureProject.required(source, "Attributes");
    Map<String, Element> definitions = new HashMap<>();
    for (Element candidate : FixtureProject.children(sourceAttributes, "Attribute")) {
      definitions.put(candidate.getAttribute("Name"), candidate);
    }
    // Pull in main attributes until the set stops growing.
    for (int pass = 0; pass < 64; pass++) {
      // Each pass adds the main attributes of the names known at its start. New additions are
      // checked in the next pass, and the loop stops once a pass adds nothing or after 64 passes.
      int size = used.size();
      // Iterating over a copy lets the loop add to the set without a concurrent modification
      // error.
      for (String item : new ArrayList<>(used)) {
        Element definition = definitions.get(item);
        // A used or main attribute with no source definition aborts the export.
        if (definition == null) {
          throw new IllegalArgumentException("Missing attribute " + item);
        }
        if (!definition.getAttribute("MainAttribute").isEmpty()) {
          used.add(definition.getAttribute("MainAttribute"));
        }
      }
      if (size == used.size()) break;
    }
    Set<String> names = new HashSet<>();
    for (String item : used) {
      String converted = name(attribute(item));
      // Two source names that convert to one GDTF name, such as "ColorRGB_R" and "ColorAdd_R" both
      // becoming "ColorAdd_R", cannot be kept apart, so the export is rejected.
      if (!names.add(converted)) {
        throw new IllegalArgumentException("Ambiguous attribute conversion: " + item);
      }
      attributes.put(item, converted);
    }
    Element definitionsOut = add(type, "AttributeDefinitions");
    // Groups are imported whole from the source; when one is missing, an empty element is written
    // in its place.
    for (String group : new String[]{"ActivationGroups", "FeatureGroups"}) {
      Element found = FixtureProject.child(source, group);
      if (found == null) {
        add(definitionsOut, group);
      } else {
        definitionsOut.appendChild(doc.importNode(found, true));
      }
    }
    Element attributesOut = add(definitionsOut, "Attributes");
    for (String item : used) {
      Element in = definitions.get(item);
      Element out = add(attributesOut, "Attribute");
      copy(in, out, "Pretty", "ActivationGroup", "Feature", "PhysicalUnit");
      // Name and MainAttribute are rewritten to their converted forms; the MainAttribute lookup
      // succeeds because the closure above added it to the map.
      out.setAttribute("Name", attr(item));
      if (!in.getAttribute("MainAttribute").isEmpty()) {
        out.setAttribute("MainAttribute", attr(in.getAttribute("MainAttribute")));
      }
      if (in.hasAttribute("Color")) out.setAttribute("Color", color(in.getAttribute("Color")));
    }
  }

  // Converts an "r,g,b,a" sRGB value to a CIE xyY string.
  private String color(String sRgb) {
    String[] components = sRgb.split(",");
    // Any value without exactly four comma-separated parts is returned unchanged; the fourth part
    // is never read.
    if (components.length != 4) return sRgb;
    try {
      double[] linear = new double[3];
      for (int i = 0; i < 3; i++) {
        double value = Double.parseDouble(components[i]);
        // Applies the standard sRGB transfer curve to each channel, turning 0..1 input into linear
        // light.
        linear[i] = value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
      }
      // Applies the sRGB-to-XYZ matrix, then normalises by X+Y+Z to get chromaticity x,y, with
      // luminance Y scaled by 100. For example, "1,1,1,1" gives about
      // "0.312727,0.329023,100.000010".
      double mx = 0.4124564 * linear[0] + 0.3575761 * linear[1] + 0.1804375 * linear[2];
      double my = 0.2126729 * linear[0] + 0.7151522 * linear[1] + 0.0721750 * linear[2];
      double mz = 0.0193339 * linear[0] + 0.1191920 * linear[1] + 0.9503041 * linear[2];
      double sum = mx + my + mz;
      // All-zero input, such as "0,0,0,1", would divide by zero, so a fixed chromaticity with
      // luminance 0 is returned instead.
      return sum == 0 ? "0.3127,0.3290,0"
          : String.format(Locale.ROOT, "%.6f,%.6f,%.6f",
              mx / sum, my / sum, my * 100);
    } catch (Exception ignored) {
      // A non-numeric part throws NumberFormatException, and a fixed chromaticity with luminance
      // 100 is returned.
      return "0.3127,0.3290,100";
    }
  }

  /**
   * Rebuilds Wheels with only names, filters and converted colors, then imports the five physical
   * description collections, renaming any that use their alternative tag names.
   */
  private void resources() throws Exception {
    Element wheelsOut = add(type, "Wheels");
    Element inputWheels = FixtureProject.child(sourceType, "Wheels");
    for (Element wheel : FixtureProject.children(inputWheels, "Wheel")) {
      Element out = add(wheelsOut, "Wheel");
      copy(wheel, out, "Name");
      for (Element slot : FixtureProject.children(wheel, "Slot")) {
        Element slotOut = add(out, "Slot");
        copy(slot, slotOut, "Name", "Filter");
        if (slot.hasAttribute("Color")) slotOut.setAttribute("Color", color(slot.getAttribute("Color")));
        if (!slot.getAttribute("MediaFileName").isEmpty()) {
          // The same text is added for every slot with a media file, but the note set keeps it
          // once; it is informational and does not mark the result for review.
          notes.add("Wheel images are not embedded; slot labels and indices are retained.");
        }
      }
    }
    Element physicalOut = add(type, "PhysicalDescriptions");
    Element physicalIn = FixtureProject.child(sourceType, "PhysicalDescriptions");
    for (String collection : new String[]{
        "Emitters", "Filters", "DMXProfiles", "ColorSpaces", "Gamuts"}) {
      Element input = FixtureProject.child(physicalIn, collection);
      // Falls back to the alternative tag names FTFilters, ColorSpaceCollect and GamutCollect;
      // other collections retry the same name.
      if (input == null) input = FixtureProject.child(physicalIn,
          collection.equals("Filters") ? "FTFilters"
              : collection.equals("ColorSpaces") ? "ColorSpaceCollect"
              : collection.equals("Gamuts") ? "GamutCollect" : collection);
      if (input == null) {
        add(physicalOut, collection);
        continue;
      }
      // importNode copies the subtree into this document, so the source tree is left unchanged.
      Element copy = (Element) doc.importNode(input, true);
      if (!copy.getTagName().equals(collection)) {
        copy = (Element) doc.renameNode(copy, null, collection);
      }
      // Colors are converted on the collection element and on every descendant; setting attributes
      // does not change the live node list being walked.
      NodeList nested = copy.getElementsByTagName("*");
      if (copy.hasAttribute("Color")) copy.setAttribute("Color", color(copy.getAttribute("Color")));
      for (int i = 0; i < nested.getLength(); i++) {
        Element element = (Element) nested.item(i);
        if (element.hasAttribute("Color")) {
          element.setAttribute("Color", color(element.getAttribute("Color")));
        }
      }
      physicalOut.appendChild(copy);
    }
  }

  /**
   * Per-parameter working record. node is the geometry node id; channel is the output channel
   * name, "<geometry>_<converted attribute of first logical channel>". bytes is the number of
   * offsets, used as value resolution. paths maps "<source channel attribute>.<raw function name>"
   * to the output "<channel>.<converted attribute>.<function name>" path.
   */
  private static final class Target {
    JSONObject parameter;
    String node;
    String channel;
    int bytes;
    Map<String, String> paths = new LinkedHashMap<>();
  }

  /**
   * Builds one DMXMode in three passes over the mode data: geometries, then a full target map,
   * then channels. Relations and a check of unconverted source mode content follow.
   */
  private void convertMode(JSONObject mode) throws Exception {
    // A mode with no physical channels is rejected before anything is added to the output.
    if (project.footprint(mode) == 0) {
      throw new IllegalArgumentException(mode.getString("name") + ": add physical channels before converting");
    }
    Element output = add(modes, "DMXMode");
    output.setAttribute("Name", name(mode.getString("name")));
    output.setAttribute("Description", "");
    Map<String, String> geometryByNode = new HashMap<>();
    Map<String, Element> geometryElement = new HashMap<>();
    // Each parent must appear before its children in this order, because children are attached
    // through geometryElement, which only holds nodes already seen.
    for (JSONObject node : project.orderedNodes(mode)) {
      String base = name(node.getString("label"));
      String candidate = base;
      // Collisions get numbered suffixes: a second "Head" becomes "Head_2", then "Head_3",
      // including names already used by earlier modes.
      int suffix = 2;
      while (!geometryNames.add(candidate)) candidate = base + "_" + suffix++;
      geometryByNode.put(node.getString("id"), candidate);
      String tag = node.getString("type");
      // Node types other than Geometry, Axis and Beam are written as plain Geometry.
      if (!Arrays.asList("Geometry", "Axis", "Beam").contains(tag)) {
        tag = "Geometry";
      }
      Element geometry = doc.createElement(tag);
      geometry.setAttribute("Name", candidate);
      geometry.setAttribute("Position", MATRIX);
      if (node.getJSONObject("attrs").optString("MergeGeometries").equals("No")) {
        warning("MA3 Merge Geometries=No is not encoded by GDTF; verify the resulting subfixture structure.");
      }
      String parent = node.getString("parent");
      // A node with an empty parent becomes a top-level geometry and the mode's root; if several
      // exist, the last one processed sets the Geometry attribute.
      if (parent.isEmpty()) {
        geometries.appendChild(geometry);
        output.setAttribute("Geometry", candidate);
      } else {
        geometryElement.get(parent).appendChild(geometry);
      }
      geometryElement.put(node.getString("id"), geometry);
    }

    Element channelsOut = add(output, "DMXChannels");
    Map<String, Target> targets = new LinkedHashMap<>();
    Map<String, List<Target>> targetsByInstance = new LinkedHashMap<>();
    // Every target and its function paths are built before any channel is written, so ModeMaster
    // references can point at parameters that come later in the mode.
    for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) {
      Target target = new Target();
      target.parameter = parameter;
      target.node = parameter.getString("node");
      target.bytes = parameter.getJSONArray("offsets").length();
      String geometry = geometryByNode.get(target.node);
      Element parsed = FixtureProject.parse(parameter.getString("xml")).getDocumentElement();
      audit(parsed, "Name,Geometry,DMXBreak,Coarse,Fine,Ultra,Uber,DefaultChannelFunction,Highlight");
      List<Element> logical = FixtureProject.children(parsed, "LogicalChannel");
      target.channel = geometry + "_" + attr(logical.get(0).getAttribute("Attribute"));
      targets.put(parameter.getString("id"), target);
      // Targets are grouped by instance identity so resolve() can match ModeMaster paths against
      // them.
      targetsByInstance.computeIfAbsent(FixtureProject.identity(parameter), key -> new ArrayList<>()).add(target);
      for (Element lc : logical) {
        // Indexes count per attribute within one logical channel: two unnamed Dimmer functions
        // become "Dimmer 1" and "Dimmer 2".
        Map<String, Integer> attributeIndexes = new HashMap<>();
        Set<String> logicalFunctionNames = new HashSet<>();
        for (Element function : FixtureProject.children(lc, "ChannelFunction")) {
          String attribute = function.getAttribute("Attribute");
          int index = attributeIndexes.getOrDefault(attribute, 0) + 1;
          attributeIndexes.put(attribute, index);
          String rawName = function.getAttribute("Name");
          if (rawName.isEmpty()) rawName = attribute + " " + index;
          String functionName = name(rawName);
          // Distinct raw names that sanitise to the same name, such as "A.B" and "A_B", would give
          // one output path, so they abort the export.
          if (!logicalFunctionNames.add(functionName)) {
            throw new IllegalArgumentException("Conflicting function names after conversion");
          }
          target.paths.put(lc.getAttribute("Attribute") + "." + rawName,
              target.channel + "." + attr(lc.getAttribute("Attribute")) + "." + functionName);
        }
      }
    }

    // Second pass, over targets in parameter order, emitting one DMXChannel each.
    for (Target target : targets.values()) {
      JSONObject parameter = target.parameter;
      Element parsed = FixtureProject.parse(parameter.getString("xml")).getDocumentElement();
      Element channel = add(channelsOut, "DMXChannel");
      // Every channel is written with DMXBreak 1.
      channel.setAttribute("DMXBreak", "1");
      channel.setAttribute("Geometry", geometryByNode.get(target.node));
      int offsetCount = parameter.getJSONArray("offsets").length();
      // With no offsets the channel is written as "None"; otherwise the address list has its
      // spaces removed, matching the comma split in validate.
      String offsets = offsetCount == 0 ? "None"
          : BulkChannelEdit.addresses(parameter.getJSONArray("offsets")).replace(" ", "");
      channel.setAttribute("Offset", offsets);
      String highlight = "None";
      if (!parsed.getAttribute("Highlight").isEmpty() && !parsed.getAttribute("Highlight").equals("None")) {
        highlight = value(parsed.getAttribute("Highlight"), target.bytes);
      }
      channel.setAttribute("Highlight", highlight);
      String defaultFunction = parsed.getAttribute("DefaultChannelFunction");
      // Without an explicit default, the first function recorded in paths is used. Keys are in
      // source form, so the lookup below maps them to the output path.
      if (defaultFunction.isEmpty()) defaultFunction = target.paths.keySet().iterator().next();
      String initial = target.paths.get(defaultFunction);
      if (initial == null) throw new IllegalArgumentException("Unresolved default function: " + defaultFunction);
      channel.setAttribute("InitialFunction", initial);

      for (Element lc : FixtureProject.children(parsed, "LogicalChannel")) {
        audit(lc, "Attribute,Snap,Master,MibFade,DMXChangeTimeLimit");
        Element lcOut = add(channel, "LogicalChannel");
        // Only the listed logical channel attributes are copied, and audit() has already warned
        // about any others.
        lcOut.setAttribute("Attribute", attr(lc.getAttribute("Attribute")));
        copy(lc, lcOut, "Snap", "Master", "MibFade", "DMXChangeTimeLimit");
        Map<String, Integer> idx = new HashMap<>();
        for (Element function : FixtureProject.children(lc, "ChannelFunction")) {
          audit(function, "Name,Attribute,OriginalAttribute,DMXFrom,Default,PhysicalFrom,PhysicalTo,RealFade,RealAcceleration,Wheel,Emitter,Filter,ColorSpace,Gamut,ModeMaster,ModeFrom,ModeTo,DMXProfile,Min,Max,CustomName,DMXInvert");
          String attribute = function.getAttribute("Attribute");
          int index = idx.getOrDefault(attribute, 0) + 1;
          idx.put(attribute, index);
          String functionName = function.getAttribute("Name");
          if (functionName.isEmpty()) functionName = attribute + " " + index;
          Element functionOut = add(lcOut, "ChannelFunction");
          functionOut.setAttribute("Name", name(functionName));
          functionOut.setAttribute("Attribute", attr(attribute));
          // The unconverted source attribute name is kept in OriginalAttribute next to the
          // converted one.
          functionOut.setAttribute("OriginalAttribute", attribute);
          // DMX values use the channel's own byte count; for example, an empty value on a channel
          // with no offsets becomes "0/3".
          functionOut.setAttribute("DMXFrom", boundary(function.getAttribute("DMXFrom"), target.bytes));
          // A function without Default falls back to its DMXFrom.
          String defaultValue = function.hasAttribute("Default")
              ? value(function.getAttribute("Default"), target.bytes)
              : boundary(function.getAttribute("DMXFrom"), target.bytes);
          functionOut.setAttribute("Default", defaultValue);
          copy(function, functionOut, "PhysicalFrom", "PhysicalTo", "RealFade", "RealAcceleration", "Wheel", "Emitter", "Filter", "ColorSpace", "Gamut", "DMXProfile", "Min", "Max", "CustomName");
          // Inversion is not written to the output; the function is flagged for review instead.
          if (function.getAttribute("DMXInvert").equals("Yes")) {
            warning(mode.getString("name") + " / " + parameter.getString("attribute")
                + ": MA3 DMXInvert is not represented in GDTF. Output direction/defaults require review on the console.");
          }
          if (!function.getAttribute("ModeMaster").isEmpty()) {
            String masterInstancePath = function.getAttribute("ModeMaster");
            Target master = resolve(targetsByInstance, masterInstancePath, target.node);
            String instancePath = FixtureProject.identity(master.parameter);
            // The remainder after the matched instance path and its dot is the master function
            // key; for example, path "P.Dimmer.Dim 1" matched on instance "P" gives key
            // "Dimmer.Dim 1". An exact match points at the master channel itself.
            String functionKey = masterInstancePath.equals(instancePath)
                ? ""
                : masterInstancePath.substring(instancePath.length() + 1);
            String masterFunction = functionKey.isEmpty()
                ? master.channel : master.paths.get(functionKey);
            if (masterFunction == null) throw new IllegalArgumentException("Unresolved ModeMaster function: " + masterInstancePath);
            functionOut.setAttribute("ModeMaster", masterFunction);
            // Mode ranges are scaled with the master's byte count, not the dependent channel's.
            functionOut.setAttribute("ModeFrom", boundary(function.getAttribute("ModeFrom"), master.bytes));
            functionOut.setAttribute("ModeTo", boundary(function.getAttribute("ModeTo"), master.bytes));
          }
          for (Element set : FixtureProject.children(function, "ChannelSet")) {
            audit(set, "Name,DMXFrom,PhysicalFrom,PhysicalTo,HasPhysical,WheelSlotIndex");
            Element setOut = add(functionOut, "ChannelSet");
            copy(set, setOut, "Name", "WheelSlotIndex");
            // A set without its own DMXFrom inherits the function's DMXFrom.
            setOut.setAttribute("DMXFrom", boundary(set.hasAttribute("DMXFrom")
                ? set.getAttribute("DMXFrom") : function.getAttribute("DMXFrom"), target.bytes));
            // Physical range values are kept only when HasPhysical is "Yes".
            if (set.getAttribute("HasPhysical").equals("Yes")) {
              copy(set, setOut, "PhysicalFrom", "PhysicalTo");
            }
            // A channel set is expected to have no child elements; each one found is reported but
            // not converted.
            for (Element unsupported : FixtureProject.children(set, null)) {
              warning("Unsupported nested Channel Set object: " + unsupported.getTagName());
            }
          }
          // ChannelSet children were handled above; any other child element of a function is
          // reported.
          for (Element unsupported : FixtureProject.children(function, null)) {
            if (!unsupported.getTagName().equals("ChannelSet")) {
              warning("Unsupported function object: " + unsupported.getTagName());
            }
          }
        }
      }
    }

    // Relations are numbered Relation_1, Relation_2 and so on within each mode.
    Element relations = add(output, "Relations");
    int relationIndex = 1;
    for (JSONObject relation : FixtureProject.objects(mode.getJSONArray("relations"))) {
      Target master = targets.get(relation.getString("master"));
      Target follower = targets.get(relation.getString("follower"));
      // The follower is addressed by a source-form path key; a key not found in its paths aborts
      // the export.
      String followerPath = follower.paths.get(relation.getString("tail"));
      if (followerPath == null) throw new IllegalArgumentException("Unresolved relation follower");
      Element relationOut = add(relations, "Relation");
      relationOut.setAttribute("Name", "Relation_" + (relationIndex++));
      relationOut.setAttribute("Master", master.channel);
      relationOut.setAttribute("Follower", followerPath);
      // When the relation attrs have no Type, "Multiply" is written.
      relationOut.setAttribute("Type", relation.getJSONObject("attrs").optString("Type", "Multiply"));
    }

    // A negative original index means the mode has no source DMXMode to compare against.
    if (mode.getInt("original") >= 0) {
      Element sourceMode = FixtureProject.children(
          FixtureProject.required(sourceType, "DMXModes"), "DMXMode").get(mode.getInt("original"));
      // Children other than DMXChannels and Relations that have child elements of their own are
      // reported; empty ones pass silently.
      for (Element child : FixtureProject.children(sourceMode, null)) {
        if (!child.getTagName().equals("DMXChannels") && !child.getTagName().equals("Relations")
            && !FixtureProject.children(child, null).isEmpty()) {
          warning(mode.getString("name") + ": " + child.getTagName()
              + " is retained in the included MA3 source, but not converted.");
        }
      }
    }
  }

  // The longest matching instance path wins; a candidate on the same node breaks ties.
  private Target resolve(Map<String, List<Target>> instances, String path, String node) throws Exception {
    // Only keys equal to the path, or followed by a dot within it, count. So key "A.B" matches
    // "A.B.x" but not "A.Bc".
    List<Target> best = new ArrayList<>();
    int length = -1;
    for (Map.Entry<String, List<Target>> entry : instances.entrySet()) {
      if (path.equals(entry.getKey()) || path.startsWith(entry.getKey() + ".")) {
        if (entry.getKey().length() > length) {
          best.clear();
          length = entry.getKey().length();
        }
        // All targets sharing the longest matching key are kept as candidates.
        if (entry.getKey().length() == length) best.addAll(entry.getValue());
      }
    }
    List<Target> sameNode = new ArrayList<>();
    for (Target candidate : best) if (candidate.node.equals(node)) sameNode.add(candidate);
    // A single candidate on the dependent channel's own node wins. Otherwise a single overall
    // candidate is used, and anything else, including no match, throws.
    if (sameNode.size() == 1) return sameNode.get(0);
    if (best.size() == 1) return best.get(0);
    throw new IllegalArgumentException("Ambiguous ModeMaster reference: " + path);
  }

  static String value(String text, int bytes) {
    // A parameter with no offsets is treated as three bytes.
    if (bytes == 0) bytes = 3;
    // Empty text becomes 0; the result has the form "<value>/<bytes>", such as "0/3".
    long value = text.isEmpty() ? 0 : FixtureProject.nativeValue(text, bytes);
    return value + "/" + bytes;
  }

  /**
   * Boundaries are encoded the same way as values.
   */
  static String boundary(String text, int bytes) {
    return value(text, bytes);
  }

  /**
   * Re-reads the finished description and checks its cross-references, throwing on the first
   * broken one.
   */
  static void validate(String xml) throws Exception {
    Element root = FixtureProject.required(
        FixtureProject.parse(xml).getDocumentElement(), "FixtureType");
    Set<String> attributes = new HashSet<>();
    Set<String> names = new HashSet<>();
    for (Element attribute : FixtureProject.children(FixtureProject.required(
        FixtureProject.required(root, "AttributeDefinitions"), "Attributes"), "Attribute")) {
      attributes.add(attribute.getAttribute("Name"));
    }
    // Every element under Geometries counts, at any depth, so names must be unique across the
    // whole tree.
    NodeList geometryElements = FixtureProject.required(root, "Geometries").getElementsByTagName("*");
    for (int i = 0; i < geometryElements.getLength(); i++) {
      if (!names.add(((Element) geometryElements.item(i)).getAttribute("Name"))) {
        throw new IllegalArgumentException("Duplicate GDTF geometry");
      }
    }
    Map<String, Set<String>> resources = new HashMap<>();
    // Each listed ChannelFunction attribute must name an item in the matching collection. Wheels
    // sit directly under FixtureType, and the rest sit under PhysicalDescriptions.
    for (String[] pair : new String[][]{
        {"Wheel", "Wheels"}, {"Emitter", "Emitters"}, {"Filter", "Filters"},
        {"DMXProfile", "DMXProfiles"}, {"ColorSpace", "ColorSpaces"}, {"Gamut", "Gamuts"}
    }) {
      Element collection = pair[0].equals("Wheel") ? FixtureProject.child(root, pair[1])
          : FixtureProject.child(FixtureProject.child(root, "PhysicalDescriptions"), pair[1]);
      Set<String> local = new HashSet<>();
      for (Element item : FixtureProject.children(collection, null)) local.add(item.getAttribute("Name"));
      resources.put(pair[0], local);
    }
    NodeList functions = root.getElementsByTagName("ChannelFunction");
    for (int i = 0; i < functions.getLength(); i++) {
      Element function = (Element) functions.item(i);
      for (Map.Entry<String, Set<String>> resource : resources.entrySet()) {
        String value = function.getAttribute(resource.getKey());
        if (!value.isEmpty() && !resource.getValue().contains(value)) {
          throw new IllegalArgumentException("Missing GDTF " + resource.getKey() + " resource: " + value);
        }
      }
    }
    // Address, channel and function-path sets are rebuilt for each mode, so different modes may
    // reuse the same DMX addresses.
    for (Element mode : FixtureProject.children(FixtureProject.required(root, "DMXModes"), "DMXMode")) {
      if (!names.contains(mode.getAttribute("Geometry"))) {
        throw new IllegalArgumentException("Missing GDTF root geometry");
      }
      Set<Integer> addresses = new HashSet<>();
      Set<String> channels = new HashSet<>();
      Set<String> functionPaths = new HashSet<>();
      for (Element channel : FixtureProject.children(FixtureProject.required(mode, "DMXChannels"), "DMXChannel")) {
        if (!names.contains(channel.getAttribute("Geometry"))) {
          throw new IllegalArgumentException("Missing GDTF channel geometry");
        }
        // Built the same way as Target.channel from the converted attribute of the first logical
        // channel, so ModeMaster channel references and relation masters match it.
        String base = channel.getAttribute("Geometry") + "_"
            + FixtureProject.required(channel, "LogicalChannel").getAttribute("Attribute");
        if (!channels.add(base)) throw new IllegalArgumentException("Duplicate GDTF channel identity");
        // Each address must lie in 1..512 and appear only once per mode; an address split across
        // channels or listed twice is rejected.
        if (!channel.getAttribute("Offset").equals("None")) for (String part : channel.getAttribute("Offset").split(",")) {
          int address = Integer.parseInt(part);
          if (address < 1 || address > 512 || !addresses.add(address)) {
            throw new IllegalArgumentException("Invalid GDTF address map");
          }
        }
        for (Element lc : FixtureProject.children(channel, "LogicalChannel")) {
          if (!attributes.contains(lc.getAttribute("Attribute"))) {
            throw new IllegalArgumentException("Missing GDTF attribute");
          }
          for (Element function : FixtureProject.children(lc, "ChannelFunction")) {
            if (!attributes.contains(function.getAttribute("Attribute"))) {
              throw new IllegalArgumentException("Missing GDTF function attribute");
            }
            // These paths use the same "<channel>.<attribute>.<function>" form that convertMode
            // stores in Target.paths.
            functionPaths.add(base + "." + lc.getAttribute("Attribute") + "." + function.getAttribute("Name"));
          }
        }
      }
      for (Element channel : FixtureProject.children(FixtureProject.required(mode, "DMXChannels"), "DMXChannel")) {
        if (!functionPaths.contains(channel.getAttribute("InitialFunction"))) {
          throw new IllegalArgumentException("Broken GDTF InitialFunction");
        }
        NodeList modeFunctions = channel.getElementsByTagName("ChannelFunction");
        for (int i = 0; i < modeFunctions.getLength(); i++) {
          String master = ((Element) modeFunctions.item(i)).getAttribute("ModeMaster");
          // A ModeMaster may name either a function path or a whole channel, matching the two
          // forms resolved in convertMode.
          if (!master.isEmpty() && !functionPaths.contains(master) && !channels.contains(master)) {
            throw new IllegalArgumentException("Broken GDTF ModeMaster");
          }
        }
      }
      // Each relation master must be a channel identity, and each follower must be a function
      // path.
      for (Element relation : FixtureProject.children(FixtureProject.child(mode, "Relations"), "Relation")) {
        if (!channels.contains(relation.getAttribute("Master"))
            || !functionPaths.contains(relation.getAttribute("Follower"))) {
          throw new IllegalArgumentException("Broken GDTF relation");
        }
      }
    }
  }
}
