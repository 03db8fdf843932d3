/*
 * Builds a simplified selection tree from a mode's geometry nodes, folding a child node into its
 * parent unless it must stay selectable on its own. The constructor groups nodes by parent,
 * gathers each node's attributes from its parameters, computes an attribute set for each subtree,
 * builds the Group tree and flattens it into nodes, owners and paths. mode then returns a copy of
 * the mode whose parameters point at the node of the group that owns them.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SelectionStructure {
  /**
   * owners and paths map each geometry id kept in a group to that group's node id and to its
   * dotted selection path.
   */
  final Map<String, String> owners = new HashMap<>(), paths = new HashMap<>();
  final List<JSONObject> nodes = new ArrayList<>();
  private final Map<String, List<JSONObject>> children = new HashMap<>();
  /**
   * own holds the attributes of each node's own parameters; subtree adds those of all its
   * descendants.
   */
  private final Map<String, Set<String>> own = new HashMap<>(), subtree = new HashMap<>();

  SelectionStructure(FixtureProject project, JSONObject mode) throws Exception {
    for (JSONObject node : project.orderedNodes(mode))
      children.computeIfAbsent(node.getString("parent"), ignored -> new ArrayList<>()).add(node);
    for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) {
      Set<String> attributes = own.computeIfAbsent(parameter.getString("node"),
          ignored -> new HashSet<>());
      for (String attribute : BuilderProjection.summary(project, parameter).attributes)
        attribute(attributes, attribute);
    }
    List<JSONObject> roots = children.getOrDefault("", Collections.emptyList());
    // Exactly one node may have an empty parent; none or several throw.
    if (roots.size() != 1) throw new IllegalArgumentException("One geometry root is required");
    collect(roots.get(0));
    flatten(group(roots.get(0)), "", "1");
  }

  private static void attribute(Set<String> output, String attribute) {
    // Empty, NoFeature and Dummy attributes are ignored so they never force a node to stay
    // separate.
    if (!attribute.isEmpty() && !attribute.equals("NoFeature") && !attribute.equals("Dummy"))
      output.add(attribute);
  }

  private Set<String> collect(JSONObject node) throws Exception {
    String id = node.getString("id");
    Set<String> result = new HashSet<>(own.getOrDefault(id, Collections.emptySet()));
    for (JSONObject child : children.getOrDefault(id, Collections.emptyList()))
      result.addAll(collect(child));
    subtree.put(id, result);
    return result;
  }

  /**
   * A child stays its own group when MergeGeometries is "No" (missing counts as "Yes"), when its
   * subtree shares an attribute with this node's own ones, when its attributes also occur below
   * it, or when they occur in a sibling's subtree. Two children that each have ColorRGB_Red stay
   * separate; a single child with only Pan under a Dimmer parent is merged.
   */
  private Group group(JSONObject node) throws Exception {
    String id = node.getString("id");
    Group group = new Group(node);
    group.attributes.addAll(own.getOrDefault(id, Collections.emptySet()));
    List<Group> groups = new ArrayList<>();
    for (JSONObject child : children.getOrDefault(id, Collections.emptyList()))
      groups.add(group(child));
    // Snapshot of this node's own attributes, taken before merged children add theirs.
    Set<String> own = new HashSet<>(group.attributes);
    for (Group child : groups) {
      String childId = child.node.getString("id");
      boolean unique = child.node.getJSONObject("attrs")
          .optString("MergeGeometries", "Yes").equals("No")
          || !Collections.disjoint(own, subtree.get(childId));
      Set<String> descendantAttributes = new HashSet<>();
      for (Group descendant : child.children)
        descendantAttributes.addAll(subtree.get(descendant.node.getString("id")));
      unique = unique || !Collections.disjoint(child.attributes, descendantAttributes);
      for (Group sibling : groups)
        if (child != sibling && !Collections.disjoint(child.attributes,
            subtree.get(sibling.node.getString("id")))) unique = true;
      if (unique || child.node.getJSONObject("attrs")
          .optString("MergeGeometries", "Yes").equals("No")) {
        if (child.node.getJSONObject("attrs").optString("MergeGeometries", "Yes")
            .equals("No") || !subtree.get(childId).isEmpty() || !child.children.isEmpty())
          group.children.add(child);
      } else {
        // A merged child's members, attributes and kept children move up into this group.
        group.members.addAll(child.members);
        group.attributes.addAll(child.attributes);
        group.children.addAll(child.children);
      }
    }
    return group;
  }

  /**
   * Pre-order walk that writes a copy of each group's node with parent, label and path. The root
   * gets path "1", label "Main" and an empty parent, and its kept children get "1.1", "1.2" and so
   * on.
   */
  private void flatten(Group group, String parent, String path) throws Exception {
    String id = group.node.getString("id");
    JSONObject output = new JSONObject(group.node.toString())
        .put("parent", parent).put("label", parent.isEmpty() ? "Main" :
            group.node.getString("label")).put("selection_path", path)
        .put("members", new JSONArray(group.members));
    nodes.add(output);
    for (String member : group.members) {
      owners.put(member, id);
      paths.put(member, path);
    }
    int index = 0;
    for (Group child : group.children) flatten(child, id, path + "." + ++index);
  }

  String path(String parameterId) {
    // Ids that are in no group give "—".
    return paths.getOrDefault(parameterId, "—");
  }

  JSONObject mode(JSONObject mode) throws Exception {
    JSONObject result = new JSONObject().put("nodes", new JSONArray(nodes))
        .put("parameters", new JSONArray());
    for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) {
      JSONObject item = new JSONObject(parameter.toString());
      // Each parameter is moved to the group that absorbed its node.
      item.put("node", owners.get(parameter.getString("node")));
      result.getJSONArray("parameters").put(item);
    }
    return result;
  }

  static final class Group {
    JSONObject node;
    /**
     * LinkedHashSet keeps the group's own node id first, then merged ids in the order they were
     * merged.
     */
    Set<String> members = new LinkedHashSet<>(), attributes = new HashSet<>();
    List<Group> children = new ArrayList<>();
    Group(JSONObject node) throws Exception {
      this.node = node;
      members.add(node.getString("id"));
    }
  }
}
