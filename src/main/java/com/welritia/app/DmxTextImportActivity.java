/*
 * Turns DMX fixture JSON, pasted or loaded from a file, into a saved builder project through two
 * screens: a text input screen and a channel review screen, chosen by the session's reviewing
 * flag. All screen state lives in one Session object. That object is retained across configuration
 * changes and mirrored into a shared-preferences draft, so an import survives rotation and process
 * restarts. Slow steps (reading a file, parsing and validating, building and saving the project)
 * go through work(), which runs a job on a background thread and applies the Runnable it returns
 * on the main thread. Most state changes end in updateScreen(), which rebuilds the whole view tree
 * from the session.
 */
package com.welritia.app;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.json.JSONObject;

public final class DmxTextImportActivity extends ThemedActivity {
    /**
     * PREFS stores remembered channel-to-attribute mappings, written by saveMappings and read
     * while parsing in review(JSONObject). DRAFT stores the raw input text plus the serialized
     * review state, written by saveDraft and read by readDraft.
     */
    private static final String TITLE = "DMX Text Import", PREFS = "dmx_text_mappings_v1", DRAFT = "dmx_text_draft_v1";
    /**
     * PICK is the request code onActivityResult matches for the document picker. A Work job runs
     * off the main thread and returns a Runnable that applies its results to the session on the
     * main thread.
     */
    private static final int PICK = 1; private interface Work { Runnable run(Session s) throws Exception; }
    /**
     * Receives the entry picked in chooseAttribute.
     */
    private interface AttributeChoice { void choose(String attribute); }
    /**
     * Mutable state shared by successive activity instances and by background jobs. review is null
     * until the input is parsed, and again after the input text changes. definitions, search and
     * attributes are loaded once and then reused. mode indexes the shown mode; row and rowTop
     * restore the list scroll. projectKey is set only after a project is saved. changed points at
     * the live activity's redraw and is null after destroy.
     */
    private static final class Session { String input = "", definitions, projectKey, modeId, error = "", status = ""; DmxTextImport review; AttributeSearch search; List<String> attributes; boolean busy, reviewing, needsReviewOnly; int mode, row, rowTop; Runnable changed; }

    /**
     * Debounces draft saves while typing. savePendingDraft is a single fixed instance so
     * removeCallbacks can cancel a pending save.
     */
    private final Handler draftHandler = new Handler(Looper.getMainLooper());
    private final Runnable savePendingDraft = this::saveDraft;
    private Session s;
    private LinearLayout root; private EditText input; private ListView reviewList;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // A retained session means this is a configuration change. Only a freshly created session
        // reads the stored draft, so newer in-memory state is never replaced by older saved data.
        boolean created = (s = (Session) getLastNonConfigurationInstance()) == null;
        // The second statement runs whether or not the session is new: a retained session must be
        // pointed at this instance's redraw rather than the destroyed one's.
        if (created) s = new Session(); s.changed = this::updateScreen;
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        // On API 33 and later the platform back callback is routed to the same onBackPressed
        // logic, so the busy and review-state rules apply to both paths.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        JSONObject draft = created ? readDraft() : null;
        // A draft that contains channels was parsed before, so it is parsed again through
        // review(draft), which reapplies the saved edits. Otherwise the input screen is drawn,
        // showing any restore error that readDraft set.
        if (draft != null && draft.has("channels")) review(draft); else updateScreen();
    }
    @Override public Object onRetainNonConfigurationInstance() { return s; }
    /**
     * Cancels any pending debounced save and detaches the redraw hook. A job that finishes after
     * this point still updates the session but skips both the redraw and the draft save.
     */
    @Override protected void onDestroy() { draftHandler.removeCallbacks(savePendingDraft); s.changed = null; super.onDestroy(); }
    /**
     * Scroll position is captured before saving so the draft records where the review list stood.
     */
    @Override protected void onPause() { captureListPosition(); saveDraft(); super.onPause(); }
    /**
     * Checks run in order. Nothing happens while a job runs. On the input screen it saves and
     * leaves. In the filtered list it returns to the full mode list. Otherwise it returns to input
     * but keeps the parsed review, so Review channels reopens it without parsing again.
     */
    @Override public void onBackPressed() {
        if (s.busy) return;
        if (!s.reviewing) { saveDraft(); finish(); return; }
        if (s.needsReviewOnly) { toggleReviewList(); return; }
        s.reviewing = false; s.error = ""; saveDraft(); updateScreen();
    }
    /**
     * The filtered and full lists have different rows, so the stored scroll is reset rather than
     * reused.
     */
    private void toggleReviewList() { s.needsReviewOnly = !s.needsReviewOnly; s.rowTop = s.row = 0; saveDraft(); updateScreen(); }

    private void updateScreen() {
        // projectKey is set only by createProject's result, so this branch hands off to the
        // builder at the created mode and closes the import.
        if (s.projectKey != null) {
            startActivity(new Intent(this, FixtureBuilderActivity.class).putExtra("fixture_id", s.projectKey).putExtra("mode_id", s.modeId).putExtra("view", "channels"));
            finish(); return;
        }
        // Old view references are dropped so captureListPosition and the text watcher never touch
        // detached views. renderInput and showReviewRows set them again when their view exists.
        input = null; reviewList = null;
        root = UiKit.column(this); root.setBackgroundColor(UiKit.BG);
        root.setFocusableInTouchMode(true); ConsoleLayout.bind(root, this); setContentView(root); paletteRendered();
        LinearLayout top = UiKit.row(this);
        Button back = UiKit.icon(this, R.drawable.ic_back, "Back"); UiKit.addAction(top, back);
        back.setOnClickListener(v -> onBackPressed()); back.setEnabled(!s.busy);
        TextView screenTitle = UiKit.text(this, ModuleNames.title(this, "text-import"), 19, UiKit.TEXT);
        UiKit.toolbarTitle(screenTitle); screenTitle.setPadding(dp(12), 0, 0, 0);
        top.addView(screenTitle, new LinearLayout.LayoutParams(0, -2, 1));
        Button discard = UiKit.icon(this, R.drawable.ic_trash, "Discard import");
        // Discard is enabled for any non-empty input, even whitespace only. confirmDiscard repeats
        // the same check.
        UiKit.addAction(top, discard); enable(discard, !s.busy && !s.input.isEmpty());
        discard.setOnClickListener(v -> confirmDiscard());
        root.addView(top);
        if (!s.reviewing) renderInput(discard); else renderReview();
    }
    private void confirmDiscard() {
        if (s.busy || s.input.isEmpty()) return;
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle("Discard this import?").setMessage("The imported JSON and your channel edits will be cleared.")
                .setNegativeButton("Cancel", null).setPositiveButton("Discard import", (dialog, option) -> {
                    // Clears every import field. saveDraft then sees empty input and wipes the
                    // whole draft store.
                    s.input = ""; s.review = null; s.reviewing = false; s.needsReviewOnly = false;
                    s.rowTop = s.row = 0; s.mode = 0; s.error = ""; saveDraft(); updateScreen();
                }).show();
    }

    private void renderInput(Button discard) {
        caption(root, "Build a fixture library from text");
        caption(root, "Copy the prompt into your chat with the fixture manual. Paste the returned JSON or open it as a file.");
        LinearLayout actions = UiKit.row(this); button(actions, "Copy prompt", this::copyPrompt); button(actions, "Paste", this::paste); button(actions, "Open file", this::pickFile); root.addView(actions);
        input = UiKit.input(this, "Paste DMX JSON", s.input); input.setSingleLine(false); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setGravity(Gravity.TOP | Gravity.START); input.setTypeface(Typeface.MONOSPACE); input.setTextSize(13);
        input.setHorizontallyScrolling(false); input.setEnabled(!s.busy);
        root.addView(input, new LinearLayout.LayoutParams(-1, 0, 1));
        // Review requires input that is non-blank after trimming, unlike Discard.
        message(); Button review = UiKit.button(this, "Review channels"); root.addView(review); enable(review, !s.busy && !s.input.trim().isEmpty());
        review.setOnClickListener(v -> review());
        // A real text change drops the cached review so stale channel edits are not reused, then
        // restarts a 400 ms timer before saving. The equality check makes text that matches the
        // session, such as setText of the current value, a no-op apart from refreshing the
        // buttons.
        input.addTextChangedListener(watcher(() -> {
            String value = input.getText().toString();
            if (!s.input.equals(value)) { s.input = value; s.review = null;
                draftHandler.removeCallbacks(savePendingDraft); draftHandler.postDelayed(savePendingDraft, 400); }
            enable(review, !s.busy && !s.input.trim().isEmpty());
            enable(discard, !s.busy && !s.input.isEmpty());
        }));
    }

    private void renderReview() {
        // Assumes a parsed review and a mode index the parse step clamped to the modes list.
        DmxTextImport document = s.review; DmxTextImport.Mode mode = document.modes.get(s.mode);
        TextView identity = UiKit.text(this, document.maker + " · " + document.model, 16, UiKit.TEXT); identity.setMaxLines(2); root.addView(identity);
        if (!document.source.isEmpty()) { TextView source = UiKit.text(this, document.source, 12, UiKit.MUTED); source.setMaxLines(2); source.setEllipsize(TextUtils.TruncateAt.END); root.addView(source); }
        // The number of review groups drives the Needs review badge and, further down, blocks
        // project creation.
        List<List<DmxTextImport.ChannelRef>> rows = document.reviewGroups(); int review = rows.size();
        LinearLayout nav = UiKit.row(this);
        if (!s.needsReviewOnly) button(nav, mode.name + " · " + mode.footprint + " slots", this::chooseMode);
        // The toggle also shows while filtered with zero groups left, so the user can still get
        // back to the mode list.
        if (review > 0 || s.needsReviewOnly) button(nav, s.needsReviewOnly ? "Back to mode" : "Needs review · " + review, this::toggleReviewList); root.addView(nav);
        int missingDefaults = document.missingDefaults();
        if (missingDefaults > 0) {
            Button fill = UiKit.button(this, "Missing defaults · " + missingDefaults); root.addView(fill); enable(fill, !s.busy);
            fill.setOnClickListener(v -> new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                    .setTitle("Set missing defaults to 0?")
                    .setMessage("Apply 0 to " + missingDefaults + " channels without a default. Check reset and control values before using the library.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Set missing defaults to 0", (dialog, option) -> {
                        // Captures scroll before the rebuild so the list reopens at the same
                        // place.
                        captureListPosition(); document.setMissingDefaultsToZero(); saveDraft(); updateScreen();
                    }).show());
        }
        if (!s.needsReviewOnly && !mode.reserved.isEmpty()) caption(root, mode.reserved.size() + " reserved DMX slots");
        // The filtered view uses the grouped rows as given. The full view wraps each channel of
        // the current mode in a one-element group carrying its owner-conflict flag, so the same
        // row renderer and editor serve both views.
        List<List<DmxTextImport.ChannelRef>> visible = s.needsReviewOnly ? rows : new ArrayList<>();
        if (!s.needsReviewOnly) {
            Set<DmxTextImport.Channel> conflicts = document.ownerConflicts(mode);
            for (DmxTextImport.Channel channel : mode.channels) visible.add(Collections.singletonList(new DmxTextImport.ChannelRef(mode, channel, conflicts.contains(channel))));
        }
        showReviewRows(visible); message();
        Button create = UiKit.button(this, "Create Builder project"); root.addView(create);
        // Creation needs zero review groups and zero missing defaults.
        enable(create, !s.busy && review == 0 && missingDefaults == 0);
        create.setOnClickListener(v -> createProject());
    }

    private void showReviewRows(List<List<DmxTextImport.ChannelRef>> rows) {
        // An empty list shows a centered placeholder that takes the list's remaining height.
        if (rows.isEmpty()) { TextView done = UiKit.text(this, "Attribute review complete.", 14, UiKit.MUTED); done.setGravity(Gravity.CENTER);
            root.addView(done, new LinearLayout.LayoutParams(-1, 0, 1)); return; }
        reviewList = new ListView(this); reviewList.setDivider(new ColorDrawable(UiKit.LINE)); reviewList.setDividerHeight(dp(1)); reviewList.setEnabled(!s.busy);
        reviewList.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int position) { return rows.get(position); }
            @Override public long getItemId(int position) { return position; }
            // Builds a new row view on every call and ignores the recycled one. Only the first ref
            // of a group supplies the label, attribute and page.
            @Override public View getView(int position, View old, ViewGroup parent) {
                List<DmxTextImport.ChannelRef> rowGroup = rows.get(position);
                DmxTextImport.ChannelRef first = rowGroup.get(0); DmxTextImport.Channel channel = first.channel;
                LinearLayout box = UiKit.column(DmxTextImportActivity.this); box.setPadding(dp(12), dp(9), dp(12), dp(9));
                box.setBackgroundColor(position % 2 == 0 ? UiKit.PANEL : UiKit.PANEL2);
                // Multi-channel groups show only the label; single rows are prefixed with their
                // addresses.
                String heading = rowGroup.size() > 1 ? channel.label : channel.addresses() + "  ·  " + channel.label;
                box.addView(UiKit.text(DmxTextImportActivity.this, heading, 14, UiKit.TEXT));
                String detail = channel.attribute != null ? channel.attribute : "Choose attribute";
                if (!channel.confirmed && channel.attribute != null) detail += " (confirm)";
                // Only one suffix appears: the channel count for groups, else the owner-conflict
                // note, else the default value, with "?" when unset.
                if (rowGroup.size() > 1) detail += "  ·  " + rowGroup.size() + " channels";
                else if (first.ownerConflict) detail += "  ·  Used twice on this owner";
                else detail += "  ·  Default " + (channel.value == null ? "?" : channel.value);
                // Filtered rows can come from any mode, so single rows there name their mode
                // instead of the manual page.
                if (s.needsReviewOnly && rowGroup.size() == 1) detail += "  ·  " + first.mode.name;
                else if (!channel.page.isEmpty() && rowGroup.size() == 1) detail += "  ·  p. " + channel.page;
                // Rows use the accent colour while the channel is not ready or has an owner
                // conflict.
                TextView valueView = UiKit.text(DmxTextImportActivity.this, detail, 12, channel.ready() && !first.ownerConflict ? UiKit.MUTED : UiKit.ACCENT);
                box.addView(valueView); return box;
            }
        });
        reviewList.setOnItemClickListener((parent, view, position, id) -> editReviewGroup(rows.get(position)));
        root.addView(reviewList, new LinearLayout.LayoutParams(-1, 0, 1));
        // rows is non-empty here. The saved row is clamped because the list may have shrunk: a
        // saved row of 12 with 5 rows scrolls to position 4.
        reviewList.setSelectionFromTop(Math.min(s.row, rows.size() - 1), s.rowTop);
    }

    private void chooseMode() {
        LinearLayout box = UiKit.column(this); Dialog dialog = UiKit.dialog(this, "DMX modes", box);
        for (int i = 0; i < s.review.modes.size(); i++) { DmxTextImport.Mode item = s.review.modes.get(i);
            Set<DmxTextImport.Channel> conflicts = s.review.ownerConflicts(item);
            // A channel counts once if it is unconfirmed, in an owner conflict, or both. For
            // example, 10 channels with 2 unconfirmed and 1 confirmed conflict show "3 to review".
            int review = 0; for (DmxTextImport.Channel c : item.channels) if (!c.confirmed || conflicts.contains(c)) review++;
            String label = item.name + " · " + item.footprint + " slots";
            if (review > 0) label += " · " + review + " to review"; Button button = UiKit.button(this, label);
            UiKit.tabState(button, i == s.mode); box.addView(button);
            // Copies the loop index into an effectively final local for the listener. Scroll
            // resets because the new mode has different rows.
            int selected = i; button.setOnClickListener(v -> { s.mode = selected; s.rowTop = s.row = 0; saveDraft(); dialog.dismiss(); updateScreen(); });
        }
    }

    /**
     * Edits one channel or a whole group. The one-element arrays selected and bits hold values
     * that the listener lambdas change. Attribute and resolution apply to every member. The
     * default is applied to a group only when one is entered. Owner path and remember exist only
     * for a single channel.
     */
    private void editReviewGroup(List<DmxTextImport.ChannelRef> group) {
        DmxTextImport.ChannelRef first = group.get(0); DmxTextImport.Channel channel = first.channel; boolean single = group.size() == 1;
        LinearLayout box = UiKit.column(this);
        if (first.ownerConflict) caption(box, "This attribute appears twice on the same owner. Change the owner or attribute.");
        if (single && !channel.page.isEmpty()) caption(box, "Manual page " + channel.page);
        if (!channel.evidence.isEmpty()) caption(box, channel.evidence);
        if (!channel.confirmed && channel.suggestion == null && !channel.proposed.isEmpty()) caption(box, "Unrecognized suggestion: " + channel.proposed);
        if (!channel.functions.isEmpty()) {
            Button ranges = UiKit.button(this, "View ranges · " + channel.functions.size());
            box.addView(ranges); ranges.setOnClickListener(v -> { LinearLayout message = UiKit.column(this); message.addView(UiKit.text(this, channel.rangesText(), 13, UiKit.TEXT)); UiKit.dialog(this, "Documented DMX ranges", message); });
        }
        String[] selected = new String[]{ channel.attribute }; Button attribute = UiKit.button(this, channel.attribute == null ? "Choose attribute" : channel.attribute); BuilderFormLayout.control(BuilderFormLayout.row(this, box, "Attribute"), attribute);
        // bits[0] holds a byte count, shown times eight: a channel with 2 offsets starts at
        // "16-bit".
        int[] bits = new int[]{ channel.offsets.length }; Button bitButton = UiKit.button(this, bits[0] * 8 + "-bit"); BuilderFormLayout.control(BuilderFormLayout.row(this, box, "Resolution"), bitButton);
        TextView preview = UiKit.text(this, "", 13, UiKit.MUTED); box.addView(preview);
        EditText defaultValue = BuilderFormLayout.input(this, box, "Default", single && channel.value != null ? channel.value.toString() : ""); defaultValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        defaultValue.setHint(single ? "Raw DMX value" : "Keep each default");
        // Preset values are converted using bits[0] at click time, so they follow any later
        // resolution change.
        box.addView(BuilderFormLayout.defaultPresets(this, value -> defaultValue.setText(Long.toString(BuilderChannelValues.raw(Integer.toString(value), true, bits[0])))));
        EditText ownerPath = single ? BuilderFormLayout.input(this, box, "Owner path", String.join("/", channel.owner)) : null; if (ownerPath != null) ownerPath.setHint("Main (leave blank)");
        CheckBox remember = new CheckBox(this); if (single) { remember.setTextColor(UiKit.MUTED); remember.setText("Remember for this manufacturer and model"); remember.setChecked(channel.remember); box.addView(remember); }
        TextView error = UiKit.text(this, "", 12, UiKit.ACCENT); box.addView(error);
        // Resolution can only be raised, up to three bytes, so a channel that already has three
        // offsets cannot change it.
        bitButton.setEnabled(channel.offsets.length < 3);
        // Rebuilds the byte preview for the current resolution and attribute. A rejection from
        // resolutions() clears the preview and shows its message instead.
        Runnable refresh = () -> { try { preview.setText(resolutionPreview(DmxTextImport.resolutions(group, bits[0], selected[0]), single)); error.setText(""); } catch (IllegalArgumentException exception) { preview.setText(""); error.setText(exception.getMessage()); } };
        refresh.run();
        // Options run from the channel's own byte count up to 3, so the choice index is added to
        // offsets.length. With 1 offset the options are 8, 16 and 24-bit, and choice 2 means 3
        // bytes.
        bitButton.setOnClickListener(v -> { List<String> options = new ArrayList<>(); for (int size = channel.offsets.length; size <= 3; size++) options.add(size * 8 + "-bit"); new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle("Resolution")
                .setSingleChoiceItems(options.toArray(new String[0]), bits[0] - channel.offsets.length, (dialog, choice) -> { int selectedBits = channel.offsets.length + choice; dialog.dismiss();
                    // The requested size is validated before bits[0] changes. The default field is
                    // replaced only when the size actually changes. A group's field is emptied so
                    // each member keeps its own default.
                    try { DmxTextImport.Resolution requested = DmxTextImport.resolutions(group, selectedBits, selected[0]).get(0); if (selectedBits != bits[0]) { bits[0] = selectedBits; bitButton.setText(selectedBits * 8 + "-bit");
                            defaultValue.setText(single ? requested.value == null ? "" : requested.value.toString() : "");
                        } refresh.run(); } catch (IllegalArgumentException exception) { error.setText(exception.getMessage()); } }).show(); });
        // Apply stays disabled until an attribute exists; choosing one enables it.
        LinearLayout actions = UiKit.row(this); Button apply = UiKit.button(this, single ? "Confirm channel" : "Apply attribute to " + group.size() + " channels"); actions.addView(apply, new LinearLayout.LayoutParams(-1, -1)); enable(apply, selected[0] != null);
        attribute.setOnClickListener(v -> { chooseAttribute(value -> { selected[0] = value; attribute.setText(value); enable(apply, true); refresh.run(); }); });
        Dialog dialog = BuilderFormLayout.show(this, single ? channel.addresses() + " · " + channel.label : channel.label, box, actions);
        // Owner path, default value and resolutions are all parsed before captureListPosition and
        // the loop, so those errors leave every channel untouched. For a single channel a blank
        // default sets value to null, which counts again as a missing default.
        apply.setOnClickListener(v -> {
            try { if (selected[0] == null) throw new IllegalArgumentException("Choose a grandMA3 attribute.");
                List<String> owner = ownerPath == null ? null : DmxTextImport.ownerPath(ownerPath.getText().toString());
                Long defaultRaw = null; String raw = defaultValue.getText().toString().trim();
                if (!raw.isEmpty()) defaultRaw = ChannelRanges.number(raw, FixtureProject.max(bits[0]));
                List<DmxTextImport.Resolution> resolutions = DmxTextImport.resolutions(group, bits[0], selected[0]);
                captureListPosition();
                for (DmxTextImport.Resolution resolution : resolutions) { resolution.apply(); DmxTextImport.Channel target = resolution.ref.channel;
                    target.attribute = selected[0]; target.confirmed = true; if (single || defaultRaw != null) target.value = defaultRaw;
                    if (single) { target.owner = owner; target.remember = remember.isChecked(); } }
                s.error = ""; saveDraft(); dialog.dismiss(); updateScreen();
            } catch (Exception exception) { error.setText(exception.getMessage()); }
        });
    }

    /**
     * Labels each byte Coarse, Fine or Ultra with its offset. Bytes beyond the channel's own
     * offsets are added fine channels, taken from resolution.fine at index i minus that count. For
     * example, a 1-offset channel raised to 16-bit reads fine.get(0) for i = 1. Group previews
     * prefix each line with the mode name.
     */
    private static String resolutionPreview(List<DmxTextImport.Resolution> resolutions, boolean single) {
        StringJoiner lines = new StringJoiner("\n");
        for (DmxTextImport.Resolution resolution : resolutions) { StringJoiner bytes = new StringJoiner(" · "); String[] names = new String[]{"Coarse", "Fine", "Ultra"};
            for (int i = 0; i < resolution.offsets.length; i++) { String part = names[i] + " " + resolution.offsets[i]; int fine = i - resolution.ref.channel.offsets.length;
                if (fine >= 0) part += " (" + resolution.fine.get(fine).label + ")"; bytes.add(part); }
            lines.add(single ? bytes.toString() : resolution.ref.mode.name + " · " + bytes); }
        return lines.toString();
    }


    /**
     * Searches the attribute index that the parse job stored in the session. The review screen
     * only appears after that job has run, so the index is set by then.
     */
    private void chooseAttribute(AttributeChoice onChoice) {
        LinearLayout box = UiKit.column(this); EditText search = UiKit.input(this, "Search grandMA3 attributes", ""); box.addView(search);
        ListView list = new ListView(this); box.addView(list, new LinearLayout.LayoutParams(-1, dp(232)));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) { @Override public View getView(int p,View c,ViewGroup parent){TextView text=(TextView)super.getView(p,c,parent);text.setTextColor(UiKit.TEXT);return text;}}; list.setAdapter(adapter);
        // Notifications are suspended while the list is cleared and refilled, so the list redraws
        // once per keystroke and then jumps back to the top.
        Runnable refresh = () -> { adapter.setNotifyOnChange(false); adapter.clear(); adapter.addAll(s.search.find(search.getText().toString())); adapter.notifyDataSetChanged(); list.setSelection(0); };
        search.addTextChangedListener(watcher(refresh)); refresh.run(); Dialog dialog = UiKit.dialog(this, "grandMA3 attribute", box);
        list.setOnItemClickListener((parent, view, position, id) -> { onChoice.choose(adapter.getItem(position)); dialog.dismiss(); });
    }

    /**
     * Any failure reading the bundled prompt asset is shown as a toast.
     */
    private void copyPrompt() { try (InputStream file = getAssets().open("dmx-extraction-prompt.txt")) { clipboard().setPrimaryClip(ClipData.newPlainText("DMX extraction prompt", read(file))); toast("Prompt copied"); } catch (Exception exception) { toast(exception.getMessage()); } }
    private ClipboardManager clipboard() { return (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); }
    /**
     * Clipboard text longer than MAX_BYTES characters is rejected. Accepted text goes through the
     * field, whose watcher then updates the session and drops any cached review.
     */
    private void paste() { ClipData clip = clipboard().getPrimaryClip(); if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) { toast("No text on the clipboard"); return; } CharSequence text = clip.getItemAt(0).getText(); if (text.length() > DmxTextImport.MAX_BYTES) { toast("Input exceeds 1 MB."); return; } input.setText(text.toString()); }
    private void pickFile() { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK); }
    /**
     * The application context is captured so the job does not hold the activity. The result drops
     * the cached review only when the file differs from the current input. The field shows the new
     * text when updateScreen rebuilds.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code, result, data); if (code == PICK && result == RESULT_OK && data != null && data.getData() != null) { Uri uri = data.getData(); Context app = getApplicationContext(); work("Reading file…", session -> { try (InputStream file = app.getContentResolver().openInputStream(uri)) { String value = read(file); return () -> { if (!session.input.equals(value)) session.review = null; session.input = value; }; } });
        } }

    /**
     * Reuses the cached parse when the input is unchanged since the last review.
     */
    private void review() { if (s.review != null) { s.reviewing = true; saveDraft(); updateScreen(); return; } review(null); }

    /**
     * Hides the keyboard, then parses in the background. The job applies remembered mappings to
     * uncertain channels and, when restoring, reapplies the draft's channel edits. Results reach
     * the session only through the returned Runnable on the main thread.
     */
    private void review(JSONObject draft) { Context app = getApplicationContext(); if (input != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0); work("Validating DMX chart…", session -> {
        String definitions = session.definitions; AttributeSearch search = session.search; List<String> attributes = session.attributes;
        // definitions is null only on the first parse. A probe project built from the bundled XML
        // supplies the attribute list and the search index, which the result caches in the
        // session.
        if (definitions == null) { try (InputStream file = app.getAssets().open("builder-attributes.xml")) { definitions = read(file); FixtureProject probe = FixtureProject.create("", "DMX import", definitions); attributes = probe.attributes(); search = new AttributeSearch(probe); } }
        String loadedDefinitions = definitions;
        DmxTextImport candidate = DmxTextImport.parse(session.input, attributes); SharedPreferences saved = app.getSharedPreferences(PREFS, MODE_PRIVATE);
        // recall receives an empty string when no mapping was remembered for that maker, model and
        // channel key.
        for (DmxTextImport.Mode suggestionMode : candidate.modes) for (DmxTextImport.Channel suggestionChannel : suggestionMode.channels) if (suggestionChannel.uncertain) candidate.recall(suggestionChannel, saved.getString(candidate.mappingKey(suggestionMode, suggestionChannel), ""), attributes);
        if (draft != null) candidate.restoreReview(draft.getJSONArray("channels"), attributes); List<String> loadedAttributes = attributes; AttributeSearch loadedSearch = search;
        // The saved mode is clamped into the parsed modes list. A fresh parse opens the review
        // screen; a restored one reuses the draft's reviewing and filter flags and its scroll.
        return () -> { session.definitions = loadedDefinitions; session.search = loadedSearch; session.attributes = loadedAttributes; session.mode = draft == null ? 0 : Math.max(0, Math.min(candidate.modes.size() - 1, draft.optInt("mode")));
            session.row = draft == null ? 0 : draft.optInt("row"); session.rowTop = draft == null ? 0 : draft.optInt("row_top"); session.needsReviewOnly = draft != null && draft.optBoolean("filtered");
            session.reviewing = draft == null || draft.optBoolean("reviewing"); session.review = candidate; }; }); }
    /**
     * Sets the session input as a side effect and returns null when there is none. Unreadable
     * state JSON keeps the input and reports an error, and a missing state yields {} without
     * channels, so both cases open the input screen.
     */
    private JSONObject readDraft() { SharedPreferences saved = getSharedPreferences(DRAFT, MODE_PRIVATE); s.input = saved.getString("input", ""); if (s.input.isEmpty()) return null;
        try { return new JSONObject(saved.getString("state", "{}")); } catch (Exception invalid) { s.error = "Could not restore channel edits. The original JSON is available."; return null; } }
    /**
     * Cancels any pending debounced save, since this write covers it. Nothing is written while a
     * job runs; work() saves again once its result is applied.
     */
    private void saveDraft() { draftHandler.removeCallbacks(savePendingDraft);
        if (s.busy) return; SharedPreferences.Editor saved = getSharedPreferences(DRAFT, MODE_PRIVATE).edit();
        // After a project is created, or once the input is emptied, the whole draft is removed.
        if (s.projectKey != null || s.input.isEmpty()) { saved.clear().apply(); return; }
        // Oversized input is not written, so whatever draft was stored earlier stays as it was.
        if (s.input.getBytes(StandardCharsets.UTF_8).length > DmxTextImport.MAX_BYTES) return;
        // Review state is stored only once a parse exists. Otherwise state is {} and a restore
        // returns to the input screen.
        try { JSONObject state = new JSONObject(); if (s.review != null) state.put("channels", s.review.reviewState()).put("reviewing", s.reviewing)
                .put("filtered", s.needsReviewOnly).put("mode", s.mode).put("row", s.row).put("row_top", s.rowTop);
            saved.putString("input", s.input).putString("state", state.toString()).apply();
        } catch (Exception ignored) { s.error = "Could not save the import draft."; } }

    /**
     * Builds the project from the cached definitions and looks up the id of the mode at the
     * session's index so the builder opens there. Mappings are saved only after the project is
     * stored. The result's projectKey makes updateScreen hand off and finish.
     */
    private void createProject() { Context app = getApplicationContext(); work("Creating Builder project…", session -> {
        DmxTextImport review = session.review; FixtureProject project = review.build(session.definitions);
        String modeId = project.modes().getJSONObject(session.mode).getString("id"); String key = LibraryDb.newBuilderKey();
        try (LibraryDb library = new LibraryDb(app)) { library.saveBuilderProject(key, project.data.toString()); }
        saveMappings(app, review); return () -> { session.projectKey = key; session.modeId = modeId; }; }); }
    /**
     * Only channels marked remember contribute. When channels sharing a mapping key disagree, the
     * key is marked "" and the stored mapping is removed rather than keeping either: two channels
     * with one key set to different attributes end with no stored mapping for that key.
     */
    private static void saveMappings(Context app, DmxTextImport review) { SharedPreferences.Editor saved = app.getSharedPreferences(PREFS, MODE_PRIVATE).edit(); Map<String, String> learned = new HashMap<>();
        for (DmxTextImport.Mode mode : review.modes) for (DmxTextImport.Channel channel : mode.channels) if (channel.remember) { String key = review.mappingKey(mode, channel); String old = learned.putIfAbsent(key, channel.attribute); if (old != null && !old.equals(channel.attribute)) learned.put(key, ""); }
        for (Map.Entry<String, String> entry : learned.entrySet()) if (entry.getValue().isEmpty()) saved.remove(entry.getKey()); else saved.putString(entry.getKey(), entry.getValue()); saved.apply(); }

    /**
     * Ignored while a job runs. Scroll is captured before the redraw that shows the status and
     * disables controls.
     */
    private void work(String status, Work job) {
        if (s.busy) return;
        captureListPosition();
        s.busy = true; s.status = status; s.error = ""; updateScreen();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Runnable result = null; String error = "";
            // The job reads the session directly from the worker thread. A failure without a
            // message is shown with a generic text.
            try { result = job.run(s); } catch (Exception failure) { error = failure.getMessage() == null ? "Could not complete the import." : failure.getMessage(); }
            Runnable done = result; String message = error;
            // Applies the result, records the error and clears busy. The draft is saved and the
            // screen redrawn only if an activity is still attached.
            main.post(() -> { if (done != null) done.run(); s.error = message; s.busy = false; if (s.changed != null) { saveDraft(); s.changed.run(); } });
        }, "dmx-text-import").start();
    }
    /**
     * Records the first visible row's index and the pixel offset of its top, the pair that
     * setSelectionFromTop restores.
     */
    private void captureListPosition() {
        if (reviewList != null && reviewList.getChildCount() != 0) {
            s.row = reviewList.getFirstVisiblePosition(); s.rowTop = reviewList.getChildAt(0).getTop();
        }
    }
    /**
     * A null stream is reported as unavailable. Reading stops with an error once the total would
     * pass MAX_BYTES. The strict UTF-8 decoder throws a CharacterCodingException, an IOException,
     * on malformed bytes instead of replacing them.
     */
    private static String read(InputStream file) throws IOException { if (file == null) throw new IOException("File unavailable."); ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int length;
        while ((length = file.read(buffer)) != -1) { if (out.size() + length > DmxTextImport.MAX_BYTES) throw new IOException("File exceeds 1 MB."); out.write(buffer, 0, length); }
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(out.toByteArray())).toString(); }

    /**
     * While busy, the job status replaces the error line.
     */
    private void message() { String value = s.busy ? s.status : s.error; if (!value.isEmpty()) caption(root, value); }
    private void caption(LinearLayout parent, String value) { TextView text = UiKit.text(this, value, 13, UiKit.MUTED); text.setPadding(0, dp(6), 0, dp(6)); parent.addView(text); }
    /**
     * Buttons share the row equally, with an 8 dp gap before every button but the first.
     */
    private void button(LinearLayout parent, String label, Runnable action) { Button button = UiKit.button(this, label); button.setMaxLines(2); button.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); if (parent.getChildCount() > 0) p.leftMargin = dp(8); parent.addView(button, p); enable(button, !s.busy); button.setOnClickListener(v -> action.run()); }
    /**
     * Disabled views are also dimmed to 45% opacity.
     */
    private static void enable(View view, boolean enabled) { view.setEnabled(enabled); view.setAlpha(enabled ? 1f : .45f); }
    /**
     * Only afterTextChanged triggers the action, once per edit.
     */
    private TextWatcher watcher(Runnable action) { return new TextWatcher() { @Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}@Override public void onTextChanged(CharSequence s,int a,int b,int c){}@Override public void afterTextChanged(Editable e){ action.run(); }}; }
    private int dp(int value) { return UiKit.dp(this, value); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
}
