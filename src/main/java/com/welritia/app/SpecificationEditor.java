/*
 * Shows a dialog that adds or edits one specification row: a name field with suggestion chips, a
 * value field and a unit button. Each edit is written as a JSON draft to shared preferences under
 * a key for the parent type and row, so reopening the dialog restores unsaved input; the draft is
 * removed on Cancel and after a successful save. Unit changes go through SpecUnits.convert, so
 * switching between compatible units rewrites the numbers. A second, searchable dialog built by
 * showUnitPicker offers every unit. The stored value is the trimmed value text joined with the
 * chosen unit.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

final class SpecificationEditor {
    /**
     * Builds and opens the editor for one row. A null spec means a new row under parentType;
     * otherwise spec's id is passed to the store. afterSave runs only after a successful save.
     */
    static void show(
        Activity activity,
        FixtureDetailsStore detailsStore,
        String parentType,
        LibraryDb.FixtureSpec spec,
        Runnable afterSave
    ) {
        try {
            // One draft key per parent type and row; all unsaved new rows of one type share the
            // "new" key.
            String draftOwner = parentType + ":" + (spec == null ? "new" : spec.id);
            SharedPreferences draftPreferences = activity.getSharedPreferences(
                "specification_row_drafts_v1",
                Context.MODE_PRIVATE
            );
            // A missing draft reads as an empty object; a malformed stored draft makes the
            // constructor throw, and the outer catch reports it as a toast.
            JSONObject draft = new JSONObject(draftPreferences.getString(draftOwner, "{}"));
            String originalName = spec == null ? "" : spec.name;
            // The stored value is split so the field shows only the number text and the unit goes
            // on the button.
            SpecUnits.Value existing = SpecUnits.split(originalName, spec == null ? "" : spec.value);
            // One-slot holders let the lambdas below share and change the unit and the chosen
            // flag. A new row starts from the name's metric unit, which is "" (none) for the empty
            // name; an edited row keeps its stored unit; a draft overrides both.
            String[] selectedUnit = {
                draft.optString("unit", spec == null ? SpecUnits.metric(originalName) : existing.unit)
            };
            // Set once the user picks a unit; after that, name changes no longer replace the unit
            // automatically.
            boolean[] unitChosen = {draft.optBoolean("unit_chosen", false)};
            LinearLayout layout = UiKit.column(activity);
            EditText nameEdit = UiKit.labeled(
                activity,
                layout,
                "Specification",
                draft.optString("name", originalName)
            );
            nameEdit.setHint("Search or type a name");
            nameEdit.setSelectAllOnFocus(true);
            ChipCloud chips = new ChipCloud(activity);
            layout.addView(chips, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            EditText valueEdit = UiKit.labeled(
                activity, layout, "Value",
                draft.optString("value", existing.value));
            valueEdit.setHint("Enter value");
            Button unitButton = UiKit.button(activity,
                "Unit: " + (selectedUnit[0].isEmpty() ? "none" : selectedUnit[0]));
            unitButton.setContentDescription("Unit");
            LinearLayout unitRow = UiKit.row(activity);
            layout.addView(unitRow);
            unitRow.addView(unitButton, new LinearLayout.LayoutParams(
                0,
                UiKit.dp(activity, 48),
                1));
            Button moreUnits = UiKit.icon(
                activity,
                R.drawable.ic_more,
                "Choose unit");
            LinearLayout.LayoutParams moreLayout = new LinearLayout.LayoutParams(
                UiKit.dp(activity, 48),
                UiKit.dp(activity, 48));
            moreLayout.leftMargin = UiKit.dp(activity, 8);
            unitRow.addView(moreUnits, moreLayout);
            TextView helper = UiKit.text(
                activity,
                "Metric defaults. Tap to cycle suggested units; use ⋮ for all units or None. Compatible units are converted; other changes keep the value.",
                12,
                UiKit.MUTED);
            helper.setPadding(0, UiKit.dp(activity, 8), 0, UiKit.dp(activity, 12));
            layout.addView(helper);
            // Writes the whole form as one JSON string, and commit writes it synchronously. A
            // failed write is caught here and not reported.
            Runnable saveDraft = () -> {
                try {
                    draftPreferences.edit().putString(draftOwner, new JSONObject()
                        .put("name", nameEdit.getText().toString())
                        .put("value", valueEdit.getText().toString())
                        .put("unit", selectedUnit[0])
                        .put("unit_chosen", unitChosen[0]).toString()).commit();
                } catch (Exception ignored) {
                }
            };
            Runnable[] refreshHolder = {null};
            // Rebuilds the suggestion chips from NAMES for the current name text.
            refreshHolder[0] = () -> {
                chips.removeAllViews();
                String typed = nameEdit.getText().toString();
                int shown = 0;
                for (String suggestion : SpecUnits.NAMES) {
                    // An exact case-insensitive match is hidden. When text has been typed, only
                    // names that pass CatalogSearch.containsTerms are kept; empty text lets every
                    // name through.
                    if (typed.equalsIgnoreCase(suggestion)
                        || !typed.isEmpty() && !CatalogSearch.containsTerms(typed, suggestion)) {
                        continue;
                    }
                    // shown is tested before it is incremented, so chips are added for counts 0 to
                    // 5 and the loop stops at the seventh candidate, giving at most six chips.
                    if (shown++ >= 6) break;
                    Button chip = UiKit.button(activity, suggestion);
                    chips.addView(chip, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                    chip.setOnClickListener(unused -> {
                        // setText fires the name watcher, which updates the kind, rebuilds the
                        // chips and saves the draft before the lines below run.
                        nameEdit.setText(suggestion);
                        // Only new rows whose unit the user has not picked follow the default unit
                        // of the chosen name; edited rows keep their unit.
                        if (spec == null && !unitChosen[0]) {
                            selectedUnit[0] = SpecUnits.metric(suggestion);
                            unitButton.setText("Unit: " + (selectedUnit[0].isEmpty() ? "none" : selectedUnit[0]));
                        }
                        saveDraft.run();
                        valueEdit.requestFocus();
                    });
                }
            };
            // Kind of the name at the last check. The unit is reset only when the kind changes, so
            // typing "Wid" and then "Width" switches the unit once, from "" to "mm", and later
            // keystrokes within length leave it alone.
            String[] lastKind = {SpecUnits.kind(nameEdit.getText().toString())};
            nameEdit.addTextChangedListener(watch(() -> {
                String newKind = SpecUnits.kind(nameEdit.getText().toString());
                if (!newKind.equals(lastKind[0])) {
                    lastKind[0] = newKind;
                    if (spec == null && !unitChosen[0]) {
                        selectedUnit[0] = SpecUnits.metric(nameEdit.getText().toString());
                        unitButton.setText("Unit: " + (selectedUnit[0].isEmpty() ? "none" : selectedUnit[0]));
                    }
                }
                // The chips and the draft follow every keystroke.
                refreshHolder[0].run();
                saveDraft.run();
            }));
            valueEdit.addTextChangedListener(watch(saveDraft));
            // Initial chip fill for the starting name.
            refreshHolder[0].run();
            // Switches to target and converts the value text first. If convert throws, for
            // non-numeric text between compatible units, the error shows on the value field and
            // the unit and flag stay unchanged.
            Consumer<String> changeUnit = target -> {
                try {
                    String converted = SpecUnits.convert(
                        valueEdit.getText().toString(),
                        selectedUnit[0],
                        target);
                    // setText triggers the value watcher, which saves the draft while the old unit
                    // is still set; the saveDraft call after the unit update records the new one.
                    valueEdit.setText(converted);
                    selectedUnit[0] = target;
                    unitChosen[0] = true;
                    unitButton.setText("Unit: " + (target.isEmpty() ? "none" : target));
                    saveDraft.run();
                } catch (Exception exception) {
                    valueEdit.setError(exception.getMessage());
                }
            };
            // Opens the full unit list; the picked unit goes through changeUnit, so it is
            // converted as well.
            Runnable chooseFromAll = () -> showUnitPicker(
                activity,
                nameEdit.getText().toString(),
                changeUnit::accept);
            moreUnits.setOnClickListener(unused -> chooseFromAll.run());
            unitButton.setOnClickListener(unused -> {
                // Names with no family, or with a unitless index, have nothing to cycle, so the
                // full list opens instead.
                String currentKind = SpecUnits.kind(nameEdit.getText().toString());
                if (currentKind.equals("none") || currentKind.equals("index")) {
                    chooseFromAll.run();
                    return;
                }
                // Cycling skips the empty unit; None is reached by a long press or through the
                // full list.
                List<String> cycleUnits = new ArrayList<>();
                for (String cycleUnit : SpecUnits.units(nameEdit.getText().toString())) {
                    if (!cycleUnit.isEmpty()) cycleUnits.add(cycleUnit);
                }
                if (cycleUnits.isEmpty()) {
                    chooseFromAll.run();
                    return;
                }
                // CycleChoice.next gets the current unit and the suggested list, which for a
                // length name is mm, cm, m, in, ft.
                changeUnit.accept(CycleChoice.next(
                    selectedUnit[0],
                    cycleUnits.toArray(new String[0])));
            });
            unitButton.setTooltipText("Tap to cycle; ⋮ chooses any unit or None");
            unitButton.setOnLongClickListener(unused -> {
                // Clearing the unit keeps the value text, because convert returns it unchanged
                // when the target is empty; returning true consumes the long press.
                changeUnit.accept("");
                return true;
            });
            Button save = UiKit.button(activity, "Save data");
            layout.addView(save);
            Button cancel = UiKit.button(activity, "Cancel");
            layout.addView(cancel);
            Dialog dialog = UiKit.dialog(
                activity,
                spec == null ? "Add specification" : "Edit specification",
                layout);
            // Touches outside the dialog do not close it; Cancel and Save are the exits offered
            // here.
            dialog.setCanceledOnTouchOutside(false);
            cancel.setOnClickListener(unused -> {
                // Cancel discards the draft, so the next open starts from the stored row.
                draftPreferences.edit().remove(draftOwner).commit();
                dialog.dismiss();
            });
            save.setOnClickListener(unused -> {
                try {
                    // Blank values are refused before anything is stored.
                    if (valueEdit.getText().toString().trim().isEmpty()) {
                        throw new IllegalArgumentException("Enter a value");
                    }
                    // A new row is sent with id -1, and the value is stored with its unit joined
                    // on: "12" with "kg" becomes "12 kg".
                    detailsStore.saveSpecification(
                        parentType,
                        spec == null ? -1 : spec.id,
                        nameEdit.getText().toString(),
                        SpecUnits.join(valueEdit.getText().toString(), selectedUnit[0]));
                    // The draft is removed only after the store call succeeds, so a failed save
                    // keeps the typed input.
                    draftPreferences.edit().remove(draftOwner).commit();
                    dialog.dismiss();
                    afterSave.run();
                } catch (Exception exception) {
                    // Validation and store errors appear on the value field, and the dialog stays
                    // open.
                    valueEdit.setError(exception.getMessage());
                }
            });
        } catch (Exception exception) {
            // Any failure while the dialog is being built, such as a malformed draft, is shown as
            // a toast.
            Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a searchable list of units and hands the picked symbol to choose.
     */
    private static void showUnitPicker(
        Activity activity,
        String name,
        Consumer<String> choose
    ) {
        LinearLayout layout = UiKit.column(activity);
        EditText search = UiKit.labeled(activity, layout, "Search units", "");
        LinearLayout options = UiKit.column(activity);
        layout.addView(options);
        // The option listeners need the dialog, which is created only after populate is defined;
        // it is assigned before populate first runs.
        final Dialog[] dialogHolder = {null};
        Runnable populate = () -> {
            options.removeAllViews();
            // Keeps insertion order and drops duplicates: None first, then the name's suggested
            // units, then the rest of ALL_UNITS.
            LinkedHashSet<String> units = new LinkedHashSet<>();
            units.add("");
            units.addAll(Arrays.asList(SpecUnits.units(name)));
            units.addAll(Arrays.asList(SpecUnits.ALL_UNITS));
            for (String unit : units) {
                String display = unitLabel(unit);
                // None bypasses the filter; every other option is kept only if the search text
                // matches its full label, symbol and name, through CatalogSearch.containsTerms.
                if (!unit.isEmpty() && !CatalogSearch.containsTerms(search.getText().toString(), display)) continue;
                Button option = UiKit.button(activity, display);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, UiKit.dp(activity, 8));
                options.addView(option, params);
                option.setOnClickListener(ignored -> {
                    // The choice is handed on before this dialog closes.
                    choose.accept(unit);
                    dialogHolder[0].dismiss();
                });
            }
        };
        // Each edit to the search box rebuilds the option list.
        search.addTextChangedListener(watch(populate));
        dialogHolder[0] = UiKit.dialog(activity, "Choose unit", layout);
        populate.run();
    }

    /**
     * Display label in the form "symbol · name": "" shows as None, and symbols with no entry here,
     * such as "pcs", show as they are.
     */
    private static String unitLabel(String unit) {
        switch (unit) {
            case "":
                return "None";
            case "°":
                return "° · Degrees";
            case "K":
                return "K · Kelvin";
            case "°C":
                return "°C · Celsius";
            case "°F":
                return "°F · Fahrenheit";
            case "mm":
                return "mm · Millimetres";
            case "cm":
                return "cm · Centimetres";
            case "m":
                return "m · Metres";
            case "in":
                return "in · Inches";
            case "ft":
                return "ft · Feet";
            case "kg":
                return "kg · Kilograms";
            case "lb":
                return "lb · Pounds";
            case "g":
                return "g · Grams";
            case "W":
                return "W · Watts";
            case "kW":
                return "kW · Kilowatts";
            case "V":
                return "V · Volts";
            case "A":
                return "A · Amperes";
            case "mA":
                return "mA · Milliamperes";
            case "Hz":
                return "Hz · Hertz";
            case "kHz":
                return "kHz · Kilohertz";
            case "lx":
                return "lx · Lux";
            case "lm":
                return "lm · Lumens";
            case "dB":
                return "dB · Decibels";
            case "h":
                return "h · Hours";
            case "s":
                return "s · Seconds";
            case "ms":
                return "ms · Milliseconds";
            case "bit":
                return "bit · Bits";
            case "%":
                return "% · Percent";
            default:
                return unit;
        }
    }

    /**
     * Adapts a Runnable to a TextWatcher that runs it on every text change, including programmatic
     * setText.
     */
    private static TextWatcher watch(Runnable action) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                action.run();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
    }

}
