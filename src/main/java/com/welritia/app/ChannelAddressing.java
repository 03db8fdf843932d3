/*
 * Plans an automatic DMX address shift after one parameter's consecutive byte run grows or shrinks
 * at the same start address. plan reads the mode's parameters and moves every parameter lying
 * wholly after the edited run's old end by the size change. It rejects splits, addresses outside
 * 1–512 and overlaps, and records the new offsets in a Plan without touching the mode. apply then
 * writes them into the mode and marks it dirty.
 */
package com.welritia.app;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChannelAddressing {
    static final class Plan {
        /**
         * Insertion-ordered, so offsets follow the order of the mode's parameters.
         */
        final Map<String, JSONArray> offsets = new LinkedHashMap<>();
        /**
         * Bytes gained or lost by the edited parameter. before and after are the highest byte
         * address before and after the shift, and channels and slots count the shifted parameters
         * and their bytes.
         */
        int delta;
        int before;
        int after;
        int channels;
        int slots;

        String summary() {
            // Growing a run from 2 to 3 bytes with one parameter after it, where the highest
            // address moves from 10 to 11, gives "+1 DMX · 1 following channels · footprint 10 →
            // 11".
            return (delta > 0 ? "+" : "") + delta + " DMX · " + channels +
                    " following channels · footprint " + before + " → " + after;
        }

        /**
         * Each array is copied through toString, so the mode never shares an array with the plan.
         */
        void apply(JSONObject mode) throws Exception {
            for (Map.Entry<String, JSONArray> item : offsets.entrySet()) {
                JSONObject parameter = FixtureProject.find(mode.getJSONArray("parameters"), item.getKey());
                parameter.put("offsets", new JSONArray(item.getValue().toString()));
            }
            FixtureProject.dirty(mode);
        }
    }

    /**
     * Accepts only a real resize: both runs non-empty, different lengths, the same first address,
     * and both sequential by BuilderChannelValues. A null parameter returns false.
     */
    static boolean resized(JSONObject original, int[] offsets) throws Exception {
        if (original == null) return false;
        JSONArray saved = original.getJSONArray("offsets");
        if (saved.length() == 0 || offsets.length == 0 || saved.length() == offsets.length) return false;
        if (saved.getInt(0) != offsets[0]) return false;
        int[] savedOffsets = new int[saved.length()];
        for (int i = 0; i < savedOffsets.length; i++) savedOffsets[i] = saved.getInt(i);
        return BuilderChannelValues.sequential(savedOffsets) && BuilderChannelValues.sequential(offsets);
    }

    static Plan plan(JSONObject mode, String editedId, int[] editedOffsets) throws Exception {
        JSONObject edited = FixtureProject.find(mode.getJSONArray("parameters"), editedId);
        // An unknown editedId makes find's result fail resized and lands here.
        if (!resized(edited, editedOffsets))
            throw new IllegalArgumentException("Automatic shifting requires consecutive bytes and an unchanged start address");
        FixtureProject.checkOffsets(editedOffsets);
        JSONArray old = edited.getJSONArray("offsets");
        // Since the old run is sequential, its last element is its highest address and the
        // boundary for shifting.
        int oldEnd = old.getInt(old.length() - 1);
        Plan plan = new Plan();
        // Saved [5,6] resized to [5,6,7] gives delta +1 and oldEnd 6. A parameter at [7] moves to
        // [8], and one at [3] stays.
        plan.delta = editedOffsets.length - old.length();
        Map<Integer, String> occupied = new HashMap<>();
        for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) {
            JSONArray current = parameter.getJSONArray("offsets");
            boolean left = false;
            boolean right = false;
            for (int i = 0; i < current.length(); i++) {
                int value = current.getInt(i);
                plan.before = Math.max(plan.before, value);
                left |= value <= oldEnd;
                right |= value > oldEnd;
            }
            boolean isEdited = parameter.getString("id").equals(editedId);
            // A parameter with bytes both at or before and after oldEnd cannot be moved as a
            // whole. For example, [4,9] with oldEnd 6 is rejected.
            if (!isEdited && left && right)
                throw new IllegalArgumentException(parameter.getString("attribute") +
                        " has byte addresses on both sides of this channel. Use manual addressing to keep that layout explicit.");
            JSONArray next = isEdited ? FixtureProject.array(editedOffsets) : new JSONArray();
            if (!isEdited) {
                for (int i = 0; i < current.length(); i++)
                    next.put(current.getInt(i) + (right ? plan.delta : 0));
            }
            if (!isEdited && right) {
                plan.channels++;
                plan.slots += current.length();
            }
            // Every final address, including the edited parameter's own, is range-checked and
            // claimed in occupied. A second parameter landing on the same address aborts the whole
            // plan.
            for (int i = 0; i < next.length(); i++) {
                int address = next.getInt(i);
                if (address < 1 || address > 512) throw new IllegalArgumentException("Shift would exceed DMX address 512");
                String previous = occupied.put(address, parameter.getString("id"));
                if (previous != null) throw new IllegalArgumentException("Shift would overlap DMX address " + address);
                plan.after = Math.max(plan.after, address);
            }
            plan.offsets.put(parameter.getString("id"), next);
        }
        return plan;
    }
}
