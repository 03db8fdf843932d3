/*
 * Runs the show workspace: a list of current or archived shows, and inside one show a home grid of
 * five sections (documents, notes, calendar, equipment, contacts) edited through dialogs. The
 * screen is rebuilt from the fields show, tab and archived by render, which every navigation and
 * every save calls. Edits work on a JSON copy of show; commit stores it through persist, which
 * refuses a copy whose starting show no longer matches the database, and only then adopts it and
 * re-renders. Attachments are copied on a background thread, and while the copying flag is set,
 * back and every action run through safely are ignored. Device picks leave through
 * startActivityForResult and keep their target day and hour in pendingDay and pendingHour, which
 * are also saved with the instance state.
 */
package com.welritia.app;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShowsActivity extends ThemedActivity {
    /**
     * Request code for opening a fixture in MainActivity; when it returns, onActivityResult
     * reloads the show from the database and re-renders in place.
     */
    private static final int OPEN_FIXTURE = 73;
    /**
     * Request code for the system document picker; its result is copied into the show, pinned to
     * pendingDay and pendingHour when those are set.
     */
    private static final int PICK_ATTACHMENT = 72;
    /**
     * TABS, LABELS and ICONS are parallel arrays: index i of each describes the same section, so
     * they must keep the same order and length. The tab field holds one of these keys, or "" for
     * the home grid.
     */
    private static final String[] TABS = {"documents", "notes", "schedule", "equipment", "contacts"};
    private static final String[] LABELS = {"Documents", "Notes", "Calendar", "Equipment", "Contacts"};
    private static final int[] ICONS = {
            R.drawable.ic_folder, R.drawable.ic_edit, R.drawable.ic_calendar,
            R.drawable.ic_fixture, R.drawable.ic_contacts};
    /**
     * Formats the timeline's day headings with weekday, day, abbreviated month and year; the fixed
     * UK locale keeps these names the same whatever the device language is.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.UK);
    /**
     * Formats each end of the calendar period shown on the period button, as date, a middle dot,
     * then a 24-hour time.
     */
    private static final DateTimeFormatter ENDPOINT =
            DateTimeFormatter.ofPattern("dd MMM yyyy \u00b7 HH:mm", Locale.UK);
    private LibraryDb db;
    private ScrollView scroll;
    private LinearLayout body;
    /**
     * The open show as stored JSON, or null while the show list is displayed. After a successful
     * commit it is replaced by the saved copy, and persist uses it as the version that the copy
     * started from.
     */
    private JSONObject show;
    private String tab = "";
    /**
     * Target of a pending device pick: a null day with hour -1 adds a plain document, while a day
     * and hour pin the file to that calendar slot. Both are saved in the instance state because
     * the picker can outlive this activity.
     */
    private LocalDate pendingDay;
    private int pendingHour = -1;
    /**
     * Set while an attachment is copied on the background thread; back() and safely() do nothing
     * until it is cleared on the UI thread.
     */
    private boolean copying;
    /**
     * Filter for the show list: true lists archived shows, false lists current ones.
     */
    private boolean archived;
    /**
     * Exists only while the calendar section is shown; render clears it so that rememberTimeline
     * never reads a list from an old page.
     */
    private ListView timeline;
    private int timelinePosition;
    private int timelineOffset;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        db = new LibraryDb(this);
        // From API 30 the window draws behind the system bars instead of being inset by the
        // platform.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later the predictive back gesture is sent to back(); older versions
            // reach it through onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        // Loading runs through safely, so a failing lookup or render shows a toast instead of
        // ending the activity.
        safely(() -> {
            if (state != null) {
                String id = state.getString("show");
                // The show is fetched again from the database by its saved id rather than from a
                // serialized copy, so a restored screen reflects what is stored.
                if (id != null) show = ShowStore.get(db, id);
                tab = state.getString("tab", "");
                timelinePosition = state.getInt("timeline_position");
                timelineOffset = state.getInt("timeline_offset");
                if (state.containsKey("pending_day"))
                    pendingDay = LocalDate.parse(state.getString("pending_day"));
                // The default of -1 matches the field's "no hour" value when nothing was saved.
                pendingHour = state.getInt("pending_hour", -1);
                archived = state.getBoolean("archived");
            }
            // The intent's show_id only applies on a fresh start; on recreation the saved state
            // wins, even when it holds no show because the user had returned to the list.
            if (state == null && getIntent().hasExtra("show_id"))
                show = ShowStore.get(db, getIntent().getStringExtra("show_id"));
            // On recreation scroll and timeline are still null, so render(true) scrolls to 0 and
            // rememberTimeline leaves the restored timelinePosition and timelineOffset alone,
            // which renderCalendar then applies.
            render(state != null);
        });
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (show != null) state.putString("show", show.optString("id"));
        state.putString("tab", tab);
        // Reads the live list position before saving, so the stored values match what is on screen
        // rather than the last render.
        rememberTimeline();
        state.putInt("timeline_position", timelinePosition);
        state.putInt("timeline_offset", timelineOffset);
        if (pendingDay != null) state.putString("pending_day", pendingDay.toString());
        state.putInt("pending_hour", pendingHour);
        state.putBoolean("archived", archived);
    }

    /**
     * Closes only this activity's database; the attachment thread opens its own instance and does
     * not depend on this one.
     */
    @Override protected void onDestroy() { db.close(); super.onDestroy(); }

    @Override public void onBackPressed() { back(); }

    /**
     * Back steps outward one level at a time: ignored while copying, a section returns to the show
     * home, the show home returns to the list, and the list ends the activity.
     */
    private void back() {
        if (copying) return;
        if (show == null) { finish(); return; }
        if (!tab.isEmpty()) {
            tab = "";
            safely(() -> render(false));
            return;
        }
        leaveShow();
    }

    /// Returns from the open show to the show list.
    private void leaveShow() {
        // With show null, the next render draws the list and no longer records the show in
        // ContinueWork.
        show = null;
        tab = "";
        safely(() -> render(false));
    }

    /**
     * Captures the first visible row and its pixel offset. For example, a first child whose top is
     * 20 px above the list's top padding gives offset -20, and setSelectionFromTop later puts that
     * row back at the same height.
     */
    private void rememberTimeline() {
        if (timeline == null) return;
        timelinePosition = timeline.getFirstVisiblePosition();
        View first = timeline.getChildAt(0);
        timelineOffset = first == null ? 0 : first.getTop() - timeline.getPaddingTop();
    }

    /**
     * Builds the whole content view again from show, tab and archived. With restore true the old
     * scroll position and timeline position are kept; with false both start at the top.
     */
    private void render(boolean restore) throws Exception {
        // Must be read before setContentView replaces the old ScrollView; it is 0 when the
        // previous page had no ScrollView, such as the calendar.
        int scrollY = restore && scroll != null ? scroll.getScrollY() : 0;
        // Without restoring, the timeline position is reset, so entering the calendar from another
        // page starts at its first row.
        if (restore) rememberTimeline(); else {
            timelinePosition = 0;
            timelineOffset = 0;
        }
        timeline = null;
        LinearLayout page = UiKit.column(this);
        page.setBackgroundColor(UiKit.BG);
        ConsoleLayout.bind(page, this);
        setContentView(page);
        LinearLayout header = UiKit.row(this);
        page.addView(header);
        Button back = UiKit.icon(this, R.drawable.ic_back, "Back");
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        back.setOnClickListener(self -> back());
        LinearLayout heading = UiKit.column(this);
        // Every render of an open show records it in ContinueWork with its id and title.
        if (show != null)
            ContinueWork.remember(this, "show", show.getString("id"), show.getString("title"));
        String sectionTitle = show == null ? "Shows" : show.getString("title");
        // Maps the tab key to its label, for example "schedule" to "Calendar", with the show's
        // name added below as a second line.
        if (show != null && !tab.isEmpty())
            for (int i = 0; i < TABS.length; i++)
                if (TABS[i].equals(tab)) sectionTitle = LABELS[i];
        TextView title = UiKit.text(this, show == null
                ? ModuleNames.title(this, "shows")
                : sectionTitle, 20, UiKit.TEXT);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        heading.addView(title);
        if (show != null && !tab.isEmpty()) {
            TextView showName = UiKit.text(this, show.getString("title"), 12, UiKit.MUTED);
            showName.setSingleLine(true); showName.setEllipsize(TextUtils.TruncateAt.END);
            heading.addView(showName);
        }
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(0, -2, 1);
        headingParams.leftMargin = dp(12);
        header.addView(heading, headingParams);
        // The same header button creates a new show in the list and opens the options of the open
        // show inside it.
        Button add = UiKit.icon(this, show == null ? R.drawable.ic_plus : R.drawable.ic_more,
                show == null ? "New show" : "Show options");
        UiKit.addAction(header, add);
        add.setOnClickListener(self -> {
            if (show == null) editShow(null); else showOptions();
        });
        // The calendar uses its own scrolling ListView instead of the ScrollView; scroll is set to
        // null so a later restore does not read a stale scroll offset.
        if (show != null && tab.equals("schedule")) {
            scroll = null;
            renderCalendar(page);
            return;
        }
        scroll = new ScrollView(this);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = UiKit.column(this);
        body.setPadding(0, dp(12), 0, dp(12));
        scroll.addView(body);
        // The default branch covers "documents" and any tab key without its own case.
        if (show == null) renderList();
        else if (tab.isEmpty()) renderShowHome();
        else switch (tab) {
            case "contacts": renderContacts(); break;
            case "notes": renderNotes(); break;
            case "equipment": renderEquipment(); break;
            default: renderDocuments();
        }
        // Scrolling is posted until after layout, because before then the new content has no
        // height and the scroll would stop at 0.
        ScrollView restored = scroll;
        restored.post(() -> restored.scrollTo(0, scrollY));
    }

    /**
     * Lays the five sections out as a grid of three rows of two tiles; tile height comes from
     * ConsoleLayout and the tile look from the depth preference.
     */
    private void renderShowHome() {
        WorkspacePreferences preferences = new WorkspacePreferences(this);
        int appearance = preferences.depth();
        for (int row = 0; row < 3; row++) {
            LinearLayout cards = UiKit.row(this);
            cards.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams rowParams =
                    new LinearLayout.LayoutParams(-1, -2);
            rowParams.bottomMargin = dp(16);
            body.addView(cards, rowParams);
            for (int position = 0; position < 2; position++) {
                // Row-major index: row 2, position 0 gives 4 (contacts), and row 2, position 1
                // gives 5, which is past the end of TABS and becomes a blank spacer.
                int tabIndex = row * 2 + position;
                LinearLayout.LayoutParams cellParams =
                        new LinearLayout.LayoutParams(0, ConsoleLayout.tileHeight(this), 1);
                if (position == 0) cellParams.rightMargin = dp(14);
                if (tabIndex >= TABS.length) {
                    // Empty cell keeps the grid aligned.
                    cards.addView(new View(this), cellParams);
                    continue;
                }
                // Copied to a local per tile because the click lambda needs an effectively final
                // value.
                String selected = TABS[tabIndex];
                LinearLayout tile = WorkspaceView.tile(
                        this, LABELS[tabIndex], ICONS[tabIndex], true, appearance);
                cards.addView(tile, cellParams);
                tile.setOnClickListener(self -> safely(() -> {
                    this.tab = selected;
                    render(false);
                }));
            }
        }
    }

    private void renderList() throws Exception {
        // The button's text names the list on screen, while its content description also says what
        // tapping it switches to.
        action(body, archived ? "Archived shows" : "Current shows", () -> {
            archived = !archived;
            render(false);
        }).setContentDescription(archived
                ? "Archived shows. Show current"
                : "Current shows. Show archive");
        // Every show is loaded and filtered here; only records whose archived flag equals the
        // current filter become cards.
        JSONArray shows = ShowStore.all(db.getReadableDatabase());
        int shown = 0;
        for (int i = 0; i < shows.length(); i++) {
            JSONObject record = shows.getJSONObject(i);
            if (record.getBoolean("archived") != archived) continue;
            ShowOverviewCard card = new ShowOverviewCard(this, record, archived);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(-1, -2);
            // The first card gets 12 dp above it and later cards 14 dp; shown counts only the
            // cards that passed the filter.
            params.topMargin = dp(shown == 0 ? 12 : 14);
            body.addView(card, params);
            card.setOnClickListener(tapped -> safely(() -> {
                // Opens the show by reloading it from the database instead of using the list
                // record, so editing starts from the stored version.
                show = ShowStore.get(db, record.getString("id"));
                tab = "";
                render(false);
            }));
            shown++;
        }
        if (shown == 0)
            caption(archived ? "No archived shows." : "Add your first show with +.");
    }

    /**
     * A null record builds a new show through ShowStore.newShow; otherwise the fields are
     * pre-filled from record, but the saved copy is taken from the current show.
     */
    private void editShow(JSONObject record) {
        LinearLayout content = UiKit.column(this);
        EditText title = field(content, "Show name", record, "title");
        EditText venue = field(content, "Venue", record, "venue");
        EditText address = field(content, "Address", record, "address");
        EditText manager = field(content, "Manager", record, "manager");
        Dialog dialog = UiKit.dialog(this, record == null ? "New show" : "Edit show", content);
        action(content, "Save", () -> {
            JSONObject copy = record == null
                    ? ShowStore.newShow(value(title), value(venue), value(address))
                    : copy().put("title", value(title)).put("venue", value(venue))
                            .put("address", value(address));
            // Manager is set on both paths because newShow only takes title, venue and address.
            copy.put("manager", value(manager));
            // For a new show, show is still null, so persist stores it with ShowStore.save and
            // commit then opens it straight away.
            commit(copy);
            dialog.dismiss();
        });
    }

    private void showOptions() {
        LinearLayout content = UiKit.column(this);
        Dialog dialog = UiKit.dialog(this, "Show options", content);
        action(content, "Edit show", () -> { dialog.dismiss(); editShow(show); });
        action(content, "Colour mark", () -> {
            dialog.dismiss();
            new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                    .setTitle("Colour mark")
                    .setItems(new String[]{"None", "Choose colour…"}, (choice, which) -> {
                        // A colour of 0 means no mark; the colour picker starts at the accent
                        // colour when none is set yet.
                        if (which == 0) safely(() -> commit(copy().put("colour", 0)));
                        else ColorValueDialog.show(this, "Event colour",
                                show.optInt("colour") == 0 ? UiKit.ACCENT : show.optInt("colour"),
                                colour -> safely(() -> commit(copy().put("colour", colour))));
                    }).show();
        });
        // The label and the value written are fixed when the dialog is built, so the action always
        // flips the state seen at that moment.
        boolean archive = show.optBoolean("archived");
        action(content, archive ? "Move to current shows" : "Archive show", () -> {
            // Persists rather than commits, because leaveShow right after drops the show and
            // renders the list anyway.
            persist(copy().put("archived", !archive));
            dialog.dismiss();
            leaveShow();
        });
        // Id and title are captured now, so the delete confirmation uses the show that was open
        // when the menu was built.
        String id = show.optString("id"), name = show.optString("title");
        action(content, "Delete show", () -> {
            dialog.dismiss();
            new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                    .setTitle("Delete " + name + "?")
                    .setMessage("This deletes the show's schedule, notes, equipment, contacts and document copies.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete", (deleteDialog, which) -> safely(() -> {
                        // After ShowStore.delete the show is left, since the open JSON now refers
                        // to a deleted record.
                        ShowStore.delete(this, db, id);
                        leaveShow();
                    })).show();
        });
    }

    /**
     * Groups the show's "rig" rows under zone headings, each followed by an EquipmentTable, with
     * catalogue fixtures matched by id for maker and name.
     */
    private void renderEquipment() throws Exception {
        LinearLayout actions = UiKit.row(this);
        Button add = UiKit.button(this, "Add equipment");
        actions.addView(add, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button totals = UiKit.button(this, "Totals");
        LinearLayout.LayoutParams totalsParams =
                new LinearLayout.LayoutParams(-2, dp(48));
        totalsParams.leftMargin = dp(8);
        actions.addView(totals, totalsParams);
        totals.setOnClickListener(self -> safely(() ->
                EquipmentTotalsDialog.show(this, show)));
        append(body, actions);
        add.setOnClickListener(self -> chooseEquipment(""));
        Map<String, LibraryDb.Fixture> fixtures = new HashMap<>();
        for (LibraryDb.Fixture fixture : db.fixtures()) fixtures.put(fixture.id, fixture);
        List<String> zones = ShowEquipment.zones(show);
        // The empty name is added last, so unassigned equipment is listed under "No zone" after
        // all named zones.
        zones.add("");
        JSONArray rows = rows("rig");
        // The largest quantity over all rows is given to every zone's table alike; for quantities
        // 2, 12 and 150 each table receives 150.
        int quantityWidth = 0;
        for (int row = 0; row < rows.length(); row++)
            quantityWidth = Math.max(quantityWidth, rows.getJSONObject(row).optInt("quantity"));
        for (String zone : zones) {
            List<JSONObject> zoneRows = new ArrayList<>();
            for (int row = 0; row < rows.length(); row++) {
                JSONObject record = rows.getJSONObject(row);
                // Locations are matched after ShowEquipment.clean and without regard to case, so a
                // row stored as "stage left" falls under the zone "Stage Left".
                if (ShowEquipment.clean(record.optString("location")).equalsIgnoreCase(zone))
                    zoneRows.add(record);
            }
            // The "No zone" heading only appears when it holds equipment, while a named zone is
            // shown even when empty.
            if (zone.isEmpty() && zoneRows.isEmpty()) continue;
            LinearLayout zoneHeading = UiKit.row(this);
            zoneHeading.setPadding(dp(4), dp(12), 0, dp(4));
            TextView heading = UiKit.text(this, zone.isEmpty() ? "No zone" : zone,
                    14, UiKit.MUTED);
            heading.setMaxLines(2);
            heading.setEllipsize(TextUtils.TruncateAt.END);
            zoneHeading.addView(heading,
                    new LinearLayout.LayoutParams(0, -2, 1));
            // "No zone" collects unassigned equipment; only named zones have options.
            zoneHeading.setTag("equipment_zone:" + zone);
            zoneHeading.setMinimumHeight(dp(48));
            if (!zone.isEmpty()) {
                zoneHeading.setBackground(UiKit.feedback(this, UiKit.BG));
                zoneHeading.setContentDescription("Zone options: " + zone);
                zoneHeading.setOnClickListener(self -> zoneOptions(zone));
            }
            append(body, zoneHeading);
            EquipmentTable table = new EquipmentTable(this, quantityWidth);
            // The table is only attached when the zone has rows; an empty zone gets the "No
            // equipment yet" text instead.
            if (!zoneRows.isEmpty())
                body.addView(table, new LinearLayout.LayoutParams(-1, -2));
            for (JSONObject equipment : zoneRows) {
                // When the fixture id is missing from the catalogue, the row shows its stored name
                // with no maker and is flagged as unlinked.
                LibraryDb.Fixture fixture = fixtures.get(equipment.optString("fixture"));
                table.add(equipment.optString("id"), fixture == null ? "" : fixture.maker,
                        fixture == null ? equipment.optString("name") : fixture.name,
                        equipment.optInt("quantity"), fixture == null, () ->
                                safely(() -> {
                            // Tapping a linked row opens its fixture for result; an unlinked row
                            // opens the options instead. The second callback always opens the
                            // options.
                            if (fixture == null) equipmentOptions(equipment);
                            else startActivityForResult(new Intent(this, MainActivity.class)
                                    .putExtra("open_fixture", fixture.id), OPEN_FIXTURE);
                        }), () -> equipmentOptions(equipment));
            }
            if (zoneRows.isEmpty()) {
                TextView empty = UiKit.text(this, "No equipment yet", 12, UiKit.MUTED);
                empty.setPadding(dp(12), 0, 0, dp(8));
                body.addView(empty);
            }
        }
        // The hint only appears when the show has neither equipment rows nor named zones.
        if (rows.length() == 0 && ShowEquipment.zones(show).isEmpty())
            caption("Add equipment from the fixture catalogue.");
    }

    /**
     * Adding starts with no zone; the zone can be chosen in editEquipment.
     */
    private void chooseEquipment(String zone) {
        List<LibraryDb.Fixture> fixtures = db.fixtures();
        if (fixtures.isEmpty()) { toast("The fixture catalogue is empty."); return; }
        picker("Fixture catalogue", fixtures, ShowsActivity::fixtureName,
                fixture -> editEquipment(null, fixture, zone));
    }

    private void equipmentOptions(JSONObject record) {
        LinearLayout content = UiKit.column(this);
        Dialog dialog = UiKit.dialog(this, record.optString("name"), content);
        action(content, "Quantity / zone", () -> {
            dialog.dismiss(); editEquipment(record, null, record.optString("location"));
        });
        // Link fixture is only offered when the row's fixture id is not found in the catalogue.
        if (!db.fixtureExists(record.optString("fixture")))
            action(content, "Link fixture", () -> {
                dialog.dismiss();
                picker("Fixture catalogue", db.fixtures(), ShowsActivity::fixtureName,
                        fixture -> editEquipment(record, fixture, record.optString("location")));
            });
        removeOption(content, dialog, "rig", record,
                "Remove this equipment entry? The fixture stays in the catalogue.");
    }

    /**
     * A null record adds a new row for fixture; a null fixture edits an existing row; both given
     * relinks the record to the chosen fixture and renames it.
     */
    private void editEquipment(JSONObject record, LibraryDb.Fixture fixture, String zone) {
        LinearLayout content = UiKit.column(this);
        String name = fixture == null ? record.optString("name") : fixtureName(fixture);
        EditText quantity = field(content, "Quantity", record, "quantity");
        quantity.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        if (record == null) quantity.setText("1");
        quantity.setSelectAllOnFocus(true);
        // One-element array so the zone chooser's lambda can change the selection that Save reads.
        String[] selectedZone = {zone};
        content.addView(UiKit.text(this, "Zone", 12, UiKit.MUTED));
        Button zoneButton = UiKit.button(this,
                selectedZone[0].isEmpty() ? "No zone" : selectedZone[0]);
        append(content, zoneButton);
        zoneButton.setContentDescription("Equipment zone");
        zoneButton.setOnClickListener(self -> chooseZone(zoneName -> {
            selectedZone[0] = zoneName;
            zoneButton.setText(zoneName.isEmpty() ? "No zone" : zoneName);
        }));
        Dialog dialog = UiKit.dialog(this, name, content);
        action(content, "Save", () -> {
            int amount;
            // Text that is not a number becomes 0, which the range check rejects: "", "12a" and
            // "10000" all show the error, "1" to "9999" pass.
            try { amount = Integer.parseInt(value(quantity)); }
            catch (NumberFormatException invalid) { amount = 0; }
            if (amount < 1 || amount > 9999) {
                quantity.setError("Enter a quantity from 1 to 9999");
                return;
            }
            JSONObject copy = copy();
            // The typed zone is mapped to its stored spelling, and a non-empty zone is added to
            // the copy's zone list before the row refers to it.
            String storedZone = ShowEquipment.canonical(copy, selectedZone[0]);
            if (!storedZone.isEmpty()) ShowEquipment.add(copy, storedZone);
            // entry keeps an existing row's id, so ShowStore.replace overwrites that row; a new
            // row gets a fresh UUID.
            JSONObject equipment = entry(record, name)
                    .put("quantity", amount)
                    .put("location", storedZone);
            // New rows start with empty mode and library fields.
            if (record == null) equipment.put("mode", "").put("library", "");
            if (fixture != null) equipment.put("fixture", fixture.id);
            ShowStore.replace(ShowStore.rows(copy, "rig"), equipment);
            commit(copy);
            dialog.dismiss();
        });
    }

    /**
     * Lists "No zone" first, stored as "", then the show's zones; "New zone" asks for a name and
     * passes its canonical form to the caller.
     */
    private void chooseZone(Selection<String> selected) {
        LinearLayout content = UiKit.column(this);
        Dialog dialog = UiKit.dialog(this, "Zone", content);
        action(content, "New zone", () -> {
            dialog.dismiss();
            zoneName("New zone", "", name -> selected.select(ShowEquipment.canonical(show, name)));
        });
        List<String> zones = ShowEquipment.zones(show);
        zones.add(0, "");
        ListView list = new ListView(this); list.setDivider(null);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, zones) {
            @Override public View getView(int position, View convertView,
                                          ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(zones.get(position).isEmpty() ? "No zone" : zones.get(position));
                view.setTextColor(UiKit.TEXT);
                return view;
            }
        });
        // Each entry gets 48 dp, capped at 280 dp: four entries give 192 dp, seven would give 336
        // dp and are held at 280 dp with scrolling.
        content.addView(list, new LinearLayout.LayoutParams(-1,
                dp(Math.min(280, zones.size() * 48))));
        list.setOnItemClickListener((parent, view, position, id) -> safely(() -> {
            selected.select(zones.get(position));
            dialog.dismiss();
        }));
    }

    /**
     * A null name adds a new zone and rejects a duplicate regardless of case; otherwise the zone
     * is renamed through ShowEquipment.rename.
     */
    private void editZone(String originalName) {
        zoneName(originalName == null ? "New zone" : "Rename zone",
                originalName == null ? "" : originalName, name -> {
            JSONObject copy = copy();
            if (originalName == null) {
                for (String existing : ShowEquipment.zones(copy))
                    if (existing.equalsIgnoreCase(name)) throw new IllegalArgumentException(
                            "This zone already exists");
                ShowEquipment.add(copy, name);
            } else ShowEquipment.rename(copy, originalName, name);
            commit(copy);
        });
    }

    /**
     * Asks for a zone name, then passes the cleaned text to selected; names that are empty after
     * cleaning or longer than 200 characters are refused with a field error.
     */
    private void zoneName(String title, String initial, Selection<String> selected) {
        LinearLayout content = UiKit.column(this);
        EditText name = UiKit.labeled(this, content, "Zone name", initial);
        name.setSelectAllOnFocus(true);
        Dialog dialog = UiKit.dialog(this, title, content);
        action(content, "Save", () -> {
            String clean = ShowEquipment.clean(value(name));
            if (clean.isEmpty() || clean.length() > 200) {
                name.setError("Enter a zone name (up to 200 characters)");
                return;
            }
            // Selection runs before dismiss, so when it throws, as editZone does for a duplicate,
            // the toast appears and the dialog stays open for correction.
            selected.select(clean); dialog.dismiss();
        });
    }

    private void zoneOptions(String name) {
        LinearLayout content = UiKit.column(this);
        Dialog dialog = UiKit.dialog(this, name, content);
        action(content, "Rename zone", () -> { dialog.dismiss(); editZone(name); });
        action(content, "Remove zone", () -> {
            dialog.dismiss();
            confirm("Remove this zone? Its equipment will move to No zone.", () -> {
                JSONObject copy = copy(); ShowEquipment.remove(copy, name); commit(copy);
            });
        });
    }

    /**
     * The trim removes the joining space when the maker is empty, so maker "" and name "Spot" give
     * "Spot".
     */
    private static String fixtureName(LibraryDb.Fixture fixture) {
        return (fixture.maker + " " + fixture.name).trim();
    }

    /**
     * Shows each note as a card with a bold title and a preview whose line count follows the page
     * height.
     */
    private void renderNotes() throws Exception {
        action(body, "Add note", () -> editNote(null));
        JSONArray notes = rows("notes");
        // Held in a local because the scroll field is replaced on the next render, while the
        // listener and runnables need this page's view.
        ScrollView notePage = scroll;
        List<Runnable> previewLayouts = new ArrayList<>();
        for (int index = 0; index < notes.length(); index++) {
            JSONObject note = notes.getJSONObject(index);
            LinearLayout card = UiKit.column(this);
            card.setTag("show_note:" + note.getString("id"));
            card.setBackground(UiKit.feedback(this, UiKit.PANEL));
            card.setPadding(dp(14), dp(12), dp(14), dp(12));
            TextView heading = UiKit.text(this, noteTitle(note), 16, UiKit.TEXT);
            heading.setTypeface(null, android.graphics.Typeface.BOLD);
            heading.setMaxLines(2);
            heading.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(heading);
            TextView text = UiKit.text(this, note.getString("text"), 13, UiKit.MUTED);
            text.setTag("show_note_preview:" + note.getString("id"));
            text.setLineSpacing(dp(2), 1f);
            text.setMaxLines(10);
            text.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams textParams =
                    new LinearLayout.LayoutParams(-1, -2);
            textParams.topMargin = dp(8);
            card.addView(text, textParams);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            // Preview lines fill about a third of the visible page, minus the title.
            previewLayouts.add(() -> {
                // Preview room is about a third of the page less 68 dp, at least 120 dp, minus the
                // title and 32 dp. For a 668 dp page with a 20 dp title: 200 − 20 − 32 = 148 dp,
                // and at 18 dp per line that is 8 lines, clamped to 3 through 12.
                int room = Math.max(dp(120), (notePage.getHeight() - dp(68)) / 3)
                        - heading.getMeasuredHeight() - dp(32);
                text.setMaxLines(Math.max(3, Math.min(12,
                        room / Math.max(1, text.getLineHeight()))));
            });
            cardParams.bottomMargin = dp(12);
            body.addView(card, cardParams);
            card.setOnClickListener(self -> noteOptions(note));
        }
        // Recompute the preview lengths whenever the page height changes.
        notePage.addOnLayoutChangeListener((view, left, top, right, bottom,
                                            oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a change of height reruns the sizing; on the first layout the old height is 0,
            // so the previews are sized once the page is measured.
            if (bottom - top != oldBottom - oldTop)
                for (Runnable layout : previewLayouts) layout.run();
        });
        if (notes.length() == 0) caption("No notes yet.");
    }

    /**
     * A title that is empty after trimming shows as "Untitled note".
     */
    private static String noteTitle(JSONObject record) {
        String title = record.optString("title").trim();
        return title.isEmpty() ? "Untitled note" : title;
    }

    private void noteOptions(JSONObject note) {
        LinearLayout content = UiKit.column(this);
        Dialog dialog = UiKit.dialog(this, noteTitle(note), content);
        LinearLayout primary = UiKit.row(this);
        append(content, primary);
        action(primary, "Edit", () -> { dialog.dismiss(); editNote(note); });
        action(primary, "Share", () -> {
            String title = note.optString("title").trim();
            String noteText = note.optString("text");
            // The subject always has a title, using the fallback when needed, while the body only
            // starts with the title and a blank line when the note has its own title.
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, noteTitle(note))
                    .putExtra(Intent.EXTRA_TEXT, title.isEmpty()
                            ? noteText : title + "\n\n" + noteText);
            dialog.dismiss();
            launch(Intent.createChooser(send, "Share note"));
        });

        LinearLayout clipboard = UiKit.row(this);
        append(content, clipboard);
        action(clipboard, "Copy", () -> {
            ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            manager.setPrimaryClip(ClipData.newPlainText(noteTitle(note), note.optString("text")));
            dialog.dismiss();
            toast("Note text copied");
        });
        action(clipboard, "Paste", () -> {
            ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = manager.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) {
                toast("Clipboard is empty");
                return;
            }
            // coerceToText also turns non-text clip items, such as URIs, into text, so only an
            // empty result is refused.
            CharSequence pasted = clip.getItemAt(0).coerceToText(this);
            if (pasted == null || pasted.toString().trim().isEmpty()) {
                toast("Clipboard has no text");
                return;
            }
            // The pasted text opens in the note editor; nothing is saved until Save.
            JSONObject pasteSource = new JSONObject(note.toString())
                    .put("text", pasted.toString());
            dialog.dismiss();
            editNote(pasteSource);
        });
        removeOption(content, dialog, "notes", note, "Remove this note?");
    }

    /**
     * The title is limited to 200 characters by an input filter, and Save refuses a note whose
     * text is empty after trimming.
     */
    private void editNote(JSONObject record) {
        LinearLayout content = UiKit.column(this);
        EditText title = field(content, "Title", record, "title");
        title.setFilters(new InputFilter[] {new InputFilter.LengthFilter(200)});
        EditText text = multiline(content, "Note", record, "text");
        text.setTextSize(14f);
        text.setMaxLines(12);
        text.setGravity(Gravity.TOP | Gravity.START);
        Dialog dialog = UiKit.dialog(this, record == null ? "Add note" : "Edit note", content);
        action(content, "Save", () -> {
            if (value(text).isEmpty()) { text.setError("Enter a note"); return; }
            // A new note gets a random UUID; an edited note is a copy of the record with the same
            // id, which saveRow uses to replace the old row.
            saveRow("notes", (record == null
                    ? new JSONObject().put("id", UUID.randomUUID().toString())
                    : new JSONObject(record.toString()))
                    .put("title", value(title)).put("text", value(text)));
            dialog.dismiss();
        });
    }

    /**
     * Without a period only the "Set period" button is shown; otherwise a ListView lists day
     * headings and hour rows between the two endpoints.
     */
    private void renderCalendar(LinearLayout page) throws Exception {
        ShowCalendar.Period period = ShowCalendar.period(show);
        Button setup = UiKit.button(this, period == null ? "Set period"
                : ENDPOINT.format(period.from) + "  \u2192  " + ENDPOINT.format(period.to));
        setup.setContentDescription("Calendar period");
        setup.setMaxLines(2);
        LinearLayout.LayoutParams setupParams =
                new LinearLayout.LayoutParams(-1, -2);
        setupParams.topMargin = dp(12);
        setupParams.bottomMargin = dp(8);
        page.addView(setup, setupParams);
        setup.setOnClickListener(self -> safely(() -> editPeriod(period)));
        if (period == null) return;
        // Day headings and hour rows come from an adapter, so rows are recycled.
        timeline = new ListView(this);
        timeline.setDivider(null); timeline.setItemsCanFocus(true);
        timeline.setContentDescription("Hourly calendar");
        page.addView(timeline, new LinearLayout.LayoutParams(-1, 0, 1));
        timeline.setAdapter(new BaseAdapter() {
            // Positions cover both headings and hours; how a position maps to a date, a time or a
            // heading is left to ShowCalendar.Period.
            @Override public int getCount() { return period.count; }
            @Override public Object getItem(int position) { return period.time(position); }
            @Override public long getItemId(int position) { return position; }
            // Two view types keep recycling apart, so a heading is only handed an old heading and
            // an hour row an old CalendarHour.
            @Override public int getViewTypeCount() { return 2; }
            @Override public int getItemViewType(int position) {
                return period.heading(position) ? 0 : 1;
            }
            // Headings are disabled, so only hour rows respond to taps and selection.
            @Override public boolean areAllItemsEnabled() { return false; }
            @Override public boolean isEnabled(int position) {
                return !period.heading(position);
            }
            @Override public View getView(int position, View convertView,
                                          ViewGroup parent) {
                LocalDate date = period.date(position);
                if (period.heading(position)) {
                    TextView section = convertView instanceof TextView
                            ? (TextView) convertView
                            : UiKit.text(ShowsActivity.this, "", 12, UiKit.MUTED);
                    section.setText(DATE.format(date));
                    section.setPadding(dp(12), dp(16), dp(12), dp(8));
                    section.setTag("show_date:" + date);
                    if (Build.VERSION.SDK_INT >= 28) section.setAccessibilityHeading(true);
                    return section;
                }
                CalendarHour hour = convertView instanceof CalendarHour
                        ? (CalendarHour) convertView : new CalendarHour();
                hour.bind(period.time(position));
                return hour;
            }
        });
        // The saved position is clamped to the last row in case the period shrank: a saved 200
        // with 50 rows becomes 49.
        int firstPosition = Math.min(timelinePosition, period.count - 1);
        timeline.setSelectionFromTop(firstPosition, timelineOffset);
    }

    /**
     * Without a period, From starts at the current hour with minutes and seconds cleared, and
     * Through one day later.
     */
    private void editPeriod(ShowCalendar.Period current) {
        LocalDateTime start = current == null
                ? LocalDateTime.now().withMinute(0).withSecond(0).withNano(0) : current.from;
        LocalDateTime end = current == null ? start.plusDays(1) : current.to;
        // Shared with both endpoint rows: index 0 holds the From date and index 1 the Through
        // date, both changed by the date pickers.
        LocalDate[] selected = {start.toLocalDate(), end.toLocalDate()};
        LinearLayout content = UiKit.column(this);
        EditText startHour = periodEndpoint(content, "From", selected, 0, start.getHour());
        EditText endHour =
                periodEndpoint(content, "Through", selected, 1, end.getHour());
        Dialog dialog = UiKit.dialog(this, "Calendar period", content);
        LinearLayout actions = UiKit.row(this);
        append(content, actions);
        action(actions, "Save", () -> {
            // readHour throws for an invalid hour; safely shows the message and the dialog stays
            // open.
            ShowCalendar.Period changed = new ShowCalendar.Period(
                    selected[0].atTime(readHour(startHour), 0),
                    selected[1].atTime(readHour(endHour), 0));
            // Saves with persist, adopts the copy and re-renders from the top, since the rows have
            // moved to the new period.
            Task save = () -> {
                JSONObject copy = copy();
                ShowCalendar.setPeriod(copy, changed);
                persist(copy);
                show = copy;
                dialog.dismiss();
                render(false);
            };
            // When no slot lies outside the new period, it is saved at once; otherwise the user
            // confirms first.
            if (ShowCalendar.outside(show, changed) == 0) { save.run(); return; }
            new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                    .setMessage("Notes outside this period are kept. Expand the period to see them again.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Change period", (confirm, which) -> safely(save))
                    .show();
        });
        action(actions, "Cancel", dialog::dismiss);
    }

    private EditText periodEndpoint(LinearLayout content, String name, LocalDate[] selected,
                                    int component, int hourValue) {
        content.addView(UiKit.text(this, name, 12, UiKit.MUTED));
        LinearLayout line = UiKit.row(this);
        LinearLayout.LayoutParams lineParams =
                new LinearLayout.LayoutParams(-1, -2);
        lineParams.topMargin = dp(8);
        lineParams.bottomMargin = dp(16);
        content.addView(line, lineParams);
        Button dateButton = UiKit.button(this,
                selected[component].format(DateTimeFormatter.ofPattern("dd MMM yyyy",
                        Locale.UK)));
        dateButton.setContentDescription(name + " date");
        dateButton.setMaxLines(2);
        LinearLayout.LayoutParams dateParams =
                new LinearLayout.LayoutParams(0, dp(48), 1);
        dateParams.rightMargin = dp(8);
        line.addView(dateButton, dateParams);
        dateButton.setOnClickListener(self -> {
            LocalDate current = selected[component];
            new DatePickerDialog(this, (picker, year, month, day) -> {
                // DatePickerDialog counts months from 0, so 1 is added here and subtracted when
                // the picker is opened.
                selected[component] = LocalDate.of(year, month + 1, day);
                dateButton.setText(selected[component].format(DateTimeFormatter.ofPattern(
                        "dd MMM yyyy", Locale.UK)));
            }, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show();
        });
        // Minus and plus step the hour around the clock.
        Button lower = UiKit.icon(this, R.drawable.ic_minus, name + " hour decrease");
        line.addView(lower, new LinearLayout.LayoutParams(dp(48), dp(48)));
        EditText hour = UiKit.input(this, name + " hour",
                String.format(Locale.ROOT, "%02d", hourValue));
        hour.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        hour.setSelectAllOnFocus(true); hour.setGravity(Gravity.CENTER);
        line.addView(hour, new LinearLayout.LayoutParams(dp(48), dp(48)));
        Button raise = UiKit.icon(this, R.drawable.ic_plus, name + " hour increase");
        line.addView(raise, new LinearLayout.LayoutParams(dp(48), dp(48)));
        lower.setOnClickListener(self -> safely(() ->
                hour.setText(String.format(Locale.ROOT, "%02d", (readHour(hour) + 23) % 24))));
        raise.setOnClickListener(self -> safely(() ->
                hour.setText(String.format(Locale.ROOT, "%02d", (readHour(hour) + 1) % 24))));
        return hour;
    }

    /**
     * Accepts whole numbers from 0 to 23 and turns any other input into an
     * IllegalArgumentException that names the valid range.
     */
    private int readHour(EditText field) {
        try {
            int result = Integer.parseInt(value(field));
            if (result < 0 || result > 23) throw new NumberFormatException("hour");
            return result;
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("Enter an hour from 0 to 23");
        }
    }

    /**
     * Writes the text onto the slot object that ShowStore.editHour returns from the copy for that
     * day and hour, then commits.
     */
    private void editHourNote(LocalDate day, int hour, JSONObject record) {
        LinearLayout content = UiKit.column(this);
        EditText text = multiline(content, "Note", record, "text");
        // The title joins the date's ISO text and the hour label with a middle dot, for example
        // day plus " · 09:00".
        Dialog dialog = UiKit.dialog(this, day + " \u00b7 " + hourLabel(hour), content);
        action(content, "Save", () -> {
            JSONObject copy = copy();
            ShowStore.editHour(copy, day, hour).put("text", value(text));
            commit(copy); dialog.dismiss();
        });
    }

    /**
     * Hour actions: edit the note, open or unpin a pinned document when one is found, or pin a
     * document from the show, the device or the File Browser.
     */
    private void hourMenu(LocalDate day, int hour, JSONObject record, JSONObject document) {
        LinearLayout content = UiKit.column(this);
        Dialog dialog = UiKit.dialog(this, day + " \u00b7 " + hourLabel(hour), content);
        action(content, "Edit note", () -> { dialog.dismiss(); editHourNote(day, hour, record); });
        if (document != null) {
            action(content, "Open " + document.optString("name"), () -> {
                dialog.dismiss(); openFile(document, false);
            });
            action(content, "Unpin document", () -> {
                // Unpinning stores an empty file id in the slot rather than removing the slot, so
                // its note stays.
                setHourDocument(day, hour, ""); dialog.dismiss();
            });
        }
        action(content, "Choose from Documents", () -> {
            List<JSONObject> files = new ArrayList<>();
            for (int index = 0; index < rows("files").length(); index++)
                files.add(rows("files").getJSONObject(index));
            // The dialog stays open when the show has no documents, so another source can be
            // chosen.
            if (files.isEmpty()) { toast("No documents in this show."); return; }
            dialog.dismiss();
            picker("Documents", files, file -> file.optString("name"),
                    file -> setHourDocument(day, hour, file.getString("id")));
        });
        // The day and hour go into pendingDay and pendingHour, so the picked file is pinned to
        // this slot when the picker returns.
        action(content, "From device", () -> { dialog.dismiss(); pickDevice(day, hour); });
        action(content, "From File Browser", () -> { dialog.dismiss(); pickLibrary(day, hour); });
    }

    private void setHourDocument(LocalDate day, int hour, String fileId) throws Exception {
        JSONObject copy = copy();
        ShowStore.editHour(copy, day, hour).put("file", fileId);
        commit(copy);
    }

    /**
     * Zero-padded 24-hour label: 9 becomes "09:00".
     */
    private static String hourLabel(int hour) { return String.format(Locale.ROOT, "%02d:00", hour); }

    /**
     * Hour row recycled by the timeline adapter; bind sets every field on each call because a
     * reused row still shows its previous hour.
     */
    private final class CalendarHour extends LinearLayout {
        private final TextView time;
        private final TextView note;
        private final TextView filename;

        CalendarHour() {
            super(ShowsActivity.this);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(12), 0, dp(4), 0);
            setMinimumHeight(dp(48));
            time = UiKit.text(ShowsActivity.this, "", 14, UiKit.ACCENT);
            addView(time, new LinearLayout.LayoutParams(dp(58), -2));
            LinearLayout text = UiKit.column(ShowsActivity.this);
            text.setPadding(0, dp(7), dp(6), dp(7));
            note = UiKit.text(ShowsActivity.this, "", 13, UiKit.TEXT);
            note.setMaxLines(3); note.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(note);
            filename = UiKit.text(ShowsActivity.this, "", 12, UiKit.ACCENT);
            // A pinned document's name gets one truncated line below the note.
            filename.setSingleLine(true);
            filename.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(filename);
            addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        }

        void bind(LocalDateTime value) {
            LocalDate day = value.toLocalDate(); int hour = value.getHour();
            // A null slot means an empty hour: no note and no document.
            JSONObject record = ShowCalendar.slot(show, day, hour);
            time.setText(hourLabel(hour));
            note.setText(record == null ? "" : record.optString("text"));
            note.setVisibility(note.length() == 0 ? GONE : VISIBLE);
            // The pinned file id is looked up in the show's files; when none is found the filename
            // line is hidden.
            JSONObject document = record == null ? null
                    : ShowStore.find(rows("files"), record.optString("file"));
            filename.setText(document == null ? "" : document.optString("name"));
            filename.setVisibility(document == null ? GONE : VISIBLE);
            // The background colour depends only on the hour, through ChannelTable.rowColor.
            setBackground(UiKit.feedback(ShowsActivity.this, ChannelTable.rowColor(hour)));
            setTag("show_hour:" + value);
            setContentDescription("Hour " + value);
            // The listener is replaced on every bind, so a recycled row opens the menu for the
            // hour it now shows.
            setOnClickListener(self -> safely(
                    () -> hourMenu(day, hour, record, document)));
        }
    }

    /**
     * Each contact becomes a card; when a messenger value is set, a tappable chat line is added
     * inside that card.
     */
    private void renderContacts() throws Exception {
        action(body, "Add contact", () -> editCrew(null));
        for (int index = 0; index < rows("crew").length(); index++) {
            JSONObject person = rows("crew").getJSONObject(index);
            card(person.optString("name"), join(person.optString("role"), person.optString("phone")),
                    () -> crewOptions(person));
            if (!messenger(person).isEmpty()) {
                // card() always appends to body, so the last child is the card just made.
                LinearLayout card = (LinearLayout) body.getChildAt(body.getChildCount() - 1);
                TextView contact = UiKit.text(this, messenger(person), 14, UiKit.ACCENT);
                contact.setMinimumHeight(dp(48));
                contact.setGravity(Gravity.CENTER_VERTICAL);
                contact.setContentDescription("Open chat: " + messenger(person));
                contact.setBackground(UiKit.feedback(this, UiKit.PANEL));
                card.addView(contact, new LinearLayout.LayoutParams(-1, -2));
                contact.setOnClickListener(click -> safely(() -> openMessenger(messenger(person))));
            }
        }
        if (rows("crew").length() == 0) caption("No contacts yet.");
    }

    private void editCrew(JSONObject record) {
        LinearLayout content = UiKit.column(this);
        EditText name = field(content, "Name", record, "name");
        EditText role = field(content, "Role", record, "role");
        EditText phone = field(content, "Phone", record, "phone");
        phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        // Pre-filled through messenger(), so a contact that only has the older email value shows
        // it here.
        EditText chat = UiKit.labeled(this, content, "Messenger", messenger(record));
        chat.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        chat.setHint("@username or chat link");
        Dialog dialog = UiKit.dialog(this, record == null ? "Add contact" : "Edit contact", content);
        action(content, "Save", () -> {
            JSONObject contact = entry(record, value(name)).put("role", value(role))
                    .put("phone", value(phone)).put("messenger", value(chat));
            // Removing email after messenger is written means the fallback never applies to this
            // contact again.
            contact.remove("email");
            saveRow("crew", contact); dialog.dismiss();
        });
    }

    /**
     * Gives "" for a null contact, as when editCrew adds a new one.
     */
    private static String messenger(JSONObject person) {
        if (person == null) return "";
        // Falls back to the older "email" field.
        return person.optString("messenger", person.optString("email"));
    }

    /**
     * Opens the chat link; when no app handles a resolve link with a username, the same username
     * is opened as a web link instead.
     */
    private void openMessenger(String messenger) {
        Uri uri = messengerLink(messenger);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException missing) {
            // Without a Telegram app, open the username on the web instead.
            if ("tg".equals(uri.getScheme()) && "resolve".equals(uri.getHost())
                    && uri.getQueryParameter("domain") != null) {
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://t.me/" + uri.getQueryParameter("domain"))));
            } else toast("No app available for this chat link");
        }
    }

    static Uri messengerLink(String value) {
        String typed = value.trim();
        String username = typed.startsWith("@") ? typed.substring(1) : typed;
        if (username.matches("[A-Za-z0-9_]{1,32}"))
            return new Uri.Builder().scheme("tg").authority("resolve")
                    .appendQueryParameter("domain", username).build();
        Uri parsed = Uri.parse(typed.startsWith("t.me/") || typed.startsWith("telegram.me/")
                ? "https://" + typed : typed);
        // Only these three schemes are accepted, and only when the URI has a host.
        if ("https".equalsIgnoreCase(parsed.getScheme())
                || "http".equalsIgnoreCase(parsed.getScheme())
                || "tg".equalsIgnoreCase(parsed.getScheme()))
            if (parsed.getHost() != null) return parsed;
        // Callers run this through safely, so the message is shown as a toast.
        throw new IllegalArgumentException("Enter a Telegram @username or a chat link");
    }

    /**
     * Dial and Open chat only appear when the contact has a phone number or a messenger value.
     */
    private void crewOptions(JSONObject person) {
        LinearLayout content = UiKit.column(this);
        Dialog dialog = UiKit.dialog(this, person.optString("name"), content);
        if (!person.optString("phone").isEmpty())
            action(content, "Dial " + person.optString("phone"), () -> launch(new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel", person.optString("phone"), null))));
        if (!messenger(person).isEmpty())
            action(content, "Open chat", () -> openMessenger(messenger(person)));
        action(content, "Edit contact", () -> { dialog.dismiss(); editCrew(person); });
        removeOption(content, dialog, "crew", person, "Remove contact?");
    }

    /**
     * Lists the show's files as cards with their size in short form, such as "1.2 MB"; both
     * buttons add a plain document with no calendar slot.
     */
    private void renderDocuments() throws Exception {
        LinearLayout sources = UiKit.row(this);
        append(body, sources);
        action(sources, "From device", () -> pickDevice(null, -1));
        action(sources, "From File Browser", () -> pickLibrary(null, -1));
        JSONArray files = rows("files");
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.getJSONObject(index);
            String subtitle = android.text.format.Formatter.formatShortFileSize(this,
                    file.getLong("bytes"));
            card(file.optString("name"), subtitle, () -> fileOptions(file));
        }
        if (files.length() == 0) caption("Add scripts, lighting plots, PDFs and spreadsheets.");
    }

    private void fileOptions(JSONObject file) {
        String id = file.optString("id");
        LinearLayout content = UiKit.column(this);
        Dialog dialog = UiKit.dialog(this, file.optString("name"), content);
        action(content, "Open file", () -> { dialog.dismiss(); openFile(file, false); });
        action(content, "Share file", () -> { dialog.dismiss(); openFile(file, true); });
        action(content, "Download", () -> {
            dialog.dismiss();
            // The stored copy for the file's id is written out with the file's name and MIME type
            // through FileDownloads.save.
            FileDownloads.save(this, ShowStore.binary(this, file.optString("id")),
                    file.optString("name"), file.optString("mime"));
        });
        action(content, "Remove from show", () -> {
            dialog.dismiss();
            confirm("Remove this document from the show and its schedule?", () -> {
                // The show without the document is committed first, so when ShowStore.removeUnused
                // checks this id the saved show no longer refers to it.
                JSONObject copy = copy(); ShowStore.unlinkDocument(copy, id); commit(copy);
                ShowStore.removeUnused(this, db, Collections.singleton(id));
            });
        });
    }

    /**
     * Picks a stored file; the stream opener is passed on unopened, so the file is first read on
     * attach's background thread.
     */
    private void pickLibrary(LocalDate day, int hour) {
        List<LibraryDb.LocalFile> files = db.allFiles();
        if (files.isEmpty()) { toast("No files in File Browser"); return; }
        picker("File Browser", files, file -> join(file.displayName, file.ownerLabel),
                file -> attach(day, hour, file.displayName, file.mime,
                        () -> new FileInputStream(ShowStore.binary(this, file.storedName))));
    }

    /**
     * The target is stored before the picker starts, because only onActivityResult sees the
     * result.
     */
    private void pickDevice(LocalDate day, int hour) {
        pendingDay = day; pendingHour = hour;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_ATTACHMENT);
    }

    /**
     * Handles the two request codes of this activity and ignores any other.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == OPEN_FIXTURE) {
            // The fixture editor may have changed the catalogue; reload the show.
            safely(() -> {
                if (show != null) show = ShowStore.get(db, show.getString("id"));
                render(true);
            });
            return;
        }
        if (request != PICK_ATTACHMENT) return;
        // Pending values are cleared before any early return, so a cancelled pick never leaves an
        // old target for the next pick.
        LocalDate day = pendingDay; int hour = pendingHour;
        pendingDay = null; pendingHour = -1;
        // A cancelled pick, an empty result, or having left the show ends here with nothing
        // copied.
        if (result != RESULT_OK || data == null || data.getData() == null || show == null) return;
        Uri source = data.getData();
        String name;
        // Reads the display name; a missing cursor, an empty cursor or a null name falls back to
        // "Attachment".
        try (Cursor cursor = getContentResolver().query(source,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            name = cursor != null && cursor.moveToFirst() && cursor.getString(0) != null
                    ? cursor.getString(0) : "Attachment";
        } catch (RuntimeException failure) {
            toast(failure.getMessage());
            return;
        }
        // The MIME type comes from the content resolver and may be null when the provider gives
        // none.
        attach(day, hour, name, getContentResolver().getType(source),
                () -> getContentResolver().openInputStream(source));
    }

    /**
     * Copies one file into the open show; only one copy runs at a time, and a call made while
     * copying, or with no show open, is ignored.
     */
    private void attach(LocalDate day, int hour, String name, String mime, OpenStream stream) {
        if (copying || show == null) return;
        // Only the id is passed to the thread, which works on the stored show rather than on this
        // screen's JSON.
        copying = true; String id = show.optString("id");
        toast("Copying to the show…");
        new Thread(() -> {
            // A separate LibraryDb on the application context lets the copy finish even after
            // onDestroy closes this activity's database; both resources close on exit.
            try (LibraryDb backgroundDatabase = new LibraryDb(getApplicationContext());
                 InputStream input = stream.open()) {
                // ShowStore.attach returns the updated show, which becomes the screen's show
                // without a further database read.
                JSONObject copy = ShowStore.attach(getApplicationContext(), backgroundDatabase, id,
                        day, hour, name, mime, input);
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    // copying is cleared before safely runs, because safely would skip the render
                    // while the flag is still set.
                    copying = false; show = copy; safely(() -> render(true));
                    toast(day == null ? "Document added" : "Document pinned");
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // On failure the flag is cleared and the error shown; the show and the screen
                    // are left as they were.
                    copying = false; toast(failure.getMessage());
                });
            }
        }, "show-attachment-copy").start();
    }

    /**
     * Builds a content URI from the file's id and grants read access; the ClipData is needed so a
     * share target, which gets the URI through EXTRA_STREAM, also receives the grant.
     */
    private void openFile(JSONObject file, boolean send) {
        Uri uri = Uri.parse("content://com.welritia.app.files/show-files")
                .buildUpon().appendPath(file.optString("id")).build();
        Intent intent = send
                ? new Intent(Intent.ACTION_SEND).setType(file.optString("mime"))
                        .putExtra(Intent.EXTRA_STREAM, uri)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(uri, file.optString("mime"));
        intent.setClipData(ClipData.newRawUri(file.optString("name"), uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        launch(send ? Intent.createChooser(intent, "Share file") : intent);
    }

    /**
     * Starts any outside action; when no app can handle it, a toast is shown instead of an
     * exception.
     */
    private void launch(Intent intent) {
        try { startActivity(intent); }
        catch (ActivityNotFoundException missing) { toast("No app available for this action"); }
    }

    /**
     * Adds a Remove button that, after confirmation, drops the row with the record's id from the
     * named array of a show copy and commits it.
     */
    private void removeOption(LinearLayout content, Dialog dialog, String array,
                              JSONObject record, String message) {
        action(content, "Remove", () -> {
            dialog.dismiss();
            confirm(message, () -> {
                JSONObject copy = copy(); ShowStore.remove(ShowStore.rows(copy, array),
                        record.optString("id")); commit(copy);
            });
        });
    }

    /**
     * The positive button reads "Remove" for every caller, and the task runs through safely.
     */
    private void confirm(String message, Task task) {
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setMessage(message).setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (alert, which) -> safely(task)).show();
    }

    /**
     * Inserts or replaces a row by id in the named array of a show copy, then commits it.
     */
    private void saveRow(String array, JSONObject row) throws Exception {
        JSONObject copy = copy();
        ShowStore.replace(ShowStore.rows(copy, array), row);
        commit(copy);
    }

    /**
     * Saves updated over the show it was copied from; ShowStore.update returns false when the
     * stored show differs from that starting point.
     */
    private void persist(JSONObject updated) throws Exception {
        JSONObject previous = show;
        if (previous == null) ShowStore.save(db, updated);
        else if (!ShowStore.update(db, previous, updated)) {
            // Work started from an old show must not wash out a parallel edit.
            show = ShowStore.get(db, show.getString("id"));
            // On conflict the screen reloads the stored show and re-renders, and the exception
            // stops the caller before it adopts its copy or closes its dialog.
            render(false);
            throw new IllegalStateException(
                    "The show changed. Review the latest version and try again.");
        }
    }

    /**
     * Persist comes first, so show only moves to the new JSON after the store has accepted it.
     */
    private void commit(JSONObject updated) throws Exception {
        persist(updated); show = updated; render(true);
    }

    /**
     * A full copy through a string round trip, so edits never touch show before commit; it needs
     * an open show.
     */
    private JSONObject copy() throws Exception { return new JSONObject(show.toString()); }

    private JSONArray rows(String name) { return ShowStore.rows(show, name); }

    /**
     * Copies an existing record with its id, or starts a new one with a random UUID, and sets its
     * name.
     */
    private JSONObject entry(JSONObject record, String name) throws Exception {
        return (record == null ? new JSONObject().put("id", UUID.randomUUID().toString())
                : new JSONObject(record.toString())).put("name", name);
    }

    /**
     * Searchable list dialog. visible is rebuilt next to labels on every search, so a tapped
     * position always maps to the value it shows.
     */
    private <T> void picker(String title, List<T> values, java.util.function.Function<T, String> label,
                            Selection<T> chosen) {
        LinearLayout content = UiKit.column(this);
        EditText search = UiKit.input(this, "Search", "");
        content.addView(search);
        ListView list = new ListView(this);
        content.addView(list, new LinearLayout.LayoutParams(-1, dp(280)));
        Dialog dialog = UiKit.dialog(this, title, content);
        List<T> visible = new ArrayList<>();
        Runnable refresh = () -> {
            visible.clear(); List<String> labels = new ArrayList<>();
            // Matching is left to CatalogSearch.containsTerms with the whole search text and the
            // value's label.
            for (T value : values) if (CatalogSearch.containsTerms(search.getText().toString(), label.apply(value))) {
                visible.add(value); labels.add(label.apply(value));
            }
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
                @Override public View getView(int position, View convertView,
                                              ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    view.setTextColor(UiKit.TEXT);
                    return view;
                }
            });
        };
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void afterTextChanged(Editable edited) {}
            // The list is filtered again on every text change.
            public void onTextChanged(CharSequence edited, int start, int before, int count) { refresh.run(); }
            public void beforeTextChanged(CharSequence edited, int start, int count, int after) {}
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            T selected = visible.get(position); dialog.dismiss(); safely(() -> chosen.select(selected));
        });
        // The first fill runs with an empty search.
        refresh.run();
    }

    /**
     * Every user action passes through here: it is skipped while an attachment copies, and any
     * exception becomes a toast of its message.
     */
    private void safely(Task task) {
        if (copying) return;
        try { task.run(); } catch (Exception failure) { toast(failure.getMessage()); }
    }

    /**
     * Adds a full-width tappable panel to body; an empty subtitle is left out and a null action
     * leaves the card without a tap handler.
     */
    private void card(String title, String subtitle, Task action) {
        LinearLayout card = UiKit.column(this);
        card.setBackground(UiKit.feedback(this, UiKit.PANEL));
        card.setPadding(dp(14), dp(10), dp(14), dp(10));
        card.setMinimumHeight(dp(48));
        card.addView(UiKit.text(this, title, 16, UiKit.TEXT));
        if (!subtitle.isEmpty())
            card.addView(UiKit.text(this, subtitle, 13, UiKit.MUTED));
        if (action != null) card.setOnClickListener(self -> safely(action));
        append(body, card);
    }

    private void append(LinearLayout parent, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(8); parent.addView(view, params);
    }

    /**
     * In a horizontal row buttons share the width equally with 8 dp gaps; in a column they take
     * the full width through append.
     */
    private Button action(LinearLayout parent, String text, Task task) {
        Button button = UiKit.button(this, text);
        if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, -2, 1);
            if (parent.getChildCount() > 0) params.leftMargin = dp(8);
            parent.addView(button, params);
        }
        else append(parent, button);
        button.setOnClickListener(self -> safely(task));
        return button;
    }

    private void caption(String text) { append(body, UiKit.text(this, text, 13, UiKit.MUTED)); }

    /**
     * An empty field for a new record, otherwise the record's value for name, or "" when it has
     * none.
     */
    private EditText field(LinearLayout parent, String hint, JSONObject record, String name) {
        return UiKit.labeled(this, parent, hint, record == null ? "" : record.optString(name));
    }

    private EditText multiline(LinearLayout parent, String hint, JSONObject record, String name) {
        EditText field = field(parent, hint, record, name); field.setSingleLine(false);
        field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field.setMinLines(3); return field;
    }

    /**
     * Values are trimmed, so text made only of spaces counts as empty in the checks that use it.
     */
    private static String value(EditText field) { return field.getText().toString().trim(); }

    /**
     * Leaves out empty parts: ("Rigger", "") gives "Rigger", and ("Rigger", "Stage") gives "Rigger
     * · Stage".
     */
    private static String join(String... parts) {
        List<String> values = new ArrayList<>();
        for (String part : parts) if (!part.isEmpty()) values.add(part);
        return String.join(" · ", values);
    }

    private int dp(int value) { return UiKit.dp(this, value); }

    /**
     * A null message, such as an exception without one, shows a generic failure text.
     */
    private void toast(String message) { Toast.makeText(this, message == null
            ? "Show operation failed" : message, Toast.LENGTH_SHORT).show(); }

    /**
     * Task and Selection may throw checked exceptions, so the JSON calls inside them need no try
     * blocks; safely catches and reports them.
     */
    private interface Task { void run() throws Exception; }
    private interface Selection<T> { void select(T value) throws Exception; }
    /**
     * Opened on the attachment thread inside try-with-resources, so the stream is closed when the
     * copy ends.
     */
    private interface OpenStream { InputStream open() throws Exception; }
}
