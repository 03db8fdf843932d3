/*
 * Adds a Load/Save template row beneath a SegmentFields form. Save reads the form's current
 * composition, asks for a name in a dialog and passes both to the caller's Save callback. Load
 * lists the stored templates from LibraryDb and sends the chosen one through the Load callback
 * into fields.useComposition. Each template's options menu renames, duplicates or deletes it, then
 * reloads the list.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;

final class SegmentTemplateControls {
	/**
	 * Stores a named composition; any exception's message is shown on the name field and the
	 * dialog stays open.
	 */
	interface Save { void run(String name, JSONArray composition) throws Exception; }
	/**
	 * Turns a stored template item into the composition array to apply.
	 */
	interface Load { JSONArray run(SegmentTemplates.Item item) throws Exception; }
	static void attach(Activity activity, LinearLayout parent, SegmentFields fields, Save save, Load load) {
		LinearLayout row = UiKit.row(activity);
		Button browse = UiKit.button(activity, activity.getString(R.string.templates_load));
		Button store = UiKit.button(activity, activity.getString(R.string.templates_save));
		LinearLayout.LayoutParams browseParams = new LinearLayout.LayoutParams(0, -2, 1);
		browseParams.rightMargin = UiKit.dp(activity, 8.0F);
		row.addView(browse, browseParams); row.addView(store, new LinearLayout.LayoutParams(0, -2, 1));
		parent.addView(row);
		// composition returns an empty array when the segment is disabled and throws when it is
		// enabled but empty, so both cases end up as a toast.
		store.setOnClickListener(v -> { try { JSONArray composition = fields.composition();
			if (composition.length() == 0) throw new IllegalArgumentException("Enable the channel composition and add attributes first");
			LinearLayout form = UiKit.column(activity); EditText name = UiKit.labeled(activity, form, activity.getString(R.string.templates_name), "");
			Button confirm = UiKit.button(activity, activity.getString(R.string.builder_save)); form.addView(confirm);
			Dialog dialog = BuilderVersionsDialog.owned(activity, activity.getString(R.string.templates_save), form);
			confirm.setOnClickListener(x -> { try { save.run(name.getText().toString(), composition); dialog.dismiss(); }
				catch (Exception e) { name.setError(e.getMessage()); } }); }
			catch (Exception e) { Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show(); } });
		browse.setOnClickListener(v -> {
			LinearLayout content = UiKit.column(activity); Dialog dialog = BuilderVersionsDialog.owned(activity, activity.getString(R.string.templates_title), content);
			// Kept in a one-element array so the delete and rename handlers created inside the
			// lambda can call it again to redraw the list.
			Runnable[] reload = new Runnable[1]; reload[0] = () -> { content.removeAllViews();
				// Each reload opens its own database connection, which try-with-resources closes
				// after the list is read.
				try (LibraryDb db = new LibraryDb(activity)) { List<SegmentTemplates.Item> templates = SegmentTemplates.list(db);
					if (templates.isEmpty()) content.addView(UiKit.text(activity, activity.getString(R.string.templates_empty), 13, UiKit.MUTED));
					for (SegmentTemplates.Item item : templates) { LinearLayout one = UiKit.row(activity); Button name = UiKit.button(activity, item.name);
						one.addView(name, new LinearLayout.LayoutParams(0, -2, 1)); Button more = UiKit.icon(activity, R.drawable.ic_more, "Template options " + item.name);
						UiKit.addAction(one, more); LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, -2); itemParams.topMargin = UiKit.dp(activity, 8.0F);
						content.addView(one, itemParams);
						// Loading a template replaces the form's rows and closes the browser; a
						// failure leaves it open and shows a toast.
						name.setOnClickListener(x -> { try { fields.useComposition(load.run(item)); dialog.dismiss(); }
							catch (Exception error) { Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show(); } });
						more.setOnClickListener(x -> new ThemeAlertBuilder(activity, R.style.LibraryDialogTheme).setTitle(item.name)
							.setItems(new String[]{ "Rename", "Duplicate with new name", "Delete" }, (d, which) -> {
								// Menu index 2 is Delete and asks for confirmation first; indexes
								// 0 (Rename) and 1 (Duplicate) share the name form below.
								if (which == 2) new ThemeAlertBuilder(activity, R.style.LibraryDialogTheme).setTitle("Delete template").setMessage(item.name)
									.setNegativeButton("Cancel", null).setPositiveButton("Delete", (y, z) -> {
										try (LibraryDb writable = new LibraryDb(activity)) { SegmentTemplates.remove(writable, item.id); reload[0].run(); } }).show();
								else { LinearLayout form = UiKit.column(activity); EditText nameInput = UiKit.labeled(activity, form, "Template name", item.name + (which == 1 ? " copy" : ""));
									Button action = UiKit.button(activity, "Save"); form.addView(action);
									Dialog nested = BuilderVersionsDialog.owned(activity, which == 1 ? "Duplicate template" : "Rename template", form);
									RenameInput.keyboard(nested); RenameInput.select(nameInput, false);
									action.setOnClickListener(y -> { try { try (LibraryDb writable = new LibraryDb(activity)) {
										// The final flag tells rename to create a copy instead of
										// renaming in place; errors stay on the name field and the
										// dialog stays open.
										SegmentTemplates.rename(writable, item, nameInput.getText().toString(), which == 1); nested.dismiss(); reload[0].run(); } }
										catch (Exception error) { nameInput.setError(error.getMessage()); } }); } }).show()); } } };
			reload[0].run(); });
	}
}
