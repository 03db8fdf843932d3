/*
 * Builds a theme editor window with a live preview, a button naming the current theme, ten color
 * rows and a Close, Discard and Save bar. Editor loads the current theme and its draft colors
 * once, and each color edit writes the whole working array back through ThemeStore.draft before
 * refresh redraws labels, swatches and preview. Saving, selecting, renaming, deleting or resetting
 * a theme goes through reopen, which rebuilds the editor so its state is reread from ThemeStore.
 * The static helpers supply the action buttons, section headings and name prompt that these flows
 * share.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.function.Consumer;

@Deprecated
final class PaletteDialog {
    /**
     * Each call builds a new Editor, so nothing carries over between openings except what
     * ThemeStore keeps.
     */
    static void show(Activity activity, Runnable changed) { new Editor(activity, changed).show(); }

    /**
     * Adds a full-width button with an 8 dp top gap. Any exception from the action is caught and
     * shown as a long toast with its message, so a failing store call leaves the current dialog
     * open.
     */
    private static void action(Activity activity, LinearLayout root, String label, Runnable run) {
        Button button = UiKit.button(activity, label);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,-2);
        params.topMargin = UiKit.dp(activity, 8); root.addView(button, params);
        button.setOnClickListener(v -> { try { run.run(); } catch (Exception e) { error(activity, e); } });
    }

    private static void heading(Activity activity, LinearLayout root, String label) {
        TextView t = UiKit.text(activity, label, 12, UiKit.MUTED);
        t.setPadding(UiKit.dp(activity,8),UiKit.dp(activity,12),0,UiKit.dp(activity,8));
        root.addView(t);
    }

    /**
     * Prompts for a name prefilled with initial and hands the raw text to save. The dialog closes
     * only if save returns normally; otherwise the exception message is set as the input's error
     * and the user can try again.
     */
    private static void name(Activity activity, String title, String initial, Consumer<String> save) {
        LinearLayout root = UiKit.column(activity); EditText input = UiKit.input(activity, "Name", initial);
        input.setContentDescription("Theme name");
        root.addView(input); Button confirm = UiKit.button(activity, "Save"); root.addView(confirm);
        Dialog dialog = UiKit.dialog(activity, title, root); RenameInput.keyboard(dialog); RenameInput.select(input, false);
        confirm.setOnClickListener(v -> { try { save.accept(input.getText().toString()); dialog.dismiss(); } catch (Exception e) { input.setError(e.getMessage()); }});
    }

    private static void error(Activity activity, Exception e) { Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show(); }

    private static int dp(Activity activity, int value) { return UiKit.dp(activity, value); }

    /**
     * colors is the editable working copy, compared with theme.colors to detect unsaved changes;
     * hex and swatches hold one view per palette role and are indexed 0 to 9 like colors.
     */
    private static final class Editor {
        final Activity activity; final Runnable changed; final ThemeStore.Theme theme;
        final int[] colors; final TextView[] hex = new TextView[10];
        final View[] swatches = new View[10]; Button choose, discard;
        PalettePreview preview; Dialog dialog;

        /**
         * colors starts from whatever ThemeStore.draft returns for the current theme, not directly
         * from theme.colors.
         */
        Editor(Activity activity, Runnable changed) { this.activity=activity; this.changed=changed; theme=ThemeStore.current(activity); colors=ThemeStore.draft(activity,theme); }

        void show() {
            LinearLayout root = UiKit.column(activity); root.setTag("theme_workbench");
            // choose is created with empty text because refresh fills in its label at the end of
            // show.
            choose = UiKit.button(activity, ""); choose.setTextSize(16); choose.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); choose.setContentDescription("Choose theme"); choose.setMaxLines(2); choose.setOnClickListener(v -> themes());
            preview = new PalettePreview(activity, colors);
            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, dp(activity,128)); previewParams.topMargin = dp(activity,8); previewParams.bottomMargin = dp(activity,8);
            root.addView(preview, previewParams);
            root.addView(choose, new LinearLayout.LayoutParams(-1, dp(activity,48)));
            ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false);
            LinearLayout rows = UiKit.column(activity); scroll.addView(rows);
            // Zero height with weight 1 gives the scrolling list whatever space is left between
            // the preview and choose button above and the actions bar below.
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            // Exactly ten roles are assumed: colors, hex, swatches and AppPalette.LABELS are all
            // read at indexes 0 to 9.
            for (int i = 0; i < 10; i++) {
                LinearLayout row = UiKit.row(activity); row.setMinimumHeight(dp(activity,48)); row.setPadding(dp(activity,8), dp(activity,4), dp(activity,8), dp(activity,4)); row.setBackground(UiKit.feedback(activity, UiKit.PANEL)); row.setFocusable(true);
                row.setContentDescription(AppPalette.LABELS[i]);
                row.addView(UiKit.text(activity, AppPalette.LABELS[i], 14, UiKit.TEXT), new LinearLayout.LayoutParams(0,-2,1));
                hex[i] = UiKit.text(activity, "", 12, UiKit.MUTED); hex[i].setPadding(dp(activity,8),0,dp(activity,12),0); row.addView(hex[i]);
                swatches[i] = new View(activity); row.addView(swatches[i], new LinearLayout.LayoutParams(dp(activity,64), dp(activity,28)));
                // index copies i so the lambda captures a fixed value. A picked color goes into
                // the working array, the whole array is stored as the draft, and refresh updates
                // the row and the preview.
                int index = i; row.setOnClickListener(v -> ColorValueDialog.show(activity, AppPalette.LABELS[index], colors, index, value -> { colors[index] = value; ThemeStore.draft(activity, theme, colors); refresh(); }));
                rows.addView(row);
            }
            LinearLayout actions = UiKit.row(activity); Button done = UiKit.button(activity,"Close");
            actions.addView(done, new LinearLayout.LayoutParams(dp(activity,72), dp(activity,48)));
            discard = UiKit.icon(activity, R.drawable.ic_reset, "Discard draft");
            LinearLayout.LayoutParams discardParams = new LinearLayout.LayoutParams(dp(activity,48), dp(activity,48)); discardParams.leftMargin=dp(activity,8); actions.addView(discard, discardParams);
            // The stored draft is cleared first, then the saved colors are copied into the same
            // final array the row callbacks write to. If clearDraft throws, colors is left
            // untouched and the error is toasted.
            discard.setOnClickListener(v -> { try { ThemeStore.clearDraft(activity, theme.id); System.arraycopy(theme.colors,0,colors,0,10); refresh(); } catch (Exception e) { error(activity,e); } });
            Button save = UiKit.button(activity, "Save"); LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0,dp(activity,48),1); saveParams.leftMargin=dp(activity,8);
            actions.addView(save, saveParams); save.setContentDescription("Save theme");
            save.setOnClickListener(v -> saveChoices()); root.addView(actions);
            // refresh runs last because it reads choose, discard and preview, which are all
            // assigned above.
            dialog = ThemeWindows.show(activity, root, preview, 560); done.setOnClickListener(v -> dialog.dismiss());
            refresh();
        }

        /**
         * pristine compares all ten values with the saved theme. After one edit the button reads
         * the theme name plus " *  ▾" and the discard icon appears; setting every value back by
         * hand hides both again.
         */
        void refresh() { boolean pristine = Arrays.equals(theme.colors, colors); choose.setText(theme.name + (pristine ? "" : " *") + "  ▾"); discard.setVisibility(pristine ? View.GONE : View.VISIBLE); for(int i=0;i<10;i++){hex[i].setText(AppPalette.hex(colors[i])); swatches[i].setBackground(UiKit.surface(activity, colors[i], UiKit.LINE, 5));} preview.colors(colors); }

        void reopen()
        {
            // The old window is dismissed before changed runs and a new editor is built, so the
            // next window reflects the store's current theme and draft.
            dialog.dismiss(); changed.run(); PaletteDialog.show(activity, changed);
        }

        void saveChoices() {
            LinearLayout root = UiKit.column(activity); Dialog choice = UiKit.dialog(activity, "Save theme", root);
            // The choice dialog closes and the editor reopens only after update succeeds; on
            // failure the error is toasted and the choice stays open.
            action(activity, root, "Update “" + theme.name + "”", () -> { try { ThemeStore.update(activity, theme, colors); choice.dismiss(); reopen(); } catch (Exception e) { error(activity,e);} });
            // The proposed name is a unique variant of the current name plus " copy", and the new
            // theme receives the working colors along with theme.id. A failing create shows its
            // message on the name field.
            action(activity, root, "Create new…", () -> { choice.dismiss(); name(activity, "New theme", ThemeStore.uniqueName(activity, theme.name + " copy"), value -> { ThemeStore.create(activity, value, colors, theme.id); reopen(); }); });
        }

        void themes() {
            // The sheet's preview is built from the working colors at opening time and is not
            // updated afterwards.
            LinearLayout root = UiKit.column(activity); PalettePreview livePreview = new PalettePreview(activity, colors); root.addView(livePreview, new LinearLayout.LayoutParams(-1, dp(activity,128)));
            ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); LinearLayout rows = UiKit.column(activity); scroll.addView(rows); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            Button done = UiKit.button(activity, "Close"); root.addView(done, new LinearLayout.LayoutParams(-1, dp(activity,48)));
            Dialog sheet = ThemeWindows.show(activity, root, livePreview, 560); done.setOnClickListener(v -> sheet.dismiss());
            // Each heading is added once, at the first theme of its kind, so the grouping depends
            // on the order ThemeStore.list returns.
            boolean saved=false,builtin=false;
            for (ThemeStore.Theme item : ThemeStore.list(activity)) {
                if (!item.builtin && !saved) { heading(activity,rows,"Saved"); saved=true; }
                if (item.builtin && !builtin) { heading(activity,rows,"Built-in"); builtin=true; }
                // The current theme is marked with the PANEL2 background and an ACCENT label.
                LinearLayout row = UiKit.row(activity); row.setBackground(UiKit.feedback(activity, item.id.equals(theme.id) ? UiKit.PANEL2 : UiKit.PANEL)); row.setMinimumHeight(dp(activity,56)); row.setPadding(dp(activity,8),dp(activity,4),dp(activity,4),dp(activity,4));
                TextView label = UiKit.text(activity, item.name, 15, item.id.equals(theme.id)?UiKit.ACCENT:UiKit.TEXT); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); label.setMinimumHeight(dp(activity,48)); label.setGravity(Gravity.CENTER_VERTICAL); label.setContentDescription("Select theme " + item.name);
                label.setFocusable(true); row.addView(label,new LinearLayout.LayoutParams(0,-2,1));
                // Selecting stores the choice, closes the sheet and reopens the editor so it loads
                // that theme's colors and draft.
                label.setOnClickListener(v -> { try { ThemeStore.select(activity,item.id); sheet.dismiss(); reopen(); } catch (Exception e) { error(activity,e); } });
                // Each theme shows three small samples, taken from roles 0, 3 and 6 of its colors.
                for (int p : new int[]{0,3,6}) { View swatch = new View(activity); swatch.setBackground(UiKit.surface(activity, item.colors[p], UiKit.LINE, 3)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(dp(activity,13),dp(activity,20)); params.leftMargin=dp(activity,3); row.addView(swatch, params); }
                Button more = UiKit.icon(activity, R.drawable.ic_more, "Theme options " + item.name); LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(dp(activity,48), dp(activity,48)); mParams.leftMargin=dp(activity,4); row.addView(more, mParams);
                more.setOnClickListener(v -> options(item, sheet)); rows.addView(row, new LinearLayout.LayoutParams(-1,-2));
            }
        }

        /**
         * Duplicate is offered for every theme, while Rename and Delete appear only for
         * non-built-in themes. A built-in theme gets Reset only when overridden is set. Each
         * successful action closes the sheet and reopens the editor.
         */
        void options(ThemeStore.Theme item, Dialog sheet) {
            LinearLayout root = UiKit.column(activity); Dialog menu = UiKit.dialog(activity, item.name, root);
            Runnable closeAll = () -> { menu.dismiss(); sheet.dismiss(); reopen(); };
            // Duplicate copies the listed theme's saved colors, not the working ones, and passes
            // an empty string as the last argument.
            action(activity, root, "Duplicate…", () -> { menu.dismiss(); name(activity, "New theme", ThemeStore.uniqueName(activity,item.name + " copy"), value -> { ThemeStore.create(activity,value,item.colors,""); sheet.dismiss(); reopen(); }); });
            if (!item.builtin) {
                action(activity, root, "Rename…", () -> { menu.dismiss(); name(activity, "Rename theme", item.name, value -> { ThemeStore.rename(activity,item.id,value); sheet.dismiss(); reopen(); }); });
                // Deletion asks for confirmation first. A failing remove is toasted and leaves the
                // sheet open.
                action(activity, root, "Delete…", () -> { menu.dismiss(); new ThemeAlertBuilder(activity, R.style.LibraryDialogTheme).setTitle("Delete “" + item.name + "”?").setNegativeButton("Cancel",null).setPositiveButton("Delete",(d,w) -> { try { ThemeStore.remove(activity,item.id); sheet.dismiss(); reopen(); } catch (Exception e) { error(activity,e);} }).show(); });
            } else if (item.overridden) action(activity, root, "Reset to built-in", () -> { ThemeStore.reset(activity,item.id); closeAll.run(); });
        }
    }
}
