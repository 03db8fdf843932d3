/*
 * Shows a modal color editor: a live palette preview, a title row with a small swatch, scrollable
 * ColorControls, and Cancel and Apply buttons. Edits go into a copy of the color array, and only
 * Apply passes the focused color to the caller's handler. Value keeps one color together with its
 * HSV form and reads or writes six whole-number components: hue in degrees, saturation and value
 * in percent, and red, green and blue as percentages of 255.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.function.IntConsumer;

final class ColorValueDialog {
    /**
     * Loads the app palette and puts the given color in slot 0 as the focus, so the preview shows
     * it among the other palette colors.
     */
    static void show(Activity activity, String title, int color, IntConsumer changeHandler) {
        int[] colors = AppPalette.read(activity);
        colors[0] = color;
        show(activity, title, colors, 0, changeHandler);
    }

    static void show(Activity activity, String title, int[] colors, int focus, IntConsumer changeHandler) {
        // Working on a clone keeps the caller's array unchanged while the user experiments,
        // including after Cancel.
        int[] edited = colors.clone();
        LinearLayout content = UiKit.column(activity);
        PalettePreview liveDisplay = new PalettePreview(activity, edited);
        content.addView(liveDisplay, new LinearLayout.LayoutParams(-1, dp(activity, 128)));

        LinearLayout titleRow = UiKit.row(activity);
        titleRow.addView(UiKit.text(activity, title, 16, UiKit.TEXT),
                new LinearLayout.LayoutParams(0, -2, 1));
        View smallPreview = new View(activity);
        smallPreview.setContentDescription("Color preview");
        smallPreview.setBackground(UiKit.surface(activity, edited[focus], UiKit.LINE, 6));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0, dp(activity, 44), 1);
        previewParams.leftMargin = dp(activity, 12);
        titleRow.addView(smallPreview, previewParams);
        content.addView(titleRow, new LinearLayout.LayoutParams(-1, dp(activity, 52)));

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        content.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        // Each control change updates the focused slot, then redraws the large preview and the
        // small swatch from it.
        ColorControls controls = new ColorControls(activity, edited[focus], value -> {
            edited[focus] = value;
            liveDisplay.colors(edited);
            smallPreview.setBackground(UiKit.surface(activity, value, UiKit.LINE, 6));
        });
        scrollView.addView(controls);

        LinearLayout buttons = UiKit.row(activity);
        Button cancel = UiKit.button(activity, "Cancel");
        Button apply = UiKit.button(activity, "Apply");
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(activity, 48), 1));
        LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(0, dp(activity, 48), 1);
        applyParams.leftMargin = dp(activity, 8);
        buttons.addView(apply, applyParams);
        content.addView(buttons);

        Dialog dialog = ThemeWindows.show(activity, content, liveDisplay, 460);
        cancel.setOnClickListener(v -> dialog.dismiss());
        apply.setOnClickListener(v -> {
            // While the controls hold invalid input, Apply does nothing and the dialog stays open.
            if (!controls.valid()) return;
            // If the handler throws, its message is shown as a toast and the dialog stays open so
            // the user can adjust the value.
            try {
                changeHandler.accept(edited[focus]);
                dialog.dismiss();
            } catch (Exception error) {
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Clearing both minimum widths and the padding lets a short label fit a narrow button.
     */
    private static Button stepButton(Activity activity, String label, String description) {
        Button button = UiKit.button(activity, label);
        button.setContentDescription(description);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    /**
     * Adds an empty 1 px wide view of the given dp height as a vertical spacer.
     */
    private static void gap(Activity activity, LinearLayout layout, int heightDp) {
        layout.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(activity, heightDp)));
    }

    private static int dp(Activity activity, int value) {
        return UiKit.dp(activity, value);
    }

    /**
     * Only onTextChanged forwards, so the handler runs once for each edit of the text.
     */
    private static TextWatcher watcher(Runnable changeHandler) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                changeHandler.run();
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        };
    }

    static final class Value {
        /**
         * hsv is kept in step with color by the constructor and by every component write.
         */
        final float[] hsv = new float[3];
        int color;

        Value(int color) {
            this.color = color;
            Color.colorToHSV(color, hsv);
        }

        /**
         * Components 0–2 read hue in degrees, then saturation and value scaled to percent; 3–5
         * convert a channel to percent, so red 128 gives 128*100/255 = 50.2, rounded to 50.
         */
        int component(int component) {
            float value;
            if (component == 0) value = hsv[0];
            else if (component == 1) value = hsv[1] * 100f;
            else if (component == 2) value = hsv[2] * 100f;
            else {
                int channel = component == 3 ? Color.red(color)
                        : component == 4 ? Color.green(color) : Color.blue(color);
                value = channel * 100f / 255f;
            }
            return Math.round(value);
        }

        /**
         * Values outside 0 to maximum throw with the range text. HSV writes store the component
         * and rebuild color, which keeps the stored hue even at zero saturation. RGB writes turn
         * the percent back to a channel, so 50 gives round(127.5) = 128, and then recompute hsv
         * from the new color.
         */
        void component(int component, int value) {
            if (value < 0 || value > maximum(component)) {
                throw new IllegalArgumentException("Use " + range(component));
            }
            if (component < 3) {
                if (component == 0) hsv[0] = value;
                else hsv[component] = value / 100f;
                color = Color.HSVToColor(hsv);
            } else {
                int channel = Math.round(value * 255f / 100f);
                int red = component == 3 ? channel : Color.red(color);
                int green = component == 4 ? channel : Color.green(color);
                int blue = component == 5 ? channel : Color.blue(color);
                color = Color.rgb(red, green, blue);
                Color.colorToHSV(color, hsv);
            }
        }

        /**
         * This text feeds the range error message, and hue 360 is accepted as a valid value.
         */
        static String range(int component) {
            return component == 0 ? "0–360°" : "0–100%";
        }

        static int maximum(int component) {
            return component == 0 ? 360 : 100;
        }
    }
}
