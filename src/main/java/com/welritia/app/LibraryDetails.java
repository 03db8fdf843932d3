/*
 * Shows a dialog that edits the library name and manufacturer of a stored builder project and
 * writes them into the project's fixture XML. show reads the project once, records its fingerprint
 * and fills the form. The save button opens a fresh database and calls save, which reads the
 * project again inside a transaction and refuses to write if the fingerprint no longer matches, so
 * changes made after the dialog opened are not overwritten. On success the dialog closes and the
 * caller's refresh runs; every failure is shown as a toast carrying the exception message.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Edits fixture identity in the project stored by the Builder. */
final class LibraryDetails {
    /**
     * Validates the input, then reads, checks and rewrites the project in one transaction, so the
     * fingerprint check and the write see the same stored row.
     */
    static void save(LibraryDb db, String key, String sourceFingerprint,
                     String manufacturer, String name) throws Exception {
        String maker = manufacturer.trim();
        String fixtureName = name.trim();
        // The trimmed name must be 1 to 200 characters; the manufacturer may be empty but not
        // longer than 200. For example, a name of "   " trims to empty and is rejected before any
        // database work.
        if (fixtureName.isEmpty() || fixtureName.length() > 200 || maker.length() > 200) {
            throw new IllegalArgumentException("Enter a library name (up to 200 characters)");
        }
        SQLiteDatabase writable = db.getWritableDatabase();
        writable.beginTransaction();
        try {
            String raw = db.builderProject(key);
            // An empty stored value is treated as a project that was deleted after the dialog
            // opened.
            if (raw.isEmpty()) throw new IllegalStateException("Library no longer exists");
            FixtureProject project = new FixtureProject(new JSONObject(raw));
            // A different fingerprint means the project was edited elsewhere since show captured
            // it, so the stale form values are not written.
            if (!sourceFingerprint.equals(BuilderPublication.fingerprint(project))) {
                throw new IllegalStateException("Library changed. Reopen its details.");
            }
            Document document =
                    FixtureProject.parse(project.data.getString("source"));
            Element fixture = FixtureProject.required(
                    document.getDocumentElement(), "FixtureType");
            fixture.setAttribute("Manufacturer", maker);
            // The one entered name is written to all three name attributes.
            for (String attribute : new String[]{"Name", "ShortName", "LongName"}) {
                fixture.setAttribute(attribute, fixtureName);
            }
            project.replaceSource(FixtureProject.xml(document));
            db.saveBuilderProject(key, project.data.toString());
            // Only reached when every step succeeded; any exception skips it, and endTransaction
            // in finally then discards the write.
            writable.setTransactionSuccessful();
        } finally { writable.endTransaction(); }
    }

    static void show(Activity activity, String key, Runnable refresh) {
        final LibraryIdentity identity;
        // This database is closed when the try block ends, which is why the save listener opens
        // its own LibraryDb.
        try (LibraryDb db = new LibraryDb(activity)) {
            FixtureProject project = new FixtureProject(new JSONObject(db.builderProject(key)));
            identity = LibraryIdentity.from(project);
            // The fingerprint taken now is the baseline save compares against when the button is
            // pressed.
            String sourceFingerprint = BuilderPublication.fingerprint(project);
            LinearLayout form = UiKit.column(activity);
            EditText name = UiKit.labeled(activity, form,
                    "Library name", identity.name);
            EditText maker = UiKit.labeled(activity, form,
                    "Manufacturer", identity.maker);
            form.addView(UiKit.text(activity,
                    "These values are written into MA3 XML and GDTF. Fixture-card details are independent.", 12, UiKit.MUTED));
            LinearLayout buttons = UiKit.row(activity);
            Button cancel = UiKit.button(activity, "Cancel");
            Button saveDetails = UiKit.button(activity, "Save details");
            // Zero width with weight 1 on both buttons splits the row evenly; -2 is WRAP_CONTENT
            // for the height.
            buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams saveLp =
                    new LinearLayout.LayoutParams(0, -2, 1);
            saveLp.leftMargin = UiKit.dp(activity, 8);
            buttons.addView(saveDetails, saveLp);
            form.addView(buttons);
            Dialog dialog = UiKit.dialog(activity, "Library details", form);
            cancel.setOnClickListener(ignored -> dialog.dismiss());
            saveDetails.setOnClickListener(ignored -> {
                try (LibraryDb writable = new LibraryDb(activity)) {
                    save(writable, key, sourceFingerprint,
                            maker.getText().toString(), name.getText().toString());
                    dialog.dismiss();
                    refresh.run();
                } catch (Exception e) {
                    // On a failed save the dialog stays open, so the user can correct the input or
                    // cancel.
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // Load failures, such as unparsable project JSON, end here as a toast.
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
