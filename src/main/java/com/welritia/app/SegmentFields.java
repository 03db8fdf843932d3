/*
 * Builds an Android form that edits a segment's channel list and DMX start address inside a shared
 * JSON draft object. Every edit writes straight into the draft and calls persist, and most then
 * call fill to rebuild the row views from the draft's "segment_rows", which ends by refreshing the
 * preview. The preview adds up each row's byte count into a per-owner footprint and checks it,
 * with the external owner-count field and the start field, against the 1–512 DMX range. With
 * existingOwner set, the include checkbox is hidden and forced on, and preset buttons replace rows
 * instead of appending to them. Callers read results through composition and firstAddress, or load
 * a saved list with useComposition.
 */
package com.welritia.app;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reusable block for editing a segment's channel composition and DMX start address. */
final class SegmentFields extends LinearLayout {
	/**
	 * Callback that opens an attribute chooser and hands the chosen name to done; used for new
	 * rows and for renaming a row's attribute.
	 */
	interface AttributePicker { void show(java.util.function.Consumer<String> done); }
	private final JSONObject draft;
	private final EditText count, start;
	private final AttributePicker picker;
	private final Runnable persist;
	/**
	 * When true, the include checkbox is never added to the layout and the segment is always
	 * treated as enabled.
	 */
	private final boolean existingOwner;
	private final CheckBox enabled;
	private final LinearLayout body, rows;
	private final TextView preview;
	SegmentFields(Context context, JSONObject draft, EditText count, int selectedStart,
		AttributePicker picker, Runnable persist) throws Exception { this(context, draft, count, selectedStart, picker, persist, false); }
	SegmentFields(Context context, JSONObject draft, EditText count, int selectedStart,
		AttributePicker picker, Runnable persist, boolean existingOwner) throws Exception {
		super(context); setOrientation(VERTICAL);
		this.draft = draft; this.count = count; this.picker = picker; this.persist = persist;
		this.existingOwner = existingOwner;
		// Forces the flag on so the checkbox below starts checked and the body starts visible,
		// since the user has no checkbox to turn it on.
		if (existingOwner) draft.put("segment_enabled", true);
		// Later code reads "segment_rows" with getJSONArray, so the array must exist before any
		// listener or fill runs.
		if (!draft.has("segment_rows")) draft.put("segment_rows", new JSONArray());
		enabled = new CheckBox(context); enabled.setMinHeight(dp(48));
		enabled.setText(t(R.string.segment_include)); enabled.setTextColor(UiKit.TEXT);
		enabled.setChecked(draft.optBoolean("segment_enabled")); if (!existingOwner) addView(enabled);
		body = UiKit.column(context); addView(body); body.setVisibility(enabled.isChecked() ? VISIBLE : GONE);
		// Hides the whole body when the segment is excluded; the preview is refreshed because
		// composition and firstAddress depend on the checked state.
		enabled.setOnCheckedChangeListener((b, v) -> { put("segment_enabled", v); body.setVisibility(v ? VISIBLE : GONE); refreshPreview(); });
		start = BuilderFormLayout.input(context, body, t(R.string.builder_start_address), draft.optString("segment_start", String.valueOf(selectedStart)));
		// The address is marked as a suggestion only when the draft has no saved start yet and the
		// selected address was used instead.
		BuilderInput.suggestion(start, !draft.has("segment_start")); start.setHint("1–512"); start.setInputType(InputType.TYPE_CLASS_NUMBER);
		start.addTextChangedListener(watch(() -> { start.setError(null); put("segment_start", start.getText().toString()); refreshPreview(); }));
		if (!existingOwner) { body.addView(UiKit.text(context, t(R.string.segment_note), 12, UiKit.MUTED)); gap(body, 8); }
		android.widget.HorizontalScrollView modeScroll = new android.widget.HorizontalScrollView(context);
		LinearLayout modes = UiKit.row(context);
		modeScroll.addView(modes); body.addView(modeScroll);
		// Preset buttons, each expanding through ChannelBatches.attributes into a group of rows.
		String[] attrs = {"RGB", "RGBW", "RGBLIME", "RGBWAUV", "Dimmer"};
		for (String attr : attrs) {
			Button b = UiKit.button(context, attr);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, dp(48)); p.rightMargin = dp(8);
			modes.addView(b, p);
			b.setOnClickListener(v -> { try {
				// For an existing owner a preset replaces the whole row list; otherwise its rows
				// are appended after the current ones.
				if (existingOwner) draft.put("segment_rows", new JSONArray());
				for (String attribute : ChannelBatches.attributes(attr)) draft.getJSONArray("segment_rows").put(new JSONObject()
					.put("attribute", attribute).put("bytes", draft.optInt("batch_bytes", 1)).put("default_percent", draft.optInt("batch_default", 0)));
				persist.run(); fill(); } catch (Exception e) { throw new IllegalStateException(e); } });
		}
		LinearLayout controls = UiKit.row(context);
		TextView allLabel = UiKit.text(context, "All", 12, UiKit.MUTED); allLabel.setGravity(android.view.Gravity.CENTER_VERTICAL);
		controls.addView(allLabel, new LinearLayout.LayoutParams(0, dp(48), 1));
		// The batch resolution is stored in bytes and shown in bits, so 2 bytes reads "16 bit".
		Button bitButton = UiKit.button(context, (draft.optInt("batch_bytes", 1) * 8) + " bit");
		Button percentButton = UiKit.button(context, draft.optInt("batch_default", 0) + "%");
		bitButton.setContentDescription("Batch resolution"); percentButton.setContentDescription("Batch default");
		LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(80), dp(48)); bp.leftMargin = dp(8); controls.addView(bitButton, bp);
		LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(64), dp(48)); pp.leftMargin = dp(8); controls.addView(percentButton, pp);
		body.addView(controls);
		bitButton.setOnClickListener(v -> { try {
			// Cycles 1 → 2 → 3 → 1 bytes; for example 3 % 3 + 1 = 1.
			int next = draft.optInt("batch_bytes", 1) % 3 + 1; draft.put("batch_bytes", next);
			bitButton.setText((next * 8) + " bit");
			for (JSONObject row : FixtureProject.objects(draft.getJSONArray("segment_rows")))
				if (!row.has("channel_xml") && row.optInt("bytes", 1) > 0) row.put("bytes", next);
			persist.run(); fill(); } catch (Exception e) { throw new IllegalStateException(e); } });
		percentButton.setOnClickListener(v -> { try {
			// Cycles 0 → 50 → 100 → 0 percent, since (100 + 50) % 150 = 0.
			int next = (draft.optInt("batch_default", 0) + 50) % 150; draft.put("batch_default", next);
			percentButton.setText(next + "%");
			for (JSONObject row : FixtureProject.objects(draft.getJSONArray("segment_rows")))
				if (!row.has("channel_xml")) row.put("default_percent", next);
			persist.run(); fill(); } catch (Exception e) { throw new IllegalStateException(e); } });
		gap(body, 8);
		rows = UiKit.column(context); body.addView(rows);
		Button add = UiKit.button(context, existingOwner ? "Add attribute" : t(R.string.segment_add));
		body.addView(add, new LayoutParams(-1, dp(48)));
		add.setOnClickListener(v -> picker.show(this::add)); gap(body, 8);
		preview = UiKit.text(context, "", 13, UiKit.MUTED); body.addView(preview);
		// The owner count comes from an outside field, so the preview must follow its edits too.
		count.addTextChangedListener(watch(this::refreshPreview));
		fill();
	}
	private int dp(int v) { return UiKit.dp(getContext(), v); }
	private String t(int id) { return getContext().getString(id); }
	private void gap(LinearLayout p, int h) { p.addView(new View(getContext()), new LayoutParams(1, dp(h))); }
	/**
	 * Writes one draft key and persists at once, turning the checked JSON exception into an
	 * unchecked one so it can run inside listeners.
	 */
	private void put(String key, Object value) { try { draft.put(key, value); persist.run(); } catch (Exception e) { throw new IllegalStateException(e); } }
	/**
	 * Adapts a Runnable to a TextWatcher that fires on every text change.
	 */
	private TextWatcher watch(Runnable action) { return new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
		public void onTextChanged(CharSequence s, int a, int b, int c) { action.run(); }
		public void afterTextChanged(Editable s) {} }; }
	/**
	 * Appends a row for the picked attribute using the current batch resolution and default, then
	 * persists and rebuilds.
	 */
	private void add(String attr) { try {
		draft.getJSONArray("segment_rows").put(new JSONObject().put("attribute", attr).put("bytes", draft.optInt("batch_bytes", 1))
			.put("default_percent", draft.optInt("batch_default", 0)));
		persist.run(); fill(); } catch (Exception e) { throw new IllegalStateException(e); } }
	/**
	 * Rebuilds every row view from the draft; each handler below captures its own row object, so
	 * the list must be redrawn after any structural change.
	 */
	private void fill() {
		rows.removeAllViews(); JSONArray list = draft.optJSONArray("segment_rows");
		for (int i = 0; i < list.length(); i ++) {
			JSONObject row = list.optJSONObject(i);
			LinearLayout line = UiKit.row(getContext());
			Button attr = UiKit.button(getContext(), row.optString("attribute"));
			attr.setSingleLine(true); attr.setEllipsize(TextUtils.TruncateAt.END); attr.setPadding(dp(6), 0, dp(6), 0);
			line.addView(attr, new LinearLayout.LayoutParams(0, dp(48), 1));
			// Rows carrying channel_xml are locked: their attribute, resolution and default
			// buttons are all disabled.
			attr.setEnabled(!row.has("channel_xml"));
			attr.setOnClickListener(v -> picker.show(value -> { try {
				// Only a Dimmer may stay virtual, so switching a 0-byte row to another attribute
				// gives it 1 byte.
				row.put("attribute", value); if (!value.equals("Dimmer") && row.optInt("bytes") == 0) row.put("bytes", 1);
				persist.run(); fill(); } catch (Exception e) { throw new IllegalStateException(e); } })); 
			Button bytes = UiKit.button(getContext(), row.optInt("bytes", 1) == 0 ? t(R.string.builder_virtual)
				: (row.optInt("bytes", 1) * 8) + " bit");
			LinearLayout.LayoutParams resizeParams = new LinearLayout.LayoutParams(dp(72), dp(48));
			resizeParams.leftMargin = dp(8); line.addView(bytes, resizeParams); bytes.setEnabled(!row.has("channel_xml")); bytes.setContentDescription(t(R.string.builder_resolution) + " · " + row.optString("attribute"));
			bytes.setTooltipText(t(R.string.cycle_hint));
			// Cycles 1 → 2 → 3 → 1 bytes, except that a Dimmer goes from 3 to 0 (virtual), and 0
			// returns to 1.
			bytes.setOnClickListener(v -> { try { int b = row.optInt("bytes", 1); if (b == 0) b = 1;
				else if (b == 3) b = row.optString("attribute").equals("Dimmer") ? 0 : 1; else b ++;
				row.put("bytes", b); persist.run(); fill(); } catch (Exception e) { throw new IllegalStateException(e); } });
			// Locked rows show "Native" in place of a default percentage.
			Button defaultButton = UiKit.button(getContext(), row.has("channel_xml") ? "Native" : row.optInt("default_percent", 0) + "%");
			defaultButton.setPadding(dp(3), 0, dp(3), 0); defaultButton.setEnabled(!row.has("channel_xml")); defaultButton.setContentDescription(t(R.string.segment_default) + " · " + row.optString("attribute"));
			LinearLayout.LayoutParams defaultParams = new LinearLayout.LayoutParams(dp(52), dp(48));
			defaultParams.leftMargin = dp(8); line.addView(defaultButton, defaultParams);
			defaultButton.setTooltipText(t(R.string.cycle_hint));
			defaultButton.setOnClickListener(v -> { try {
				// Per-row cycle 0 → 50 → 100 → 0; any other stored value also falls back to 0.
				// Only the button text changes, so there is no rebuild.
				int next = row.optInt("default_percent", 0) == 0 ? 50 : row.optInt("default_percent") == 50 ? 100 : 0;
				row.put("default_percent", next); defaultButton.setText(next + "%"); persist.run(); } catch (Exception e) { throw new IllegalStateException(e); } });
			Button remove = UiKit.icon(getContext(), R.drawable.ic_close, t(R.string.segment_remove));
			line.addView(remove, new LinearLayout.LayoutParams(dp(48), dp(48)));
			final int index = i;
			// The captured index matches the list position only because fill redraws after every
			// removal.
			remove.setOnClickListener(v -> { list.remove(index); persist.run(); fill(); });
			rows.addView(line);
			// A virtual Dimmer drives other channels, so it gets a panel for choosing its master
			// and the color rows that follow it.
			if (row.optInt("bytes") == 0 && !row.has("channel_xml")) {
				gap(rows, 12); LinearLayout follow = UiKit.column(getContext());
				follow.setPadding(dp(12), dp(12), dp(12), dp(12));
				follow.setBackground(UiKit.surface(getContext(), UiKit.BG, UiKit.BG, 12));
				rows.addView(follow);
				follow.addView(UiKit.text(getContext(), t(R.string.segment_followers), 12, UiKit.MUTED)); gap(follow, 12);
				Button master = UiKit.button(getContext(), t(R.string.builder_master) + ": " + row.optString("master", "Grand"));
				follow.addView(master, new LinearLayout.LayoutParams(-1, dp(48))); gap(follow, 8);
				master.setTooltipText(t(R.string.cycle_hint));
				master.setOnClickListener(v -> { try {
					// Steps through None, Grand and Group, starting from Grand when the row has no
					// master.
					String next = CycleChoice.next(row.optString("master", "Grand"), "None", "Grand", "Group");
					row.put("master", next); master.setText(t(R.string.builder_master) + ": " + next);
					persist.run(); } catch (Exception e) { throw new IllegalStateException(e); } });
				try { List<String> followers = OwnerSetup.followers(list, row);
					for (JSONObject peer : FixtureProject.objects(list)) {
						// Only real (nonzero-byte) rows whose attribute starts with "ColorRGB_"
						// are offered as followers.
						if (!peer.optString("attribute").startsWith("ColorRGB_") || peer.optInt("bytes") <= 0) continue;
						final String name = peer.getString("attribute");
						CheckBox check = new CheckBox(getContext()); check.setMinHeight(dp(48));
						check.setText(name); check.setTextColor(UiKit.MUTED); check.setChecked(followers.contains(name));
						check.setOnCheckedChangeListener((view, checked) -> {
							// The shared followers list is edited in place and written back in
							// full as a new JSON array on each toggle.
							if (checked) { if (!followers.contains(name)) followers.add(name); } else followers.remove(name);
							try { row.put("followers", new JSONArray(followers)); persist.run(); refreshPreview(); }
							catch (Exception e) { throw new IllegalStateException(e); } });
						follow.addView(check); }
				} catch (Exception e) { throw new IllegalStateException(e); } gap(rows, 8);
			}
			gap(rows, 8);
		}
		refreshPreview();
	}
	/**
	 * Checks the composition and shows either a summary or the first error in the preview text.
	 */
	private void refreshPreview() {
		// Guards callbacks that can run during construction before the preview view has been
		// created.
		if (preview == null) return;
		// per is the DMX footprint of one owner: the sum of all row byte counts, with virtual rows
		// adding 0.
		try { JSONArray list = draft.getJSONArray("segment_rows"); int per = 0; Set<String> seen = new HashSet<>();
			for (JSONObject row : FixtureProject.objects(list)) { if (!seen.add(row.getString("attribute")))
				throw new IllegalArgumentException(t(R.string.segment_duplicate)); per += row.getInt("bytes");
				// A 0-byte (virtual) row is only valid once at least one follower is chosen.
				if (row.getInt("bytes") == 0 && OwnerSetup.followers(list, row).isEmpty())
					throw new IllegalArgumentException("Select color followers for Virtual Dimmer"); }
			int ownerCount = Integer.parseInt(count.getText().toString()), firstAddress = Integer.parseInt(start.getText().toString());
			// Computed as long so a large count times footprint cannot overflow; for example start
			// 10, 4 owners, 3 bytes each gives 10 + 12 − 1 = 21.
			long last = firstAddress + ((long) ownerCount * per) - 1;
			// The owner count must be 1–128 and the whole run must end at or below channel 512.
			if (ownerCount < 1 || ownerCount > 128 || firstAddress < 1 || last > 512) throw new IllegalArgumentException("DMX range must fit within 1–512");
			// Continuing the example, Owner 1 spans 10–12 and Owner 4 spans 21 − 3 + 1 = 19
			// through 21.
			preview.setText(per == 0 ? t(R.string.segment_empty) : existingOwner ?
				(list.length() + " attributes · " + per + " DMX · " + firstAddress + "–" + last) :
				getContext().getString(R.string.segment_preview, list.length(), per, ownerCount, firstAddress, last)
				+ "\nOwner 1: " + firstAddress + "–" + (firstAddress + per - 1)
				+ (ownerCount > 1 ? "\nOwner " + ownerCount + ": " + (last - per + 1) + "–" + last : "")); }
		catch (Exception e) { preview.setText(e.getMessage() == null ? "—" : e.getMessage()); }
	}
	/**
	 * Replaces the rows with a parsed copy of composition, so later edits do not touch the
	 * caller's array, and turns the segment on.
	 */
	void useComposition(JSONArray composition) throws Exception {
		draft.put("segment_rows", new JSONArray(composition.toString())); draft.put("segment_enabled", true); enabled.setChecked(true);
		body.setVisibility(VISIBLE); persist.run(); fill();
	}
	/**
	 * Returns an empty array when the segment is off, throws when it is on but has no rows, and
	 * otherwise returns a parsed copy.
	 */
	JSONArray composition() throws Exception {
		if (!enabled.isChecked()) return new JSONArray(); JSONArray rows = draft.getJSONArray("segment_rows");
		if (rows.length() == 0) throw new IllegalArgumentException(t(R.string.segment_empty));
		return new JSONArray(rows.toString());
	}
	/**
	 * Returns 1 when the segment is off; otherwise a start that cannot be parsed marks the field
	 * with an error and throws.
	 */
	int firstAddress() throws Exception {
		if (!enabled.isChecked()) return 1;
		try { return Integer.parseInt(start.getText().toString().trim()); }
		catch (Exception e) { start.setError("Enter a DMX start address"); throw new IllegalArgumentException("Enter a DMX start address"); }
	}
}
