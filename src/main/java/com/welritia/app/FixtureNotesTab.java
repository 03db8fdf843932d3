/*
 * Shows a fixture's field notes. render returns a toolbar with an add button and fills the given
 * container with note cards; a card opens a read dialog with Delete and Edit, and Edit or add
 * opens a form dialog. Each successful save or delete calls renderList again, which rebuilds the
 * container from the database, so the container holds only this tab's cards. Storage failures are
 * shown as toasts and not rethrown.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteException;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

final class FixtureNotesTab {
    private final Activity host; private final LibraryDb db;

    FixtureNotesTab(Activity host, LibraryDb db) { this.host = host; this.db = db; }

    View render(String fixture, LinearLayout target) {
        LinearLayout toolbar = UiKit.row(host);
        Button add = UiKit.icon(host, R.drawable.ic_plus, "Add field note");
        UiKit.addAction(toolbar, add);
        add.setOnClickListener(v -> edit(fixture, null, target));
        // The list is filled before the toolbar is returned; the caller places the toolbar.
        renderList(fixture, target); return toolbar;
    }

    private void renderList(String fixture, LinearLayout target) {
        // The container is emptied first, so rendering again never duplicates cards.
        target.removeAllViews(); List<FixtureNotes.Note> notes = FixtureNotes.list(db, fixture);
        if (notes.isEmpty()) {
            target.addView(UiKit.text(host, "No field notes yet.", 14, UiKit.MUTED)); return;
        }
        for (FixtureNotes.Note note : notes) {
            LinearLayout card = UiKit.column(host); card.setTag("fixture_note:" + note.id);
            card.setBackground(UiKit.feedback(host, UiKit.PANEL));
            card.setPadding(dp(14), dp(10), dp(14), dp(10));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
            layout.bottomMargin = dp(8); target.addView(card, layout);
            card.addView(UiKit.text(host, note.title, 16, UiKit.TEXT));
            appendContext(card, note); TextView preview = UiKit.text(host, note.body, 14, UiKit.MUTED);
            // The preview stops at three lines; the read dialog shows the full body.
            preview.setMaxLines(3); preview.setEllipsize(TextUtils.TruncateAt.END); append(card, preview, 6);
            // Focusable so a card can be reached and activated without touch.
            card.setFocusable(true); card.setOnClickListener(v -> read(fixture, note, target));
        }
    }

    private void read(String fixture, FixtureNotes.Note note, LinearLayout target) {
        LinearLayout layout = UiKit.column(host); appendContext(layout, note);
        // Selectable so the note text can be copied.
        TextView body = UiKit.text(host, note.body, 15, UiKit.TEXT); body.setTextIsSelectable(true);
        append(layout, body, 6); LinearLayout actions = UiKit.row(host);
        actions.setGravity(Gravity.END); append(layout, actions, 12);
        Button delete = UiKit.button(host, "Delete"), edit = UiKit.button(host, "Edit");
        actions.addView(delete); LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(-2, -2);
        left.leftMargin = dp(8); actions.addView(edit, left);
        Dialog view = UiKit.dialog(host, note.title, layout);
        // The read dialog closes before the form opens, so the two are never shown at once.
        edit.setOnClickListener(v -> { view.dismiss(); edit(fixture, note, target); });
        delete.setOnClickListener(v -> new ThemeAlertBuilder(host, R.style.LibraryDialogTheme)
                .setTitle("Delete field note?").setMessage(note.title)
                .setNegativeButton("Cancel", null).setPositiveButton("Delete", (d, which) -> {
                    // The read dialog closes and the list refreshes only after the delete
                    // succeeds; on SQLiteException both stay as they are and a toast explains.
                    try { FixtureNotes.delete(db, fixture, note.id); view.dismiss();
                        renderList(fixture, target); } catch (SQLiteException e) {
                        Toast.makeText(host, "Could not delete the note.", Toast.LENGTH_SHORT).show(); }
                }).show());
    }

    private void edit(String fixture, FixtureNotes.Note note, LinearLayout target) {
        LinearLayout form = UiKit.column(host);
        EditText title = UiKit.labeled(host, form, "Title", note == null ? "" : note.title);
        // The filter counts untrimmed text, so whatever it lets through also fits the trimmed
        // limit in FixtureNotes.
        limit(title, FixtureNotes.TITLE_LIMIT);
        EditText mode = UiKit.labeled(host, form, "DMX mode (optional)", note == null ? "" : note.mode);
        EditText firmware = UiKit.labeled(host, form, "Firmware (optional)", note == null ? "" : note.firmware);
        limit(mode, FixtureNotes.CONTEXT_LIMIT); limit(firmware, FixtureNotes.CONTEXT_LIMIT);
        EditText body = UiKit.labeled(host, form, "Note", note == null ? "" : note.body);
        body.setSingleLine(false); body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); body.setGravity(Gravity.TOP|Gravity.START);
        body.setMinLines(4); body.setMaxLines(8); limit(body, FixtureNotes.TEXT_LIMIT);
        LinearLayout actions = UiKit.row(host); actions.setGravity(Gravity.END); form.addView(actions);
        Button cancel = UiKit.button(host, "Cancel"); actions.addView(cancel);
        Button save = UiKit.button(host, "Save"); LinearLayout.LayoutParams left =
                new LinearLayout.LayoutParams(-2, -2); left.leftMargin = dp(8); actions.addView(save, left);
        Dialog dialog = UiKit.dialog(host, note == null ? "New field note" : "Edit field note", form);
        cancel.setOnClickListener(v -> dialog.dismiss()); save.setOnClickListener(v -> {
            String noteTitle = title.getText().toString(), noteBody = body.getText().toString();
            // Empty fields are caught here so the error shows on the field itself; FixtureNotes
            // applies the same rule again.
            if (noteTitle.trim().isEmpty()) { title.setError("Enter a title"); title.requestFocus(); return; }
            if (noteBody.trim().isEmpty()) { body.setError("Enter a note"); body.requestFocus(); return; }
            // A null note saves with a null id, which inserts; otherwise the existing id is
            // updated. On failure the dialog stays open so the input is kept.
            try { FixtureNotes.save(db, fixture, note == null ? null : note.id, noteTitle,
                    mode.getText().toString(), firmware.getText().toString(), noteBody);
                dialog.dismiss(); renderList(fixture, target); }
            catch (IllegalArgumentException | SQLiteException e) {
                // The message is one of the exceptions' messages, such as "Note is too long." or
                // "Fixture no longer exists.".
                Toast.makeText(host, "Could not save the note. " + e.getMessage(), Toast.LENGTH_LONG).show(); }
        });
    }

    private void appendContext(LinearLayout layout, FixtureNotes.Note note) {
        // Joins the non-empty parts: mode "12ch" with no firmware gives "Mode 12ch", both give
        // "Mode 12ch · Firmware 2.1", and neither adds no line.
        String mode = note.mode.isEmpty() ? "" : "Mode " + note.mode,
                firmware = note.firmware.isEmpty() ? "" : "Firmware " + note.firmware,
                context = mode.isEmpty() ? firmware : firmware.isEmpty()
                        ? mode : mode + " · " + firmware;
        if (!context.isEmpty()) append(layout, UiKit.text(host, context, 12, UiKit.MUTED), 4);
    }

    /**
     * Adds the child full width with its top margin given in dp.
     */
    private void append(LinearLayout layout, View child, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topMarginDp); layout.addView(child, params);
    }

    private static void limit(EditText editor, int maxLength) {
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    private int dp(int value) { return UiKit.dp(host, value); }
}
