/*
 * Edits one DMX mode of a fixture: an existing mode when the "mode_id" extra matches one of the
 * fixture's modes, or a new mode when it is negative. The mode details and a list of channel rows,
 * each a three-string array of number, function and default, are copied into a JSON draft by
 * persist() after each edit, so unsaved work survives closing the screen. A row edit or paste
 * still in its dialog is kept in the draft as "pending" and reopened by onCreate; save() refuses
 * to run while one exists. save() then checks the name, channel count, channel numbers and
 * defaults, writes the mode in one database transaction and clears the draft; leave() asks whether
 * to keep or discard an existing draft.
 */
package com.welritia.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welritia.app.LibraryDb.DmxChannel;
import com.welritia.app.LibraryDb.DmxMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DmxEditorActivity extends ThemedActivity {
    private LibraryDb db;
    private EditorDraftStore drafts;
    private String fixture;
    private long modeId;
    /**
     * Draft key, set in onCreate as "addmode:<fixture>" for a new mode or "dmx:<mode id>" for an
     * existing one.
     */
    private String key;
    /**
     * Unfinished dialog input: either a row edit holding index, number, function and default, or
     * an object with kind "paste" and the pasted text; null when no dialog work is outstanding.
     */
    private JSONObject pending;
    private EditText name;
    private EditText expected;
    private EditText version;
    private EditText source;
    private CheckBox verified;
    /**
     * Rows are kept as raw text so invalid input can sit in the draft until save() checks it; each
     * array is number, function, default.
     */
    private final List<String[]> channels = new ArrayList<>();
    private BaseAdapter adapter;
    private ListView list;
    private LinearLayout metadata;
    private TextView count;
    /**
     * Change listeners do nothing while this is true, so filling the views during onCreate neither
     * clears the tested flag nor rewrites the draft.
     */
    private boolean loading = true;
    private int lastEdited = -1;
    private Parcelable listState;

    /**
     * View holder stored in each list row's tag so getView can reuse recycled rows without
     * building them again.
     */
    private static final class Row {
        TextView number;
        TextView function;
        TextView value;
        Button remove;
    }

    private LinearLayout column() { return UiKit.column(this); }
    private LinearLayout row() { return UiKit.row(this); }
    private int dp(int v) { return UiKit.dp(this, v); }
    /**
     * Negative sizes pass through unchanged as layout constants (-1 match parent, -2 wrap
     * content); other values are treated as dp, so lp(48, -2) is 48 dp wide and wraps its height.
     */
    private LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w < 0 ? w : dp(w), h < 0 ? h : dp(h)); }
    private void gap(LinearLayout p, int h) { p.addView(new View(this), lp(1, h)); }
    private TextView text(String s, int sp, int color) { return UiKit.text(this, s, sp, color); }

    /**
     * Keeps the last seen text in a one-element array that the listener can update, and runs the
     * action only when the text really differs from it, so setting the same text again triggers
     * nothing.
     */
    private void watch(EditText field, Runnable action) {
        String[] old = {field.getText().toString()};
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                if (!loading && !old[0].equals(s.toString())) { old[0] = s.toString(); action.run(); }
            }
            @Override public void afterTextChanged(Editable s) { }
        });
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        db = new LibraryDb(this);
        drafts = new EditorDraftStore(this);
        fixture = getIntent().getStringExtra("fixture_id");
        modeId = getIntent().getLongExtra("mode_id", -1);
        DmxMode mode = null;
        // The screen cannot work without an existing fixture, so it closes at once instead of
        // showing an empty editor.
        if (fixture == null || !db.fixtureExists(fixture)) { finish(); return; }
        // Finds the mode whose id matches; for a new mode (id -1) nothing matches and mode stays
        // null.
        for (DmxMode value : db.modes(fixture)) if (value.id == modeId) mode = value;
        // A non-negative id that is not among this fixture's modes also closes the screen.
        if (modeId >= 0 && mode == null) { finish(); return; }

        // Example: a new mode for fixture "abc" gets "addmode:abc", and existing mode 7 gets
        // "dmx:7", so each mode and each new-mode screen has its own draft.
        key = (modeId < 0 ? "addmode:" : "dmx:") + (modeId < 0 ? fixture : modeId);
        // Draft values win over database values below: each field reads the draft first and falls
        // back to the stored mode only when the draft lacks that key.
        JSONObject draft = drafts.read(key);
        pending = draft.optJSONObject("pending");

        getWindow().setStatusBarColor(UiKit.BG);
        getWindow().setNavigationBarColor(UiKit.BG);
        if (android.os.Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        // On API 33 and later the system back gesture goes through the same leave() prompt as the
        // back button.
        if (android.os.Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::leave);

        LinearLayout page = column();
        page.setBackgroundColor(UiKit.BG);
        page.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Because the window no longer fits system windows on API 30+, the page pads itself by the
        // status bar, cutout and keyboard insets so the toolbar and bottom bar stay visible.
        page.setOnApplyWindowInsetsListener((v, w) -> {
            int top, bottom;
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets b = w.getInsets(android.view.WindowInsets.Type.systemBars()
                        | android.view.WindowInsets.Type.displayCutout() | android.view.WindowInsets.Type.ime());
                top = b.top; bottom = b.bottom;
            } else { top = w.getSystemWindowInsetTop(); bottom = w.getSystemWindowInsetBottom(); }
            v.setPadding(dp(16), top + dp(8), dp(16), bottom + dp(8));
            return w;
        });
        setContentView(page);

        LinearLayout top = row();
        Button close = UiKit.icon(this, R.drawable.ic_back, L10n.text(R.string.ui_close_editor_4f912));
        top.addView(close, lp(48, 48));
        close.setOnClickListener(v -> leave());
        TextView title = text(L10n.text(modeId < 0 ? R.string.ui_new_mode_be72f : R.string.ui_dmx_editor_197b8), 18, UiKit.TEXT);
        title.setPadding(dp(8), 0, dp(8), 0);
        UiKit.toolbarTitle(title);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        Button save = UiKit.icon(this, R.drawable.ic_save, L10n.text(R.string.ui_save_mode_f8798));
        UiKit.addAction(top, save);
        save.setOnClickListener(v -> save());
        page.addView(top, lp(-1, -2)); gap(page, 8);

        list = new ListView(this);
        list.setItemsCanFocus(true); list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        list.setBackgroundColor(UiKit.BG); list.setDivider(new ColorDrawable(UiKit.LINE)); list.setDividerHeight(dp(1));
        list.setSelector(new ColorDrawable(UiKit.PANEL2));
        // Weight 1 with zero height makes the list take all height the other rows leave.
        page.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        metadata = column(); metadata.setContentDescription(L10n.text(R.string.ui_dmx_mode_details_fabeb));
        LinearLayout modeRow = row(); modeRow.setGravity(Gravity.BOTTOM);
        name = modeField(modeRow, L10n.text(R.string.ui_mode_name_f4a6a), draft.optString("name", mode == null ? "" : mode.name), 1.6f, true);
        expected = modeField(modeRow, L10n.text(R.string.ui_channel_count_e5ff1), draft.optString("expected", mode == null || mode.expectedChannels == 0 ? "" : String.valueOf(mode.expectedChannels)), 1, false);
        name.setHint(getString(R.string.unnamed_hint));
        expected.setInputType(InputType.TYPE_CLASS_NUMBER); expected.setHint(L10n.text(R.string.ui_unknown_43b44)); expected.setContentDescription(L10n.text(R.string.ui_total_channel_count_leave_blank_if_unknown_fe21d));
        metadata.addView(modeRow, lp(-1, -2)); gap(metadata, 12);
        LinearLayout sourceRow = row(); sourceRow.setGravity(Gravity.BOTTOM);
        version = modeField(sourceRow, L10n.text(R.string.ui_version_2da60), draft.optString("version", mode == null ? "" : mode.protocolVersion), 1, true);
        version.setHint(getString(R.string.version_hint)); version.setContentDescription(L10n.text(R.string.ui_version_2da60));
        source = modeField(sourceRow, L10n.text(R.string.ui_created_by_5d73c), draft.optString("source", mode == null ? "" : mode.source), 1.6f, false);
        source.setHint(L10n.text(R.string.ui_name_or_organization_bfbb8));
        metadata.addView(sourceRow, lp(-1, -2)); gap(metadata, 8);
        name.setId(R.id.dmx_mode_name); expected.setId(R.id.dmx_mode_expected); version.setId(R.id.dmx_mode_version); source.setId(R.id.dmx_mode_source);
        name.setNextFocusDownId(R.id.dmx_mode_expected); name.setNextFocusForwardId(R.id.dmx_mode_expected);
        expected.setNextFocusDownId(R.id.dmx_mode_version); expected.setNextFocusForwardId(R.id.dmx_mode_version);
        version.setNextFocusDownId(R.id.dmx_mode_source); version.setNextFocusForwardId(R.id.dmx_mode_source);
        verified = new CheckBox(this);
        verified.setText(L10n.text(R.string.ui_field_tested_ab761)); verified.setTextSize(14); verified.setMinHeight(dp(48)); verified.setTextColor(UiKit.MUTED);
        verified.setChecked(draft.optBoolean("verified", mode != null && mode.verified));
        metadata.addView(verified, lp(-1, -2));
        // Index 2 puts the details after the toolbar and its gap but before the list; the headings
        // at index 3 then sit between the details and the list.
        page.addView(metadata, 2, lp(-1, -2));

        LinearLayout headings = row();
        float fontScale = getResources().getConfiguration().fontScale;
        // The number column widens from 44 to 56 dp above 1.3x font scale; getView uses the same
        // rule so headings and rows line up.
        headings.addView(text("#", 12, UiKit.MUTED), lp(fontScale > 1.3f ? 56 : 44, -2));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, -2, 1);
        fp.rightMargin = dp(8); headings.addView(text(L10n.text(R.string.ui_function_f1e41), 12, UiKit.MUTED), fp);
        headings.addView(text(L10n.text(R.string.ui_default_808d7), 12, UiKit.MUTED), lp(72, -2)); headings.addView(new View(this), lp(48, 1));
        headings.setPadding(dp(8), dp(12), dp(4), dp(8));
        page.addView(headings, 3, lp(-1, -2));

        // A draft with a rows array replaces the stored channels entirely, even when that array is
        // empty.
        JSONArray saved = draft.optJSONArray("rows");
        if (saved != null) for (int i = 0; i < saved.length(); i++) { JSONArray r = saved.optJSONArray(i); if (r != null) channels.add(new String[]{r.optString(0), r.optString(1), r.optString(2)}); }
        else if (mode != null) for (DmxChannel c : db.channels(modeId)) channels.add(new String[]{c.number, c.name + (c.function.isEmpty() || c.function.equals("—") ? "" : "\n" + c.function), c.defaultValue});

        adapter = new BaseAdapter() {
            @Override public int getCount() { return channels.size(); }
            @Override public Object getItem(int position) { return channels.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View old, ViewGroup parent) {
                Row holder;
                if (old == null) {
                    LinearLayout r = row(); r.setPadding(dp(8), dp(8), dp(4), dp(8)); r.setMinimumHeight(dp(48));
                    holder = new Row(); holder.number = text("", 14, UiKit.MUTED); r.addView(holder.number, lp(getResources().getConfiguration().fontScale > 1.3f ? 56 : 44, -2));
                    holder.function = text("", 14, UiKit.TEXT); LinearLayout.LayoutParams lpFunction = new LinearLayout.LayoutParams(0, -2, 1); lpFunction.rightMargin = dp(8); r.addView(holder.function, lpFunction);
                    holder.value = text("", 14, UiKit.MUTED); holder.value.setGravity(Gravity.START); r.addView(holder.value, lp(72, -2));
                    holder.remove = UiKit.icon(DmxEditorActivity.this, R.drawable.ic_close, L10n.text(R.string.ui_remove_channel_ea4c3)); r.addView(holder.remove, lp(48, 48)); r.setTag(holder); old = r;
                } else holder = (Row) old.getTag();
                String[] row = channels.get(position);
                holder.number.setText(row[0]); holder.function.setText(row[1].isEmpty() ? "—" : row[1]);
                holder.value.setText(row[2].isEmpty() ? "—" : row[2]);
                // The click looks up the row's current index at click time because removals shift
                // later rows after this view was bound; indexOf matches arrays by identity.
                old.setOnClickListener(v -> editRow(channels.indexOf(row), false));
                holder.remove.setContentDescription(L10n.text(R.string.ui_remove_channel_e29ae) + row[0]);
                holder.remove.setOnClickListener(v -> {
                    // The index is read before removal so the pending edit below can be compared
                    // with it.
                    int removed = channels.indexOf(row); channels.remove(row);
                    // A stored row edit follows its row: it is dropped with that row and shifted
                    // down when an earlier row goes.
                    if (pending != null && !pending.optString("kind").equals("paste")) {
                        int stored = pending.optInt("index", -1);
                        if (stored == removed) pending = null;
                        else if (stored > removed) { try { pending.put("index", stored - 1); } catch (org.json.JSONException e) { throw new IllegalArgumentException(e); } }
                    }
                    changed();
                });
                old.setContentDescription(L10n.text(R.string.ui_channel_2ae1b) + row[0] + ", " + (row[1].isEmpty() ? L10n.text(R.string.ui_function_not_entered_206a8) : row[1]) + ", Default " + (row[2].isEmpty() ? L10n.text(R.string.ui_unknown_478fa) : row[2]));
                return old;
            }
        };
        // Header views are subtracted so the list position maps onto an index in channels.
        list.setAdapter(adapter); list.setOnItemClickListener((parent, view, index, id) -> { int actual = index - list.getHeaderViewsCount(); if (actual >= 0) editRow(actual, false); });
        gap(page, 8);
        LinearLayout bottom = row();
        Button add = UiKit.icon(this, R.drawable.ic_plus, L10n.text(R.string.ui_add_channel_af278)); bottom.addView(add, lp(48, 48)); add.setOnClickListener(v -> addBlankRows(1));
        count = text("", 12, UiKit.MUTED); count.setPadding(dp(8), 0, dp(8), 0); bottom.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
        Button more = UiKit.icon(this, R.drawable.ic_more, L10n.text(R.string.ui_channel_options_e30fa)); bottom.addView(more, lp(48, 48)); more.setOnClickListener(v -> showActions());
        // Listeners are attached only after loading ends, and the initial text they snapshot is
        // the draft or stored value.
        page.addView(bottom, lp(-1, -2)); loading = false;
        EditText[] metadataFields = {name, expected, version, source};
        // Changing any mode detail clears the tested mark before saving the draft.
        for (EditText metadataField : metadataFields) watch(metadataField, () -> { verified.setChecked(false); persist(); });
        verified.setOnCheckedChangeListener((v, c) -> { if (!loading) persist(); });
        updateCount();
        if (state != null) {
            int focused = state.getInt("metadataFocus", View.NO_ID);
            // Posted so focus is restored after the views are laid out; only the detail text
            // fields can take it back.
            metadata.post(() -> { View view = findViewById(focused); if (view instanceof EditText) view.requestFocus(); });
            listState = state.getParcelable("list");
            if (listState != null) list.onRestoreInstanceState(listState);
        }
        // Reopens the dialog that was open when the screen was left; posted so it runs after the
        // window is shown, and a stored row index that is no longer valid is ignored.
        if (pending != null) {
            if (pending.optString("kind").equals("paste")) page.post(this::paste);
            else {
                int index = pending.optInt("index", -1);
                if (index >= 0 && index < channels.size()) page.post(() -> editRow(index, true));
            }
        }
    }

    /**
     * Builds a labeled input inside a weighted column; only the left field of each pair gets the
     * 12 dp right margin. The cast of child 0 to TextView expects UiKit.labeled to add the label
     * first.
     */
    private EditText modeField(LinearLayout parent, String label, String value, float weight, boolean margin) {
        LinearLayout field = column();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, weight); if (margin) params.rightMargin = dp(12);
        parent.addView(field, params);
        EditText input = UiKit.labeled(this, field, label, value);
        input.setIncludeFontPadding(false); input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        input.setBackground(UiKit.surface(this, UiKit.PANEL, UiKit.LINE, 10));
        ((TextView) field.getChildAt(0)).setIncludeFontPadding(false);
        LinearLayout.LayoutParams inputParams = (LinearLayout.LayoutParams) input.getLayoutParams();
        inputParams.topMargin = dp(4); inputParams.bottomMargin = 0; input.setLayoutParams(inputParams);
        return input;
    }

    private void updateCount() { count.setText(L10n.text(R.string.ui_rows_28683) + channels.size() + L10n.text(R.string.ui_draft_82dc7)); }

    /**
     * Writes the details, every row and any pending dialog input as one JSON draft under the key,
     * tagged "addmode" or "dmx"; any failure only shows a toast, so editing can continue.
     */
    private void persist() {
        JSONObject value = new JSONObject();
        try {
            value.put("name", name.getText().toString()); value.put("expected", expected.getText().toString());
            value.put("version", version.getText().toString()); value.put("source", source.getText().toString());
            value.put("verified", verified.isChecked());
            // Each row becomes a three-element array, the same shape onCreate reads back.
            JSONArray rows = new JSONArray(); for (String[] row : channels) rows.put(new JSONArray(Arrays.asList(row)));
            value.put("rows", rows); if (pending != null) value.put("pending", pending);
            drafts.write(key, modeId < 0 ? "addmode" : "dmx", fixture, modeId, value);
        } catch (Exception e) { toast(L10n.text(R.string.ui_could_not_save_draft_08b35) + e.getMessage()); }
    }

    /**
     * Every change to the rows clears the tested mark, saves the draft and then refreshes the list
     * and row count.
     */
    private void changed() { verified.setChecked(false); persist(); adapter.notifyDataSetChanged(); updateCount(); }

    /**
     * The mode holds at most 512 rows; a count outside 1 to the remaining space is refused with a
     * message showing that space.
     */
    private void addBlankRows(int count) {
        if (count < 1 || count > 512 - channels.size()) { toast(L10n.text(R.string.ui_you_can_add_between_1_and_9f6f6) + (512 - channels.size()) + L10n.text(R.string.ui_rows_318a3)); return; }
        java.util.Set<Integer> used = new java.util.HashSet<>(); int next = 1;
        // Numbering starts after the highest number that parses; rows with unreadable numbers are
        // skipped.
        for (String[] row : channels) try { int number = Integer.parseInt(row[0]); used.add(number); next = Math.max(next, number + 1); } catch (Exception ignored) { }
        // Each new row takes the next unused number, wrapping to the lowest free number from 1
        // once past 512. Example: rows 1, 2 and 5 plus two new rows gives 6 and 7; rows 511, 512
        // and 3 plus two new rows gives 1 and 2.
        for (int i = 0; i < count; i++) { while (next <= 512 && used.contains(next)) next++; if (next > 512) { for (next = 1; used.contains(next); ) next++; } channels.add(new String[]{String.valueOf(next), "", ""}); used.add(next); next++; }
        // Scrolls so the first added row is at the top.
        changed(); list.setSelection(list.getHeaderViewsCount() + channels.size() - count);
    }

    /**
     * Dialogs ignore outside touches so unfinished input is not closed by accident.
     */
    private Dialog sheet(String title, LinearLayout body) {
        Dialog d = UiKit.dialog(this, title, body); d.setCanceledOnTouchOutside(false); return d;
    }

    /**
     * When restore is true the fields start from the pending edit instead of the row. Each
     * keystroke stores a pending edit for this index and saves the draft, so the dialog can come
     * back after the app closes.
     */
    private void editRow(int index, boolean restore) {
        if (index < 0 || index >= channels.size()) return;
        lastEdited = index; String[] row = channels.get(index); JSONObject state = restore ? pending : null;
        LinearLayout body = column();
        EditText number = UiKit.labeled(this, body, L10n.text(R.string.ui_channel_number_87e78), state == null ? row[0] : state.optString("number"));
        number.setInputType(InputType.TYPE_CLASS_NUMBER); number.setHint("1–512");
        android.widget.AutoCompleteTextView function = FunctionSuggestions.input(this, body, state == null ? row[1] : state.optString("function"));
        function.setHint(getString(R.string.function_hint));
        function.setSingleLine(false); function.setMinLines(2);
        EditText value = UiKit.labeled(this, body, L10n.text(R.string.ui_default_leave_blank_if_unknown_5d528), state == null ? row[2] : state.optString("default"));
        value.setInputType(InputType.TYPE_CLASS_NUMBER); value.setHint("0–255");
        Runnable save = () -> { try { pending = new JSONObject(); pending.put("index", index); pending.put("number", number.getText().toString()); pending.put("function", function.getText().toString()); pending.put("default", value.getText().toString()); persist(); } catch (org.json.JSONException e) { throw new IllegalArgumentException(e); } };
        watch(number, save); watch(function, save); watch(value, save);
        Button done = UiKit.button(this, L10n.text(R.string.ui_done_398c7)); body.addView(done, lp(-1, -2)); gap(body, 8);
        Button cancel = UiKit.button(this, L10n.text(R.string.ui_cancel_0ec75)); body.addView(cancel, lp(-1, -2));
        Dialog sheet = sheet(L10n.text(R.string.ui_channel_2ae1b) + row[0], body);
        // Closing with back keeps the pending edit in the draft and says so.
        sheet.setOnCancelListener(dialog -> toast(L10n.text(R.string.ui_unfinished_input_saved_as_a_draft_1fbb1)));
        // Cancel drops the pending edit, saves the draft without it and closes.
        cancel.setOnClickListener(v -> { pending = null; persist(); sheet.dismiss(); });
        done.setOnClickListener(v -> {
            String numberText = number.getText().toString().trim(); int parsed, entered;
            String valueText = value.getText().toString().trim();
            // The number must parse and lie between 1 and 512.
            try { parsed = Integer.parseInt(numberText); if (parsed < 1 || parsed > 512) throw new NumberFormatException(); } catch (Exception e) { number.setError("1–512"); return; }
            // No other row may already use the same number text.
            for (int j = 0; j < channels.size(); j++) if (j != index && channels.get(j)[0].equals(String.valueOf(parsed))) { number.setError(L10n.text(R.string.ui_duplicate_channel_number_d15d0)); return; }
            // A blank default is accepted; a filled one must be 0 to 255. Only the check uses the
            // parsed value.
            try { if (valueText.isEmpty()) entered = 0; else { entered = Integer.parseInt(valueText); if (entered < 0 || entered > 255) throw new NumberFormatException(); } } catch (Exception e) { value.setError(L10n.text(R.string.ui_0_255_or_blank_b063e)); return; }
            // The number is stored in its parsed form, so "007" becomes "7", while the default
            // keeps the text as typed.
            channels.set(index, new String[]{String.valueOf(parsed), function.getText().toString().trim(), valueText});
            // Remembers the function text for later suggestions.
            new FunctionDictionary(this).add(function.getText().toString());
            pending = null; changed(); sheet.dismiss();
        });
    }

    /**
     * Menu positions 0 to 3 are fixed; the delete entry is added only for an existing mode, so the
     * final else is reached only when it was shown.
     */
    private void showActions() {
        List<String> values = new ArrayList<>(Arrays.asList(
                L10n.text(R.string.ui_add_multiple_channels_dea79), L10n.text(R.string.ui_paste_channels_from_text_06981),
                L10n.text(R.string.ui_copy_channels_from_another_mode_d657c), getString(R.string.function_dictionary)));
        if (modeId >= 0) values.add(L10n.text(R.string.ui_delete_mode_82fcd));
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setTitle(L10n.text(R.string.ui_mode_options_b71ef))
                .setItems(values.toArray(new String[0]), (d, i) -> {
                    if (i == 0) bulkAdd();
                    else if (i == 1) paste();
                    else if (i == 2) copyMode();
                    else if (i == 3) FunctionDictionaryDialog.show(this);
                    else deleteMode();
                }).show();
    }
    private void bulkAdd() {
        // Suggests 10 rows by default.
        LinearLayout body = column(); EditText input = UiKit.labeled(this, body, L10n.text(R.string.ui_number_of_new_rows_50496), "10"); input.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button add = UiKit.button(this, L10n.text(R.string.ui_add_559a8)); body.addView(add, lp(-1, -2)); Dialog sheet = sheet(L10n.text(R.string.ui_add_channels_236dd), body);
        // Checks the amount against the same remaining space as addBlankRows before adding and
        // closing.
        add.setOnClickListener(v -> { int amount; try { amount = Integer.parseInt(input.getText().toString()); if (amount < 1 || amount > 512 - channels.size()) throw new NumberFormatException(); } catch (Exception e) { input.setError(L10n.text(R.string.ui_between_1_and_15363) + (512 - channels.size())); return; } addBlankRows(amount); sheet.dismiss(); });
    }

    /**
     * Starts from a pending paste's text when one exists, and each keystroke stores the text as a
     * pending paste and saves the draft.
     */
    private void paste() {
        LinearLayout body = column(); body.addView(text(L10n.text(R.string.ui_use_rows_such_as_1_pan_128_tabs_and_semicolons_a_431a1), 12, UiKit.MUTED)); gap(body, 8);
        EditText input = UiKit.input(this, L10n.text(R.string.ui_channels_88a8e), pending != null && pending.optString("kind").equals("paste") ? pending.optString("text") : ""); watch(input, () -> { try { pending = new JSONObject(); pending.put("kind", "paste"); pending.put("text", input.getText().toString()); persist(); } catch (org.json.JSONException e) { throw new IllegalArgumentException(e); } }); input.setSingleLine(false); input.setMinLines(5); body.addView(input, lp(-1, -2)); gap(body, 12);
        Button paste = UiKit.button(this, L10n.text(R.string.ui_paste_eeb8c)); body.addView(paste, lp(-1, -2)); gap(body, 8);
        Button cancel = UiKit.button(this, L10n.text(R.string.ui_cancel_0ec75)); body.addView(cancel, lp(-1, -2)); Dialog sheet = sheet(L10n.text(R.string.ui_paste_channels_2ba36), body);
        cancel.setOnClickListener(v -> { pending = null; persist(); sheet.dismiss(); });
        paste.setOnClickListener(v -> {
            // All checks run before anything is added: the total must stay at or below 512 and no
            // pasted number may repeat an existing or another pasted number. On any error nothing
            // changes and the message is shown on the input.
            try { List<String[]> parsed = DmxPaste.parse(input.getText().toString()); if (channels.size() + parsed.size() > 512) throw new IllegalArgumentException(L10n.text(R.string.ui_no_more_than_512_rows_3775a)); java.util.Set<String> used = new java.util.HashSet<>(); for (String[] row : channels) used.add(row[0]); for (String[] row : parsed) if (!used.add(row[0])) throw new IllegalArgumentException(L10n.text(R.string.ui_channel_2ae1b) + row[0] + L10n.text(R.string.ui_already_exists_7841b)); channels.addAll(parsed); FunctionDictionary dictionary = new FunctionDictionary(this); for (String[] row : parsed) dictionary.add(row[1]); pending = null; changed(); list.setSelection(list.getHeaderViewsCount() + channels.size() - parsed.size()); sheet.dismiss(); } catch (Exception e) { input.setError(L10n.message(e)); }
        });
    }

    /**
     * Offers every other mode of the fixture as a source; when there is none it only shows a
     * message.
     */
    private void copyMode() {
        final List<DmxMode> sources = new ArrayList<>(); for (DmxMode mode : db.modes(fixture)) if (mode.id != modeId) sources.add(mode);
        if (sources.isEmpty()) { toast(L10n.text(R.string.ui_no_other_mode_available_to_copy_e36b8)); return; }
        String[] names = new String[sources.size()]; for (int i = 0; i < names.length; i++) names[i] = sources.get(i).name;
        // After confirmation the rows, channel count, version and creator are replaced from the
        // chosen mode and the mode name is kept. A pending dialog edit is dropped and the list
        // returns to the top.
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setTitle(L10n.text(R.string.ui_copy_channels_from_mode_2f3c5)).setItems(names, (d, i) -> new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setTitle(L10n.text(R.string.ui_replace_draft_channels_c3d2f)).setMessage(L10n.text(R.string.ui_channels_and_mode_details_version_created_by_wil_45007)).setNegativeButton(L10n.text(R.string.ui_cancel_0ec75), null).setPositiveButton(L10n.text(R.string.ui_copy_4a05d), (d2, ignored) -> { DmxMode chosen = sources.get(i); channels.clear(); for (DmxChannel c : db.channels(chosen.id)) channels.add(new String[]{c.number, c.name + (c.function.isEmpty() || c.function.equals("—") ? "" : "\n" + c.function), c.defaultValue}); expected.setText(chosen.expectedChannels == 0 ? "" : String.valueOf(chosen.expectedChannels)); version.setText(chosen.protocolVersion); source.setText(chosen.source); pending = null; changed(); list.setSelection(list.getHeaderViewsCount()); }).show()).show();
    }

    private void deleteMode() {
        // After confirmation the mode and its draft are removed and the caller gets mode_id -1.
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setTitle(L10n.text(R.string.ui_delete_mode_67fa8)).setMessage(L10n.text(R.string.ui_this_mode_and_its_channels_will_be_removed_from_308ca)).setNegativeButton(L10n.text(R.string.ui_cancel_0ec75), null).setPositiveButton(L10n.text(R.string.ui_delete_86ea3), (d, i) -> { db.deleteMode(modeId); drafts.clear(key); setResult(RESULT_OK, new Intent().putExtra("mode_id", -1L)); finish(); }).show();
    }

    private void focusMetadata(EditText field) { field.requestFocus(); }

    /**
     * A pending dialog edit or paste blocks saving: the matching dialog is reopened with its
     * stored input and a toast asks to finish it.
     */
    private void save() {
        if (pending != null) { if (pending.optString("kind").equals("paste")) paste(); else editRow(pending.optInt("index", -1), true); toast(L10n.text(R.string.ui_finish_editing_the_channels_first_daccb)); return; }
        String modeName = name.getText().toString().trim(); if (modeName.isEmpty()) { name.setError(L10n.text(R.string.ui_enter_a_mode_name_00c08)); focusMetadata(name); return; }
        // The name must differ, ignoring case, from every other mode of the fixture.
        for (DmxMode other : db.modes(fixture)) if (other.id != modeId && other.name.equalsIgnoreCase(modeName)) { name.setError(L10n.text(R.string.ui_this_mode_already_exists_34d8b)); focusMetadata(name); return; }
        int expectedCount;
        // A blank count is saved as 0; any entered count must be 1 to 512.
        try { expectedCount = expected.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(expected.getText().toString().trim()); if (!expected.getText().toString().trim().isEmpty() && (expectedCount < 1 || expectedCount > 512)) throw new NumberFormatException(); } catch (Exception e) { expected.setError(L10n.text(R.string.ui_1_512_or_blank_acd72)); focusMetadata(expected); return; }
        java.util.Set<Integer> used = new java.util.HashSet<>();
        for (int row = 0; row < channels.size(); row++) {
            String[] channel = channels.get(row);
            try {
                // Each number must parse, lie in 1 to 512, be unique and not exceed a set count;
                // with a count of 12 a row numbered 13 fails.
                int channelNumber = Integer.parseInt(channel[0]); if (channelNumber < 1 || channelNumber > 512 || !used.add(channelNumber) || expectedCount > 0 && channelNumber > expectedCount) throw new IllegalArgumentException();
                if (!channel[2].isEmpty()) { int valueNumber = Integer.parseInt(channel[2]); if (valueNumber < 0 || valueNumber > 255) throw new IllegalArgumentException(); }
            } catch (Exception e) { list.setSelection(list.getHeaderViewsCount() + row); editRow(row, false); toast(L10n.text(R.string.ui_check_number_channel_count_and_default_for_chann_ea2cd) + channel[0]); return; }
        }
        // Rows are saved in channel-number order; every number parsed during the checks above, so
        // parsing here cannot fail.
        List<String[]> rows = new ArrayList<>(channels); rows.sort((a, b) -> Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0])));
        // The transaction is marked successful only after adding a new mode, replacing its
        // channels and setting its details all return; an exception ends it unmarked and shows a
        // toast.
        android.database.sqlite.SQLiteDatabase writable = db.getWritableDatabase(); boolean ok = true; writable.beginTransaction();
        long target = modeId;
        try {
            if (target < 0) target = db.addMode(fixture, modeName);
            db.replaceMode(target, modeName, rows);
            db.setModeDetails(target, expectedCount, version.getText().toString().trim(), source.getText().toString().trim(), verified.isChecked());
            writable.setTransactionSuccessful();
        } catch (Exception e) { ok = false; toast(L10n.text(R.string.ui_could_not_save_03d1e) + e.getMessage()); } finally { writable.endTransaction(); }
        // On success the draft is cleared and the saved mode's id, new or existing, goes back to
        // the caller.
        if (ok) { drafts.clear(key); setResult(RESULT_OK, new Intent().putExtra("mode_id", target)); finish(); }
    }

    /**
     * Without a draft the screen closes at once; otherwise the choices are keep and close (0),
     * discard and close (1) or stay (2).
     */
    private void leave() {
        if (!drafts.has(key)) { finish(); return; }
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setTitle(L10n.text(R.string.ui_unsaved_changes_16ebc))
                .setItems(new String[]{L10n.text(R.string.ui_keep_draft_and_close_48f14), L10n.text(R.string.ui_discard_draft_f5585), L10n.text(R.string.ui_continue_editing_7475d)}, (d, i) -> { if (i == 2) return; if (i == 1) drafts.clear(key); finish(); }).show();
    }

    @Override public void onBackPressed() { leave(); }
    /**
     * Saves list scroll and the focused view's id, which onCreate restores.
     */
    @Override protected void onSaveInstanceState(Bundle out) { if (list != null) out.putParcelable("list", list.onSaveInstanceState()); if (metadata != null) { View focus = getCurrentFocus(); out.putInt("metadataFocus", focus == null ? View.NO_ID : focus.getId()); } super.onSaveInstanceState(out); }
    /**
     * db is null when onCreate never got as far as creating it.
     */
    @Override protected void onDestroy() { if (db != null) db.close(); super.onDestroy(); }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
}
