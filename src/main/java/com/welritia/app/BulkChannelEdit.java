/*
 * Applies one bulk edit request to the selected channel objects in the project data: shifting
 * their DMX offsets, moving them to another owner node, setting a default value, or setting a
 * highlight preset. The request is checked before the loop, then each channel's offsets, node and
 * stored XML are rewritten in place while a one-entry preview per channel is collected. Afterwards
 * the data is marked dirty and the model's first error, if any, is thrown. Because channels change
 * as the loop goes, an exception on a later channel comes after earlier channels were already
 * rewritten.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class BulkChannelEdit {
    /**
     * Joins the integer offsets with commas, so [1, 2] becomes "1, 2".
     */
    static String addresses(JSONArray o) throws Exception {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < o.length(); i++) values.add(String.valueOf(o.getInt(i)));
        return String.join(", ", values);
    }

    static List<String> apply(FixtureProject model, JSONObject data,
            List<String> paths, JSONObject request) throws Exception {
        if (paths.isEmpty()) throw new IllegalArgumentException("Select channels first");
        // Each path must appear once; a repeated path would be shifted and edited twice.
        if (new HashSet<>(paths).size() != paths.size())
            throw new IllegalArgumentException("Duplicate channel selection");
        int shift = request.optInt("shift", 0);
        String owner = request.optString("owner");
        // The owner path is looked up among the nodes before any channel is touched.
        if (!owner.isEmpty()) FixtureProject.find(data.getJSONArray("nodes"), owner);
        String value = request.optString("default", "Keep");
        String highlight = request.optString("highlight", "Keep");
        // With a zero shift, no owner and both values left at "Keep", there is nothing to apply,
        // so the request is refused.
        if (shift == 0 && owner.isEmpty() && value.equals("Keep") && highlight.equals("Keep"))
            throw new IllegalArgumentException("Choose at least one change before previewing");
        List<String> preview = new ArrayList<>();
        for (String path : paths) {
            JSONObject channel = FixtureProject.find(data.getJSONArray("parameters"), path);
            JSONArray old = channel.getJSONArray("offsets");
            JSONArray offsets = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                // The long sum keeps a large shift from wrapping around; offsets [510, 511] with
                // shift +2 give 512 and 513, and 513 fails the range check.
                long address = (long) old.getInt(i) + shift;
                if (address < 1 || address > 512)
                    throw new IllegalArgumentException("Shift exceeds DMX addresses 1–512");
                offsets.put(address);
            }
            // The old owner's path is read before the node field is overwritten below, so the
            // preview can show both.
            String oldOwner = model.path(data, channel.getString("node"));
            String ownerPath = owner.isEmpty() ? channel.getString("node") : owner;
            org.w3c.dom.Document document = FixtureProject.parse(channel.getString("xml"));
            org.w3c.dom.Element xml = document.getDocumentElement();
            if (!value.equals("Keep")) {
                if (FixtureProject.complex(channel))
                    throw new IllegalArgumentException(channel.getString("attribute")
                            + ": edit multi-function defaults in Encoder functions");
                // The raw value and its hex form are both sized by the channel's offset count, so
                // a two-offset channel gets a two-byte default.
                long raw = BuilderChannelValues.raw(value, true, old.length());
                org.w3c.dom.Element function = FixtureProject.required(
                        FixtureProject.required(xml, "LogicalChannel"), "ChannelFunction");
                function.setAttribute("Default", FixtureProject.hex(raw, old.length()));
            }
            if (!highlight.equals("Keep")) {
                if (highlight.equals("None")) xml.removeAttribute("Highlight");
                else {
                    String color;
                    // Only the "0" and "100" presets are accepted, writing black or white.
                    if (highlight.equals("0")) color = "000000";
                    else if (highlight.equals("100")) color = "FFFFFF";
                    else throw new IllegalArgumentException("Invalid highlight preset");
                    xml.setAttribute("Highlight", color);
                }
            }
            // The edited XML element is serialized back into the channel's "xml" string along with
            // the new node and offsets.
            channel.put("node", ownerPath).put("offsets", offsets)
                    .put("xml", FixtureProject.xml(xml));
            List<String> changes = new ArrayList<>();
            // On a channel with no offsets, a shift is reported as "Virtual: no DMX address"
            // instead of an address change.
            if (shift != 0) changes.add(old.length() == 0 ? "Virtual: no DMX address"
                    : "DMX " + addresses(old) + " → " + addresses(offsets));
            if (!owner.isEmpty())
                changes.add("Owner " + oldOwner + " → " + model.path(data, ownerPath));
            if (!value.equals("Keep")) changes.add("Default " + value + "%");
            if (!highlight.equals("Keep"))
                changes.add("Highlight " + highlight + (highlight.equals("None") ? "" : "%"));
            preview.add(channel.getString("attribute") + "\n" + String.join(" · ", changes));
        }
        // Dirty is set before validation, so the model checks the edited data; only the first
        // error is reported.
        FixtureProject.dirty(data);
        List<String> checks = model.errors();
        if (!checks.isEmpty()) throw new IllegalArgumentException(checks.get(0));
        return preview;
    }
}
