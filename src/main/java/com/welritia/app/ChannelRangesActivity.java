/*
 * Edits the functions of one mode parameter, and the named sets inside each function, as a JSON
 * draft that is copied from the stored project and written to shared preferences after each
 * change. onCreate loads the project through LibraryDb, finds the mode and parameter, and uses a
 * stored draft only when its baseline matches the mode's current fingerprint. render rebuilds the
 * whole screen from the draft and from screen, which is empty for the function list or holds the
 * id of the function whose sets are shown. Editor, attribute and template dialogs change the draft
 * in place, call persist and then render again. save compares the draft's signature with the one
 * taken at load and, when they differ, writes it back on a worker thread through BuilderChanges,
 * then finishes with RESULT_OK.
 */
package com.welritia.app;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The draft is changed only on the main thread; save gives its worker thread a separate deep copy,
 * so the worker never reads the live draft object.
 */
public final class ChannelRangesActivity extends ThemedActivity {
    /**
     * Opened in onCreate and closed in onDestroy.
     */
    private LibraryDb db;
    /**
     * One stored entry per draftKey, holding a baseline and a draft. The entry outlives the
     * activity, so unsaved ranges come back the next time the same parameter is opened.
     */
    private SharedPreferences drafts;
    private FixtureProject project;
    /**
     * mode and parameter are objects found inside project's data. parameter supplies the attribute
     * name for new functions, for the context line and for subattributes.
     */
    private JSONObject mode;
    private JSONObject parameter;
    /**
     * Working copy of the ranges. It is changed in place by the dialogs and replaced as a whole
     * when a stored draft is restored or a template is applied.
     */
    private JSONObject draft;
    private String key;
    private String modeId;
    private String parameterId;
    private String draftKey;
    /**
     * Fingerprint of the mode taken at load. Each stored draft carries it, and save hands it to
     * BuilderChanges.ranges.
     */
    private String baseline;
    /**
     * Signature of the ranges as read from the project, not from a stored draft. When the current
     * signature equals it, the draft counts as unchanged.
     */
    private String initialSignature;
    /**
     * Empty means the function list is shown; otherwise it holds the id of the function whose sets
     * are listed.
     */
    private String screen = "";
    /**
     * Set by persist and by restoring a stored draft. Cleared when the signature matches
     * initialSignature again, when a stale draft is reloaded, or after a successful save.
     */
    private boolean dirty;
    /**
     * True while the save thread runs. save and leave return early, and the save button is
     * rendered disabled.
     */
    private boolean saving;
    /**
     * Replaced by a new column on every render.
     */
    private LinearLayout root;
    private ListView list;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before the activity uses it, so resources resolve through
        // the context that L10n.wrap returns.
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        db = new LibraryDb(this);
        // Stored drafts live outside the activity's lifetime, so they survive leaving the screen
        // and the process ending.
        drafts = getSharedPreferences("channel_range_drafts_v1", MODE_PRIVATE);
        key = getIntent().getStringExtra("project_key");
        modeId = getIntent().getStringExtra("mode_id");
        parameterId = getIntent().getStringExtra("parameter_id");
        // One stored draft per project, mode and parameter: the extras "a", "b" and "c" give the
        // key "a:b:c".
        draftKey = key + ":" + modeId + ":" + parameterId;
        try {
            // Any failure while loading the project or locating the mode and parameter goes to the
            // catch below, which shows the message and closes the screen.
            project = new FixtureProject(new JSONObject(db.builderProject(key)));
            mode = FixtureProject.find(project.modes(), modeId);
            parameter = FixtureProject.find(mode.getJSONArray("parameters"), parameterId);
            // baseline is taken before any stored draft is looked at, so it always describes the
            // mode as it is stored now.
            baseline = FixtureProject.fingerprint(mode);
            draft = ChannelRanges.read(parameter);
            // Taken from the freshly read ranges, so a restored draft that holds real edits still
            // differs from initialSignature and can be saved.
            initialSignature = ChannelRanges.signature(draft);
            boolean stale = false;
            String saved = drafts.getString(draftKey, "");
            // The empty default means no draft is stored for this key.
            if (!saved.isEmpty()) {
                JSONObject value = new JSONObject(saved);
                // A stored draft is used only if it was made against the same mode fingerprint.
                // Otherwise it is marked stale, and draft keeps the freshly read ranges.
                if (baseline.equals(value.optString("baseline"))) {
                    draft = value.getJSONObject("draft");
                    dirty = true;
                } else stale = true;
            }
            // screen is restored only from instance state, so a fresh launch always starts at the
            // function list.
            if (state != null) screen = state.getString("screen", "");
            if (!screen.isEmpty()) {
                // Fall back to the function list when the restored function no longer exists.
                boolean found = false;
                for (JSONObject item : FixtureProject.objects(draft.getJSONArray("functions")))
                    if (item.getString("id").equals(screen)) found = true;
                if (!found) screen = "";
            }
            getWindow().setStatusBarColor(UiKit.BG);
            getWindow().setNavigationBarColor(UiKit.BG);
            // Edge-to-edge drawing on API 30+; the insets listener set in render adds the system
            // bar padding back.
            if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
            // On API 33+ the back gesture also goes to leave; older versions reach it through
            // onBackPressed.
            if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::leave);
            // The screen is built before the stale-draft dialog opens, so the dialog shows over
            // real content.
            render();
            // The stale dialog cannot be dismissed without a choice. Close finishes and leaves the
            // stale entry stored; reload deletes it.
            if (stale) new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                    .setTitle(R.string.ranges_old_draft)
                    .setMessage(R.string.ranges_old_draft_help).setCancelable(false)
                    .setNegativeButton(R.string.ui_close_4ae50, (d, w) -> finish())
                    .setPositiveButton(R.string.ranges_reload, (d, w) -> {
                        // draft already holds the freshly read ranges because the stale copy was
                        // never loaded, so only the stored entry, the flag and the screen need
                        // resetting. commit writes synchronously.
                        drafts.edit().remove(draftKey).commit();
                        dirty = false;
                        screen = "";
                        render();
                    }).show();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private int dp(int value) {
        return UiKit.dp(this, value);
    }

    /**
     * Adds a 1px wide spacer whose height is size converted through dp.
     */
    private void gap(LinearLayout target, int size) {
        target.addView(new View(this), new LinearLayout.LayoutParams(1, dp(size)));
    }

    private void error(Exception e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Serializes the whole draft on each call; field calls it after every keystroke.
     */
    private void persist() {
        try {
            // dirty is set before writing, so even a failed write still makes leave ask before
            // closing.
            dirty = true;
            // commit reports a failed write as false. That result is turned into an exception so
            // it reaches the toast; the in-memory draft is kept either way.
            if (!drafts.edit().putString(draftKey, new JSONObject()
                    .put("baseline", baseline).put("draft", draft).toString()).commit())
                throw new IllegalStateException("Could not save the range draft");
        } catch (Exception e) {
            error(e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Only the screen choice needs saving here, because every edit already went to the
        // preference store through persist and onCreate reads it back.
        state.putString("screen", screen);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        if (db != null) db.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The older back path takes the same route as the header button and the API 33 callback.
        leave();
    }

    private void leave() {
        // While the save thread runs, back does nothing, so no path closes the screen in the
        // middle of the write.
        if (saving) return;
        try {
            // Editing and then reverting gives the load signature again; the stored entry is
            // dropped and dirty cleared, so leaving needs no prompt. A failure while computing the
            // signature is ignored and leaves dirty unchanged.
            if (ChannelRanges.signature(draft).equals(initialSignature)) {
                dirty = false;
                drafts.edit().remove(draftKey).commit();
            }
        } catch (Exception ignored) {
        }
        // From a set list, back returns to the function list instead of closing. Only from the
        // function list does it finish, or ask first when unsaved edits exist.
        if (!screen.isEmpty()) {
            screen = "";
            render();
        } else if (!dirty) finish();
        else new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle(R.string.ranges_unsaved)
                .setMessage(R.string.ranges_unsaved_help)
                .setNeutralButton(R.string.builder_cancel, null)
                .setNegativeButton(R.string.ranges_discard, (d, w) -> {
                    drafts.edit().remove(draftKey).commit();
                    finish();
                }).setPositiveButton(R.string.ranges_keep, (d, w) -> finish()).show();
    }

    /**
     * Looks up a function by id in the live draft, not in a copy.
     */
    private JSONObject function(String id) throws Exception {
        return FixtureProject.find(draft.getJSONArray("functions"), id);
    }

    /**
     * A draft without "bytes" is treated as one byte wide.
     */
    private long maximum() {
        return FixtureProject.max(draft.optInt("bytes", 1));
    }

    /**
     * Finds the function by id rather than by reference, so it also works for a function taken
     * from a copy of the draft, as templatePreview does. The end is computed by ChannelRanges.end
     * from the function's position in the sorted list, with maximum() as the upper bound.
     */
    private long functionEnd(JSONObject item) throws Exception {
        List<JSONObject> functions = ChannelRanges.sorted(draft.getJSONArray("functions"));
        for (int i = 0; i < functions.size(); i++)
            if (functions.get(i).getString("id").equals(item.getString("id")))
                return ChannelRanges.end(functions, i, maximum());
        // Reached when no function in the draft has that id.
        throw new IllegalArgumentException("Function unavailable");
    }

    /**
     * Rebuilds every view from draft and screen. The dialogs and navigation call it after
     * structural changes instead of updating single views.
     */
    private void render() {
        try {
            root = UiKit.column(this);
            root.setBackgroundColor(UiKit.BG);
            root.setPadding(dp(16), dp(8), dp(16), dp(8));
            // Adds the system bar insets to the base padding of 16dp at the sides and 8dp at the
            // top and bottom.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                int top = insets.getSystemWindowInsetTop();
                int bottom = insets.getSystemWindowInsetBottom();
                // On API 30+ the bottom padding also includes the keyboard (ime) and the display
                // cutout, so the list shrinks above an open keyboard. Older versions use the
                // system window insets only.
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets sys = insets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.ime());
                    top = sys.top;
                    bottom = sys.bottom;
                }
                view.setPadding(dp(16), top + dp(8), dp(16), bottom + dp(8));
                return insets;
            });
            // setContentView swaps in the new tree, which drops all views and listeners from the
            // previous render.
            setContentView(root);
            LinearLayout header = UiKit.row(this);
            Button back = UiKit.icon(this, R.drawable.ic_back, getString(R.string.ui_back_f6dab));
            header.addView(back);
            back.setOnClickListener(view -> leave());
            TextView title = UiKit.text(this,
                    getString(screen.isEmpty() ? R.string.ranges_functions : R.string.ranges_sets), 18, UiKit.TEXT);
            title.setPadding(dp(12), 0, 0, 0);
            header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button save = UiKit.icon(this, R.drawable.ic_save, getString(R.string.builder_save));
            UiKit.addAction(header, save);
            // Still disabled if a render happens while saving; the save failure path clears saving
            // before it renders, so the button comes back enabled.
            save.setEnabled(!saving);
            save.setOnClickListener(view -> save());
            root.addView(header);
            gap(root, 8);

            boolean functions = screen.isEmpty();
            JSONObject current = functions ? null : function(screen);
            // The bounds of the visible range: 0 to maximum() for the function list, or the
            // function's from to its computed end for a set list.
            long from = functions ? 0 : current.optLong("from");
            long to = functions ? maximum() : functionEnd(current);
            List<JSONObject> values = ChannelRanges.sorted(functions
                    ? draft.getJSONArray("functions") : current.getJSONArray("sets"));

            // For a parameter with attribute "Pan" and 2 bytes, the line reads "Pan · 16 bit · 0–"
            // followed by maximum().
            String context = functions
                    ? parameter.getString("attribute") + " · " + draft.getInt("bytes") * 8
                    + " bit · " + span(from, to)
                    : current.getString("name") + " · DMX " + span(from, to);
            root.addView(UiKit.text(this, context, 13, UiKit.ACCENT));
            gap(root, 4);
            root.addView(UiKit.text(this, getString(functions
                    ? R.string.ranges_functions_help : R.string.ranges_sets_help), 12, UiKit.MUTED));
            gap(root, 8);
            showRangeStrip(values, from, to);
            gap(root, 6);

            LinearLayout actions = UiKit.row(this);
            if (functions) {
                // Keeps the "choose" text when default_id matches none of the listed functions,
                // for example when it is an empty string.
                String defaultName = getString(R.string.ranges_choose_default);
                for (JSONObject item : values)
                    if (item.optString("id").equals(draft.optString("default_id")))
                        defaultName = item.optString("name");
                Button choose = UiKit.button(this,
                        getString(R.string.ranges_default_function) + ": " + defaultName);
                choose.setMaxLines(2);
                choose.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams wide = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                wide.rightMargin = dp(8);
                actions.addView(choose, wide);
                choose.setOnClickListener(view -> chooseDefault());
            }
            // Modes with restrictions cannot get new functions, but sets can still be added inside
            // existing functions.
            if (!functions || project.modeRestrictions(mode).isEmpty()) {
                Button add = UiKit.button(this,
                        getString(functions ? R.string.ranges_add_function : R.string.ranges_add_set));
                add.setContentDescription(add.getText());
                actions.addView(add);
                add.setOnClickListener(view -> {
                    try {
                        if (functions) addFunction();
                        else addSet(current);
                    } catch (Exception e) {
                        error(e);
                    }
                });
            }
            root.addView(actions);
            gap(root, 8);

            LinearLayout templateActions = UiKit.row(this);
            Button templateList = UiKit.button(this, "Templates");
            Button saveTemplate = UiKit.button(this, "Save as template");
            templateActions.addView(templateList, new LinearLayout.LayoutParams(0, dp(48), 1));
            LinearLayout.LayoutParams templateSave = new LinearLayout.LayoutParams(0, dp(48), 1);
            templateSave.leftMargin = dp(8);
            templateActions.addView(saveTemplate, templateSave);
            root.addView(templateActions);
            gap(root, 8);
            // The template list follows the same rule as the add button; "Save as template" stays
            // enabled in both cases.
            templateList.setEnabled(!functions || project.modeRestrictions(mode).isEmpty());
            templateList.setOnClickListener(view -> templatePicker());
            saveTemplate.setOnClickListener(view -> saveTemplate());

            // With no rows, the empty message takes the place of the list and the method returns
            // before a ListView is created.
            if (values.isEmpty()) {
                root.addView(UiKit.text(this, getString(functions
                        ? R.string.ranges_no_functions : R.string.ranges_no_sets), 13, UiKit.MUTED));
                return;
            }
            list = new ListView(this);
            list.setItemsCanFocus(true);
            list.setDivider(new ColorDrawable(UiKit.LINE));
            list.setDividerHeight(dp(1));
            // Zero height with weight 1 lets the list take whatever height the header rows leave.
            root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
            // The adapter captures values, functions, current and to from this render. The next
            // render builds a new adapter rather than updating this one.
            list.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return values.size(); }
                @Override public Object getItem(int position) { return values.get(position); }
                @Override public long getItemId(int position) { return position; }
                // Builds a new row on each call without using the recycled view, so each row
                // always reflects the captured item.
                @Override public View getView(int position, View view, ViewGroup parent) {
                    JSONObject item = values.get(position);
                    LinearLayout row = UiKit.row(ChannelRangesActivity.this);
                    row.setPadding(dp(8), 0, dp(8), 0);
                    // Row background and the 3dp marker both follow the row's position in the
                    // sorted list, matching the strip colors from showRangeStrip.
                    row.setBackgroundColor(ChannelTable.rowColor(position));
                    View marker = new View(ChannelRangesActivity.this);
                    marker.setBackgroundColor(rangeColor(position));
                    marker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    row.addView(marker, new LinearLayout.LayoutParams(dp(3), dp(22)));
                    LinearLayout text = UiKit.column(ChannelRangesActivity.this);
                    text.setMinimumHeight(dp(48));
                    text.setBackground(UiKit.feedback(ChannelRangesActivity.this,
                            ChannelTable.rowColor(position)));
                    text.setPadding(dp(8), dp(10), dp(8), dp(10));
                    text.addView(UiKit.text(ChannelRangesActivity.this,
                            item.optString("name").isEmpty()
                                    ? "Transition" : item.optString("name"), 14, UiKit.TEXT));
                    // Each row's end comes from ChannelRanges.end with the sorted list, the row
                    // index and this screen's upper bound to.
                    String detail = "DMX " + span(item.optLong("from"),
                            ChannelRanges.end(values, position, to));
                    // Function rows show the attribute, prefixed by the subattribute's pretty name
                    // when the draft defines a subattribute with that name. Set rows add the
                    // physical from → to pair only when has_physical is true.
                    if (functions) {
                        String attribute = item.optString("attribute");
                        JSONObject subs = draft.optJSONObject("subattributes");
                        JSONObject sub = subs == null ? null
                                : subs.optJSONObject(attribute);
                        detail += " · " + (sub == null
                                ? attribute
                                : sub.optString("pretty") + " · " + attribute);
                    } else if (item.optBoolean("has_physical")) detail += " · "
                            + item.optString("physical_from") + " → "
                            + item.optString("physical_to");
                    text.addView(UiKit.text(ChannelRangesActivity.this, detail, 12, UiKit.MUTED));
                    // Together with setItemsCanFocus, this lets the text block and the sets button
                    // take focus and clicks separately inside one row.
                    text.setFocusable(true);
                    text.setContentDescription(getString(functions
                                    ? R.string.ranges_edit_function_row : R.string.ranges_edit_set_row,
                            item.optString("name"), detail));
                    text.setOnClickListener(ignored -> {
                        try {
                            if (functions) editFunction(item, false);
                            else editSet(current, item, false);
                        } catch (Exception e) {
                            error(e);
                        }
                    });
                    row.addView(text, new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    if (functions) {
                        // Assumes each function has a "sets" array; functions created by
                        // addFunction start with an empty one.
                        int count = item.optJSONArray("sets").length();
                        Button sets = UiKit.button(ChannelRangesActivity.this,
                                getString(R.string.ranges_named_values_count, count));
                        sets.setContentDescription(getString(R.string.ranges_open_sets,
                                item.optString("name"), count));
                        row.addView(sets);
                        sets.setOnClickListener(ignored -> openSets(item));
                    }
                    return row;
                }
            });
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * span(0, 127) gives "0–127", with an en dash.
     */
    private static String span(long from, long to) {
        return from + "–" + to;
    }

    /**
     * Switching screen and rendering is all that navigation into a function needs;
     * onSaveInstanceState keeps the choice across recreation.
     */
    private void openSets(JSONObject item) {
        screen = item.optString("id");
        render();
    }

    /**
     * Draws a 5dp bar in which each entry's width is proportional to how many DMX values it
     * covers, with panel-colored filler for values no entry covers.
     */
    private void showRangeStrip(List<JSONObject> values, long start, long end) {
        if (start > end || values.isEmpty()) return;
        LinearLayout strip = UiKit.row(this);
        strip.setGravity(Gravity.FILL_VERTICAL);
        strip.setBackgroundColor(UiKit.PANEL);
        strip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // position is the first value not yet drawn. Example: start 0, end 255, entries 10–99 and
        // 100–200 give panel 10, accent 90, muted 101 and panel 55, which adds up to 256 values.
        long position = start;
        for (int i = 0; i < values.size(); i++) {
            // Each entry is clipped to the visible bounds first.
            long from = Math.max(start, values.get(i).optLong("from"));
            long to = Math.min(end, ChannelRanges.end(values, i, end));
            // Skips entries that end before start or before their own clipped beginning.
            if (to < from) continue;
            if (from > position) addSegment(strip, from - position, UiKit.PANEL);
            addSegment(strip, to - from + 1, rangeColor(i));
            position = to + 1;
        }
        // Fills the space after the last entry up to end.
        if (position <= end) addSegment(strip, end - position + 1, UiKit.PANEL);
        root.addView(strip, new LinearLayout.LayoutParams(-1, dp(5)));
    }

    /**
     * Even indexes use the accent color and odd ones the muted color, so neighbouring ranges can
     * be told apart.
     */
    private static int rangeColor(int position) {
        return position % 2 == 0 ? UiKit.ACCENT : UiKit.MUTED;
    }

    /**
     * Zero width with a long weight makes segment widths follow the value counts given by
     * showRangeStrip.
     */
    private void addSegment(LinearLayout strip, long weight, int color) {
        View segment = new View(this);
        segment.setBackgroundColor(color);
        strip.addView(segment, new LinearLayout.LayoutParams(0, -1, weight));
    }

    /**
     * Lists the functions in sorted order; a tap sets default_id, saves the draft, closes the
     * dialog and re-renders so the new name appears on the button.
     */
    private void chooseDefault() {
        try {
            LinearLayout page = UiKit.column(this);
            Dialog dialog = BuilderVersionsDialog.owned(this, getString(
                    R.string.ranges_default_function), page);
            for (JSONObject item : ChannelRanges.sorted(draft.getJSONArray("functions"))) {
                Button option = UiKit.button(this, item.getString("name"));
                page.addView(option);
                option.setOnClickListener(view -> {
                    try {
                        draft.put("default_id", item.getString("id"));
                        persist();
                        dialog.dismiss();
                        render();
                    } catch (Exception e) {
                        error(e);
                    }
                });
            }
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Appends a function and opens its editor as a new row, so cancelling removes it again.
     */
    private void addFunction() throws Exception {
        List<JSONObject> functions = ChannelRanges.sorted(draft.getJSONArray("functions"));
        // The new function starts one past the start of the last function in the sorted list, or
        // at 0 when there are none: after a function starting at 100, the new one starts at 101.
        long from = functions.isEmpty() ? 0 : functions.get(functions.size() - 1).optLong("from") + 1;
        // There is no free start value when the last function already starts at maximum().
        if (from > maximum()) throw new IllegalArgumentException(
                "There is no space after the last function start");
        String attribute = parameter.getString("attribute");
        JSONObject item = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("name", "Function " + (functions.size() + 1))
                .put("attribute", attribute)
                .put("from", from)
                .put("default", from)
                .put("physical_from", "0")
                .put("physical_to", "100")
                .put("sets", new JSONArray());
        // Added to the raw array in arrival order; the sorted lists are built again wherever they
        // are needed.
        draft.getJSONArray("functions").put(item);
        // The first function of an empty draft becomes the default at once.
        if (functions.isEmpty()) draft.put("default_id", item.getString("id"));
        persist();
        editFunction(item, true);
    }

    private EditText field(LinearLayout parent, String label, JSONObject item,
                           String property) {
        return field(parent, label, item, property, false);
    }

    /**
     * Each change writes the field's text, as a string, into item[property] and persists it. From
     * then on numeric properties such as "from" are stored as text.
     */
    private EditText field(LinearLayout parent, String label, JSONObject item,
                           String property, boolean autofill) {
        EditText edit = UiKit.labeled(this, parent, label, item.optString(property));
        BuilderInput.suggestion(edit, autofill);
        edit.setHint(label);
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The listener is attached after the initial text is set, so opening a dialog does not
        // write or persist anything.
        edit.addTextChangedListener(watch(() -> {
            try {
                item.put(property, edit.getText().toString());
                persist();
            } catch (Exception e) {
                error(e);
            }
        }));
        return edit;
    }

    /**
     * Only onTextChanged runs the action, once per change to the text.
     */
    private TextWatcher watch(Runnable action) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                action.run();
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        };
    }

    // Puts the kept copy back in place of the edited row, or drops the row when no copy was kept.
    private void restoreRow(JSONArray array, JSONObject current, JSONObject original) {
        for (int i = 0; i < array.length(); i++) {
            // Rows are matched by reference, so current must be the very object stored in array.
            // When nothing matches, the array is left as it is, but persist and render still run.
            if (array.optJSONObject(i) != current) continue;
            try {
                if (original == null) array.remove(i);
                else array.put(i, original);
            } catch (Exception e) {
                error(e);
            }
            break;
        }
        // Runs on every path, so the stored draft and the screen follow the restored or removed
        // row.
        persist();
        render();
    }

    private void editFunction(JSONObject function, boolean created) throws Exception {
        // An existing function keeps a deep copy through a round trip to a string, for cancel. A
        // new function keeps none, so cancel removes it.
        JSONObject canceled = created ? null : new JSONObject(function.toString());
        LinearLayout page = UiKit.column(this);
        Dialog dialog = BuilderVersionsDialog.owned(this, getString(R.string.ranges_function), page);
        EditText name = field(page, getString(R.string.ranges_name), function, "name", created);
        // With mode restrictions the name, attribute and delete controls are locked, while range
        // and physical fields stay editable.
        boolean attributeLocked = !project.modeRestrictions(mode).isEmpty();
        name.setEnabled(!attributeLocked);

        page.addView(UiKit.text(this, getString(R.string.builder_attribute), 12, UiKit.MUTED));
        gap(page, 8);
        Button attribute = UiKit.button(this, function.getString("attribute"));
        attribute.setContentDescription(getString(R.string.builder_attribute));
        page.addView(attribute);
        attribute.setEnabled(!attributeLocked);
        attribute.setOnClickListener(view -> pickAttribute(function, attribute));

        gap(page, 12);
        LinearLayout row = pair(page);
        field((LinearLayout) row.getChildAt(0), getString(R.string.ranges_from), function,
                "from", created);
        // The "to" value is computed once when the dialog opens and does not follow later edits of
        // "from".
        calculatedTo((LinearLayout) row.getChildAt(1), functionEnd(function));
        field(page, getString(R.string.ranges_default_raw), function, "default", created);

        LinearLayout physical = pair(page);
        field((LinearLayout) physical.getChildAt(0),
                getString(R.string.builder_physical_from), function, "physical_from", created);
        field((LinearLayout) physical.getChildAt(1),
                getString(R.string.builder_physical_to), function, "physical_to", created);

        Button sets = UiKit.button(this, getString(R.string.ranges_sets));
        page.addView(sets);
        // Validation happens before leaving the dialog. A failure shows a toast and keeps the
        // dialog open; edits typed so far stay in the draft.
        sets.setOnClickListener(view -> {
            try {
                validateFields(function);
                dialog.dismiss();
                openSets(function);
            } catch (Exception e) {
                error(e);
            }
        });
        Button done = UiKit.button(this, getString(R.string.ui_done_398c7));
        page.addView(done);
        // The fields already wrote into the draft, so done only validates, closes and re-renders.
        done.setOnClickListener(view -> {
            try {
                validateFields(function);
                dialog.dismiss();
                render();
            } catch (Exception e) {
                error(e);
            }
        });
        Button cancel = UiKit.button(this, getString(R.string.builder_cancel));
        page.addView(cancel);
        // Shared by the cancel button and the dialog's cancel listener. After a new function is
        // removed, a default that pointed to it moves to the first function left, or to "" when
        // none is left.
        Runnable rollback = () -> {
            restoreRow(draft.optJSONArray("functions"), function, canceled);
            if (created && function.optString("id").equals(draft.optString("default_id"))) try {
                draft.put("default_id", draft.getJSONArray("functions").length() == 0
                        ? "" : draft.getJSONArray("functions").getJSONObject(0).getString("id"));
            } catch (Exception ignored) {
            }
            persist();
        };
        cancel.setOnClickListener(view -> {
            rollback.run();
            dialog.dismiss();
        });
        // Back or a tap outside the dialog rolls back too. The buttons close with dismiss, which
        // does not run this listener, so done keeps the edits.
        dialog.setOnCancelListener(value -> rollback.run());
        Button delete = UiKit.button(this, getString(R.string.ranges_remove_function));
        page.addView(delete);
        if (attributeLocked) delete.setVisibility(View.GONE);
        // Deletion asks first; restoreRow removes the row and re-renders, then the default is
        // moved off the deleted function in the same way as in rollback.
        delete.setOnClickListener(view -> new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle(R.string.ranges_remove_function)
                .setNegativeButton(R.string.builder_cancel, null)
                .setPositiveButton(R.string.ui_delete_86ea3, (value, id) -> {
                    restoreRow(draft.optJSONArray("functions"), function, null);
                    if (function.optString("id").equals(draft.optString("default_id"))) try {
                        draft.put("default_id", draft.getJSONArray("functions").length() == 0
                                ? "" : draft.getJSONArray("functions").getJSONObject(0).getString("id"));
                    } catch (Exception ignored) {
                    }
                    persist();
                    dialog.dismiss();
                    render();
                }).show());
    }

    /**
     * Shows a range end that cannot be edited. It has no key listener and cannot take focus, so
     * the value only changes when the ranges around it do.
     */
    private void calculatedTo(LinearLayout parent, long to) {
        EditText field = UiKit.labeled(this, parent, getString(R.string.ranges_to), String.valueOf(to));
        // Removing the key listener blocks typing.
        field.setKeyListener(null);
        field.setFocusable(false);
        field.setContentDescription(getString(R.string.ranges_to));
        parent.addView(UiKit.text(this, getString(R.string.ranges_to_auto), 11, UiKit.MUTED));
    }

    /**
     * Two equal-weight columns; callers reach them as getChildAt(0) and getChildAt(1).
     */
    private LinearLayout pair(LinearLayout page) {
        LinearLayout row = UiKit.row(this);
        row.setGravity(Gravity.TOP);
        LinearLayout left = UiKit.column(this);
        LinearLayout right = UiKit.column(this);
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        leftParams.rightMargin = dp(8);
        row.addView(left, leftParams);
        row.addView(right, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(row);
        return row;
    }

    /**
     * Throws on the first invalid value, and callers show its message.
     */
    private void validateFields(JSONObject item) throws Exception {
        // A name is required only for items with an "attribute" key, which in this file means
        // functions; sets may have an empty name, which shows as "Transition".
        if (item.has("attribute") && item.optString("name").trim().isEmpty())
            throw new IllegalArgumentException("Enter a name");

        // Every "from", including a set's, is checked against maximum() rather than against its
        // function's end. "default" exists only on functions.
        ChannelRanges.number(item.optString("from"), maximum());
        if (item.has("default")) ChannelRanges.number(item.optString("default"), maximum());
        ChannelRanges.physical(item.optString("physical_from"));
        ChannelRanges.physical(item.optString("physical_to"));
    }

    /**
     * Without subattributes the project itself is returned. Otherwise a deep copy gets each draft
     * subattribute through AttributeLibrary.create, so project's own data is never changed here.
     */
    private FixtureProject attributeDraft() throws Exception {
        JSONObject subs = draft.optJSONObject("subattributes");
        if (subs == null) return project;
        // The copy goes through a string, so changes to it cannot reach project.data.
        FixtureProject copy = new FixtureProject(new JSONObject(project.data.toString()));
        Iterator<String> names = subs.keys();
        while (names.hasNext()) AttributeLibrary.create(copy, subs.getJSONObject(names.next()));
        return copy;
    }

    /**
     * The picker searches the project returned by attributeDraft, so subattributes that exist only
     * in the draft can be chosen too.
     */
    private void pickAttribute(JSONObject item, Button attribute) {
        try {
            LinearLayout page = UiKit.column(this);
            EditText search = UiKit.input(this, getString(
                    R.string.builder_search_attributes), "");
            page.addView(search);
            Button create = UiKit.button(this, getString(
                    R.string.ranges_create_subattribute));
            page.addView(create);
            ScrollView scroll = new ScrollView(this);
            page.addView(scroll, new LinearLayout.LayoutParams(-1, dp(280)));
            LinearLayout choices = UiKit.column(this);
            scroll.addView(choices);
            Dialog dialog = BuilderVersionsDialog.owned(this, getString(
                    R.string.builder_attribute), page);
            // The same copy is passed to createSubattribute, so a new subattribute is built
            // against the same attribute set as the one searched here.
            FixtureProject attributeProject = attributeDraft();
            AttributeSearch searcher = new AttributeSearch(attributeProject);
            create.setOnClickListener(view -> {
                dialog.dismiss();
                createSubattribute(attributeProject, item, attribute);
            });
            // Rebuilds the whole choice list on each keystroke from searcher.find.
            Runnable refresh = () -> {
                choices.removeAllViews();
                for (String value : searcher.find(search.getText().toString())) {
                    Button option = UiKit.button(this, value);
                    choices.addView(option);
                    option.setOnClickListener(view -> {
                        setFunctionAttribute(item, attribute, value);
                        dialog.dismiss();
                    });
                }
            };
            search.addTextChangedListener(watch(refresh));
            refresh.run();
            search.requestFocus();
            // Keeps the keyboard open and lets the dialog resize around it.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Posted so showSoftInput runs after the search field is attached and focused.
            search.post(() -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .showSoftInput(search, InputMethodManager.SHOW_IMPLICIT));
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * The button shows "pretty · name" for a draft subattribute and the plain name otherwise.
     */
    private void setFunctionAttribute(JSONObject item, Button attribute, String value) {
        try {
            item.put("attribute", value);
            JSONObject subs = draft.optJSONObject("subattributes");
            JSONObject sub = subs == null ? null : subs.optJSONObject(value);
            attribute.setText(sub == null
                    ? value : sub.optString("pretty") + " · " + value);
            persist();
        } catch (Exception e) {
            error(e);
        }
    }

    private void createSubattribute(FixtureProject attributeProject, JSONObject item,
                                    Button attribute) {
        // New subattributes always hang under the parameter's attribute, whatever the function
        // currently uses.
        String parentName = parameter.optString("attribute");
        LinearLayout page = UiKit.column(this);
        page.addView(UiKit.text(this, getString(R.string.ranges_subattribute_parent,
                parentName), 12, UiKit.MUTED));
        EditText pretty = UiKit.labeled(this, page, getString(R.string.attribute_pretty), "");
        EditText name = UiKit.labeled(this, page, getString(R.string.attribute_name), "");
        // Suggests a name as a hint. Parent "Pan" and pretty "fast spin!" give kind "fastspin",
        // then "Fastspin", then "Pan_Fastspin"; an empty pretty gives "Pan_Function".
        Runnable updateName = () -> {
            String kind = pretty.getText().toString().replaceAll("[^A-Za-z0-9_]", "");
            if (!kind.isEmpty()) kind = Character.toUpperCase(kind.charAt(0))
                    + kind.substring(1);
            String generated = (parentName + "_" + (kind.isEmpty() ? "Function" : kind))
                    .replaceAll("[^A-Za-z0-9_]", "");
            // A name that does not begin with a letter gets the prefix "Attr_": parent "3D" gives
            // "Attr_3D_Function".
            if (generated.isEmpty() || !Character.isLetter(generated.charAt(0)))
                generated = "Attr_" + generated;
            // The hint is cut to at most 64 characters.
            name.setHint(generated.substring(0, Math.min(generated.length(), 64)));
        };
        pretty.addTextChangedListener(watch(updateName));
        updateName.run();
        Button create = UiKit.button(this, getString(R.string.ranges_create_subattribute));
        page.addView(create);
        Dialog dialog = BuilderVersionsDialog.owned(this,
                getString(R.string.ranges_create_subattribute), page);
        create.setOnClickListener(view -> {
            try {
                String prettyValue = pretty.getText().toString().trim();
                if (prettyValue.isEmpty()) {
                    pretty.setError(getString(R.string.attribute_pretty));
                    return;
                }
                String attributeName = name.getText().toString().trim();
                // Leaving the name empty accepts the suggested hint as the name.
                if (attributeName.isEmpty()) attributeName = name.getHint().toString();
                JSONObject subAttribute = AttributeLibrary.subattribute(attributeProject,
                        parentName, attributeName, prettyValue);
                // Tried on a throwaway copy first. If it throws, the catch runs before the draft's
                // subattributes are touched.
                AttributeLibrary.create(new FixtureProject(new JSONObject(
                        attributeProject.data.toString())), subAttribute);
                JSONObject subs = draft.optJSONObject("subattributes");
                if (subs == null) {
                    subs = new JSONObject();
                    draft.put("subattributes", subs);
                }
                // Stored under its name, so creating one with an existing name replaces the
                // earlier entry.
                subs.put(attributeName, subAttribute);
                setFunctionAttribute(item, attribute, attributeName);
                dialog.dismiss();
            } catch (Exception e) {
                error(e);
            }
        });
    }

    /**
     * Appends a set and opens its editor as a new row, so cancelling removes it again.
     */
    private void addSet(JSONObject function) throws Exception {
        List<JSONObject> sets = ChannelRanges.sorted(function.getJSONArray("sets"));
        // The first set starts at the function's start; each later one starts one past the last
        // set's start, so after a set at 40 the next starts at 41.
        long from = sets.isEmpty() ? function.optLong("from")
                : sets.get(sets.size() - 1).optLong("from") + 1;
        // Refused once the start would pass the function's end.
        if (from > functionEnd(function)) throw new IllegalArgumentException(
                "No space remains in the function");
        // New sets start without physical values, with both physical fields empty.
        JSONObject item = new JSONObject().put("name", "Set " + (sets.size() + 1))
                .put("from", from).put("has_physical", false)
                .put("physical_from", "").put("physical_to", "");
        function.getJSONArray("sets").put(item);
        persist();
        editSet(function, item, true);
    }

    private void editSet(JSONObject function, JSONObject item, boolean created)
            throws Exception {
        JSONObject canceled = created ? null : new JSONObject(item.toString());
        LinearLayout page = UiKit.column(this);
        Dialog dialog = BuilderVersionsDialog.owned(this, getString(R.string.ranges_set), page);
        field(page, getString(R.string.ranges_name), item, "name", created);
        LinearLayout range = pair(page);
        field((LinearLayout) range.getChildAt(0), getString(R.string.ranges_from), item,
                "from", created);
        // The end defaults to the function's end and is then narrowed by ChannelRanges.end for
        // this set's position. The set is found by reference in the sorted list.
        List<JSONObject> sets = ChannelRanges.sorted(function.getJSONArray("sets"));
        long setEnd = functionEnd(function);
        for (int i = 0; i < sets.size(); i++)
            if (sets.get(i) == item) setEnd = ChannelRanges.end(sets, i, setEnd);
        calculatedTo((LinearLayout) range.getChildAt(1), setEnd);

        CheckBox physicalValue = new CheckBox(this);
        physicalValue.setText(R.string.ranges_has_physical);
        physicalValue.setTextColor(UiKit.TEXT);
        physicalValue.setMinHeight(dp(48));
        physicalValue.setChecked(item.optBoolean("has_physical"));
        page.addView(physicalValue);
        LinearLayout physicalContent = UiKit.column(this);
        page.addView(physicalContent);
        LinearLayout physical = pair(physicalContent);
        field((LinearLayout) physical.getChildAt(0),
                getString(R.string.builder_physical_from), item, "physical_from", created);
        field((LinearLayout) physical.getChildAt(1),
                getString(R.string.builder_physical_to), item, "physical_to", created);
        physicalContent.setVisibility(physicalValue.isChecked() ? View.VISIBLE : View.GONE);
        // Changing the checkbox saves has_physical at once and shows or hides the physical fields.
        physicalValue.setOnCheckedChangeListener((ignored, value) -> {
            try {
                item.put("has_physical", value);
                physicalContent.setVisibility(value ? View.VISIBLE : View.GONE);
                persist();
            } catch (Exception e) {
                error(e);
            }
        });
        Button done = UiKit.button(this, getString(R.string.ui_done_398c7));
        page.addView(done);
        done.setOnClickListener(view -> {
            try {
                validateFields(item);
                dialog.dismiss();
                render();
            } catch (Exception e) {
                error(e);
            }
        });
        Button cancel = UiKit.button(this, getString(R.string.builder_cancel));
        page.addView(cancel);
        // Sets have no default to repair, so rollback only restores or removes the row.
        Runnable rollback = () -> restoreRow(function.optJSONArray("sets"), item, canceled);
        cancel.setOnClickListener(view -> {
            rollback.run();
            dialog.dismiss();
        });
        dialog.setOnCancelListener(value -> rollback.run());
        Button delete = UiKit.button(this, getString(R.string.ui_delete_86ea3));
        page.addView(delete);
        // Sets are removed without confirmation; restoreRow also persists and re-renders.
        delete.setOnClickListener(view -> {
            restoreRow(function.optJSONArray("sets"), item, null);
            dialog.dismiss();
        });
    }

    /**
     * Lists the built-in templates for the current screen first, then the saved templates of the
     * matching kind.
     */
    private void templatePicker() {
        try {
            boolean functions = screen.isEmpty();
            LinearLayout page = UiKit.column(this);
            Dialog dialog = UiKit.dialog(this, "Range templates", page);
            // A new ArrayList, so saved labels can be added without changing the RangeTemplates
            // arrays.
            List<String> labels = new ArrayList<>(Arrays.asList(
                    functions ? RangeTemplates.FUNCTIONS : RangeTemplates.VALUES));
            List<JSONObject> savedTemplates = new ArrayList<>();
            for (JSONObject item : FixtureProject.objects(RangeTemplates.saved(this)))
                if (item.getString("kind").equals(functions ? "functions" : "sets")) {
                    labels.add(item.getString("name") + " · Saved");
                    savedTemplates.add(item);
                }
            // Positions below builtIn are built-in templates; higher positions map to
            // savedTemplates at position − builtIn.
            int builtIn = functions ? RangeTemplates.FUNCTIONS.length : RangeTemplates.VALUES.length;
            ListView templates = new ListView(this);
            templates.setDivider(null);
            page.addView(templates, new LinearLayout.LayoutParams(-1, dp(320)));
            templates.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, labels) {
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    TextView row = (TextView) super.getView(position, view, parent);
                    row.setTextColor(UiKit.TEXT);
                    row.setTextSize(14);
                    row.setBackgroundColor(ChannelTable.rowColor(position));
                    return row;
                }
            });
            templates.setOnItemClickListener((parent, view, position, id) -> {
                dialog.dismiss();
                try {
                    // With 4 built-in labels, position 5 opens saved template 1. "N steps" asks
                    // for a count first; other built-ins preview with steps 0.
                    if (position >= builtIn)
                        templatePreview(labels.get(position),
                                savedTemplates.get(position - builtIn), 0);
                    else if (labels.get(position).equals("N steps"))
                        templateCount(labels.get(position));
                    else templatePreview(labels.get(position), null, 0);
                } catch (Exception e) {
                    error(e);
                }
            });
            // Only saved templates react to a long press. After removal the picker is closed and
            // opened again to rebuild the list.
            templates.setOnItemLongClickListener((parent, view, position, id) -> {
                if (position < builtIn) return false;
                JSONObject saved = savedTemplates.get(position - builtIn);
                new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                        .setMessage("Remove saved template " + saved.optString("name") + "?")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Remove", (value, which) -> {
                            try {
                                // Removal goes through RangeTemplates by the saved template's id.
                                RangeTemplates.remove(this, saved.getString("id"));
                                dialog.dismiss();
                                templatePicker();
                            } catch (Exception e) {
                                error(e);
                            }
                        }).show();
                return true;
            });
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Asks for a step count, 8 by default, before previewing a template that needs one.
     */
    private void templateCount(String name) {
        LinearLayout page = UiKit.column(this);
        EditText count = UiKit.labeled(this, page, "Steps", "8");
        count.setInputType(InputType.TYPE_CLASS_NUMBER);
        count.setSelectAllOnFocus(true);
        Dialog dialog = UiKit.dialog(this, name, page);
        Button preview = UiKit.button(this, "Preview");
        page.addView(preview);
        preview.setOnClickListener(view -> {
            try {
                // A non-numeric or out-of-range entry throws here, and the message appears on the
                // field while the dialog stays open.
                int steps = Integer.parseInt(count.getText().toString());
                templatePreview(name, null, steps);
                dialog.dismiss();
            } catch (Exception e) {
                // Errors from templatePreview land here too, before the dismiss above runs.
                count.setError(e.getMessage());
            }
        });
    }

    /**
     * Builds the result on a deep copy of the draft and only replaces draft when Apply is pressed.
     */
    private void templatePreview(String name, JSONObject saved, int steps) throws Exception {
        boolean functions = screen.isEmpty();
        JSONObject base = new JSONObject(draft.toString());
        // currentFunction belongs to the copy, so replacing its sets changes only base.
        JSONObject currentFunction = functions ? null
                : FixtureProject.find(base.getJSONArray("functions"), screen);
        long from = functions ? 0 : currentFunction.getLong("from");
        long to = functions ? maximum() : functionEnd(currentFunction);
        // On the function list the whole copy is replaced; on a set list only the current
        // function's sets are replaced, bounded by its from and computed end.
        if (functions) base = saved == null
                ? RangeTemplates.functions(base, parameter.getString("attribute"), name, steps)
                : RangeTemplates.loadFunctions(base, saved);
        else currentFunction.put("sets", saved == null
                ? RangeTemplates.values(name, from, to, steps)
                : RangeTemplates.loadSets(saved, from, to));
        JSONObject proposed = base;
        // Validation runs before the preview. An exception goes back to the picker's or
        // templateCount's catch, so an invalid template never reaches Apply.
        ChannelRanges.validate(attributeDraft(), proposed);
        LinearLayout page = UiKit.column(this);
        page.addView(UiKit.text(this, functions
                ? "Replaces encoder functions in this draft. Example boundaries — adjust to the fixture protocol."
                : "Replaces named values in this function. The continuous function remains unchanged.", 12, UiKit.MUTED));
        gap(page, 12);
        List<JSONObject> rows = ChannelRanges.sorted(functions
                ? proposed.getJSONArray("functions") : currentFunction.getJSONArray("sets"));
        ScrollView scroll = new ScrollView(this);
        LinearLayout tableRows = UiKit.column(this);
        scroll.addView(tableRows);
        // About 42dp per row, kept between 56dp and 280dp: 3 rows give 126dp, 10 rows are capped
        // at 280dp.
        page.addView(scroll, new LinearLayout.LayoutParams(-1,
                dp(Math.min(280, Math.max(56, rows.size() * 42)))));
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.get(i);
            TextView entry = UiKit.text(this, (row.optString("name").isEmpty()
                    ? "Transition" : row.optString("name")) + "    " + span(row.getLong("from"),
                    ChannelRanges.end(rows, i, to)), 13, UiKit.TEXT);
            entry.setPadding(dp(8), dp(10), dp(8), dp(10));
            entry.setBackgroundColor(ChannelTable.rowColor(i));
            tableRows.addView(entry);
        }
        gap(page, 12);
        LinearLayout actions = UiKit.row(this);
        page.addView(actions);
        Dialog dialog = UiKit.dialog(this, name, page);
        Button cancel = UiKit.button(this, "Cancel");
        Button apply = UiKit.button(this, "Apply template");
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams applyWidth = new LinearLayout.LayoutParams(0, dp(48), 1);
        applyWidth.leftMargin = dp(8);
        actions.addView(apply, applyWidth);
        cancel.setOnClickListener(view -> dialog.dismiss());
        // Apply swaps in the validated copy, saves it and re-renders; Cancel only closes and
        // leaves the draft as it was.
        apply.setOnClickListener(view -> {
            draft = proposed;
            persist();
            dialog.dismiss();
            render();
        });
    }

    /**
     * Validates the whole draft before asking for a name, so an invalid draft cannot be saved as a
     * template.
     */
    private void saveTemplate() {
        try {
            boolean functions = screen.isEmpty();
            JSONObject current = functions ? null : function(screen);
            // A failed check shows a toast and no dialog opens.
            ChannelRanges.validate(attributeDraft(), draft);
            LinearLayout page = UiKit.column(this);
            EditText input = UiKit.labeled(this, page, "Template name", "");
            Dialog dialog = UiKit.dialog(this, "Save range template", page);
            Button save = UiKit.button(this, "Save template");
            page.addView(save);
            save.setOnClickListener(view -> {
                try {
                    // Passes the current function, or null on the function list, along with the
                    // matching upper bound. Errors appear on the name field and keep the dialog
                    // open.
                    RangeTemplates.save(this, input.getText().toString(), draft, current,
                            current == null ? maximum() : functionEnd(current));
                    dialog.dismiss();
                } catch (Exception e) {
                    input.setError(e.getMessage());
                }
            });
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Walks the view tree and applies the flag to every view in it.
     */
    private void enabled(View item, boolean value) {
        item.setEnabled(value);
        if (item instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) item).getChildCount(); i++)
            enabled(((ViewGroup) item).getChildAt(i), value);
    }

    /**
     * Stops a second save from starting while the worker is still writing.
     */
    private void save() {
        if (saving) return;
        try {
            // A write happens only when something was edited and the result differs from what was
            // loaded. Otherwise the stored draft is dropped and the screen finishes without
            // RESULT_OK.
            if (dirty && !ChannelRanges.signature(draft).equals(initialSignature)) {
                // The worker gets its own deep copy of the draft.
                JSONObject candidate = new JSONObject(draft.toString());
                saving = true;
                // Disables every control in the current tree; the failure path re-renders, which
                // brings back enabled controls.
                enabled(root, false);
                // Snapshot of the stored entry, compared after the write.
                String oldDraft = drafts.getString(draftKey, "");
                new Thread(() -> {
                    try {
                        // The mode's baseline and the label are passed to BuilderChanges.ranges,
                        // and the callback applies the copied draft to the stored project and mode
                        // through ChannelRanges.applyWithSubattributes.
                        BuilderChanges.ranges(getApplicationContext(), key, modeId,
                                baseline, "Before range edit",
                                (storedProject, storedMode) -> ChannelRanges.applyWithSubattributes(
                                        storedProject, storedMode, parameterId, candidate));
                        // The stored entry is dropped only if it is still the one that existed
                        // when the save began, so an entry written in the meantime stays.
                        if (oldDraft.equals(drafts.getString(draftKey, "")))
                            drafts.edit().remove(draftKey).commit();
                        // UI state changes only on the main thread.
                        runOnUiThread(() -> {
                            saving = false;
                            // saving is cleared before this check, so it is reset even if the
                            // activity is already gone.
                            if (isDestroyed()) return;
                            dirty = false;
                            setResult(RESULT_OK);
                            finish();
                        });
                    } catch (Exception e) {
                        // On failure the stored draft and the in-memory draft stay as they were,
                        // so the user can try again or leave.
                        runOnUiThread(() -> {
                            saving = false;
                            if (isDestroyed()) return;
                            // Re-rendering brings back the controls that were disabled before the
                            // thread started.
                            render();
                            error(e);
                        });
                    }
                }, "save-channel-ranges").start();
            } else {
                // Nothing differs from the stored ranges, so the leftover stored draft is removed
                // and the screen closes.
                drafts.edit().remove(draftKey).commit();
                finish();
            }
        } catch (Exception e) {
            error(e);
        }
    }
}
