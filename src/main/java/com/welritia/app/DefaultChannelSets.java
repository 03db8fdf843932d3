/*
 * Adds default ChannelSet elements to a fixture channel element for Pan, Tilt and
 * ColorRGB_/ColorAdd_ presets, only when the channel is 1 to 3 wide and has no sets yet. Rotation
 * channels use the "Min / Center / Max" template and colour channels "Min / Max", built over 0 to
 * FixtureProject.max(width).
 */
package com.welritia.app;

import org.json.JSONObject;
import org.w3c.dom.Element;

final class DefaultChannelSets {
    private DefaultChannelSets() {
    }

    static void append(Element channel, String preset, int width) throws Exception {
        if (width < 1 || width > 3 || !FixtureProject.children(channel, "ChannelSet").isEmpty())
            return;
        boolean rotation = preset.equals("Pan") || preset.equals("Tilt");
        if (!rotation && !preset.startsWith("ColorRGB_") && !preset.startsWith("ColorAdd_"))
            return;
        for (JSONObject item : FixtureProject.objects(RangeTemplates.values(
                rotation ? "Min / Center / Max" : "Min / Max", 0L, FixtureProject.max(width), 0))) {
            Element set = channel.getOwnerDocument().createElement("ChannelSet");
            set.setAttribute("Name", item.getString("name"));
            // Each set's start value is formatted for the channel's width by
            // ChannelRanges.boundary.
            set.setAttribute("DMXFrom", ChannelRanges.boundary(item.getLong("from"), width));
            channel.appendChild(set);
        }
    }
}
