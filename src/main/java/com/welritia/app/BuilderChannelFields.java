/*
 * A vertical form edits one channel parameter's addressing, resolution, default value, highlight,
 * master and physical range, keeping its state in the shared values object and calling persist
 * after user changes. The constructor fills in missing keys from the existing parameter, or from
 * older keys, then builds the widgets. It clears the loading flag only at the end, so text
 * watchers start writing back only after setup. Previews rebuild the offsets from the live inputs
 * on each edit. apply() checks the inputs, may shift following channels, creates or updates the
 * parameter in the project, and then patches its XML fragment.
 */
package com.welritia.app;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

final class BuilderChannelFields extends LinearLayout {
    /**
     * The existing parameter, read here for its "offsets", "xml" and "id" keys; null while a new
     * parameter is being created, which many branches below test.
     */
    private final JSONObject original;
    private final JSONObject mode;
    /**
     * Shared state store for the form; besides the visible fields it holds flags such as
     * default_changed, highlight_changed and physical_from_changed that decide what apply()
     * writes.
     */
    private final JSONObject values;
    private final Runnable persist;
    /**
     * Byte count of the existing parameter, or 1 for a new one; it caps resolution cycling and
     * picks the read-only message.
     */
    private final int initialByteCount;
    /**
     * True for a new parameter or one whose function has exactly one LogicalChannel; only then is
     * the master choice built and passed to the project.
     */
    private final boolean singleLogical;
    /**
     * False for complex parameters or those with 4 or more bytes; then defaultInput, units,
     * defaultPreview, physicalFrom, physicalTo, invert and physicalFields stay null, and every use
     * of them is guarded by this flag or a null check.
     */
    private final boolean editableDefault;
    /**
     * While true, watch() skips its action and put() skips persist, so setText calls made by code
     * do not count as user edits.
     */
    private boolean loading = true;
    private Button addressing;
    private Button resolution;
    private Button units;
    private Button highlight;
    private Button master;
    private EditText start;
    private EditText custom;
    private EditText defaultInput;
    private EditText physicalFrom;
    private EditText physicalTo;
    private CheckBox invert;
    private CheckBox shiftFollowing;
    private TextView addressPreview;
    private TextView reflowPreview;
    private TextView defaultPreview;
    private LinearLayout consecutive;
    private LinearLayout customBox;
    private LinearLayout reflowBox;
    private LinearLayout physicalFields;

    BuilderChannelFields(Context context, JSONObject original, JSONObject mode, JSONObject values,
            int suggestedStart, Runnable persist) throws Exception {
        super(context);
        setOrientation(VERTICAL);
        // Inputs are marked as suggestions only for new parameters; a stored start still counts as
        // one while suggested_start is set.
        boolean suggestStartAddress = original == null
                && (!values.has("start") || values.optBoolean("suggested_start", false));
        boolean suggestDefaultValue = original == null && !values.has("default_value");
        this.original = original;
        this.mode = mode;
        this.values = values;
        this.persist = persist;
        JSONArray array = original == null ? null : original.getJSONArray("offsets");
        // A new parameter starts as a single byte at suggestedStart.
        int length = original == null ? 1 : array.length();
        int[] offsets = new int[length];
        if (original == null) offsets[0] = suggestedStart;
        else for (int i = 0; i < length; i++) offsets[i] = array.getInt(i);
        initialByteCount = length;

        Element function = original == null ? null
                : FixtureProject.parse(original.getString("xml")).getDocumentElement();
        Element logical = function == null ? null : FixtureProject.required(function, "LogicalChannel");
        singleLogical = function == null || FixtureProject.children(function, "LogicalChannel").size() == 1;
        // The negation binds to complex() alone, so an existing parameter needs both a non-complex
        // layout and at most 3 bytes.
        editableDefault = original == null
                || !FixtureProject.complex(original) && length < 4;
        Element channelFunction = logical == null ? null
                : FixtureProject.required(logical, "ChannelFunction");
        // Addressing keys are set up once, from a legacy "addresses" string if present, otherwise
        // from the current offsets. For example, no offsets give virtual, start "1" and bytes 1,
        // while [5, 6] gives start "5", bytes 2 and custom "5, 6", with physical chosen if
        // sequential() accepts them.
        if (!values.has("addressing")) {
            String legacyAddresses = values.optString("addresses", null);
            int[] legacy = legacyAddresses == null ? offsets : FixtureProject.offsets(legacyAddresses);
            values.put("addressing", legacy.length == 0 ? "virtual"
                    : BuilderChannelValues.sequential(legacy) ? "physical" : "custom");
            values.put("start", legacy.length == 0 ? "1" : String.valueOf(legacy[0]));
            values.put("bytes", Math.max(1, legacy.length));
            List<String> addresses = new ArrayList<>();
            for (int value : legacy) addresses.add(String.valueOf(value));
            values.put("custom_addresses", String.join(", ", addresses));
        }
        // The default is stored in percent. A legacy raw "default" overrides the parameter's own
        // value and is marked as changed, so apply() writes it back.
        if (!values.has("default_units")) {
            values.put("default_units", "percent");
            double defaultRatio = BuilderChannelValues.normalizedDefault(original);
            if (values.has("default")) {
                long raw = BuilderChannelValues.raw(values.getString("default"),
                        false, initialByteCount);
                defaultRatio = (double) raw / FixtureProject.max(initialByteCount);
                values.put("default_changed", true);
            }
            values.put("default_value", BuilderChannelValues.display(defaultRatio * 100));
        }

        // Each click moves to the next of physical, virtual and custom, then refresh() shows the
        // matching address rows.
        addressing = choose(resourceString(R.string.builder_addressing), addressingLabel(), () -> {
            put("addressing", CycleChoice.next(values.optString("addressing"),
                    "physical", "virtual", "custom"));
            refresh();
        });

        consecutive = BuilderFormLayout.row(context, this, resourceString(R.string.builder_start_address));
        start = UiKit.input(context, resourceString(R.string.builder_start_address),
                values.optString("start", "1"));
        consecutive.addView(start, new LayoutParams(0, dp(48), 1));
        BuilderInput.suggestion(start, suggestStartAddress);
        start.setHint("1–512");
        start.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A user edit clears suggested_start so the value is no longer treated as a suggestion;
        // persist runs here even though put already ran it.
        start.addTextChangedListener(watch(() -> {
            start.setError(null);
            put("start", start.getText().toString());
            values.remove("suggested_start");
            persist.run();
            refreshPreview();
        }));
        resolution = UiKit.button(context, bitLabel());
        LayoutParams resolutionSize = new LayoutParams(dp(80), dp(48));
        resolutionSize.leftMargin = dp(8);
        consecutive.addView(resolution, resolutionSize);
        resolution.setContentDescription(resourceString(R.string.builder_resolution));
        resolution.setTooltipText(resourceString(R.string.cycle_hint));
        // Resolution cycles up to 3 bytes, or up to 4 only if the parameter already had 4, then
        // wraps to 1. With bytes 3, a 2-byte original goes to 1 and a 4-byte original goes to 4.
        resolution.setOnClickListener(v -> {
            int byteCount = values.optInt("bytes", 1);
            changeResolution(byteCount < (initialByteCount == 4 ? 4 : 3) ? byteCount + 1 : 1);
        });

        customBox = UiKit.column(context);
        addView(customBox);
        custom = BuilderFormLayout.input(context, customBox, resourceString(R.string.builder_addresses),
                values.optString("custom_addresses", ""));
        custom.setHint("1, 7");
        custom.addTextChangedListener(watch(() -> {
            custom.setError(null);
            put("custom_addresses", custom.getText().toString());
            refreshPreview();
        }));
        addressPreview = UiKit.text(context, "", 12, UiKit.MUTED);
        addView(addressPreview);
        gap(this, 12);
        reflowBox = UiKit.column(context);
        addView(reflowBox);
        shiftFollowing = new CheckBox(context);
        shiftFollowing.setText("Shift following channels");
        shiftFollowing.setContentDescription("Shift following channels");
        shiftFollowing.setTextSize(12);
        shiftFollowing.setTextColor(UiKit.TEXT);
        shiftFollowing.setMinHeight(dp(48));
        shiftFollowing.setChecked(values.optBoolean("shift_following", true));
        reflowBox.addView(shiftFollowing);
        reflowPreview = UiKit.text(context, "", 12, UiKit.MUTED);
        reflowBox.addView(reflowPreview);
        shiftFollowing.setOnCheckedChangeListener((button, checked) -> {
            put("shift_following", checked);
            refreshPreview();
        });
        gap(reflowBox, 8);

        // The editable default row is built only when editableDefault holds; otherwise a read-only
        // note is shown, chosen by whether the original had 4 bytes.
        if (editableDefault) {
        LinearLayout defaultRow = BuilderFormLayout.row(
                context, this, resourceString(R.string.builder_default_value));
        defaultRow.getChildAt(0).getLayoutParams().width = dp(52);
        defaultInput = UiKit.input(context, resourceString(R.string.builder_default_value),
                values.optString("default_value", "0"));
        BuilderInput.suggestion(defaultInput, suggestDefaultValue);
        defaultInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        defaultRow.addView(defaultInput, new LayoutParams(0, dp(48), 1));
        defaultInput.addTextChangedListener(watch(() -> {
            defaultInput.setError(null);
            put("default_value", defaultInput.getText().toString());
            put("default_changed", true);
            refreshPreview();
        }));
        units = UiKit.button(context, unitLabel());
        units.setContentDescription("Default units");
        units.setPadding(dp(4), 0, dp(4), 0);
        LayoutParams unitSize = new LayoutParams(dp(88), dp(48));
        unitSize.leftMargin = dp(8);
        defaultRow.addView(units, unitSize);
        units.setTooltipText(resourceString(R.string.cycle_hint));
        units.setOnClickListener(v -> switchUnits(!isPercent()));
        // A preset is treated as a percent and converted to raw for the current byte count. The
        // field shows the percent or the raw number depending on units. byteCount() can throw on
        // bad addresses, so the error lands on the address field.
        addView(BuilderFormLayout.defaultPresets(context, value -> {
            try {
                long raw = BuilderChannelValues.raw(Integer.toString(value), true, byteCount());
                defaultInput.setText(isPercent() ? Integer.toString(value) : String.valueOf(raw));
            } catch (Exception exception) {
                addressError(exception);
            }
        }));
        gap(this, 8);
        defaultPreview = UiKit.text(context, "", 12, UiKit.MUTED);
        addView(defaultPreview);
        gap(this, 12);
        } else {
            addView(UiKit.text(context, resourceString(
                    initialByteCount == 4 ? R.string.builder_32_readonly : R.string.builder_complex),
                    13, UiKit.MUTED));
            gap(this, 12);
        }

        // The highlight is filled in from the function's hexadecimal Highlight attribute as a
        // share of FFFFFF, rounded to two decimals. "FFFFFF" gives 16777215 / 16777215 = 1.0,
        // which displays as 100%. An empty attribute gives "None".
        if (!values.has("highlight")) {
            String raw = function == null ? "" : function.getAttribute("Highlight");
            String percent = "None";
            if (!raw.isEmpty()) {
                percent = "Custom";
                try {
                    percent = BuilderChannelValues.display(Math.round(
                            Long.parseLong(raw, 16) / 16_777_215.0 * 10_000) / 100.0) + "%";
                } catch (Exception ignored) {
                    // Unparseable highlight colors stay "Custom".
                }
            }
            values.put("highlight", percent);
        }
        LinearLayout choiceRow = UiKit.row(context);
        addView(choiceRow);
        LinearLayout highlightBox = UiKit.column(context);
        LinearLayout masterBox = UiKit.column(context);
        LayoutParams highlightSize = new LayoutParams(0, -2, 1);
        highlightSize.rightMargin = dp(8);
        choiceRow.addView(highlightBox, highlightSize);
        choiceRow.addView(masterBox, new LayoutParams(0, -2, 1));
        // Clicks cycle None, 0% and 100%; highlight_changed makes apply() rewrite the attribute,
        // so an unchanged value read from the XML is left alone.
        highlight = pairChoice(highlightBox, resourceString(R.string.builder_highlight),
                resourceString(R.string.builder_highlight), values.optString("highlight", "None"), () -> {
                    String value = CycleChoice.next(values.optString("highlight", "None"),
                            "None", "0%", "100%");
                    put("highlight", value);
                    put("highlight_changed", true);
                    highlight.setText(value);
                });
        // Master is offered only for a single logical channel; an empty Master attribute is shown
        // as "None".
        if (singleLogical) {
            String nativeMaster = logical == null ? "None" : logical.getAttribute("Master");
            if (nativeMaster.isEmpty()) nativeMaster = "None";
            if (!values.has("master")) values.put("master", nativeMaster);
            master = pairChoice(masterBox, "Master", resourceString(R.string.builder_master), values.getString("master"), () -> {
                String value = CycleChoice.next(values.optString("master", "None"),
                        "None", "Grand", "Group");
                put("master", value);
                master.setText(value);
            });
        }

        if (editableDefault) {
        Button advanced = UiKit.button(context, resourceString(R.string.builder_advanced));
        addView(advanced, new LayoutParams(-1, dp(48)));
        gap(this, 8);
        physicalFields = UiKit.column(context);
        addView(physicalFields);
        // Whether the advanced section is open is kept in values, so it survives a rebuild.
        physicalFields.setVisibility(values.optBoolean("advanced", false) ? VISIBLE : GONE);
        advanced.setOnClickListener(v -> {
            boolean visible = physicalFields.getVisibility() != VISIBLE;
            put("advanced", visible);
            physicalFields.setVisibility(visible ? VISIBLE : GONE);
        });
        String[] byAttribute = BuilderChannelValues.physicalRange(
                values.optString("attribute", "Dimmer"));
        // A physical bound counts as changed when either its key or the older "from"/"to" key is
        // already stored, which stops attributeChanged from overwriting it.
        for (String[] pair : new String[][] {
                {"physical_from", "from"}, {"physical_to", "to"}
        }) {
            if (!values.has(pair[0] + "_changed")) {
                values.put(pair[0] + "_changed", values.has(pair[0]) || values.has(pair[1]));
            }
        }
        // The text comes from the stored key first, then the older key, then the XML attribute,
        // then the range for the chosen attribute.
        physicalFrom = physical(physicalFields, resourceString(R.string.builder_physical_from),
                "physical_from",
                channelFunction == null ? byAttribute[0] : channelFunction.getAttribute("PhysicalFrom"),
                "from", byAttribute[0]);
        physicalTo = physical(physicalFields, resourceString(R.string.builder_physical_to),
                "physical_to", channelFunction == null ? byAttribute[1] : channelFunction.getAttribute("PhysicalTo"),
                "to", byAttribute[1]);
        invert = new CheckBox(context);
        invert.setMinHeight(dp(48));
        invert.setText(resourceString(R.string.builder_invert));
        invert.setTextColor(UiKit.TEXT);
        // When not stored, invert follows DMXInvert being exactly "Yes".
        invert.setChecked(values.optBoolean("invert",
                channelFunction != null && channelFunction.getAttribute("DMXInvert").equals("Yes")));
        physicalFields.addView(invert);
        invert.setOnCheckedChangeListener((button, checked) -> put("invert", checked));
        }
        // Loading ends only after every widget exists; refresh() then fills the previews, and
        // persist saves the keys set up above.
        loading = false;
        refresh();
        persist.run();
    }

    /**
     * Addressing is locked, and resolution stays changeable only when complete is true; both
     * buttons are set in the constructor.
     */
    void protectNativeIdentity(boolean complete) {
        addressing.setEnabled(false);
        resolution.setEnabled(complete);
    }

    private String resourceString(int id) {
        return getContext().getString(id);
    }

    private int dp(int value) {
        return UiKit.dp(getContext(), value);
    }

    private void gap(LinearLayout parent, int height) {
        parent.addView(new View(getContext()), new LayoutParams(1, dp(height)));
    }

    private TextWatcher watch(Runnable action) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                if (!loading) action.run();
            }
            @Override public void afterTextChanged(Editable value) {}
        };
    }

    /**
     * JSON errors are rethrown unchecked so put can be called from listeners and lambdas.
     */
    private void put(String key, Object value) {
        try {
            values.put(key, value);
            if (!loading) persist.run();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private Button choose(String label, String value, Runnable action) {
        LinearLayout row = BuilderFormLayout.row(getContext(), this, label);
        Button button = UiKit.button(getContext(), value);
        button.setContentDescription(label);
        button.setTooltipText(resourceString(R.string.cycle_hint));
        BuilderFormLayout.control(row, button);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private Button pairChoice(LinearLayout parent, String label, String description, String value, Runnable action) {
        LinearLayout row = BuilderFormLayout.row(getContext(), parent, label);
        row.getChildAt(0).getLayoutParams().width = dp(52);
        Button button = UiKit.button(getContext(), value);
        button.setPadding(dp(4), 0, dp(4), 0);
        button.setContentDescription(description);
        button.setTooltipText(resourceString(R.string.cycle_hint));
        BuilderFormLayout.control(row, button);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Any user edit sets key_changed, which stops attributeChanged from replacing the value later.
     */
    private EditText physical(LinearLayout parent, String label, String key, String fallback,
            String legacy, String sample) {
        EditText input = BuilderFormLayout.input(getContext(), parent, label,
                values.optString(key, values.optString(legacy, fallback)));
        BuilderInput.suggestion(input, original == null && !values.has(key));
        input.setHint(sample + " · " + resourceString(R.string.builder_optional));
        input.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.addTextChangedListener(watch(() -> {
            input.setError(null);
            put(key, input.getText().toString());
            put(key + "_changed", true);
        }));
        return input;
    }

    /**
     * Only new parameters with physical fields react. Fields the user has not touched take the
     * attribute's range. Loading is forced on so setText does not set the _changed flags, and the
     * previous value is restored in finally.
     */
    void attributeChanged(String attribute) throws Exception {
        if (original != null || physicalFrom == null) return;
        String[] range = BuilderChannelValues.physicalRange(attribute);
        EditText[] fields = new EditText[] {physicalFrom, physicalTo};
        String[] keys = new String[] {"physical_from", "physical_to"};
        boolean wasLoading = loading;
        loading = true;
        try {
            for (int index = 0; index < fields.length; index++) {
                if (values.optBoolean(keys[index] + "_changed", false)) continue;
                fields[index].setText(range[index]);
                values.put(keys[index], range[index]);
                fields[index].setHint(range[index] + " · " + resourceString(R.string.builder_optional));
                BuilderInput.suggestion(fields[index], true);
            }
        } finally {
            loading = wasLoading;
        }
        persist.run();
    }

    private String addressingLabel() {
        switch (values.optString("addressing")) {
            case "custom": return resourceString(R.string.builder_custom_addresses);
            case "virtual": return resourceString(R.string.builder_virtual);
            default: return resourceString(R.string.builder_physical);
        }
    }

    private String bitLabel() {
        return (values.optInt("bytes", 1) * 8) + " bit";
    }

    private String unitLabel() {
        return resourceString(isPercent() ? R.string.builder_percent : R.string.builder_raw);
    }

    private boolean isPercent() {
        return !values.optString("default_units", "percent").equals("raw");
    }

    /**
     * For physical addressing, the offsets come from the start field and the stored byte count;
     * custom parses the typed list, and virtual has none.
     */
    int[] offsets() throws Exception {
        switch (values.optString("addressing")) {
            case "virtual": return new int[0];
            case "custom": return FixtureProject.offsets(custom.getText().toString());
            default: return BuilderChannelValues.consecutive(start.getText().toString(),
                    values.optInt("bytes", 1));
        }
    }

    /**
     * Taken from offsets(), so virtual addressing gives 0 bytes even though "bytes" remains 1 or
     * more.
     */
    private int byteCount() throws Exception { return offsets().length; }

    private void refresh() {
        addressing.setText(addressingLabel());
        String mode = values.optString("addressing");
        consecutive.setVisibility(mode.equals("physical") ? VISIBLE : GONE);
        customBox.setVisibility(mode.equals("custom") ? VISIBLE : GONE);
        refreshPreview();
    }

    /**
     * Any failure in parsing addresses or the default shows placeholder text instead of stale
     * previews.
     */
    private void refreshPreview() {
        try {
            int[] offsets = offsets();
            StringJoiner addressText = new StringJoiner(", ");
            for (int offset : offsets) addressText.add(String.valueOf(offset));
            addressPreview.setText(offsets.length == 0 ? resourceString(R.string.builder_virtual)
                    : resourceString(R.string.builder_address_preview) + ": " + addressText);
            if (defaultInput != null) {
                // An existing parameter whose default is untouched previews its native default
                // scaled to the current byte count, not the typed text.
                long raw = original != null && !values.optBoolean("default_changed", false)
                        ? nativeDefault(offsets.length)
                        : BuilderChannelValues.raw(defaultInput.getText().toString(),
                        isPercent(), offsets.length);
                // The preview shows the other unit: a percent entry shows raw / max DMX, and a raw
                // entry shows its percent.
                defaultPreview.setText(isPercent()
                        ? raw + " / " + FixtureProject.max(offsets.length) + " DMX"
                        : BuilderChannelValues.display((double) raw / FixtureProject.max(offsets.length) * 100) + "%");
            }
            refreshReflow(offsets);
        } catch (Exception ignored) {
            if (defaultPreview != null) defaultPreview.setText("—");
            addressPreview.setText(R.string.builder_address_preview);
        }
    }

    private void refreshReflow(int[] offsets) throws Exception {
        if (reflowBox == null) return;
        // The reflow option appears only when the original and the new layout both have addresses
        // but a different byte count, for example going from 1 to 2 bytes; virtual on either side
        // hides it.
        boolean visible = original != null && original.getJSONArray("offsets").length() > 0
                && offsets.length > 0
                && original.getJSONArray("offsets").length() != offsets.length;
        reflowBox.setVisibility(visible ? VISIBLE : GONE);
        if (!visible) return;
        // If ChannelAddressing.resized() rejects the change, the checkbox is disabled and a note
        // says the following addresses stay put.
        boolean resized = ChannelAddressing.resized(original, offsets);
        shiftFollowing.setEnabled(resized);
        if (!resized) {
            reflowPreview.setText("Start address changed or custom byte layout · following addresses stay unchanged");
            return;
        }
        if (!shiftFollowing.isChecked()) {
            reflowPreview.setText("Following addresses stay unchanged");
            return;
        }
        try {
            // Errors from building the plan are shown in the preview rather than thrown.
            reflowPreview.setText(ChannelAddressing.plan(
                    mode, original.getString("id"), offsets).summary());
        } catch (Exception exception) {
            reflowPreview.setText(exception.getMessage());
        }
    }

    /**
     * Reads the original XML again and uses Default, then DMXFrom, and finally 0 when both are
     * empty.
     */
    private long nativeDefault(int byteCount) throws Exception {
        Element function = FixtureProject.required(FixtureProject.required(
                FixtureProject.parse(original.getString("xml")).getDocumentElement(),
                "LogicalChannel"), "ChannelFunction");
        String value = function.getAttribute("Default");
        if (value.isEmpty()) value = function.getAttribute("DMXFrom");
        return value.isEmpty() ? 0 : FixtureProject.nativeValue(value, byteCount);
    }

    /**
     * Only a raw default is rescaled, keeping its share of the range: the top value at the old
     * size maps to the top at the new size. A percent stays as typed. An untouched native default
     * is recomputed from the XML instead.
     */
    private void changeResolution(int bytes) {
        int previous = values.optInt("bytes", 1);
        try {
            String adaptedDefault = null;
            if (defaultInput != null && !isPercent()) {
                long raw = BuilderChannelValues.raw(defaultInput.getText().toString(),
                        false, previous);
                long next = original != null && !values.optBoolean("default_changed", false)
                        ? nativeDefault(bytes)
                        : Math.round((double) raw / FixtureProject.max(previous) * FixtureProject.max(bytes));
                adaptedDefault = String.valueOf(next);
            }
            // Loading hides the setText from the watcher, so a resize does not set
            // default_changed; persist then runs once at the end.
            loading = true;
            put("bytes", bytes);
            if (adaptedDefault != null) {
                put("default_value", adaptedDefault);
                defaultInput.setText(adaptedDefault);
            }
            resolution.setText(bitLabel());
        } catch (Exception exception) {
            // On failure the byte count and label stay as they were, because the exception happens
            // before put.
            if (defaultInput != null) defaultInput.setError(exception.getMessage());
            return;
        } finally {
            loading = false;
        }
        persist.run();
        refreshPreview();
    }

    /**
     * Errors are shown on the custom list or on the start field, depending on the addressing mode.
     */
    private void addressError(Exception exception) {
        EditText field = values.optString("addressing").equals("custom") ? custom : start;
        field.setError(exception.getMessage());
        field.requestFocus();
    }

    /**
     * The ratio is the current value over 100 or over the raw maximum, then scaled to the target
     * unit. For example, 50 percent becomes round(0.5 × max) raw. The raw() call rejects
     * out-of-range input before anything is stored.
     */
    private void switchUnits(boolean toPercent) {
        if (toPercent == isPercent()) return;
        try {
            int byteCount = byteCount();
            double ratio = BuilderChannelValues.decimal(defaultInput.getText().toString(),
                    "default") / (isPercent() ? 100 : FixtureProject.max(byteCount));
            // Validates the current value before converting it.
            BuilderChannelValues.raw(defaultInput.getText().toString(),
                    isPercent(), byteCount);
            loading = true;
            put("default_units", toPercent ? "percent" : "raw");
            String converted = toPercent
                    ? BuilderChannelValues.display(ratio * 100)
                    : String.valueOf(Math.round(ratio * FixtureProject.max(byteCount)));
            put("default_value", converted);
            defaultInput.setText(converted);
            units.setText(unitLabel());
            loading = false;
            persist.run();
            refreshPreview();
        } catch (Exception exception) {
            // Clears loading on failure so later edits still reach the watchers; the unit and
            // value keys may already be updated when a later step throws.
            loading = false;
            defaultInput.setError(exception.getMessage());
        }
    }

    /**
     * Order: addresses, then the default, then the physical bounds are checked, and the first
     * failure is shown on its field and rethrown before the project changes. Following channels
     * are reflowed in mode before the parameter is added or updated.
     */
    JSONObject apply(FixtureProject project, JSONObject mode, String parameterId,
            String attribute, String function) throws Exception {
        int[] offsets;
        try {
            offsets = offsets();
            // Custom addressing with an empty list is rejected, so a virtual parameter must be
            // chosen on purpose.
            if (values.optString("addressing").equals("custom") && offsets.length == 0) {
                throw new IllegalArgumentException("Enter custom byte addresses, or choose Virtual");
            }
        } catch (Exception exception) {
            addressError(exception);
            throw exception;
        }
        Long raw = null;
        // The raw default is computed only for new parameters or edited defaults; otherwise it
        // stays null and is passed as null to updateParameter, or as 0 to addParameter.
        if (editableDefault && (original == null
                || values.optBoolean("default_changed", false))) {
            try {
                raw = BuilderChannelValues.raw(
                        defaultInput.getText().toString(), isPercent(), offsets.length);
            } catch (Exception exception) {
                defaultInput.setError(exception.getMessage());
                defaultInput.requestFocus();
                throw exception;
            }
        }
        if (editableDefault) {
            validatePhysical(physicalFrom, resourceString(R.string.builder_physical_from));
            validatePhysical(physicalTo, resourceString(R.string.builder_physical_to));
        }
        // A missing shift_following key counts as true, matching the checkbox's initial state.
        if (original != null && values.optBoolean("shift_following", true)
                && ChannelAddressing.resized(original, offsets)) {
            ChannelAddressing.plan(mode, parameterId, offsets).apply(mode);
        }
        // Master is null for multiple logical channels; a new parameter then gets "None".
        String master = singleLogical
                ? values.optString("master", "None") : null;
        JSONObject parameter = original == null
                ? project.addParameter(mode, attribute, function, offsets,
                raw == null ? 0 : raw, master == null ? "None" : master)
                : FixtureProject.find(mode.getJSONArray("parameters"), parameterId);
        if (original != null) {
            project.updateParameter(mode, parameter, attribute, offsets, raw, master);
        }
        if (editableDefault) {
            Element parameterFragment = FixtureProject.parse(parameter.getString("xml"))
                    .getDocumentElement();
            Element channelFunction = FixtureProject.required(
                    FixtureProject.required(parameterFragment, "LogicalChannel"), "ChannelFunction");
            updatePhysical(channelFunction, "PhysicalFrom", physicalFrom);
            updatePhysical(channelFunction, "PhysicalTo", physicalTo);
            // DMXInvert is rewritten only when it differs from the checkbox, and unchecking
            // removes the attribute instead of writing "No".
            if (channelFunction.getAttribute("DMXInvert").equals("Yes") != invert.isChecked()) {
                channelFunction.removeAttribute("DMXInvert");
                if (invert.isChecked()) channelFunction.setAttribute("DMXInvert", "Yes");
            }
            parameter.put("xml", FixtureProject.xml(parameterFragment));
        }
        // Only an explicit highlight change is written: None removes the attribute, 0% writes
        // "000000", and any other value writes "FFFFFF".
        if (values.optBoolean("highlight_changed", false)) {
            Element parameterFragment = FixtureProject.parse(parameter.getString("xml"))
                    .getDocumentElement();
            String percent = values.optString("highlight", "None");
            if (percent.equals("None")) parameterFragment.removeAttribute("Highlight");
            else parameterFragment.setAttribute("Highlight",
                    percent.equals("0%") ? "000000" : "FFFFFF");
            parameter.put("xml", FixtureProject.xml(parameterFragment));
        }
        return parameter;
    }


    /**
     * On error the advanced section is opened so the marked field can be seen.
     */
    private void validatePhysical(EditText input, String label) throws Exception {
        try {
            BuilderChannelValues.optionalPhysical(input.getText().toString(), label);
        } catch (Exception exception) {
            input.setError(exception.getMessage());
            physicalFields.setVisibility(VISIBLE);
            throw exception;
        }
    }

    /**
     * A value equal to the current attribute leaves the XML as it is, and an empty value removes
     * the attribute. Commas become dots, so "1,5" is stored as "1.5".
     */
    private void updatePhysical(Element function, String attribute, EditText input) {
        String value = input.getText().toString().trim();
        if (value.equals(function.getAttribute(attribute))) return;
        if (value.isEmpty()) function.removeAttribute(attribute);
        else function.setAttribute(attribute, value.replace(',', '.'));
    }
}
