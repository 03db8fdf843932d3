/*
 * Builds a color editor with six numeric component fields in columns over a gradient backdrop,
 * plus/minus buttons per column, a shared step size, and a hex field with copy and paste. Every
 * edit goes into one ColorValueDialog.Value, then refresh rewrites all fields from it and the
 * changed consumer gets the new color. refresh sets updating so the text watchers ignore its own
 * writes. The step is stored in the "color_controls" preferences and is shared by every instance.
 */
package com.welritia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.IntConsumer;

import org.json.JSONObject;

final class ColorControls extends LinearLayout {
    /**
     * Indexed by value channel, not by on-screen column, so fields[i] always pairs with
     * Value.maximum(i) and Value.range(i).
     */
    final EditText[] fields = new EditText[6];
    final EditText hex;
    final EditText step;
    private final ColorValueDialog.Value value;
    private final ColorComponentBackdrop backdrop;
    private final IntConsumer changed;
    /**
     * True while refresh writes to the fields, so their watchers do not feed the text back into
     * value.
     */
    private boolean updating;

    /**
     * Uses 36dp-tall field rows by default.
     */
    ColorControls(Context context, int color, IntConsumer changed) { this(context, color, changed, 36); }

    ColorControls(Context context, int color, IntConsumer changed, int fieldDp) {
        super(context); this.changed = changed; value = new ColorValueDialog.Value(color); setOrientation(VERTICAL);
        setTag("color_editor_controls");
        hex = UiKit.input(context, "#RRGGBB", AppPalette.hex(color));
        hex.setContentDescription("Hex color");
        hex.setSelectAllOnFocus(true);
        // The step starts from the last saved value, or 5 when none is saved.
        step = UiKit.input(context, "Step", String.valueOf(context.getSharedPreferences("color_controls", Context.MODE_PRIVATE).getInt("step", 5)));
        step.setContentDescription("Color step");
        step.setInputType(InputType.TYPE_CLASS_NUMBER);
        step.setGravity(Gravity.CENTER);
        step.setPadding(dp(2), dp(6), dp(2), dp(6));
        String[] labels = {"R", "G", "B", "H°", "S", "B"};
        String[] longLabels = {"Red", "Green", "Blue", "Hue", "Saturation", "Brightness"};
        LinearLayout components = UiKit.column(context);
        components.setTag("color_components");
        backdrop = new ColorComponentBackdrop(value.hsv[0]);
        components.setBackground(backdrop);
        // Clipping uses the backdrop's rounded outline, so the gradient and the rows above it
        // share rounded corners.
        components.setClipToOutline(true);
        addView(components, new LayoutParams(-1, -2));
        LinearLayout names = UiKit.row(context), upper = UiKit.row(context), values = UiKit.row(context), lower = UiKit.row(context);
        // The rows are translucent black bands over the backdrop, and the value row is lighter so
        // the gradient shows more clearly behind the numbers.
        names.setBackgroundColor(0xb8000000); upper.setBackgroundColor(0xb8000000); lower.setBackgroundColor(0xb8000000);
        values.setBackgroundColor(0x68000000);
        components.addView(names, new LayoutParams(-1, dp(24)));
        components.addView(upper, new LayoutParams(-1, dp(fieldDp)));
        components.addView(values, new LayoutParams(-1, dp(fieldDp)));
        components.addView(lower, new LayoutParams(-1, dp(fieldDp)));
        for (int i = 0; i < 6; i++) {
            // Columns show HSV first, then RGB
            int channel = (i + 3) % 6;
            TextView heading = UiKit.text(context, labels[i], 12, 0xffd9e0e8);
            heading.setGravity(Gravity.CENTER); names.addView(heading, new LayoutParams(0, -1, 1));
            Button plus = button("+", "Increase " + longLabels[i]);
            Button minus = button("−", "Decrease " + longLabels[i]);
            for (Button button : new Button[]{plus, minus})
            { button.setBackground(null); button.setTextColor(0xffe2e7ed); button.setTextSize(20); }
            upper.addView(plus, new LayoutParams(0, -1, 1)); lower.addView(minus, new LayoutParams(0, -1, 1));
            EditText component = UiKit.input(context, labels[i], String.valueOf(value.component(channel)));
            fields[channel] = component;
            component.setContentDescription(longLabels[i]);
            component.setTextSize(16);
            component.setTextColor(0xffffffff);
            component.setSelectAllOnFocus(true); component.setInputType(InputType.TYPE_CLASS_NUMBER);
            ColorReadouts.lock(component);
            component.setGravity(Gravity.CENTER); component.setPadding(0, 0, 0, 0); component.setBackground(null);
            values.addView(component, new LayoutParams(0, -1, 1));
            plus.setOnClickListener(view -> adjust(channel, 1)); minus.setOnClickListener(view -> adjust(channel, -1));
            // A typed number is stored, then every field and the hex text are rebuilt and the
            // listener is notified. Any parse failure, or any exception from Value while storing,
            // only marks the field with that channel's range.
            component.addTextChangedListener(watch(() -> { if (updating) return;
                try { value.component(channel, Integer.parseInt(component.getText().toString())); refresh(); this.changed.accept(value.color); }
                catch (Exception e) { component.setError(ColorValueDialog.Value.range(channel)); } }));
        }
        LinearLayout row = UiKit.row(context);
        row.setTag("color_codes");
        LayoutParams rowParams = new LayoutParams(-1, -2); rowParams.topMargin = dp(8); addView(row, rowParams);
        TextView stepLabel = UiKit.text(context, "Step", 11, UiKit.MUTED);
        row.addView(stepLabel, new LayoutParams(dp(38), -2));
        Button minus = button("−", "Decrease color step"), plus = button("+", "Increase color step");
        row.addView(minus, new LayoutParams(dp(32), dp(fieldDp)));
        row.addView(step, new LayoutParams(dp(36), dp(fieldDp)));
        row.addView(plus, new LayoutParams(dp(32), dp(fieldDp)));
        minus.setOnClickListener(v -> adjustStep(-1));
        plus.setOnClickListener(v -> adjustStep(1));
        // Only a step between 1 and 100 is saved, and an invalid one stays in the field with an
        // error so adjust refuses to use it.
        step.addTextChangedListener(watch(() -> { try { int n = Integer.parseInt(step.getText().toString());
            if (n < 1 || n > 100) throw new Exception(); step.setError(null);
            getContext().getSharedPreferences("color_controls", Context.MODE_PRIVATE).edit().putInt("step", n).apply(); } catch (Exception e) { step.setError("1–100"); } }));
        LayoutParams hexParams = new LayoutParams(0, dp(fieldDp), 1); hexParams.leftMargin = dp(8); row.addView(hex, hexParams);
        // A parsed hex value replaces the color, and the HSV triple is recomputed from it before
        // refresh, so both sets of fields agree.
        hex.addTextChangedListener(watch(() -> { if (updating) return;
            try { value.color = AppPalette.parse(hex.getText().toString()); Color.colorToHSV(value.color, value.hsv); refresh(); this.changed.accept(value.color); }
            catch (Exception e) { hex.setError("#RRGGBB"); } }));
        ColorReadouts.lock(step); step.setGravity(Gravity.CENTER);
        ColorReadouts.lock(hex); hex.setPadding(dp(8), 0, dp(8), 0);
        hex.setTextSize(13); hex.setTypeface(Typeface.MONOSPACE);
        hex.setBackground(UiKit.feedback(context, UiKit.PANEL2));
        // Tapping the hex field opens the copy and paste menu.
        hex.setOnClickListener(view -> hexMenu());
        refresh();
    }

    private void adjustStep(int direction) {
        // An unparsable step falls back to 5. The result is clamped, so 100 plus one stays 100 and
        // 1 minus one stays 1. setText fires the step watcher, which saves it.
        int n = 5;
        try { n = Integer.parseInt(step.getText().toString()); } catch (Exception ignored) {}
        step.setText(String.valueOf(Math.max(1, Math.min(100, n + direction))));
    }

    private void adjust(int channel, int direction) {
        try { int n = Integer.parseInt(step.getText().toString()); if (n < 1 || n > 100) throw new IllegalArgumentException();
            // The new component is clamped to the range 0 to Value.maximum(channel), so pressing
            // minus at 0 with a step of 5 leaves 0.
            step.setError(null); value.component(channel, Math.max(0, Math.min(ColorValueDialog.Value.maximum(channel), value.component(channel) + direction * n)));
            refresh(); changed.accept(value.color); }
        catch (Exception e) { step.setError("1–100"); }
    }

    /**
     * Text is replaced only when it differs, so a field the user is typing in keeps its cursor.
     * The hex check ignores case, so typed lowercase is not rewritten.
     */
    private void refresh() { updating = true; backdrop.hue(value.hsv[0]);
        for (int i = 0; i < 6; i++) { String text = value.component(i)+""; if (!text.contentEquals(fields[i].getText())) fields[i].setText(text); fields[i].setError(null); }
        String color = AppPalette.hex(value.color); if (!color.equalsIgnoreCase(hex.getText().toString())) hex.setText(color); hex.setError(null); updating = false; }

    /**
     * Checks the fields in channel order and stops at the first out-of-range or unparsable one,
     * giving it focus and an error. The hex text must then parse as well.
     */
    boolean valid() { for (int i=0;i<fields.length;i++) { EditText field=fields[i]; try { int parsed=Integer.parseInt(field.getText().toString()); if(parsed<0||parsed>ColorValueDialog.Value.maximum(i))throw new IllegalArgumentException(); field.setError(null); } catch(Exception e){ field.setError(ColorValueDialog.Value.range(i)); field.requestFocus(); return false; } } try { AppPalette.parse(hex.getText().toString()); hex.setError(null); return true; } catch(Exception e){ hex.setError("#RRGGBB"); hex.requestFocus(); return false; } }
    /**
     * Stores the raw field texts under c0 to c5 by channel, plus hex and step, and skips any JSON
     * error.
     */
    JSONObject snapshot() { JSONObject out=new JSONObject(); try{ for(int i=0;i<6;i++) out.put("c"+i,fields[i].getText().toString()); out.put("hex",hex.getText().toString()).put("step",step.getText().toString()); }catch(Exception ignored){} return out; }
    /**
     * Only a saved step in the 1 to 100 range is applied. refresh then rewrites the component and
     * hex fields from the current value, not from the saved texts.
     */
    void restore(JSONObject saved) { if(saved==null) return; updating=true; try{int parsed=Integer.parseInt(saved.optString("step",step.getText().toString())); if(parsed>=1&&parsed<=100) step.setText(String.valueOf(parsed));}catch(Exception ignored){} updating=false; refresh(); }

    private void hexMenu() { new ThemeAlertBuilder(getContext(),
            R.style.LibraryDialogTheme).setTitle("HEX").setItems(new String[]{"Copy", "Paste"},
            (dialog, which) -> { ClipboardManager clipboard = (ClipboardManager)
                getContext().getSystemService(Context.CLIPBOARD_SERVICE); if (which == 0) {
                    // Copy takes the hex from the stored value, not from the field, so an invalid
                    // half-typed hex is never copied.
                    clipboard.setPrimaryClip(ClipData.newPlainText("HEX color", AppPalette.hex(value.color)));
                    // Android 13+ shows its own copy confirmation
                    if (Build.VERSION.SDK_INT < 33) Toast.makeText(getContext(), "Copied", Toast.LENGTH_SHORT).show(); return; }
                ClipData clip = clipboard.getPrimaryClip(); if (clip == null || clip.getItemCount() == 0)
                { Toast.makeText(getContext(), "Clipboard is empty", Toast.LENGTH_SHORT).show(); return; }
                CharSequence pasted = clip.getItemAt(0).coerceToText(getContext());
                // Pasted text is trimmed and checked first. Setting the hex field then fires its
                // watcher, which applies the color and notifies the listener.
                try { int color = AppPalette.parse(pasted == null ? "" : pasted.toString().trim()); hex.setText(AppPalette.hex(color)); }
                catch (Exception e) { Toast.makeText(getContext(), "Clipboard must contain #RRGGBB", Toast.LENGTH_SHORT).show(); }
    }).show(); }
    /**
     * Removes the minimum sizes and padding so the small buttons fit narrow weighted columns and
     * 32dp step slots.
     */
    private Button button(String text, String description){ Button b=UiKit.button(getContext(),text); b.setContentDescription(description); b.setMinimumHeight(0); b.setMinHeight(0); b.setMinimumWidth(0); b.setMinWidth(0); b.setPadding(0,0,0,0); return b; }
    /**
     * watch runs its action on each onTextChanged, including writes made with setText, which is
     * why the component and hex watchers check updating.
     */
    private int dp(int v){return UiKit.dp(getContext(),v);} private static TextWatcher watch(Runnable run){return new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){run.run();}public void afterTextChanged(Editable s){}};}
}
