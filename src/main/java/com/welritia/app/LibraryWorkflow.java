/*
 * Keeps a workflow record for each builder library inside the library's JSON, under one key:
 * stage, notes, source, version label and the verified and tested claims. Each claim is tied to
 * the revision fingerprint taken when it was saved. read drops claims whose stored revision no
 * longer matches the current fingerprint, and summary builds a status line from the result. show
 * edits the record in a dialog that mirrors each change into a SharedPreferences draft, then calls
 * save, which checks the fingerprint again inside a transaction. publish copies the library into a
 * new Ready library and records it through ChartSources.set, with chooseChart picking the fixture.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

/** Workflow status (stage, notes, verified/tested claims) stored inside a library revision. */
final class LibraryWorkflow {
	/**
	 * Key of the JSON member in the project data that holds the workflow object; read, save and
	 * publish all look it up under this name.
	 */
	static final String META = "library_workflow";

	/** Normalizes metadata against the exact revision that currently occupies the library. */
	static JSONObject read(FixtureProject project) throws Exception {
		JSONObject source = project.data.optJSONObject(META);
		// Copying through a string round-trip lets the put calls below change the result without
		// touching project.data.
		JSONObject workflow = source == null ? new JSONObject()
				: new JSONObject(source.toString());
		String revision = BuilderPublication.fingerprint(project);
		boolean verified = workflow.optBoolean("verified");
		boolean tested = workflow.optBoolean("tested");
		// A claim survives only when its stored revision equals the current fingerprint; for
		// example, verified true with verified_revision "a1" reads as false once the fingerprint
		// becomes "a2".
		workflow.put("verified",
				verified && revision.equals(workflow.optString("verified_revision")));
		workflow.put("tested", tested && revision.equals(workflow.optString("tested_revision")));
		// True exactly when a tested claim was stored but its revision no longer matches, meaning
		// the library was edited after testing; getBoolean is safe because "tested" was just
		// written above.
		workflow.put("changed_after_test", tested && !workflow.getBoolean("tested"));
		return workflow;
	}

	static String summary(FixtureProject project) throws Exception {
		// Joins the stage (default "In progress") with a suffix for each flag read reports, e.g.
		// "Ready · Tested · Changed since test" is impossible but "Ready · Verified · Changed
		// since test" is not.
		JSONObject workflow = read(project);
		return workflow.optString("stage", "In progress")
				+ (workflow.optBoolean("verified") ? " · Verified" : "")
				+ (workflow.optBoolean("tested") ? " · Tested" : "")
				+ (workflow.optBoolean("changed_after_test") ? " · Changed since test" : "");
	}

	/**
	 * expectedRevision is the fingerprint the editor saw when it opened; a mismatch means the
	 * library changed meanwhile, so the save is refused rather than attaching claims to content
	 * nobody checked. The read, check and write run in one transaction, and any exception skips
	 * setTransactionSuccessful so endTransaction rolls back.
	 */
	static void save(LibraryDb db, String builderKey, String expectedRevision, JSONObject edited)
			throws Exception {
		SQLiteDatabase write = db.getWritableDatabase();
		write.beginTransaction();
		try {
			String json = db.builderProject(builderKey);
			// An empty string from builderProject is treated as a deleted library.
			if (json.isEmpty())
				throw new IllegalStateException("Library no longer exists");
			FixtureProject current = new FixtureProject(new JSONObject(json));
			String revision = BuilderPublication.fingerprint(current);
			if (!revision.equals(expectedRevision))
				throw new IllegalStateException(
						"Library changed. Reopen its status before saving.");
			// Starting from the stored object keeps fields this method does not edit, such as
			// chart_version and release_from written by publish.
			JSONObject workflow = current.data.has(META)
					? new JSONObject(current.data.getJSONObject(META).toString())
					: new JSONObject();
			// Only these keys are taken from edited, so extras such as a draft's revision or
			// changed_after_test are dropped; each claim revision is set to the checked
			// fingerprint or cleared to "".
			workflow.put("stage", edited.optString("stage", "In progress"))
					.put("notes", edited.optString("notes"))
					.put("source", edited.optString("source"))
					.put("version", edited.optString("version"))
					.put("verified", edited.optBoolean("verified"))
					.put("tested", edited.optBoolean("tested"))
					.put("verified_revision",
							edited.optBoolean("verified") ? revision : "")
					.put("tested_revision", edited.optBoolean("tested") ? revision : "");
			// The stage must be one of the four values the dialog cycles through; anything else
			// aborts before writing.
			if (!Arrays.asList("In progress", "Unfinished", "Needs improvement", "Ready")
					.contains(workflow.getString("stage")))
				throw new IllegalArgumentException("Invalid stage");
			// Length limits in characters: notes 20000, source 2000, version 100.
			if (workflow.getString("notes").length() > 20000
					|| workflow.getString("source").length() > 2000
					|| workflow.getString("version").length() > 100)
				throw new IllegalArgumentException("Status text is too long");
			current.data.put(META, workflow);
			db.saveBuilderProject(builderKey, current.data.toString());
			write.setTransactionSuccessful();
		} finally {
			write.endTransaction();
		}
	}

	/**
	 * Loads the library once to fix the fingerprint and starting values; a draft is used instead
	 * only if it was saved for the same fingerprint, so drafts from an earlier revision are
	 * ignored. A missing library makes the JSON parse throw, which ends in the toast at the
	 * bottom.
	 */
	static void show(Activity activity, String builderKey, Runnable changed) {
		try (LibraryDb db = new LibraryDb(activity)) {
			FixtureProject fixture =
					new FixtureProject(new JSONObject(db.builderProject(builderKey)));
			String revision = BuilderPublication.fingerprint(fixture);
			SharedPreferences drafts =
					activity.getSharedPreferences("library_workflow_drafts", Activity.MODE_PRIVATE);
			JSONObject loaded = read(fixture);
			try {
				// A malformed draft is ignored and the values from read are kept.
				JSONObject draft = new JSONObject(drafts.getString(builderKey, "{}"));
				if (revision.equals(draft.optString("revision")))
					loaded = draft;
			} catch (Exception ignored) {
			}
			// One mutable object shared by the draft writer, the stage button and save, so all
			// three see the same current values.
			JSONObject workflow = loaded;
			LinearLayout form = UiKit.column(activity);
			EditText version =
					UiKit.labeled(activity, form, "Version / revision label",
							workflow.optString("version"));
			EditText source =
					UiKit.labeled(activity, form, "Official source (URL or manual)",
							workflow.optString("source"));
			Button stage =
					UiKit.button(activity, "Stage: " + workflow.optString("stage", "In progress"));
			form.addView(stage);
			CheckBox verified = new CheckBox(activity);
			CheckBox tested = new CheckBox(activity);
			verified.setText("Verified · official manual / manufacturer website");
			tested.setText("Tested · confirmed working in the field");
			// Both checkboxes get the same text colour and a 48dp minimum height.
			for (CheckBox box : new CheckBox[] {verified, tested}) {
				box.setTextColor(UiKit.TEXT);
				box.setMinHeight(UiKit.dp(activity, 48));
				form.addView(box);
			}
			// The checkboxes are set before their listeners are attached below, so this initial
			// state does not write a draft.
			verified.setChecked(workflow.optBoolean("verified"));
			tested.setChecked(workflow.optBoolean("tested"));
			EditText notes =
					UiKit.labeled(activity, form, "Issues / improvements / test notes",
							workflow.optString("notes"));
			notes.setSingleLine(false);
			notes.setMinLines(3);
			notes.setMaxLines(6);
			notes.setGravity(Gravity.TOP);
			form.addView(UiKit.text(activity,
					"Verified and Tested apply to this revision. Editing its library data requires those claims to be checked again. The active chart source is selected separately.",
					12, UiKit.MUTED));
			LinearLayout bottom = UiKit.row(activity);
			Button close = UiKit.button(activity, "Close");
			Button save = UiKit.button(activity, "Save status");
			// Width 0 with weight 1 splits the row evenly between Close and Save; -2 is the
			// wrap-content height, and Save gets an 8dp left gap.
			bottom.addView(close, new LinearLayout.LayoutParams(0, -2, 1f));
			LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -2, 1f);
			sp.leftMargin = UiKit.dp(activity, 8);
			bottom.addView(save, sp);
			form.addView(bottom);
			Dialog dialog = UiKit.dialog(activity, "Library status", form);
			// Copies the current field values and the open-time revision into workflow (stage is
			// already there) and stores the JSON under builderKey; failures are swallowed so
			// typing is never interrupted.
			Runnable persistDraft = () -> {
				try {
					workflow.put("revision", revision).put("version", version.getText().toString())
							.put("source", source.getText().toString())
							.put("notes", notes.getText().toString())
							.put("verified", verified.isChecked()).put("tested", tested.isChecked());
					drafts.edit().putString(builderKey, workflow.toString()).apply();
				} catch (Exception ignored) {
				}
			};
			// Only onTextChanged does work, so each keystroke in any of the three fields rewrites
			// the draft.
			TextWatcher draftWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence text, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {
					persistDraft.run();
				}

				@Override
				public void afterTextChanged(Editable editable) {
				}
			};
			// Listeners are added after the fields already hold their starting text, so filling
			// them does not write a draft.
			for (EditText edit : new EditText[] {version, source, notes})
				edit.addTextChangedListener(draftWatcher);
			verified.setOnCheckedChangeListener((button, checked) -> persistDraft.run());
			tested.setOnCheckedChangeListener((button, checked) -> persistDraft.run());
			stage.setOnClickListener(view -> {
				try {
					// Advances to the stage after the current one in this fixed order.
					String next = CycleChoice.next(workflow.optString("stage", "In progress"),
							"In progress", "Unfinished", "Needs improvement", "Ready");
					workflow.put("stage", next);
					stage.setText("Stage: " + next);
					persistDraft.run();
				} catch (Exception ignored) {
				}
			});
			// Close leaves the draft in place, so reopening for the same revision restores the
			// unsaved edits.
			close.setOnClickListener(v -> dialog.dismiss());
			save.setOnClickListener(v -> {
				// Flushes the field values into workflow first, then saves against the revision
				// captured at open. On success the draft is removed, the dialog closes and changed
				// runs; on failure, for example after the library changed, the message is shown
				// and the dialog and draft stay.
				persistDraft.run();
				// A new LibraryDb is opened here because the one used to build the dialog is
				// closed when show returns.
				try (LibraryDb write = new LibraryDb(activity)) {
					save(write, builderKey, revision, workflow);
					drafts.edit().remove(builderKey).apply();
					dialog.dismiss();
					changed.run();
				} catch (Exception e) {
					Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/** Copies the library into a separate Ready chart version and makes it the active chart source. */
	static String publish(LibraryDb db, String builderKey, String originFile, String sourceRevision)
			throws Exception {
		// Parses the same JSON twice so working stays unchanged for read while version is modified
		// into the copy; everything commits together or rolls back.
		SQLiteDatabase write = db.getWritableDatabase();
		write.beginTransaction();
		try {
			String json = db.builderProject(builderKey);
			if (json.isEmpty())
				throw new IllegalStateException("Library no longer exists");
			FixtureProject working = new FixtureProject(new JSONObject(json));
			FixtureProject version = new FixtureProject(new JSONObject(json));
			// Claims carry over to the copy only if they are still valid for the working library's
			// current revision.
			JSONObject source = read(working);
			// A new guid, with saved_xml and origin_file removed, detaches the copy from the
			// working library's identity and origin file.
			version.data.put("guid", UUID.randomUUID().toString());
			version.data.remove("saved_xml");
			version.data.remove("origin_file");
			// The copy inherits the working library's notes, source and version label, and the
			// fields set below override the rest.
			JSONObject workflow = version.data.optJSONObject(META);
			if (workflow == null)
				workflow = new JSONObject();
			workflow.put("chart_version", true).put("release_from", builderKey)
					.put("stage", "Ready").put("verified", source.optBoolean("verified"))
					.put("tested", source.optBoolean("tested"));
			version.data.put(META, workflow);
			// The copy's fingerprint is taken here, before the claim revision fields are written
			// into workflow below, and the carried claims point at this fingerprint.
			String versionRevision = BuilderPublication.fingerprint(version);
			workflow.put("verified_revision",
					source.optBoolean("verified") ? versionRevision : "")
					.put("tested_revision", source.optBoolean("tested") ? versionRevision : "");
			String versionKey = LibraryDb.newBuilderKey();
			db.saveBuilderProject(versionKey, version.data.toString());
			// The source entry links the chosen fixture to the new library key; since it runs
			// inside the transaction, a failure here also discards the saved copy.
			ChartSources.set(db, new ChartSources.Source(originFile, versionKey, "", sourceRevision));
			write.setTransactionSuccessful();
			return versionKey;
		} finally {
			write.endTransaction();
		}
	}

	static void publishChart(Activity activity, String builderKey, String sourceRevision,
			Runnable changed) {
		// Publishing mode: the selected fixture gets a new frozen copy of the library.
		chooseChart(activity, builderKey, sourceRevision, changed, true);
	}

	static void chooseChart(Activity activity, String builderKey, String sourceRevision,
			Runnable changed) {
		// Linking mode: the selected fixture points straight at the working library.
		chooseChart(activity, builderKey, sourceRevision, changed, false);
	}

	/**
	 * Builds a searchable fixture picker; the publish flag decides whether a pick copies the
	 * library or links the fixture to it directly.
	 */
	private static void chooseChart(Activity activity, String builderKey, String sourceRevision,
			Runnable changed, boolean publish) {
		LinearLayout form = UiKit.column(activity);
		if (publish)
			form.addView(UiKit.text(activity,
					"Create a separate chart revision. Later edits to the working library will not change it.",
					13, UiKit.MUTED));
		EditText filter =
				UiKit.labeled(activity, form, "Search fixtures", "");
		LinearLayout list = UiKit.column(activity);
		form.addView(list);
		Dialog dialog =
				UiKit.dialog(activity, publish ? "Publish chart version" : "Use as active chart source",
						form);
		// Rebuilds the whole list from the database each time, keeping fixtures whose maker and
		// name contain the filter terms.
		Runnable render = () -> {
			list.removeAllViews();
			try (LibraryDb db = new LibraryDb(activity)) {
				for (LibraryDb.Fixture fixture : db.fixtures()) {
					String searchable = fixture.maker + " " + fixture.name;
					if (!CatalogSearch.containsTerms(filter.getText().toString(), searchable))
						continue;
					Button row = UiKit.button(activity, fixture.maker + " " + fixture.name);
					list.addView(row);
					row.setOnClickListener(v -> {
						try (LibraryDb writable = new LibraryDb(activity)) {
							// Existence is checked again at click time because the library may be
							// deleted while the picker is open.
							if (!writable.hasBuilderProject(builderKey))
								throw new IllegalStateException("Library no longer exists");
							if (publish)
								publish(writable, builderKey, fixture.id, sourceRevision);
							else
								ChartSources.set(writable, new ChartSources.Source(fixture.id, builderKey,
										"", sourceRevision));
							dialog.dismiss();
							changed.run();
						} catch (Exception e) {
							Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		};
		filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Each keystroke in the filter re-renders the list.
				render.run();
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		// First render with an empty filter.
		render.run();
	}
}
