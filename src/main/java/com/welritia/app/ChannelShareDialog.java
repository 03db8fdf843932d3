/*
 * Builds the dialog that shares a channel list as editable text, or as a PNG or PDF chart that is
 * rendered off the UI thread. The option chips toggle ChannelShare.Options, save them and
 * regenerate the text. The format chips switch between the text editor and an image preview.
 * Shared state lives in one-element arrays that the lambdas capture. A single-thread executor runs
 * previews and exports one at a time, and a generation counter makes sure only the newest preview
 * reaches the screen.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.InsetDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class ChannelShareDialog {

    /**
     * Every view and listener is wired before this returns. An exception from the first
     * ChannelShare.format call at setup reaches the caller, while later failures are shown as
     * toasts or status text.
     */
    static Dialog show(Activity activity, String deviceName, String modeName,
            List<JSONObject> channels, boolean includeVirtual) throws Exception {
        LinearLayout content = UiKit.column(activity);
        // A one-element array lets the lambdas swap in a new Options object; toggles change a copy
        // and replace this only when they are applied.
        ChannelShare.Options[] holder = {ChannelShare.Options.load(activity)};
        // Index into the Text/PNG/PDF chips: 0 is text, 1 is PNG and 2 is PDF.
        int[] selectedFormat = {0};
        // True while a PNG or PDF export is running; format and share clicks return early while it
        // is set.
        boolean[] busy = {false};
        // With a single thread, preview renders and exports run in the order they were submitted
        // and never overlap.
        ExecutorService exports = Executors.newSingleThreadExecutor();
        // Each refreshFormats call and each dismiss increments this counter. A finished preview is
        // applied only if the counter still equals the token taken when the preview was requested.
        AtomicInteger generation = new AtomicInteger();

        ChipCloud formatClouds = new ChipCloud(activity);
        content.addView(formatClouds);
        gap(activity, content, 8);

        ChipCloud cloud = new ChipCloud(activity);
        cloud.setContentDescription(activity.getString(R.string.channel_share_options));
        content.addView(cloud, new LinearLayout.LayoutParams(-1, -2));

        gap(activity, content, 8);
        TextView editHint = UiKit.text(activity, activity.getString(
                R.string.ui_you_can_edit_the_text_before_sharing_c5f77), 12, UiKit.MUTED);
        content.addView(editHint);
        gap(activity, content, 12);
        EditText input = UiKit.input(activity, activity.getString(R.string.channel_share_preview), "");
        input.setSingleLine(false);
        input.setTextSize(14);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setHint(R.string.channel_share_empty);
        // The preview height is the smaller of 280 dp and a third of the display height. For
        // example, a display 1920 pixels tall caps it at 640 pixels.
        int shareMaxHeight = UiKit.dp(activity, 280);
        int shareScreenHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels / 3f);
        int sharePreviewHeight = Math.min(shareMaxHeight, shareScreenHeight);
        content.addView(input, new LinearLayout.LayoutParams(-1, sharePreviewHeight));

        gap(activity, content, 12);
        LinearLayout imagePanel = UiKit.column(activity);
        // Stays hidden while the text format is selected; refreshFormats toggles this panel
        // against the editor.
        imagePanel.setVisibility(View.GONE);
        TextView pageStatus = UiKit.text(activity, "", 12, UiKit.MUTED);
        imagePanel.addView(pageStatus);
        ImageView imagePreview = new ImageView(activity);
        imagePreview.setAdjustViewBounds(true);
        imagePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imagePanel.addView(imagePreview, new LinearLayout.LayoutParams(-1, sharePreviewHeight));
        content.addView(imagePanel);

        gap(activity, content, 12);
        LinearLayout actions = UiKit.row(activity);
        Button copy = UiKit.button(activity, activity.getString(R.string.ui_copy_text_c3fbe));
        Button close = UiKit.button(activity, activity.getString(R.string.ui_close_4ae50));
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
        copyParams.rightMargin = UiKit.dp(activity, 8);
        actions.addView(copy, copyParams);
        actions.addView(close, new LinearLayout.LayoutParams(0, -2, 1));
        Button share = UiKit.icon(activity, R.drawable.ic_share, activity.getString(R.string.ui_share_text_4ebaa));
        UiKit.addAction(actions, share);
        content.addView(actions);

        // The last text the code generated. Comparing the editor against it shows whether the user
        // has edited the text since.
        final String[] generated = {ChannelShare.format(deviceName, modeName, channels, holder[0])};
        input.setText(generated[0]);

        // Slots follow Options.values indexes; a slot stays null when its chip is not created, so
        // each loop checks for null.
        Button[] optionButtons = new Button[5];
        final int[] optionLabels = {R.string.channel_share_title, R.string.ui_default_808d7, R.string.builder_channel_owner, R.string.channel_share_resolution, R.string.channel_share_virtual};
        Button[] formatButtons = new Button[3];
        // A forward reference, because refreshFormats needs the dialog, which is created after the
        // option listeners.
        Runnable[] refreshFormatsRef = {null};
        Runnable refreshOptions = () -> {
            // Runs the format refresh first, so that an option change also re-renders any image
            // preview with the new options.
            if (refreshFormatsRef[0] != null) refreshFormatsRef[0].run();
            for (int i = 0; i < 5; i++) {
                if (optionButtons[i] != null) {
                    optionButtons[i].setSelected(holder[0].values[i]);
                    optionButtons[i].setTextColor(holder[0].values[i] ? UiKit.ACCENT : UiKit.MUTED);
                    // The padding is saved before setBackground and restored afterwards, because
                    // installing a new background drawable can replace the view's padding.
                    int horizontal = optionButtons[i].getPaddingLeft();
                    int top = optionButtons[i].getPaddingTop();
                    int endPadding = optionButtons[i].getPaddingRight();
                    int bottom = optionButtons[i].getPaddingBottom();
                    optionButtons[i].setBackground(new InsetDrawable(
                            UiKit.feedback(activity, holder[0].values[i] ? UiKit.PANEL2 : UiKit.PANEL),
                            0, UiKit.dp(activity, 8), 0, UiKit.dp(activity, 8)));
                    optionButtons[i].setPadding(horizontal, top, endPadding, bottom);
                }
            }
        };

        for (int i = 0; i < 5; i++) {
            // Without virtual channels, only options 0 and 1 get chips, and options 2 to 4 keep
            // their saved values.
            if (!includeVirtual && i > 1) continue;
            Button b = UiKit.modeChip(activity, activity.getString(optionLabels[i]), holder[0].values[i]);
            b.setContentDescription(activity.getString(optionLabels[i]));
            b.setTooltipText(activity.getString(i == 0 ? R.string.channel_share_title_help
                    : i == 3 ? R.string.channel_share_bits_help : optionLabels[i]));
            optionButtons[i] = b;
            cloud.addView(b, UiKit.modeChipSize(activity, b));
            int option = i;
            b.setOnClickListener(view -> {
                try {
                    // The toggle is made on a copy, so holder stays unchanged if the user declines
                    // the rebuild or formatting throws.
                    ChannelShare.Options copied = holder[0].copy();
                    copied.values[option] = !copied.values[option];
                    String output = ChannelShare.format(deviceName, modeName, channels, copied);
                    Runnable apply = () -> {
                        holder[0] = copied;
                        copied.save(activity);
                        input.setText(output);
                        input.setSelection(0);
                        generated[0] = output;
                        refreshOptions.run();
                    };
                    // If the editor still matches the generated text, the new output replaces it.
                    // If the new output equals the old text, only the options are saved and the
                    // user's edits stay. Otherwise the user is asked before the edits are
                    // overwritten.
                    if (input.getText().toString().equals(generated[0])) {
                        apply.run();
                    } else if (output.equals(generated[0])) {
                        holder[0] = copied;
                        copied.save(activity);
                        refreshOptions.run();
                    } else {
                        new ThemeAlertBuilder(activity, R.style.LibraryDialogTheme)
                                .setTitle(R.string.channel_share_regenerate)
                                .setMessage(R.string.channel_share_replace_warning)
                                .setNegativeButton(R.string.channel_share_keep, (dialogInterface, which) -> {})
                                .setPositiveButton(R.string.channel_share_rebuild, (dialogInterface, which) -> apply.run())
                                .show();
                    }
                } catch (Exception error) {
                    // A formatting failure leaves both the options and the editor unchanged.
                    Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        Dialog dialog = UiKit.dialog(activity, activity.getString(R.string.ui_share_channels_145cb), content);
        Runnable refreshFormats = () -> {
            // The token identifies this request; any earlier preview still running becomes stale.
            int token = generation.incrementAndGet();
            boolean image = selectedFormat[0] != 0;
            input.setVisibility(image ? View.GONE : View.VISIBLE);
            imagePanel.setVisibility(image ? View.VISIBLE : View.GONE);
            copy.setVisibility(image ? View.GONE : View.VISIBLE);
            editHint.setText(activity.getString(image ? R.string.channel_export_note
                    : R.string.ui_you_can_edit_the_text_before_sharing_c5f77));
            for (int index = 0; index < formatButtons.length; index++) {
                formatButtons[index].setTextColor(selectedFormat[0] == index
                        ? UiKit.ACCENT : UiKit.MUTED);
                formatButtons[index].setSelected(selectedFormat[0] == index);
                formatButtons[index].setBackground(new InsetDrawable(
                        UiKit.feedback(activity, selectedFormat[0] == index ? UiKit.PANEL2 : UiKit.PANEL),
                        0, UiKit.dp(activity, 8), 0, UiKit.dp(activity, 8)));
                formatButtons[index].setPadding(UiKit.dp(activity, 12), UiKit.dp(activity, 4),
                        UiKit.dp(activity, 12), UiKit.dp(activity, 4));
            }
            // The text format needs no rendering, so only the PNG and PDF formats go on to build a
            // preview.
            if (!image) return;
            pageStatus.setText(R.string.channel_export_preparing);
            imagePreview.setImageDrawable(null);
            // A snapshot of the options, so toggles made during rendering don't affect this chart.
            ChannelShare.Options exportOptions = holder[0].copy();
            boolean png = selectedFormat[0] == 1;
            exports.submit(() -> {
                try {
                    ChannelChartExport.Chart chart = new ChannelChartExport.Chart(
                            deviceName, modeName, channels, exportOptions);
                    // Only the image returned by chart.image(0, 1, png) is previewed, while the
                    // status line reports the full page count.
                    Bitmap image0 = chart.image(0, 1, png);
                    activity.runOnUiThread(() -> {
                        // If the dialog has closed or a newer request has started, the bitmap is
                        // recycled instead of being shown.
                        if (dialog.isShowing() && generation.get() == token) {
                            imagePreview.setImageBitmap(image0);
                            pageStatus.setText(activity.getString(R.string.channel_export_pages,
                                    chart.pages.size()));
                        } else image0.recycle();
                    });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> {
                        if (dialog.isShowing() && generation.get() == token) {
                            pageStatus.setText(error.getMessage());
                        }
                    });
                }
            });
        };
        refreshFormatsRef[0] = refreshFormats;
        // The order of these labels fixes the meaning of selectedFormat values 0, 1 and 2.
        String[] labels = {"Text", "PNG", "PDF"};
        for (int index = 0; index < labels.length; index++) {
            Button button = UiKit.modeChip(activity, labels[index], index == 0);
            formatButtons[index] = button;
            formatClouds.addView(button, UiKit.modeChipSize(activity, button));
            int format = index;
            button.setOnClickListener(view -> {
                if (busy[0]) return;
                selectedFormat[0] = format;
                refreshFormatsRef[0].run();
            });
        }
        // The first run styles the chips for text mode and takes generation 1.
        refreshFormats.run();
        // Incrementing the counter makes every pending preview stale, and shutdownNow interrupts
        // the running task and drops the queued ones.
        dialog.setOnDismissListener(dialogInterface -> {
            generation.incrementAndGet();
            exports.shutdownNow();
        });
        close.setOnClickListener(view -> dialog.dismiss());
        // Used as the share subject and the clip label only when option 0 is on.
        String shareTitle = deviceName + " \u2014 " + modeName;
        share.setOnClickListener(view -> {
            if (busy[0]) return;
            // The image path disables the share button and every chip until the export's callback
            // re-enables them.
            if (selectedFormat[0] != 0) {
                busy[0] = true;
                share.setEnabled(false);
                formatClouds.setEnabled(false);
                for (Button button : formatButtons) button.setEnabled(false);
                for (Button button : optionButtons) if (button != null) button.setEnabled(false);
                pageStatus.setText(R.string.channel_export_preparing);
                boolean pdf = selectedFormat[0] == 2;
                ChannelShare.Options exportOptions = holder[0].copy();
                exports.submit(() -> {
                    try {
                        ChannelChartExport.Export created = ChannelChartExport.write(activity,
                                new ChannelChartExport.Chart(deviceName, modeName, channels, exportOptions), pdf);
                        activity.runOnUiThread(() -> {
                            // If the dialog or activity is gone, the exported directory is deleted
                            // and nothing is shared.
                            if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) {
                                ChannelChartExport.delete(created.directory);
                                return;
                            }
                            busy[0] = false;
                            share.setEnabled(true);
                            formatClouds.setEnabled(true);
                            for (Button button : formatButtons) button.setEnabled(true);
                            for (Button button : optionButtons) if (button != null) button.setEnabled(true);
                            // Restores the chip styling and requests a fresh preview, since the
                            // status line was overwritten with the preparing message.
                            refreshFormatsRef[0].run();
                            try {
                                Intent intent = ChannelChartExport.intent(created);
                                activity.startActivity(Intent.createChooser(intent,
                                        activity.getString(R.string.ui_share_channels_145cb)));
                            } catch (Exception error) {
                                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception error) {
                        activity.runOnUiThread(() -> {
                            // After a failed export, the controls are re-enabled and the error is
                            // shown, but only while the dialog is still open.
                            if (!dialog.isShowing()) return;
                            busy[0] = false;
                            share.setEnabled(true);
                            formatClouds.setEnabled(true);
                            for (Button button : formatButtons) button.setEnabled(true);
                            for (Button button : optionButtons) if (button != null) button.setEnabled(true);
                            pageStatus.setText(error.getMessage());
                        });
                    }
                });
                return;
            }
            // Text is trimmed before sharing, so a text of only whitespace counts as empty and
            // sets an error on the field.
            String value = input.getText().toString().trim();
            if (value.isEmpty()) {
                input.setError(activity.getString(R.string.ui_enter_text_to_share_21ec6));
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, value);
            if (holder[0].values[0]) intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.ui_share_channels_145cb)));
        });
        // Copy uses the same trim and empty check as text sharing; the clip label depends on
        // option 0.
        copy.setOnClickListener(view -> {
            String value = input.getText().toString().trim();
            if (value.isEmpty()) {
                input.setError(activity.getString(R.string.ui_enter_text_to_copy_19ed8));
                return;
            }
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText(
                            holder[0].values[0]
                                    ? shareTitle
                                    : activity.getString(R.string.ui_share_channels_145cb), value));
            Toast.makeText(activity, R.string.ui_text_copied_1e59f, Toast.LENGTH_SHORT).show();
        });
        return dialog;
    }

    /**
     * Adds a spacer 1 pixel wide and the given number of dp tall between stacked views.
     */
    private static void gap(Activity activity, LinearLayout parent, int dp) {
        parent.addView(new View(activity),
                new LinearLayout.LayoutParams(1, UiKit.dp(activity, dp)));
    }
}
