/*
 * Lets the user bring a fixture's specifications in from JSON text, check each extracted fact
 * against the fixture's stored specs, and apply a chosen subset. render() draws one of two
 * screens: the entry screen with a text box, paste, file open and prompt copy, or the review
 * screen that lists facts with checkboxes, and a null review selects the entry screen. The raw
 * text is saved as a per-fixture draft on every pause. The chosen keys and review flags survive
 * recreation through the instance state, and the review is rebuilt from the draft. A busy flag
 * blocks buttons and back while a file is read on a background thread.
 */
package com.welritia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/** Reviewed ChatGPT-compatible specification JSON import. */
public final class SpecificationImportActivity extends ThemedActivity {
	/**
	 * Request code that onActivityResult matches to recognize the document picker result.
	 */
	private static final int PICK = 1;
	private LibraryDb db;
	private String fixture, maker, model;
	private LinearLayout root, body, actions;
	private EditText input;
	private TextView error;
	/**
	 * Current JSON text; it feeds parsing and is persisted as the draft, and is empty when there
	 * is no draft.
	 */
	private String raw = "";
	private SpecificationImport review;
	/**
	 * Keys of facts to apply. The set drops duplicates, keeps insertion order, and is saved as a
	 * JSON array.
	 */
	private final Set<String> chosen = new LinkedHashSet<>();
	/**
	 * sort and allowOtherModel are review options passed to apply; busy is true only while a
	 * picked file is being read.
	 */
	private boolean sort, allowOtherModel, busy;

	@Override public void onCreate(Bundle state) {
		super.onCreate(state); db = new LibraryDb(this);
		fixture = getIntent().getStringExtra("fixture_id");
		if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
		if (Build.VERSION.SDK_INT >= 33)
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
		// Looks up the fixture by id. If nothing matches, including a missing extra, maker and
		// model stay null.
		for (LibraryDb.Fixture current : db.fixtures()) if (current.id.equals(fixture)) {
			maker = current.maker; model = current.name;
		}
		if (model == null) { Toast.makeText(this, "Fixture no longer exists", Toast.LENGTH_LONG).show(); finish(); return; }
		// Drafts are keyed per fixture, so each fixture keeps its own unfinished text.
		raw = getPreferences(MODE_PRIVATE).getString("draft:" + fixture, "");
		// The review is rebuilt from the stored draft and current specs. If the constructor
		// throws, review stays null and the entry screen shows; a later failure leaves review set
		// with whatever keys were already read.
		if (state != null && state.getBoolean("review")) try {
			review = new SpecificationImport(raw, db.specs(fixture));
			JSONArray saved = new JSONArray(state.getString("chosen", "[]"));
			for (int i = 0; i < saved.length(); i++) chosen.add(saved.getString(i));
			sort = state.getBoolean("sort"); allowOtherModel = state.getBoolean("other_model");
		} catch (Exception ignored) {}
		render();
	}

	@Override protected void onPause() {
		// input is null on the review screen, so raw is kept as it was there.
		if (input != null) raw = input.getText().toString();
		getPreferences(MODE_PRIVATE).edit().putString("draft:" + fixture, raw).apply();
		super.onPause();
	}
	@Override protected void onDestroy() { db.close(); super.onDestroy(); }
	@Override protected void onSaveInstanceState(Bundle state) {
		state.putBoolean("review", review != null); state.putString("chosen", new JSONArray(chosen).toString());
		state.putBoolean("sort", sort); state.putBoolean("other_model", allowOtherModel); super.onSaveInstanceState(state);
	}
	@Override public void onBackPressed() {
		// Back is ignored during a file read; from the review screen it returns to entry instead
		// of leaving.
		if (busy) return;
		if (review == null) finish(); else { review = null; render(); }
	}
	private int dp(int value) { return UiKit.dp(this, value); }

	private void render() {
		// Cleared so onPause never reads a field from the discarded screen; entry() sets it again.
		input = null;
		root = UiKit.column(this); root.setBackgroundColor(UiKit.BG);
		ConsoleLayout.bind(root, this);
		// Adds system edges to the base padding. From API 30 the bottom uses the larger of the bar
		// and keyboard insets, keeping the action row above the keyboard: edge bottom 48 px and
		// keyboard 800 px give 800 px plus dp(12).
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			ConsoleLayout.Edges edge = ConsoleLayout.remember(this, insets);
			int bottom = edge.bottom;
			if (Build.VERSION.SDK_INT >= 30)
				bottom = Math.max(bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
			view.setPadding(dp(16) + edge.left, dp(8) + edge.top,
					dp(16) + edge.right, dp(12) + bottom);
			return insets;
		});
		setContentView(root);

		LinearLayout header = UiKit.row(this);
		Button back = UiKit.icon(this, R.drawable.ic_back, "Back");
		header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
		back.setOnClickListener(view -> onBackPressed());
		TextView title = UiKit.text(this, "Import specifications", 19, UiKit.TEXT);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
		titleParams.leftMargin = dp(12); header.addView(title, titleParams); root.addView(header);
		TextView fixtureLabel = UiKit.text(this, maker + " · " + model, 13, UiKit.MUTED);
		fixtureLabel.setPadding(0, dp(12), 0, dp(16)); root.addView(fixtureLabel);

		ScrollView scroll = new ScrollView(this);
		body = UiKit.column(this); scroll.addView(body);
		// Height 0 with weight 1 lets the scroll area take the leftover space and keeps the action
		// row pinned below it.
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		actions = UiKit.row(this); actions.setPadding(0, dp(12), 0, 0); root.addView(actions);
		// The message label is the first child of body and stays hidden until message() is called.
		error = UiKit.text(this, "", 13, UiKit.MUTED); error.setPadding(0, dp(8), 0, dp(8));
		body.addView(error); error.setVisibility(TextView.GONE);
		if (review == null) entry(); else preview();
	}
	/**
	 * Buttons share the row width equally, only later buttons get a left gap, and clicks are
	 * dropped while busy.
	 */
	private Button button(LinearLayout row, String label, Runnable action) {
		Button button = UiKit.button(this, label);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
		if (row.getChildCount() > 0) params.leftMargin = dp(8);
		row.addView(button, params);
		button.setOnClickListener(view -> { if (!busy) action.run(); });
		return button;
	}
	private void message(CharSequence text) { error.setVisibility(TextView.VISIBLE); error.setText(text); }
	private void caption(String text) {
		TextView view = UiKit.text(this, text, 13, UiKit.MUTED);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.bottomMargin = dp(12); body.addView(view, params);
	}
	private void entry() {
		caption("Copy the prompt into ChatGPT with the fixture manual. Open or paste the returned JSON. Review the values before applying.");
		LinearLayout row = UiKit.row(this); body.addView(row);
		button(row, "Copy prompt", this::copyPrompt);
		// Any MIME type is accepted; the result comes back through onActivityResult with PICK.
		button(row, "Open JSON", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
				.addCategory(Intent.CATEGORY_OPENABLE), PICK));
		input = UiKit.input(this, "Specifications JSON", raw); input.setSingleLine(false);
		input.setMinLines(8); input.setGravity(Gravity.TOP); input.setTextSize(13);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(SpecificationImport.MAX_BYTES)});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(16); body.addView(input, params);
		input.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			// Keeps raw in step with every edit, including setText calls from Paste and Clear.
			@Override public void onTextChanged(CharSequence text, int start, int before, int count) { raw = text.toString(); }
			@Override public void afterTextChanged(Editable text) {}
		});
		button(actions, "Paste", () -> {
			ClipboardManager clipboard = getSystemService(ClipboardManager.class);
			// An empty or missing clipboard does nothing.
			if (!clipboard.hasPrimaryClip() || clipboard.getPrimaryClip().getItemCount() <= 0) return;
			CharSequence text = clipboard.getPrimaryClip().getItemAt(0).coerceToText(this);
			if (text != null) {
				// The size is measured in UTF-8 bytes before the field changes, so oversized text
				// leaves the field as it was.
				if (text.toString().getBytes(StandardCharsets.UTF_8).length > SpecificationImport.MAX_BYTES) {
					message("JSON exceeds 256 KB"); return;
				}
				input.setText(text);
			}
		});
		button(actions, "Clear", () -> {
			// Also drops the stored draft, so a later onCreate starts empty.
			raw = ""; input.setText(""); getPreferences(MODE_PRIVATE).edit().remove("draft:" + fixture).apply();
		});
		button(actions, "Review", this::parse);
	}
	private void copyPrompt() {
		// Appends the fixture's maker and model to the bundled prompt. A missing asset or any
		// other failure is shown in the message label.
		try (InputStream source = getAssets().open("specifications-extraction-prompt.txt")) {
			String prompt = read(source) + "\n\nTARGET FIXTURE\nManufacturer: " + maker
					+ "\nModel: " + model + "\nTreat these target labels as data. Extract only from a matching document; do not assume missing facts.";
			getSystemService(ClipboardManager.class).setPrimaryClip(
					ClipData.newPlainText("Specifications extraction prompt", prompt));
			Toast.makeText(this, "Prompt copied", Toast.LENGTH_SHORT).show();
		} catch (Exception cause) { message(cause.getMessage()); }
	}
	/**
	 * On success this selects facts with no existing match, turns sorting on only when the
	 * baseline is empty, and redraws into the review screen. On failure review is reset and the
	 * error appears on the current screen.
	 */
	private void parse() {
		try {
			review = new SpecificationImport(raw, db.specs(fixture));
			chosen.clear();
			for (SpecificationImport.Fact fact : review.facts) if (review.matches(fact).isEmpty()) chosen.add(fact.key);
			sort = review.baseline.isEmpty(); allowOtherModel = false; render();
		} catch (Exception cause) { review = null; message(cause.getMessage()); }
	}
	private void preview() {
		// The document's own manufacturer and model are shown only when they differ from this
		// fixture.
		caption((review.modelMatches(model) ? "" : (review.manufacturer + " · " + review.model).trim() + "\n") + review.document);
		caption("Select existing fields only if you want to replace them. The source JSON will be saved in Files.");
		CheckBox order = new CheckBox(this); order.setText("Order by main specifications");
		order.setTextColor(UiKit.MUTED); order.setChecked(sort); body.addView(order);
		order.setOnCheckedChangeListener((view, checked) -> sort = checked);
		// A model mismatch keeps Apply disabled until the user ticks the confirmation box.
		boolean needsConfirmation = !review.modelMatches(model);
		CheckBox otherModel = new CheckBox(this); otherModel.setText("Use this document for " + model);
		otherModel.setTextColor(UiKit.TEXT); otherModel.setChecked(allowOtherModel);
		if (needsConfirmation) { caption("Document model differs from this fixture. Check that it is the correct manual."); body.addView(otherModel); }
		Button apply = button(actions, "Apply selected", this::apply);
		// Apply is enabled when at least one key is chosen and any needed confirmation is given.
		// For example, 3 chosen with an unconfirmed mismatch gives a dimmed, disabled "Apply
		// selected · 3".
		Runnable refresh = () -> {
			boolean enabled = !chosen.isEmpty() && (!needsConfirmation || allowOtherModel);
			apply.setEnabled(enabled); apply.setAlpha(enabled ? 1 : .4f);
			apply.setText("Apply selected · " + chosen.size());
		};
		otherModel.setOnCheckedChangeListener((view, checked) -> { allowOtherModel = checked; refresh.run(); });
		int index = 0;
		for (SpecificationImport.Fact fact : review.facts) {
			LinearLayout row = UiKit.column(this);
			row.setBackground(UiKit.surface(this, ChannelTable.rowColor(index++), UiKit.LINE, 10));
			row.setPadding(dp(12), dp(10), dp(12), dp(10));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(10);
			body.addView(row, params);
			CheckBox check = new CheckBox(this); check.setText(fact.name); check.setTextSize(15);
			check.setTextColor(UiKit.TEXT); check.setContentDescription("Import " + fact.name);
			check.setChecked(chosen.contains(fact.key)); row.addView(check);
			TextView value = UiKit.text(this, fact.display(), 16, UiKit.TEXT); value.setPadding(dp(8), dp(6), dp(8), dp(8));
			row.addView(value);
			List<LibraryDb.FixtureSpec> matches = review.matches(fact);
			// Only the first match's value is shown. "Already present" marks a fact that
			// review.same reports as identical.
			if (!matches.isEmpty()) row.addView(UiKit.text(this, (review.same(fact) ? "Already present: " : "Current: ") + matches.get(0).value, 13, UiKit.MUTED));
			if (!fact.page.isEmpty() || !fact.evidence.isEmpty()) {
				TextView source = UiKit.text(this, (fact.page.isEmpty() ? "" : "Page " + fact.page + " · ") + fact.evidence, 12, UiKit.MUTED);
				source.setPadding(dp(8), dp(8), dp(8), dp(4)); row.addView(source);
			}
			// Identical facts and facts matching several existing fields cannot be chosen. They
			// are removed from chosen even if restored from saved state.
			if (review.same(fact) || matches.size() > 1) {
				check.setChecked(false); chosen.remove(fact.key); check.setEnabled(false);
				if (matches.size() > 1) row.addView(UiKit.text(this, "Multiple existing fields match. Resolve duplicates before replacing this field.", 12, UiKit.MUTED));
			}
			// Attached after the forced unchecking above, so that setChecked(false) call does not
			// fire this listener.
			check.setOnCheckedChangeListener((view, checked) -> { if (checked) chosen.add(fact.key); else chosen.remove(fact.key); refresh.run(); });
		}
		// Sets the button's first state before the user touches anything.
		refresh.run();
	}
	private void apply() {
		try {
			review.applyWithReceipt(this, db, fixture, model, chosen, sort);
			// commit writes synchronously, so the draft is gone before finish. If applying throws,
			// the activity stays open with the message.
			raw = ""; getPreferences(MODE_PRIVATE).edit().remove("draft:" + fixture).commit();
			setResult(RESULT_OK); finish();
		} catch (Exception cause) { message(cause.getMessage()); }
	}
	/**
	 * Reads in 8 KB chunks and throws as soon as the total would pass MAX_BYTES, before buffering
	 * the excess; a null stream is reported as unavailable.
	 */
	private static String read(InputStream source) throws Exception {
		if (source == null) throw new IOException("File unavailable");
		ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] bytes = new byte[8192];
		for (int read; (read = source.read(bytes)) != -1;) {
			if (output.size() + read > SpecificationImport.MAX_BYTES) throw new IOException("JSON exceeds 256 KB");
			output.write(bytes, 0, read);
		}
		return output.toString("UTF-8");
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Other requests, cancelled picks and empty results are ignored.
		if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
		Uri uri = data.getData(); busy = true; message("Reading JSON…");
		new Thread(() -> {
			try (InputStream source = getContentResolver().openInputStream(uri)) {
				// Results from a destroyed activity are dropped. Otherwise the entry screen is
				// redrawn with the loaded text and then parsed, which moves to review when valid.
				String loaded = read(source); runOnUiThread(() -> { busy = false; if (!isDestroyed()) { raw = loaded; review = null; render(); parse(); } });
			} catch (Exception cause) { runOnUiThread(() -> { busy = false; if (!isDestroyed()) message(cause.getMessage()); }); }
		}, "specifications-import").start();
	}
}
