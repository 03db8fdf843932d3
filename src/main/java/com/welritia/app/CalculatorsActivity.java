/*
 * Hosts one of four tools on a single screen, picked by the "tool" extra that intent builds: a DIP
 * switch address encoder with a flashlight toggle, a percent/8-bit/16-bit DMX value converter, and
 * patch and beam workspaces that build their own views. onCreate builds an inset-aware header and
 * a body container, then hands the body to the chosen tool's builder. The DIP and value tools keep
 * their state in fields of this activity and redraw through text watchers. The two workspaces
 * receive the saved Bundle and are asked to save into it again in onSaveInstanceState. Activity
 * results that carry a data URI are forwarded to the patch workspace.
 */
package com.welritia.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class CalculatorsActivity extends ThemedActivity {
    /**
     * Values of the "tool" extra; onCreate uses DIP when the extra is missing, and its switch also
     * sends any unknown value to the DIP builder.
     */
    static final String DIP = "dip";
    static final String VALUE = "value";
    static final String PATCH = "patch";
    static final String BEAM = "beam";

    /**
     * Switch 10 (bit 9, value 512) is an auxiliary switch outside the address, so the mask is 511
     * and bits 0–8 carry addresses 0 to 511. dipMask may hold both parts, e.g. 512 | 37 means the
     * auxiliary switch is on with address 37.
     */
    private static final int DIP_AUX_SWITCH = 1 << 9;
    private static final int DIP_ADDRESS_MASK = DIP_AUX_SWITCH - 1;

    private LinearLayout body;

    /**
     * Source of ids for the value field and field(); views with an id have their text saved and
     * restored by the platform across recreation.
     */
    private int nextId = 1000;
    /**
     * Set while a mode change rewrites the value field, so the watcher's convert call returns at
     * once instead of parsing a half-updated input.
     */
    private boolean syncing;

    // DIP Switch
    private int dipMask;
    private EditText dipAddress;
    private DipPanel dipPanel;
    private Button flashlight;
    /**
     * Camera id is cached after the first lookup in setTorch; torchOn changes only after
     * setTorchMode returns without throwing.
     */
    private String torchCamera;
    private boolean torchOn;

    // Percent/Value
    private int valueMode;
    /**
     * Each workspace is non-null only for its own tool; onSaveInstanceState and onActivityResult
     * rely on that to decide which one to call.
     */
    private PatchWorkspace patchWorkspace;
    private BeamWorkspace beamWorkspace;

    /**
     * tool should be one of the constants above; dip also reads an optional "address" int extra
     * from the same intent to preload the field.
     */
    static Intent intent(Context context, String tool) {
        return new Intent(context, CalculatorsActivity.class).putExtra("tool", tool);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tool = getIntent().getStringExtra("tool");
        if (tool == null) tool = DIP;

        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.BG);
        ConsoleLayout.bind(root, this);
        // From API 30 the window draws edge to edge and this listener pads the root itself. The
        // bottom takes the larger of the navigation inset and the keyboard height, so an open
        // keyboard lifts the content without the two heights being added together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                ConsoleLayout.Edges base = ConsoleLayout.read(insets);
                int ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
                view.setPadding(
                        base.left + dp(16),
                        base.top + dp(8),
                        base.right + dp(16),
                        dp(12) + Math.max(base.bottom, ime));
                return insets;
            });
        }
        setContentView(root);

        LinearLayout header_row = UiKit.row(this);
        Button back = UiKit.icon(this, R.drawable.ic_back, "Back");
        header_row.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        back.setOnClickListener(view -> finish());

        TextView title = UiKit.text(this, ModuleNames.title(this, tool), 19, UiKit.TEXT);
        LinearLayout.LayoutParams title_params = new LinearLayout.LayoutParams(0, -2, 1);
        title_params.leftMargin = dp(12);
        header_row.addView(title, title_params);

        // Only the DIP tool gets a Reset button. It zeroes the whole mask, including the auxiliary
        // switch, and clears the field, whose watcher reads empty text as address 0. It then moves
        // focus to the body, which is focusable in touch mode, so the keyboard can be hidden.
        if (tool.equals(DIP)) {
            Button reset = UiKit.button(this, "Reset");
            reset.setContentDescription("Reset DIP switches");
            LinearLayout.LayoutParams reset_params = new LinearLayout.LayoutParams(dp(72), dp(48));
            reset_params.leftMargin = dp(12);
            header_row.addView(reset, reset_params);
            reset.setOnClickListener(view -> {
                dipMask = 0;
                dipAddress.setText("");
                dipAddress.setError(null);
                dipPanel.showMask(0);
                dipAddress.clearFocus();
                body.requestFocus();
                InputMethodManager keyboard_manager = getSystemService(InputMethodManager.class);
                if (keyboard_manager != null) {
                    keyboard_manager.hideSoftInputFromWindow(dipAddress.getWindowToken(), 0);
                }
            });
        }
        root.addView(header_row);

        ScrollView scroll = new ScrollView(this);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // The beam tool uses a FohPlannerPane as its body. Patch and beam bodies take the
        // remaining height directly instead of scrolling, so for them the scroll view is removed
        // again.
        body = tool.equals(BEAM) ? new FohPlannerPane(this) : UiKit.column(this);
        body.setFocusableInTouchMode(true);
        body.setPadding(0, tool.equals(BEAM) ? 0 : dp(20), 0, dp(16));
        if (tool.equals(PATCH) || tool.equals(BEAM)) {
            root.removeView(scroll);
            root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            scroll.addView(body);
        }

        // Unknown tool names fall through to the DIP builder, matching the null fallback above.
        switch (tool) {
            case BEAM: beam(savedInstanceState); break;
            case PATCH: patchWorkspace = new PatchWorkspace(this, body, savedInstanceState); break;
            case VALUE: value(savedInstanceState); break;
            case DIP:
            default: dip(savedInstanceState); break;
        }
        // Focusing the focusable body keeps any EditText from holding the initial focus;
        // requestApplyInsets then runs the insets listener with all content in place.
        body.requestFocus();
        root.requestApplyInsets();
    }

    /**
     * A fresh start takes the queued address limited to 0–511. A restore takes the saved mask
     * limited to 10 bits, so the auxiliary switch survives; e.g. a restored 517 keeps aux on (512)
     * with address 5.
     */
    private void dip(Bundle state) {
        int queued = getIntent().getIntExtra("address", 0);
        dipMask = state == null ? queued & DIP_ADDRESS_MASK
                : state.getInt("dip_mask", queued) & (DIP_AUX_SWITCH | DIP_ADDRESS_MASK);
        TextView instructions = UiKit.text(this,
                "DIP switches 1–9 encode a DMX address in binary. The address is the sum of the weights of the switches that are on.",
                15, UiKit.TEXT);
        instructions.setPadding(0, 0, 0, dp(16));
        body.addView(instructions);

        LinearLayout input_box = UiKit.column(this);
        input_box.setPadding(0, 0, 0, dp(16));
        body.addView(input_box);
        // A queued 0 gives an empty field rather than "0"; on restore the saved text is used
        // exactly as it was typed, even if it was invalid.
        dipAddress = UiKit.input(this, "DMX address",
                state == null ? queued == 0 ? "" : Integer.toString(queued) : state.getString("dip_address", ""));
        EditText address = dipAddress;
        address.setInputType(InputType.TYPE_CLASS_NUMBER);
        address.setSelectAllOnFocus(true);
        address.setTextSize(38);
        address.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams address_params = new LinearLayout.LayoutParams(-1, dp(70));
        address_params.bottomMargin = dp(12);
        body.addView(address, address_params);
        // The restored mask is authoritative. Do not replace it with a second
        // platform-authored EditText snapshot during restoration.
        address.setSaveEnabled(false);
        // Row r toggles bit 1 << r. Address rows only rewrite the field, and its watcher then
        // rebuilds dipMask and redraws the panel. The auxiliary row has no text form, so the panel
        // is redrawn here. Example: with mask 5 (rows 0 and 2 on), tapping row 1 gives 7 and the
        // field shows "7".
        dipPanel = new DipPanel(this, row -> {
            int bit = 1 << row;
            dipMask ^= bit;
            if (bit == DIP_AUX_SWITCH) {
                dipPanel.showMask(dipMask);
            } else {
                address.setText(Integer.toString(dipMask & DIP_ADDRESS_MASK));
            }
        });
        input_box.addView(dipPanel, new LinearLayout.LayoutParams(-1, -2));

        flashlight = UiKit.button(this, "");
        flashlight.setTextSize(20);
        flashlight.setMinHeight(dp(88));
        body.addView(flashlight, new LinearLayout.LayoutParams(-1, -2));
        flashlight.setOnClickListener(view -> setTorch(!torchOn));
        // On devices without a camera flash the button stays disabled, which also selects the
        // "unavailable" label in updateFlashlightButton.
        flashlight.setEnabled(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
        updateFlashlightButton();

        // Parses the field on every change. Empty text means address 0. Text that is not an
        // integer, or lies outside 0–511, keeps the previous mask and shows an error; e.g. "600"
        // is greater than 511, the throw is caught, and the panel keeps its last state.
        Runnable updateAddress = () -> {
            try {
                int value = address.length() == 0 ? 0 : integer(address);
                if (value < 0 || value > DIP_ADDRESS_MASK) throw new IllegalArgumentException();
                // Typing an address keeps the current state of the auxiliary switch.
                dipMask = value | (dipMask & DIP_AUX_SWITCH);
                dipPanel.showMask(dipMask);
                address.setError(null);
            } catch (RuntimeException error) {
                address.setError("Invalid DMX address");
                dipPanel.showMask(dipMask);
            }
        };
        watch(address, updateAddress);
        // Runs once so the panel and any error match the seeded text before the user types
        // anything.
        updateAddress.run();
    }

    /**
     * Rebuilds the label, icon and highlight from isEnabled and torchOn. The drawable is mutated
     * so that tinting it does not change other users of the same resource.
     */
    private void updateFlashlightButton() {
        String text = flashlight.isEnabled() ? torchOn ? "Flashlight · On"
                : "Flashlight · Off" : "Flashlight unavailable";
        Drawable icon = getDrawable(R.drawable.ic_flashlight).mutate();
        icon.setBounds(0, 0, dp(36), dp(36));
        icon.setTint(torchOn ? UiKit.ACCENT : UiKit.MUTED);
        UiKit.tabState(flashlight, torchOn);
        flashlight.setPadding(dp(24), dp(12), dp(24), dp(12));
        flashlight.setCompoundDrawablesRelative(icon, null, null, null);
        flashlight.setCompoundDrawablePadding(dp(20));
        flashlight.setText(text);
        flashlight.setContentDescription(text);
    }

    /**
     * Finds a flash-capable camera on first use and prefers a back-facing one. Each flash camera
     * is recorded, and the loop stops at the first back-facing one, so without a back-facing
     * camera the last flash camera listed is used.
     */
    private void setTorch(boolean enabled) {
        try {
            CameraManager cameras = getSystemService(CameraManager.class);
            if (torchCamera == null) {
                for (String id : cameras.getCameraIdList()) {
                    CameraCharacteristics information = cameras.getCameraCharacteristics(id);
                    if (Boolean.TRUE.equals(information.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                        torchCamera = id;
                        if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK)
                                .equals(information.get(CameraCharacteristics.LENS_FACING))) break;
                    }
                }
            }
            if (torchCamera == null) throw new IllegalStateException("No flashlight available");
            cameras.setTorchMode(torchCamera, enabled);
            torchOn = enabled;
            updateFlashlightButton();
        } catch (SecurityException cameraPermission) {
            if (enabled && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 163);
            } else {
                Toast.makeText(this, "Flashlight unavailable", Toast.LENGTH_SHORT).show();
            }
        } catch (CameraAccessException | RuntimeException unavailable) {
            Toast.makeText(this, "Flashlight unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // flashlight is set only by the DIP tool, so a grant that reaches any other tool does
        // nothing.
        if (requestCode == 163 && flashlight != null && grants.length > 0
                && grants[0] == PackageManager.PERMISSION_GRANTED) setTorch(true);
    }

    @Override
    protected void onPause() {
        // A lit torch is switched off on every pause; torchOn then reads false, so the button
        // shows Off when the activity resumes.
        if (torchOn) setTorch(false);
        super.onPause();
    }

    private void beam(Bundle state) {
        beamWorkspace = new BeamWorkspace(this, body, state);
    }

    /**
     * valueMode 0 reads the field as a percent, 1 as an 8-bit level 0–255, and 2 as a 16-bit level
     * 0–65535; all three pass through a 0–1 ratio. Views are added to the body in call order: mode
     * buttons, input row, field, error readout, percent row, the two cards, then the coarse/fine
     * row.
     */
    private void value(Bundle state) {
        valueMode = state == null ? 0 : state.getInt("value_mode");
        String[] output_names = {"8-bit", "16-bit"};
        Button[] modes = buttons(new String[]{"%", "8-bit", "16-bit"});

        LinearLayout input = UiKit.row(this);
        LinearLayout.LayoutParams input_row_params = new LinearLayout.LayoutParams(-1, -2);
        input_row_params.topMargin = dp(16);
        input_row_params.bottomMargin = dp(10);
        body.addView(input, input_row_params);
        input.addView(UiKit.text(this, "Value", 14, UiKit.MUTED), new LinearLayout.LayoutParams(0, -2, 1));
        TextView range = UiKit.text(this, "", 14, UiKit.MUTED);
        input.addView(range);
        EditText percent = UiKit.input(this, "Value", "50");
        // The id lets the platform restore the typed text after recreation. That text arrives
        // after onCreate, so the watcher recomputes the outputs under the restored valueMode.
        percent.setId(nextId++);
        percent.setTextSize(34);
        percent.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        percent.setBackground(UiKit.surface(this, UiKit.PANEL2, UiKit.LINE, 12));
        percent.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        percent.setPadding(dp(18), dp(10), dp(18), dp(10));
        LinearLayout.LayoutParams percent_params = new LinearLayout.LayoutParams(-1, dp(76));
        percent_params.bottomMargin = dp(16);
        body.addView(percent, percent_params);
        TextView error = readout();
        // One row per output card: [0] decimal, [1] hex, [2] binary.
        TextView[][] dmx_cells = new TextView[output_names.length][3];
        TextView percent_output = wideValue("Percent");
        for (int card = 0; card < dmx_cells.length; card++) {
            TextView label = UiKit.text(this, output_names[card], 15, UiKit.TEXT);
            LinearLayout.LayoutParams label_params = new LinearLayout.LayoutParams(-1, -2);
            label_params.topMargin = dp(20);
            label_params.bottomMargin = dp(10);
            body.addView(label, label_params);
            LinearLayout card_view = UiKit.column(this);
            card_view.setBackground(UiKit.surface(this, UiKit.PANEL, UiKit.LINE, 12));
            card_view.setPadding(dp(16), dp(14), dp(16), dp(14));
            body.addView(card_view, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout primary = UiKit.row(this);
            card_view.addView(primary);
            dmx_cells[card][0] = resultCell(primary, "DEC");
            dmx_cells[card][1] = resultCell(primary, "HEX");
            LinearLayout binary = UiKit.row(this);
            LinearLayout.LayoutParams binary_params = new LinearLayout.LayoutParams(-1, -2);
            binary_params.topMargin = dp(12);
            card_view.addView(binary, binary_params);
            TextView bits_label = UiKit.text(this, "BIN", 12, UiKit.MUTED);
            LinearLayout.LayoutParams bits_label_params = new LinearLayout.LayoutParams(-2, -2);
            bits_label_params.rightMargin = dp(16);
            binary.addView(bits_label, bits_label_params);
            TextView bits = UiKit.text(this, "", 18, UiKit.TEXT);
            bits.setTypeface(Typeface.MONOSPACE);
            bits.setSingleLine(true);
            bits.setHorizontallyScrolling(false);
            bits.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, 2);
            bits.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            binary.addView(bits, new LinearLayout.LayoutParams(0, dp(28), 1));
            dmx_cells[card][2] = bits;
        }
        // wideValue puts its value view inside a row, so the extra top margin is set on that row's
        // LinearLayout params.
        TextView relationship = wideValue("16-bit coarse / fine");
        ((LinearLayout.LayoutParams) ((View) relationship.getParent()).getLayoutParams()).topMargin = dp(16);

        // Recomputes every output from the field. On success each card shows decimal, zero-padded
        // hex and zero-padded binary, with the 16-bit binary split into two bytes. On any parse or
        // range failure every output shows a dash and the error readout appears.
        Runnable convert = () -> {
            if (syncing) return;
            selected(modes, valueMode);
            range.setText(valueMode == 0 ? "0–100%" : valueMode == 1 ? "0–255" : "0–65535");
            try {
                double value = valueRatio(percent.getText().toString());
                int eight_bit_value = CalculatorMath.dmxValue(value, 255);
                int sixteen_bit_value = CalculatorMath.dmxValue(value, 65535);
                percent_output.setText(format(value * 100) + "%");
                for (int card = 0; card < dmx_cells.length; card++) {
                    int dmx = card == 0 ? eight_bit_value : sixteen_bit_value;
                    dmx_cells[card][0].setText(Integer.toString(dmx));
                    dmx_cells[card][1].setText(String.format(Locale.ROOT, card == 0 ? "%02X" : "%04X", dmx));
                    String bits = Integer.toBinaryString(dmx);
                    // Left-pads with zeros to 8 bits for card 0 and to 16 bits for card 1; e.g. 5
                    // gives "101", which becomes "00000101".
                    bits = "0000000000000000".substring(0, 8 * (card + 1) - bits.length()) + bits;
                    dmx_cells[card][2].setText(card == 0 ? bits : bits.substring(0, 8) + " " + bits.substring(8));
                }
                // Coarse is the high byte and fine the low byte of the 16-bit level; e.g. 300
                // gives 1 / 44.
                relationship.setText((sixteen_bit_value >> 8) + " / " + (sixteen_bit_value & 0xFF));
                error.setVisibility(View.GONE);
            } catch (RuntimeException invalid) {
                for (TextView[] card : dmx_cells) for (TextView cell : card) cell.setText("—");
                percent_output.setText("—");
                relationship.setText("—");
                error.setText("Enter a value within the selected range");
                error.setVisibility(View.VISIBLE);
            }
        };
        // A mode change converts the current text into the new mode's units. syncing blocks the
        // watcher while the input type and the text change, and convert then runs once. Example:
        // "50" in percent mode gives ratio 0.5, and in 8-bit mode the field becomes dmxValue(0.5,
        // 255). Invalid text is left unchanged and reported under the new range.
        for (int index = 0; index < modes.length; index++) {
            int mode = index;
            modes[index].setOnClickListener(view -> {
                if (mode == valueMode) return;
                Double current = null;
                try {
                    current = valueRatio(percent.getText().toString());
                } catch (RuntimeException ignored) {
                    // An invalid in-progress value must not prevent the mode
                    // selector from changing; the visible readout explains it.
                }
                syncing = true;
                valueMode = mode;
                configureValueInput(percent);
                if (current != null) {
                    percent.setText(mode == 0 ? format(current * 100)
                            : Integer.toString(CalculatorMath.dmxValue(current, mode == 1 ? 255 : 65535)));
                }
                syncing = false;
                convert.run();
            });
        }
        // The input type is set before the watcher is attached, and convert runs once to fill the
        // outputs for the initial "50" or the restored mode.
        configureValueInput(percent);
        watch(percent, convert);
        convert.run();
    }

    private TextView wideValue(String label) {
        LinearLayout row = UiKit.row(this);
        row.setBackground(UiKit.surface(this, UiKit.PANEL, UiKit.LINE, 12));
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setMinimumHeight(dp(68));
        body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        TextView name = UiKit.text(this, label, 14, UiKit.MUTED);
        LinearLayout.LayoutParams name_params = new LinearLayout.LayoutParams(0, -2, 1);
        name_params.rightMargin = dp(16);
        row.addView(name, name_params);
        TextView value = UiKit.text(this, "", 26, UiKit.TEXT);
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        row.addView(value, new LinearLayout.LayoutParams(-2, -2));
        return value;
    }

    /**
     * Percent mode accepts a decimal with a comma or a period and divides it by 100. The DMX modes
     * accept only integers and divide by 255 or 65535. NaN, infinities and results outside 0–1
     * throw; e.g. "150" in percent gives 1.5, and "256" in 8-bit gives about 1.004.
     */
    private double valueRatio(String source) {
        double ratio = valueMode == 0
                ? Double.parseDouble(source.trim().replace(',', '.')) / 100
                : Integer.parseInt(source.trim()) / (double) (valueMode == 1 ? 255 : 65535);
        if (!Double.isFinite(ratio) || ratio < 0 || ratio > 1) throw new IllegalArgumentException();
        return ratio;
    }

    /**
     * Only percent mode allows a decimal point; the DMX modes get a plain number keyboard.
     */
    private void configureValueInput(EditText input) {
        int variation = valueMode == 0 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0;
        input.setInputType(InputType.TYPE_CLASS_NUMBER | variation);
        input.setSelectAllOnFocus(true);
    }

    /**
     * Adds one row of equal-width buttons 6dp apart and returns them in label order; selected
     * later highlights the active one.
     */
    private Button[] buttons(String[] labels) {
        LinearLayout row = UiKit.row(this);
        body.addView(row);
        Button[] values = new Button[labels.length];
        for (int index = 0; index < labels.length; index++) {
            Button button = UiKit.button(this, labels[index]);
            button.setAllCaps(false);
            button.setTextSize(15);
            button.setMinWidth(0);
            button.setPadding(dp(4), 0, dp(4), 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(58), 1);
            if (index > 0) params.leftMargin = dp(6);
            row.addView(button, params);
            values[index] = button;
        }
        return values;
    }

    private static void selected(Button[] buttons, int index) {
        for (int button = 0; button < buttons.length; button++) {
            UiKit.tabState(buttons[button], button == index);
        }
    }

    /**
     * Adds a labelled column to the row, equal in width to its siblings and 16dp from the previous
     * one. The returned view holds the value on one line, auto-sized from 26 down to 20 sp.
     */
    private TextView resultCell(LinearLayout row, String label) {
        LinearLayout column = UiKit.column(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (row.getChildCount() > 0) params.leftMargin = dp(16);
        row.addView(column, params);
        column.addView(UiKit.text(this, label, 12, UiKit.MUTED));
        TextView value = UiKit.text(this, "", 26, UiKit.TEXT);
        value.setTypeface(Typeface.MONOSPACE);
        value.setSingleLine(true);
        value.setHorizontallyScrolling(false);
        value.setAutoSizeTextTypeUniformWithConfiguration(20, 26, 1, 2);
        LinearLayout.LayoutParams value_params = new LinearLayout.LayoutParams(-1, dp(38));
        value_params.topMargin = dp(6);
        column.addView(value, value_params);
        return value;
    }

    /**
     * Adds a labelled numeric input to parent. In a horizontal row the columns share the width
     * equally with 8dp gaps; in a vertical parent each column takes the full width.
     */
    private EditText field(LinearLayout parent, String label, int value, boolean decimal) {
        LinearLayout column = UiKit.column(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(10);
        if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
            params.width = 0;
            params.weight = 1;
            params.leftMargin = parent.getChildCount() == 0 ? 0 : dp(8);
        }
        parent.addView(column, params);
        column.addView(UiKit.text(this, label, 12, UiKit.MUTED));
        EditText input = UiKit.input(this, label, Integer.toString(value));
        input.setId(nextId++);
        input.setContentDescription(label);
        int decimal_flag = decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0;
        input.setInputType(InputType.TYPE_CLASS_NUMBER | decimal_flag);
        input.setSelectAllOnFocus(true);
        column.addView(input, new LinearLayout.LayoutParams(-1, dp(48)));
        return input;
    }

    /**
     * Adds an empty text view to the body at the current position; value uses it for the error
     * message.
     */
    private TextView readout() {
        TextView text = UiKit.text(this, "", 15, UiKit.TEXT);
        text.setPadding(0, dp(12), 0, dp(12));
        body.addView(text);
        return text;
    }

    private int dp(int d) { return UiKit.dp(this, d); }
    private static int integer(EditText e) { return Integer.parseInt(e.getText().toString().trim()); }
    /**
     * Parses like integer but for decimals, reading a comma as the decimal mark.
     */
    private static double decimal(EditText e) { return Double.parseDouble(e.getText().toString().trim().replace(',', '.')); }
    /**
     * Shows at most two decimals with no trailing zeros, e.g. 33.333 gives "33.33". Root-locale
     * symbols keep ASCII digits and a period decimal mark, which valueRatio accepts.
     */
    private static String format(double value) { return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value); }

    /**
     * Only onTextChanged is used, so update runs on each edit and also on programmatic setText
     * calls. DIP row taps and mode changes depend on that to feed their changes back through the
     * watcher.
     */
    private static void watch(EditText input, Runnable update) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence source, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence source, int start, int before, int count) { update.run(); }
            @Override public void afterTextChanged(Editable source) {}
        });
    }

    /**
     * An OK result with a data URI goes to the patch workspace with its request code and an
     * optional "name" extra. Any other result for request 162 clears the pending export, and other
     * request codes without data are ignored.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (patchWorkspace != null && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            patchWorkspace.fileResult(
                    requestCode, data.getData(), data.getStringExtra("name"));
        } else if (patchWorkspace != null && requestCode == 162) {
            patchWorkspace.clearExport();
        }
    }

    /**
     * dipPanel is non-null only for the DIP tool, so the mask and text are saved only then.
     * valueMode is saved for every tool and stays 0 outside the value tool.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        if (dipPanel != null) {
            state.putInt("dip_mask", dipMask);
            state.putString("dip_address", dipAddress.getText().toString());
        }
        state.putInt("value_mode", valueMode);
        if (patchWorkspace != null) patchWorkspace.saveState(state);
        if (beamWorkspace != null) beamWorkspace.save(state);
        super.onSaveInstanceState(state);
    }
}
