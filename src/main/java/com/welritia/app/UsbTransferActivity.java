/*
 * Runs the USB transfer screen. onCreate reads the launch extras, lets any saved state override
 * them, and builds the drive row. Outside receive mode it also builds an export page next to a
 * UsbImportPanel, and the panel is created in both modes. Export takes two steps on one worker
 * thread: prepare() turns the chosen source into a job through UsbExportJob, then write() passes
 * that job to UsbExportJob.write, or marks it Waiting until onActivityResult gets a tree. Job
 * state, status text, name and tree are read back from UsbExportJob.prefs. While the screen is
 * resumed, a one-second tick refreshes the eject state and calls update(), which redraws the
 * status and blocks the import panel while the drive is in use.
 */
package com.welritia.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageVolume;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * USB transfer: chooses the removable drive through the system folder picker, exports a Builder
 * project, a library file or a batch plan into the console folders on it, imports from those
 * folders (UsbImportPanel) and ejects the drive. Opened with receive() it only imports: into Files,
 * or as a one-file picker for the Builder or the Patch calculator.
 */
public final class UsbTransferActivity extends ThemedActivity {
    /**
     * Request code for the folder-tree picker; onActivityResult ignores every other code.
     */
    private static final int TREE = 1;
    /** Format key of the project's own file (UsbExportJob.prepare); the others are LibraryUsbPlan's. */
    private static final String PROJECT = "";
    /**
     * Delay between status refreshes, in the milliseconds that postDelayed takes.
     */
    private static final int TICK = 1000;

    /**
     * One thread for prepare and write. It is shut down without interrupting, so a write keeps
     * going when the screen closes; its state lives in UsbExportJob's prefs.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so tick runs on the UI thread and may touch views.
     */
    private final Handler ticks = new Handler(Looper.getMainLooper());
    private UsbImportPanel panel;
    /**
     * Set only through receive(). It forces the import tab and skips building the export page.
     */
    private boolean receiving;
    /**
     * Either "export" or "import". It is saved across recreation and read by showTab.
     */
    private String tab = "export";
    /**
     * The export source is either this project key or fileId. Both renderExport and prepare check
     * the key first, so a key wins when both are set.
     */
    private String projectKey;
    /**
     * -1 means no file is chosen. renderExport and prepare test for >= 0.
     */
    private long fileId = -1;
    private String format = PROJECT;
    /** Folder asked for a library file; empty lets FileKinds choose. */
    private String folder = "";
    /**
     * Ids of the modes chosen for a converted export. null means no choice yet, which
     * projectOptions turns into every mode of the project.
     */
    private Set<String> modes;
    /**
     * Whether prepare also stores the converted plan through LibraryUsbPlan.save.
     */
    private boolean copies;
    /**
     * Notes of the last prepared plan, listed under the export button. They are cleared whenever a
     * new source is picked.
     */
    private Collection<String> notes = new ArrayList<>();
    /**
     * True while prepare runs on the worker. It blocks a second prepare and disables the job
     * buttons in update().
     */
    private boolean busy;

    /**
     * job and the four buttons stay null in receive mode, because renderExport never runs there.
     * update() tests job before touching any of them.
     */
    private TextView drive, eject, job;
    private Button exportTab, importTab, write, cancel, prepare;
    private ScrollView exportView;
    private LinearLayout body;
    /**
     * Reschedules itself every TICK. onResume removes any pending copy before starting it, so only
     * one chain runs at a time.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            UsbDriveEject.refresh(UsbTransferActivity.this);
            update();
            ticks.postDelayed(this, TICK);
        }
    };

    static Intent open(Context context) {
        return new Intent(context, UsbTransferActivity.class);
    }

    /** purpose null imports into Files; "builder" and "patch" hand one file back as the result. */
    static Intent receive(Context context, String purpose) {
        return open(context).putExtra("receive", true).putExtra("purpose", purpose);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        // From API 33 back arrives through this callback; older versions finish by default.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::finish);
        }
        Intent intent = getIntent();
        receiving = intent.getBooleanExtra("receive", false);
        projectKey = intent.getStringExtra("project_key");
        fileId = intent.getLongExtra("file_id", -1);
        String mode = intent.getStringExtra("mode_id");
        // A mode_id extra preselects that single mode. Saved state below replaces the choice.
        if (mode != null && !mode.isEmpty()) modes = new HashSet<>(Arrays.asList(mode));
        if (state != null) {
            tab = state.getString("tab", tab);
            // Read without a default, so the restored key is null when none was saved, even if the
            // intent carried one.
            projectKey = state.getString("project_key");
            fileId = state.getLong("file_id", -1);
            format = state.getString("format", PROJECT);
            folder = state.getString("folder", "");
            copies = state.getBoolean("copies");
            ArrayList<String> saved = state.getStringArrayList("modes");
            // No saved list restores null, which projectOptions turns back into every mode.
            modes = saved == null ? null : new HashSet<>(saved);
        }
        // Applied after restoring, so receive mode shows the import side even when a saved tab
        // says otherwise.
        if (receiving) tab = "import";

        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.BG);
        ConsoleLayout.bind(root, this);
        setContentView(root);
        LinearLayout header = UiKit.row(this);
        root.addView(header);
        Button back = UiKit.icon(this, R.drawable.ic_back, "Back");
        UiKit.addAction(header, back);
        back.setOnClickListener(v -> finish());
        TextView title = UiKit.text(this, ModuleNames.title(this, "usb"), 19, UiKit.TEXT);
        title.setPadding(dp(12), 0, 0, 0);
        header.addView(title);

        drive = UiKit.text(this, "", 14, UiKit.TEXT);
        drive.setPadding(0, dp(12), 0, dp(4));
        root.addView(drive);
        LinearLayout driveActions = UiKit.row(this);
        root.addView(driveActions);
        Button choose = UiKit.button(this, "Choose USB drive");
        // Width 0 with weight 1 (-2 is WRAP_CONTENT height) makes Choose and Eject share the row
        // equally.
        driveActions.addView(choose, new LinearLayout.LayoutParams(0, -2, 1));
        choose.setOnClickListener(v -> {
            try {
                // The chosen tree comes back to onActivityResult under TREE.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), TREE);
            } catch (ActivityNotFoundException e) {
                message("No folder picker on this device");
            }
        });
        Button ejectButton = UiKit.button(this, "Eject");
        LinearLayout.LayoutParams ejectParams = new LinearLayout.LayoutParams(0, -2, 1);
        ejectParams.leftMargin = dp(12);
        driveActions.addView(ejectButton, ejectParams);
        ejectButton.setOnClickListener(v -> eject());
        eject = UiKit.text(this, "", 13, UiKit.MUTED);
        root.addView(eject);

        // Without this block exportView stays null, and showTab then only toggles the panel.
        if (!receiving) {
            LinearLayout tabs = UiKit.row(this);
            tabs.setPadding(0, dp(8), 0, 0);
            root.addView(tabs);
            exportTab = UiKit.button(this, "Export");
            importTab = UiKit.button(this, "Import");
            tabs.addView(exportTab, new LinearLayout.LayoutParams(0, -2, 1));
            tabs.addView(importTab, new LinearLayout.LayoutParams(0, -2, 1));
            exportTab.setOnClickListener(v -> { tab = "export"; showTab(); });
            importTab.setOnClickListener(v -> { tab = "import"; showTab(); });
            exportView = new ScrollView(this);
            body = UiKit.column(this);
            body.setPadding(0, dp(12), 0, dp(12));
            exportView.addView(body);
            // The export view and the panel both take the remaining height (-1 is MATCH_PARENT).
            // showTab keeps only one of them visible.
            root.addView(exportView, new LinearLayout.LayoutParams(-1, 0, 1));
            renderExport();
        }
        // The panel receives the saved state here and writes its own part back in
        // onSaveInstanceState through panel.save.
        panel = new UsbImportPanel(this, intent.getStringExtra("purpose"), state);
        root.addView(panel.view, new LinearLayout.LayoutParams(-1, 0, 1));
        showTab();
        update();
    }

    @Override protected void onResume() {
        super.onResume();
        // A resume without a pause in between would otherwise leave two tick chains posting.
        ticks.removeCallbacks(tick);
        tick.run();
    }

    @Override protected void onPause() {
        ticks.removeCallbacks(tick);
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("tab", tab);
        state.putString("project_key", projectKey);
        state.putLong("file_id", fileId);
        state.putString("format", format);
        state.putString("folder", folder);
        state.putBoolean("copies", copies);
        // modes is stored only when set, so a missing key later restores null.
        if (modes != null) state.putStringArrayList("modes", new ArrayList<>(modes));
        panel.save(state);
    }

    @Override protected void onDestroy() {
        panel.close();
        worker.shutdown();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, another request, or a result without a tree URI changes nothing.
        if (request != TREE || result != RESULT_OK || data == null || data.getData() == null) return;
        try {
            UsbExportJob.rememberTree(this, data.getData(), data.getFlags());
        } catch (RuntimeException e) {
            // Phone storage, a tree off the console folder, a missing drive or no write access.
            message(e.getMessage());
            update();
            return;
        }
        // An export that waited for the drive goes on now.
        if (UsbExportJob.prefs(this).getString("state", "").equals("Waiting")) write();
        update();
    }

    private int dp(int value) { return UiKit.dp(this, value); }

    private void message(String text) {
        // Worker callbacks can arrive after the screen has closed, and no toast is shown then.
        if (!isFinishing() && !isDestroyed()) Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void showTab() {
        boolean export = tab.equals("export");
        panel.view.setVisibility(export ? View.GONE : View.VISIBLE);
        if (exportView == null) return;
        exportView.setVisibility(export ? View.VISIBLE : View.GONE);
        UiKit.tabState(exportTab, export);
        UiKit.tabState(importTab, !export);
    }

    /** Rebuilds the export page: the job's status, the source and its format or folder. */
    private void renderExport() {
        // Everything is rebuilt from the fields, and job, write, cancel and prepare get new views
        // each time. That is why each call is followed by update(), which fills in their text and
        // enabled state.
        body.removeAllViews();
        job = UiKit.text(this, "", 14, UiKit.TEXT);
        body.addView(job);
        LinearLayout jobActions = UiKit.row(this);
        body.addView(jobActions);
        write = UiKit.button(this, "Write to USB");
        jobActions.addView(write, new LinearLayout.LayoutParams(0, -2, 1));
        write.setOnClickListener(v -> write());
        cancel = UiKit.button(this, "Cancel export");
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, -2, 1);
        cancelParams.leftMargin = dp(12);
        jobActions.addView(cancel, cancelParams);
        cancel.setOnClickListener(v -> { UsbExportJob.cancel(this); update(); });

        TextView heading = UiKit.text(this, "Source", 16, UiKit.TEXT);
        heading.setPadding(0, dp(20), 0, dp(8));
        body.addView(heading);
        // Stays null for a file source, a removed project or a read failure, and then no format
        // options are shown.
        FixtureProject project = null;
        String source = "Choose a Builder project or a library file";
        try (LibraryDb db = new LibraryDb(this)) {
            if (projectKey != null) {
                String json = db.builderProject(projectKey);
                // An empty project JSON from LibraryDb is treated as a project that was removed.
                if (json.isEmpty()) source = "Library no longer exists";
                else {
                    project = new FixtureProject(new JSONObject(json));
                    source = LibraryIdentity.from(project).title();
                }
            } else if (fileId >= 0) {
                LibraryDb.LocalFile file = db.file(fileId);
                source = file == null ? "File no longer exists" : file.displayName;
            }
        } catch (Exception e) {
            // A database or JSON error shows its message in place of the source name.
            source = e.getMessage();
        }
        body.addView(UiKit.text(this, source, 14, UiKit.MUTED));
        Button pick = UiKit.button(this, "Choose source…");
        body.addView(pick);
        // Opened from the Library Works folder, the picker offers library files only.
        pick.setOnClickListener(v -> UsbSourcePicker.show(this, "Select export source",
                getIntent().getBooleanExtra("libraries_only", false), false, (file, key) -> {
            // The picker reports a file with an empty key. Format, folder, modes and notes are
            // reset so that choices made for the previous source don't carry over.
            projectKey = key.isEmpty() ? null : key;
            fileId = file;
            format = PROJECT;
            folder = "";
            modes = null;
            notes = new ArrayList<>();
            renderExport();
            update();
        }));
        if (project != null) projectOptions(project);
        else if (fileId >= 0) {
            // The folder choice is offered only for a library file. Projects pick a format
            // instead.
            Button target = UiKit.button(this, "Folder · "
                    + (folder.isEmpty() ? "Automatic" : folder) + " ▾");
            body.addView(target);
            target.setOnClickListener(v -> {
                // Index 0 is Automatic and index i maps to SECTIONS[i - 1]. With three sections
                // the list has four labels, and tapping the third label (which = 2) picks
                // SECTIONS[1].path.
                String[] labels = new String[UsbImportFiles.SECTIONS.length + 1];
                labels[0] = "Automatic";
                for (int i = 1; i < labels.length; i++) {
                    UsbImportFiles.Section section = UsbImportFiles.SECTIONS[i - 1];
                    labels[i] = section.label + " · " + section.path;
                }
                new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setTitle("USB folder")
                        .setItems(labels, (dialog, which) -> {
                            folder = which == 0 ? "" : UsbImportFiles.SECTIONS[which - 1].path;
                            renderExport();
                            update();
                        }).show();
            });
        }
        prepare = UiKit.button(this, "Export to USB");
        LinearLayout.LayoutParams prepareParams = new LinearLayout.LayoutParams(-1, -2);
        prepareParams.topMargin = dp(12);
        body.addView(prepare, prepareParams);
        prepare.setOnClickListener(v -> prepare());
        if (!notes.isEmpty()) {
            // Notes are separated by a blank line.
            TextView shown = UiKit.text(this, String.join("\n\n", notes), 13, UiKit.MUTED);
            shown.setPadding(0, dp(12), 0, 0);
            body.addView(shown);
        }
    }

    /** Format chips, and for a converted export the modes and the library copies. */
    private void projectOptions(FixtureProject project) {
        // The id and name lists are filled together, so the same index gives a mode's id and its
        // name.
        List<String> modeIds = new ArrayList<>();
        List<String> modeNames = new ArrayList<>();
        boolean gdtf;
        try {
            for (JSONObject mode : FixtureProject.objects(project.modes())) {
                modeIds.add(mode.getString("id"));
                modeNames.add(mode.getString("name"));
            }
            gdtf = GdtfDocument.active(project);
        } catch (Exception e) {
            // If any mode lacks an id or name, only the error message is shown, with no chips or
            // checkboxes.
            body.addView(UiKit.text(this, e.getMessage(), 13, UiKit.MUTED));
            return;
        }
        // Without a choice (or with a mode that is gone) every mode is selected.
        if (modes == null || !modeIds.containsAll(modes)) modes = new HashSet<>(modeIds);
        LinearLayout formats = UiKit.row(this);
        body.addView(formats);
        List<String> keys = new ArrayList<>(Arrays.asList(LibraryUsbPlan.FORMATS));
        // The project's own format goes first. Its chip names the file type that
        // GdtfDocument.active selects.
        keys.add(0, PROJECT);
        for (String key : keys) {
            Button chip = UiKit.button(this, key.equals(PROJECT)
                    ? "Project · " + (gdtf ? "GDTF" : "MA3 XML") : key);
            UiKit.tabState(chip, key.equals(format));
            formats.addView(chip, new LinearLayout.LayoutParams(0, -2, 1));
            // A tapped chip rebuilds the page, which runs projectOptions again with the new format
            // highlighted.
            chip.setOnClickListener(v -> { format = key; renderExport(); update(); });
        }
        // The project format writes the saved file with all its modes, so the mode checkboxes and
        // copies option are hidden. modes keeps its value for a later switch.
        if (format.equals(PROJECT)) {
            body.addView(UiKit.text(this, "The saved project with all its modes.", 13, UiKit.MUTED));
            return;
        }
        for (int i = 0; i < modeIds.size(); i++) {
            String id = modeIds.get(i);
            CheckBox box = new CheckBox(this);
            box.setText(modeNames.get(i));
            box.setTextColor(UiKit.TEXT);
            box.setChecked(modes.contains(id));
            box.setOnCheckedChangeListener((button, checked) -> {
                // Edits the set in place without rebuilding. modes is non-null here because of the
                // reset above.
                if (checked) modes.add(id); else modes.remove(id);
            });
            body.addView(box);
        }
        CheckBox save = new CheckBox(this);
        save.setText("Also save converted copies to Files");
        save.setTextColor(UiKit.TEXT);
        save.setChecked(copies);
        save.setOnCheckedChangeListener((button, checked) -> copies = checked);
        body.addView(save);
    }

    /** Prepares the chosen source as the USB job, then writes it when the drive is ready. */
    private void prepare() {
        // A second tap while a prepare is still queued or running does nothing.
        if (busy) return;
        if (projectKey == null && fileId < 0) {
            message("Choose a source first");
            return;
        }
        busy = true;
        update();
        Context app = getApplicationContext();
        // Fields are copied into locals so that edits on the UI thread can't change a prepare that
        // is already running.
        String key = projectKey, fmt = format, requested = folder;
        long file = fileId;
        // null happens for a file source, where projectOptions never ran, and becomes an empty
        // selection.
        Set<String> selected = modes == null ? new HashSet<>() : new HashSet<>(modes);
        boolean saveCopies = copies;
        worker.execute(() -> {
            try {
                Collection<String> planNotes = new ArrayList<>();
                // Three paths: a library file with the requested folder, the project in its own
                // format, or a converted plan built from the chosen modes.
                if (key == null) {
                    UsbExportJob.prepareFile(app, file, requested);
                } else if (fmt.equals(PROJECT)) {
                    UsbExportJob.prepare(app, key);
                } else {
                    FixtureProject project;
                    try (LibraryDb db = new LibraryDb(app)) {
                        // The project is reloaded from the database on the worker rather than
                        // taken from the page.
                        project = new FixtureProject(new JSONObject(db.builderProject(key)));
                    }
                    LibraryUsbPlan plan = LibraryUsbPlan.build(app, project, fmt, selected);
                    UsbExportJob.preparePlan(app, key, plan);
                    if (saveCopies) LibraryUsbPlan.save(app, key, plan);
                    planNotes = plan.notes;
                }
                Collection<String> shown = planNotes;
                runOnUiThread(() -> {
                    // If the screen is gone, the prepared job stays in UsbExportJob's prefs but
                    // nothing is redrawn or written from here.
                    if (isDestroyed()) return;
                    busy = false;
                    notes = shown;
                    // Files changed: the caller's list reloads.
                    if (saveCopies && !fmt.equals(PROJECT)) setResult(RESULT_OK);
                    renderExport();
                    // The write starts straight away. Without a ready drive it only marks the job
                    // Waiting.
                    write();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy = false;
                    message(e.getMessage());
                    update();
                });
            }
        });
    }

    /** Writes the prepared job; without a ready drive the job waits for one. */
    private void write() {
        SharedPreferences prefs = UsbExportJob.prefs(this);
        // An empty job key means nothing has been prepared.
        String current = prefs.getString("job", "");
        if (current.isEmpty()) return;
        // The Waiting state is what onActivityResult checks to call write() again once a tree is
        // chosen.
        if (!UsbExportJob.ready(this)) {
            UsbExportJob.status(this, current, "Waiting", "Waiting for the USB drive · choose it above");
            update();
            return;
        }
        // Writing is set on the UI thread before queueing, so update() disables prepare and blocks
        // the import at once.
        UsbExportJob.status(this, current, "Writing", "Writing · " + prefs.getString("name", ""));
        update();
        Context app = getApplicationContext();
        // The single-thread worker runs this write only after any prepare queued before it.
        worker.execute(() -> {
            try {
                UsbExportJob.write(app, current);
            } catch (Exception e) {
                // A cancelled or replaced job is no longer current, so its status stays.
                UsbExportJob.status(app, current, "Paused", "Paused · " + e.getMessage());
            }
            // Runs after success or failure, so the status line shows the job's final state.
            runOnUiThread(() -> { if (!isDestroyed()) update(); });
        });
    }

    private void eject() {
        try {
            // When request returns false, the first storage-settings intent that some activity
            // handles is opened. Intents that no activity handles are skipped.
            if (!UsbDriveEject.request(this)) {
                for (Intent settings : UsbDriveEject.storageSettings(this)) {
                    try {
                        startActivity(settings);
                        break;
                    } catch (ActivityNotFoundException ignored) {}
                }
            }
        } catch (IllegalStateException e) {
            // The exception message is shown as a toast.
            message(e.getMessage());
        }
        update();
    }

    /** Shows the drive, eject and job status, and blocks the import while the drive is in use. */
    private void update() {
        SharedPreferences prefs = UsbExportJob.prefs(this);
        String tree = prefs.getString("tree", "");
        StorageVolume volume = UsbDriveEject.volume(this);
        boolean ready = UsbExportJob.ready(this);
        // Cases in order: no tree saved, a tree whose volume is not found, then the volume's name
        // with ready, read-only or its raw storage state.
        drive.setText(tree.isEmpty() ? "No USB drive chosen"
                : volume == null ? "USB drive not connected"
                : volume.getDescription(this) + " · " + (ready ? "ready"
                : prefs.getBoolean("read_only", false) ? "read-only" : volume.getState()));
        String ejectStatus = prefs.getString("eject_status", "");
        eject.setText(ejectStatus);
        eject.setVisibility(ejectStatus.isEmpty() ? View.GONE : View.VISIBLE);
        String state = prefs.getString("state", "");
        boolean writing = state.equals("Writing");
        if (job != null) {
            job.setText(prefs.getString("status", "").isEmpty()
                    ? "No export prepared" : prefs.getString("status", ""));
            // Write is open for Prepared, Waiting and Paused jobs while no prepare is running.
            // Cancel also works during Writing, and prepare is locked while writing.
            boolean open = Arrays.asList("Prepared", "Waiting", "Paused").contains(state);
            write.setEnabled(open && !busy);
            cancel.setEnabled(open || writing);
            prepare.setEnabled(!busy && !writing);
            // Dimmed as UsbImportPanel dims its import button.
            for (Button button : new Button[]{write, cancel, prepare})
                button.setAlpha(button.isEnabled() ? 1f : .4f);
        }
        // Only the first matching reason is shown. The last one applies when
        // UsbImportFiles.copying is set but this panel does not report busy.
        String notice = writing ? "A USB export is writing · import waits until it finishes"
                : UsbDriveEject.requested(this) ? "The USB drive is being ejected"
                : UsbImportFiles.copying && !panel.busy() ? "A USB import is still running" : "";
        panel.block(!notice.isEmpty());
        panel.transferNotice(notice);
        // The panel gets the tree only when one is chosen and the drive is ready. Otherwise it
        // gets null.
        panel.show(tree.isEmpty() || !ready ? null : Uri.parse(tree));
    }
}
