/*
 * Connects the library's stored files to the Android screen. It draws per-owner file rows,
 * launches the system document picker and hands each picked URI to an ImportSession. It also shows
 * option dialogs that can set a chart source, convert to GDTF, open in the builder, download, send
 * over USB, assign, rename or delete a file. Files are opened and shared through a content URI.
 * pendingOwner is set by pickFile and consumed by documentResult, and state() saves it with the
 * import bundle so the constructor can restore both. Background work runs on its own thread with a
 * private LibraryDb and reports back through Host on the UI thread.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Implements AutoCloseable so the owner can release the ImportSession through close(); nothing
 * else here holds resources.
 */
final class FileActions implements AutoCloseable {
    /**
     * Request code the activity must route to documentResult. The other codes used here (48, 49,
     * 52, 53) go to activity.startActivityForResult, and no method in this class reads their
     * results.
     */
    static final int PICK_FILE = 41;
    /**
     * Callbacks into the owning screen: changed after rename, assign or delete; imported after an
     * import finishes; photo for image files; busy and ready around background work; chartSelected
     * once a chart source is set.
     */
    interface Host { void changed(); void imported(String ownerId); void photo(LibraryDb.LocalFile file); void busy(String message); void ready(); void chartSelected(String fixtureId); }

    private final Activity activity; private final LibraryDb db; private final EditorDraftStore drafts; private final Host host;
    /**
     * Holds the owner id while a picker is open and is null otherwise. pickFile refuses to start a
     * second picker while it is non-null.
     */
    private String pendingOwner;
    private final ImportSession imports;

    /**
     * Reads the "pendingOwner" and "import" keys written by state(), so a recreated activity can
     * still finish a picker or import that was in progress. Each finished import reports the
     * file's owner to the host and shows a toast.
     */
    FileActions(Activity activity, LibraryDb db, EditorDraftStore drafts, Bundle state, Host host) {
        this.activity = activity; this.db = db; this.drafts = drafts; this.host = host;
        pendingOwner = state == null ? null : state.getString("pendingOwner");
        imports = new ImportSession(activity, state == null ? null : state.getBundle("import"), file -> { host.imported(file.ownerId); toast(L10n.text(R.string.ui_file_added_f0d20)); });
    }

    /**
     * Keys must match the ones the constructor reads, or restored sessions lose their pending
     * owner or import progress.
     */
    Bundle state() { Bundle b = new Bundle(); b.putString("pendingOwner", pendingOwner); b.putBundle("import", imports.state()); return b; }
    void resumeImport() { imports.resume(); }
    boolean importBusy() { return imports.busy(); }
    @Override public void close() { imports.close(); }
    /**
     * Drops the pending owner without touching the import, so a picker result that never arrives
     * no longer blocks pickFile.
     */
    void reset() { pendingOwner = null; }

    /**
     * Each id-based entry point reloads the record through withFile, so acting on a file deleted
     * since the list was drawn shows a toast instead of using a stale record.
     */
    void open(long id) { withFile(id, this::openFile); }
    void options(long id) { withFile(id, this::showFileActions); }
    void remove(long id) { withFile(id, this::confirmDeleteFile); }
    void rename(long id) { withFile(id, this::renameFile); }
    void share(long id) { withFile(id, this::shareFile); }

    private void withFile(long id, Consumer<LibraryDb.LocalFile> action) {
        LibraryDb.LocalFile file = db.file(id);
        if (file == null) { toast("File no longer exists"); return; }
        action.accept(file);
    }

    /**
     * Does nothing while an import is busy or a picker is outstanding. A null owner is stored as
     * the "__library__" marker, so documentResult can tell "no pick pending" (null) apart from
     * "pick for the general library".
     */
    void pickFile(String ownerId) {
        if (imports.busy() || pendingOwner != null) return;
        pendingOwner = ownerId == null ? "__library__" : ownerId;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        activity.startActivityForResult(intent, PICK_FILE);
    }

    /**
     * pendingOwner is cleared before any check, so a cancelled pick, a missing URI or a non-OK
     * result still re-enables pickFile. Only a RESULT_OK with a data URI and a pending owner
     * starts an import.
     */
    void documentResult(int resultCode, Intent data) {
        String owner = pendingOwner; pendingOwner = null;
        if (owner == null || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        imports.start(owner, data.getData(), false, true, "");
    }

    /**
     * Hides the keyboard first so it does not cover the dialog. "From device" goes through
     * pickFile, which still applies the busy and pending guards. USB starts a receive transfer
     * with request code 52.
     */
    void addFilesMenu() {
        hideKeyboard(); LinearLayout body = column(); Dialog dialog = darkDialog("Add files", body);
        Button device = smallButton("From device"); Button usb = smallButton(ModuleNames.title(activity, "usb") + "…");
        body.addView(device, layoutParams(-1, 48)); space(body, 8); body.addView(usb, layoutParams(-1, 48));
        device.setOnClickListener(v -> { dialog.dismiss(); pickFile("__library__"); });
        usb.setOnClickListener(v -> { dialog.dismiss(); startActivityForResult(UsbTransferActivity.receive(activity, null), 52); });
    }

    /**
     * Moves every existing child of the row into a new column, then turns the row horizontal. The
     * text block becomes one weighted, tappable 48dp-high area that opens the file, followed by
     * fixed 48dp share and options buttons. Children must already be in the row when this runs.
     */
    private void addFileActions(LinearLayout row, LibraryDb.LocalFile file) {
        LinearLayout content = column(); while (row.getChildCount() > 0) { View child = row.getChildAt(0); row.removeViewAt(0); content.addView(child); }
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams info = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        info.rightMargin = dpToPx(8); row.addView(content, info); content.setMinimumHeight(dpToPx(48)); content.setContentDescription("Open "+file.displayName);
        content.setOnClickListener(v -> open(file.id));
        Button shareButton = shareIcon(L10n.text(R.string.ui_share_99ce2)); row.addView(shareButton, layoutParams(48,48)); shareButton.setOnClickListener(v -> share(file.id));
        Button more = iconButton(R.drawable.ic_more,L10n.text(R.string.ui_file_options_1117c)); LinearLayout.LayoutParams action=layoutParams(48,48); action.leftMargin=dpToPx(4); row.addView(more, action); more.setOnClickListener(v -> options(file.id));
    }

    /**
     * Appends one row per file to renderTarget and returns a separate actions row holding the add
     * button, which the caller must place itself. With no files, the empty-state message is
     * appended instead and the add row is still returned.
     */
    View renderFiles(String ownerId, LinearLayout renderTarget) {
        LinearLayout actions = row(); Button add = smallButton("＋"); add.setTextSize(22); add.setContentDescription(L10n.text(R.string.ui_add_file_e2df3));
        actions.addView(add, layoutParams(48, 48)); add.setOnClickListener(v -> pickFile(ownerId));
        List<LibraryDb.LocalFile> files = db.files(ownerId);
        if (files.isEmpty()) { renderTarget.addView(empty(L10n.text(R.string.ui_no_files_yet_tap_to_add_a_file_ffd7f)), layoutParams(-1, -2)); return actions; }
        // Each file starts as a vertical panel with its name and an "extension · size" line.
        // addFileActions then re-lays it out horizontally with the buttons.
        for (LibraryDb.LocalFile file : files) { LinearLayout row = column(); row.setBackground(round(UiKit.PANEL, UiKit.LINE, 12)); pad(row, 12, 8); renderTarget.addView(row, layoutParams(-1, -2));
            TextView name = text(file.displayName, 14, AppPalette.mix(UiKit.TEXT, UiKit.MUTED, .3f)); name.setTypeface(null, Typeface.BOLD); row.addView(name);
            row.addView(text(FileLabels.extension(file.storedName) + "  ·  " + FileLabels.size(activity, file.bytes), 11, UiKit.MUTED)); addFileActions(row, file); space(renderTarget, 8); }
        return actions;
    }

    /**
     * Builder-related buttons appear only when BuilderProjects.canOpen and FileKinds.builderFile
     * both accept the file. Within that branch, "Use for DMX Chart" also needs a fixture that
     * exists under the file's ownerId. Download, USB and the four generic actions are always
     * shown.
     */
    private void showFileActions(LibraryDb.LocalFile file) {
        LinearLayout body = column(); body.addView(text(file.displayName, 13, UiKit.MUTED)); space(body, 12); Dialog dialog=darkDialog(L10n.text(R.string.ui_file_options_1117c),body);
        if (BuilderProjects.canOpen(file) && FileKinds.builderFile(file)) {
            if (db.fixtureExists(file.ownerId)) {
                Button chart = smallButton("Use for DMX Chart"); body.addView(chart, layoutParams(-1, 48)); space(body, 8); chart.setOnClickListener(v -> { dialog.dismiss(); useFileForChart(file); });
            }
            // For GDTF files the convert button is still added and wired, but set to GONE, so it
            // takes no space.
            Button convert = smallButton("Convert to GDTF…"); if (GdtfImport.isGdtf(file)) convert.setVisibility(View.GONE);
            body.addView(convert, layoutParams(-1, 48)); space(body, 8); convert.setOnClickListener(v -> { dialog.dismiss(); startActivityForResult(new Intent(activity, GdtfConversionActivity.class).putExtra("file_id", file.id), 49); });
            Button open = smallButton(getString(R.string.project_open_builder)); body.addView(open, layoutParams(-1,48)); space(body,8); open.setOnClickListener(v -> { dialog.dismiss(); openFileInBuilder(file); });
        }
        Button download = smallButton("Download");
        // Reads the stored copy from the "library" folder under the app's files directory, using
        // storedName on disk and displayName and mime for the saved copy.
        body.addView(download, layoutParams(-1, 48)); space(body, 8); download.setOnClickListener(v -> { dialog.dismiss(); FileDownloads.save(activity, new File(new File(getFilesDir(), "library"), file.storedName), file.displayName, file.mime); });
        Button usb = smallButton(ModuleNames.title(activity, "usb") + "…"); body.addView(usb, layoutParams(-1, 48)); space(body, 8); usb.setOnClickListener(v -> { dialog.dismiss(); startActivityForResult(UsbTransferActivity.open(activity).putExtra("file_id", file.id).putExtra("fixture_id", file.ownerId), 52); });
        // The index of each label is the choice handled below: 0 assign, 1 rename, 2 delete. Index
        // 3 (Close) matches no branch and only dismisses.
        String[] actions = {L10n.text(R.string.ui_assign_to_fixture_5a3b1), L10n.text(R.string.ui_rename_715e8), L10n.text(R.string.ui_delete_86ea3), L10n.text(R.string.ui_close_4ae50)};
        for (int i = 0; i < actions.length; i++) {
            Button b = smallButton(actions[i]); body.addView(b, layoutParams(-1, 48)); space(body, 8); int choice=i;
            b.setOnClickListener(v -> { dialog.dismiss(); if (choice==0) showFileAssignment(file); else if (choice==1) renameFile(file); else if (choice==2) confirmDeleteFile(file); });
        }
    }

    /**
     * GDTF files must pass GdtfImport.confirm before the chart source is changed; other files go
     * straight through.
     */
    private void useFileForChart(LibraryDb.LocalFile file) {
        if (GdtfImport.isGdtf(file)) { GdtfImport.confirm(activity, ()->useFileForChartConfirmed(file)); return; }
        useFileForChartConfirmed(file);
    }

    /**
     * The worker opens its own LibraryDb on the application context and closes it with
     * try-with-resources. Results come back through runOnUiThread, which skips the whole callback,
     * including host.ready(), if the activity is destroyed or finishing. On failure the exception
     * message is toasted.
     */
    private void useFileForChartConfirmed(LibraryDb.LocalFile file) {
        host.busy("Selecting chart source…"); Context app=getApplicationContext();
        new Thread(()->{try(LibraryDb local=new LibraryDb(app)){ChartSources.selectFile(app,local,file.ownerId,file);runOnUiThread(()->{host.ready();if(!isDestroyed()&&!isFinishing())host.chartSelected(file.ownerId);});}catch(Exception e){runOnUiThread(()->{host.ready();if(!isDestroyed())toast(e.getMessage());});}},"file-chart-source").start();
    }

    /**
     * The same confirm gate as useFileForChart, ahead of loading into the builder.
     */
    private void openFileInBuilder(LibraryDb.LocalFile file) {
        if (GdtfImport.isGdtf(file)) { GdtfImport.confirm(activity,()->openLibraryFileConfirmed(file)); return; }
        openLibraryFileConfirmed(file);
    }

    /**
     * BuilderProjects.openFile runs off the UI thread and returns the fixture id that is passed to
     * FixtureBuilderActivity under request code 48. Errors are shown with the localized
     * import-error prefix.
     */
    private void openLibraryFileConfirmed(LibraryDb.LocalFile file) {
        host.busy(getString(R.string.project_loading)); Context app = getApplicationContext();
        new Thread(() -> { try(LibraryDb local=new LibraryDb(app)){String id=BuilderProjects.openFile(app,local,file); runOnUiThread(()->{host.ready();if(!isFinishing()&&!isDestroyed())startActivityForResult(new Intent(activity,FixtureBuilderActivity.class).putExtra("fixture_id",id),48);});}catch(Exception e){runOnUiThread(()->{host.ready(); toast(getString(R.string.builder_import_error)+e.getMessage());});}},"builder-open-file").start();
    }

    /**
     * Draft key "rename:<id>" makes the field start from a saved draft name, falling back to
     * displayName. Save trims the text and rejects an empty result. It then checks that the file
     * still exists before renaming, and only after a successful rename clears the draft and
     * notifies the host.
     */
    private void renameFile(LibraryDb.LocalFile file) {
        String recovery="rename:"+file.id; LinearLayout body=column(); EditText name=labeledField(body,L10n.text(R.string.ui_file_name_8a2b1),drafts.read(recovery).optString("name",file.displayName)); watchRename(name,recovery,file);
        addNameSuggestions(body,file,name); body.addView(text(L10n.text(R.string.ui_only_the_library_name_changes_file_contents_and_88408),12,UiKit.MUTED)); space(body,12); Button save=smallButton(L10n.text(R.string.ui_save_name_248a6)); body.addView(save,layoutParams(-1,48)); space(body,8); Button cancel=smallButton(L10n.text(R.string.ui_cancel_0ec75)); body.addView(cancel,layoutParams(-1,48));
        Dialog dialog=darkDialog(L10n.text(R.string.ui_rename_file_0edd8),body); RenameInput.keyboard(dialog);RenameInput.select(name,true); EditorDraftDialogs.protect(activity,dialog,drafts,recovery);
        cancel.setOnClickListener(v->EditorDraftDialogs.close(activity,dialog,drafts,recovery));
        save.setOnClickListener(v-> { String clean=name.getText().toString().trim(); if(clean.isEmpty()){name.setError(L10n.text(R.string.ui_enter_a_name_629b7));return;} if(db.file(file.id)==null){toast("File no longer exists");dialog.dismiss();return;} db.renameFile(file.id,clean); drafts.clear(recovery); dialog.dismiss(); host.changed(); }); }

    /**
     * Adds suggestions only when the file's ownerId matches a fixture. The prefix field starts
     * from the fixture name's abbreviation.
     */
    private void addNameSuggestions(LinearLayout body, LibraryDb.LocalFile file, EditText name) {
        LibraryDb.Fixture found=null; for(LibraryDb.Fixture item:db.fixtures())if(item.id.equals(file.ownerId)){found=item;break;} if(found==null)return; LibraryDb.Fixture fixture=found; EditText prefix=UiKit.input(activity,"Fixture prefix",FileNaming.abbreviation(fixture.name));
        prefix.setContentDescription("Filename prefix"); LinearLayout prefixRow=row(); prefixRow.addView(text("Prefix",12,UiKit.MUTED),layoutParams(52,-2)); prefixRow.addView(prefix,new LinearLayout.LayoutParams(0,dpToPx(48),1));body.addView(prefixRow,layoutParams(-1,-2));space(body,8); HorizontalScrollView scroll=new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false); LinearLayout chips=row(); scroll.addView(chips);body.addView(scroll,layoutParams(-1,48));
        // Lower-cased display names of every other file, excluding this one, go into the taken
        // set. FileNaming.suggested can then avoid collisions without counting the current name as
        // taken.
        Set<String> taken=new HashSet<>(); for(LibraryDb.LocalFile other:db.allFiles())if(other.id!=file.id)taken.add(other.displayName.toLowerCase(Locale.ROOT)); String ext=FileKinds.ext(file.storedName);
        // Chips are chosen in this order: a "gdtf" extension gives four GDTF tags, an "xml"
        // extension gives six tags, an "images" type gives eight image tags, and anything else
        // gives seven document tags.
        String[] reasons=ext.equals("gdtf")?new String[]{"gdtf_lib","gdtf_original","gdtf_edited","gdtf_tested"}:ext.equals("xml")?new String[]{"ma3_lib","ma2_lib","dmx_chart","ma3_original","ma3_edited","ma3_tested"}:FileKinds.type(file).equals("images")?new String[]{"img","front","rear","side","connectors","display","gobos","dmx_chart"}:new String[]{"manual","quick_start","dmx_chart","specs","service_manual","firmware_notes","dimensions"};
        // A chip uses the compacted typed prefix, or the compacted fixture name if that is empty.
        // It then replaces the field text with the suggestion and reselects it, which also fires
        // the draft watcher.
        for(String reason:reasons){Button chip=smallButton(reason);LinearLayout.LayoutParams params=layoutParams(-2,44);params.rightMargin=dpToPx(8);chips.addView(chip,params);chip.setOnClickListener(v->{String typed=FileNaming.compact(prefix.getText().toString());String prefixValue=typed.isEmpty()?FileNaming.compact(fixture.name):typed;String suggestion=FileNaming.suggested(prefixValue,reason,ext,taken,file.displayName);name.setText(suggestion);RenameInput.select(name,true);});}space(body,12);}

    /**
     * Original GDTF files still retained by a builder project or checkpoint cannot be deleted. If
     * the retention check throws, its message is shown and deletion is abandoned. On confirm, the
     * database record is removed before the stored file, and the result of File.delete is not
     * checked.
     */
    private void confirmDeleteFile(LibraryDb.LocalFile file) { if(GdtfDocument.original(file)){try{if(GdtfDocument.retained(db,file.storedName)){toast("This original is retained by a Builder project or checkpoint. Delete those first.");return;}}catch(Exception e){toast(e.getMessage());return;}} new ThemeAlertBuilder(activity,R.style.LibraryDialogTheme).setTitle(L10n.text(R.string.ui_delete_file_5ccd4))
        .setMessage(L10n.text(R.string.ui_the_file_0e0eb)+file.displayName+L10n.text(R.string.ui_will_be_deleted_from_the_library_and_app_storage_dc49f))
        .setNegativeButton(L10n.text(R.string.ui_cancel_0ec75),null).setPositiveButton(L10n.text(R.string.ui_delete_86ea3),(d,w)->{db.deleteFileRecord(file.storedName); new File(new File(getFilesDir(),"library"),file.storedName).delete(); host.changed(); toast(L10n.text(R.string.ui_file_deleted_76b4b));}).show(); }

    /**
     * Builds its own Dialog instead of darkDialog so the window can be given a transparent
     * background, a width cap and resize-on-keyboard behaviour after show().
     */
    private void showFileAssignment(LibraryDb.LocalFile file) {
        LinearLayout body = column(); body.setPadding(dpToPx(16),dpToPx(16),dpToPx(16),dpToPx(16)); body.setBackground(round(UiKit.PANEL,UiKit.PANEL,20));
        TextView title = text(L10n.text(R.string.ui_file_assignment_ee970),20,UiKit.TEXT); title.setTypeface(null,Typeface.BOLD); body.addView(title); space(body,8);
        body.addView(text(file.displayName,13,UiKit.MUTED)); space(body,12);
        TextView hint=text(L10n.text(R.string.ui_choose_a_fixture_or_select_unassigned_to_remove_8b4e7),12,UiKit.MUTED); hint.setLineSpacing(dpToPx(2),1); body.addView(hint); space(body,8);
        EditText search = UiKit.input(activity,L10n.text(R.string.ui_search_manufacturer_or_model_2fcc5),""); body.addView(search,layoutParams(-1,48)); space(body,8);
        // The list height is a third of the screen height in dp, clamped to the range 160 to 300.
        // For example, 2400px at density 3 is 800dp, a third is 266, so the list is 266dp.
        ScrollView scroll = new ScrollView(activity); int boundedHeight=Math.max(160,Math.min(300,(int)(getResources().getDisplayMetrics().heightPixels/getResources().getDisplayMetrics().density/3f))); body.addView(scroll,layoutParams(-1,boundedHeight)); LinearLayout list=column(); scroll.addView(list);
        Dialog dialog=new Dialog(activity,R.style.LibraryDialogTheme); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(body); space(body,12); Button close=smallButton(L10n.text(R.string.ui_close_4ae50)); body.addView(close,layoutParams(-1,48)); close.setOnClickListener(v->dialog.dismiss());
        // fill rebuilds the whole list on every call. The Unassigned row is ticked when ownerLabel
        // is empty, and choosing it stores an empty fixture id.
        List<LibraryDb.Fixture> fixtures=db.fixtures(); Runnable fill=()->{list.removeAllViews(); TextView none=text((file.ownerLabel.isEmpty()?"✓   ":"○   ")+L10n.text(R.string.ui_unassigned_564fb),14,UiKit.TEXT); none.setBackground(round(UiKit.PANEL2,UiKit.PANEL2,12)); pad(none,12,12); none.setGravity(Gravity.CENTER_VERTICAL); list.addView(none,layoutParams(-1,48)); none.setOnClickListener(v->{db.setFileFixture(file.id,""); dialog.dismiss(); host.changed(); toast(L10n.text(R.string.ui_file_unassigned_b7792));});
            // Filtering applies only when the normalized query is non-empty, yet containsTerms
            // receives the raw text. The text searched is maker, name and tags. A row is ticked
            // when the fixture id equals the file's ownerId, and shown counts the rows added.
            String query=searchKey(search.getText().toString()); int shown=0; for(LibraryDb.Fixture fixture:fixtures){if(!query.isEmpty()&&!CatalogSearch.containsTerms(search.getText().toString(),fixture.maker+" "+fixture.name+" "+fixture.tags))continue;TextView row=text((fixture.id.equals(file.ownerId)?"✓   ":"○   ")+fixture.maker+(fixture.maker.trim().isEmpty()?"":"  ")+fixture.name,14,UiKit.TEXT);row.setBackground(round(UiKit.PANEL,UiKit.PANEL,12));pad(row,12,12);row.setGravity(Gravity.CENTER_VERTICAL);row.setMinimumHeight(dpToPx(48));LinearLayout.LayoutParams params=layoutParams(-1,-2);params.topMargin=dpToPx(8);list.addView(row,params);row.setOnClickListener(v->{db.setFileFixture(file.id,fixture.id);dialog.dismiss();host.changed();toast(L10n.text(R.string.ui_file_assigned_to_92dfd)+fixture.name);});shown++;}
            // The search watcher calls fill on every change, and fill runs once before show(). The
            // window is sized after show(), at the smaller of the screen width minus 32dp and
            // 520dp.
            if(shown==0){TextView empty=text(L10n.text(R.string.ui_no_fixtures_found_92cbf),12,UiKit.MUTED);empty.setPadding(dpToPx(10),dpToPx(12),dpToPx(10),dpToPx(12));list.addView(empty);}}; search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ fill.run(); } public void afterTextChanged(Editable s){}}); fill.run(); dialog.show(); Window window=dialog.getWindow(); if(window!=null){window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels-dpToPx(32),dpToPx(520)),ViewGroup.LayoutParams.WRAP_CONTENT); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);} }

    private Uri fileUri(LibraryDb.LocalFile file) { return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.welritia.app.files").appendPath("files").appendPath(file.storedName).build(); }
    private void openFile(LibraryDb.LocalFile file) { if(FileKinds.ext(file.storedName).equals("lapatch")){startActivity(CalculatorsActivity.intent(activity,"patch").putExtra("patch_file",file.storedName));return;} if(FileKinds.ext(file.storedName).equals("colorpack")){startActivityForResult(new Intent(activity,PaletteLabActivity.class).putExtra("import_uri", fileUri(file).toString()),53);return;} if(file.mime!=null&&file.mime.startsWith("image/")){host.photo(file);return;} try{Intent intent=new Intent(Intent.ACTION_VIEW);intent.setDataAndType(fileUri(file),file.mime==null?"*/*":file.mime);intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);startActivity(Intent.createChooser(intent,L10n.text(R.string.ui_open_file_cac12)));}catch(ActivityNotFoundException e){toast(L10n.text(R.string.ui_no_app_is_available_to_open_this_file_type_1dc4e));}}
    /**
     * Falls back to application/octet-stream when the MIME type is null. The read grant lets the
     * receiving app open the content URI.
     */
    private void shareFile(LibraryDb.LocalFile file) { Intent intent=new Intent(Intent.ACTION_SEND);intent.setType(file.mime==null?"application/octet-stream":file.mime);intent.putExtra(Intent.EXTRA_STREAM,fileUri(file));intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);startActivity(Intent.createChooser(intent,L10n.text(R.string.ui_share_file_0eaab))); }
    /**
     * Writes the draft on every text change under the "rename" kind with the file's owner and id.
     * A failed write only shows a toast.
     */
    private void watchRename(EditText input,String key,LibraryDb.LocalFile file){input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){try{JSONObject state=new JSONObject();state.put("name",s.toString());drafts.write(key,"rename",file.ownerId,file.id,state);}catch(Exception e){toast(L10n.text(R.string.ui_could_not_save_draft_08b35)+e.getMessage());}}public void afterTextChanged(Editable s){}});}

    /**
     * Prefers the provider's DISPLAY_NAME column, then the URI's last path segment, then a
     * localized generic name. Query exceptions are swallowed so the fallbacks still apply.
     */
    private String queryName(Uri uri){try(Cursor cursor=activity.getContentResolver().query(uri,null,null,null,null)){if(cursor!=null&&cursor.moveToFirst()){int index=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);if(index>=0)return cursor.getString(index);}}catch(Exception ignored){}String path=uri.getLastPathSegment();return path==null?L10n.text(R.string.ui_file_94b8d):path;}
    /**
     * Keeps only letters and digits after the last dot, lower-cased. "Photo.J-PG" gives "jpg", and
     * a name with no dot gives "".
     */
    private String extension(String name){int index=name.lastIndexOf('.');return index<0?"":name.substring(index+1).replaceAll("[^A-Za-z0-9]","").toLowerCase(Locale.ROOT);}
    /**
     * A centred, padded panel used as the empty-state row in renderFiles.
     */
    private TextView empty(String message){TextView view=text(message,13,UiKit.MUTED);view.setGravity(Gravity.CENTER);view.setLineSpacing(dpToPx(4),1);view.setBackground(round(UiKit.PANEL,UiKit.LINE,12));pad(view,18,24);return view;}
    // Spacers are 1dp wide; they are excluded from the large-font height relaxation.
    private LinearLayout column(){return UiKit.column(activity);} private LinearLayout row(){return UiKit.row(activity);} private int dpToPx(float dp){return UiKit.dp(activity,dp);}private TextView text(String value,int sizeSp,int color){return UiKit.text(activity,value,sizeSp,color);}private LinearLayout.LayoutParams layoutParams(int width,int height){if(width!=1&&height>=44&&height<=52&&activity.getResources().getConfiguration().fontScale>1.3f)height=ViewGroup.LayoutParams.WRAP_CONTENT;return new LinearLayout.LayoutParams(width>=0?dpToPx(width):width,height>=0?dpToPx(height):height);} 
    /**
     * pad uses the same dp value on both sides of each axis. space adds a blank 1dp-wide view of
     * the given height as vertical spacing.
     */
    private void pad(View view,int horizontal,int vertical){view.setPadding(dpToPx(horizontal),dpToPx(vertical),dpToPx(horizontal),dpToPx(vertical));} private void space(LinearLayout parent,int heightDp){parent.addView(new View(activity),layoutParams(1,heightDp));}
    /**
     * smallButton turns the "＋" label into the plus icon with a localized label, so the add button
     * in renderFiles is an icon button.
     */
    private Button iconButton(int icon,String label){return UiKit.icon(activity,icon,label);} private Button shareIcon(String label){return iconButton(R.drawable.ic_share,label);} private Button smallButton(String label){if(label.equals("＋"))return iconButton(R.drawable.ic_plus,L10n.text(R.string.ui_add_559a8));return UiKit.button(activity,label);} private EditText labeledField(LinearLayout parent,String label,String value){return UiKit.labeled(activity,parent,label,value);} private Dialog darkDialog(String title,LinearLayout body){return UiKit.dialog(activity,title,body);} private GradientDrawable round(int fill,int stroke,int radius){return UiKit.surface(activity,fill,stroke,radius);} 
    /**
     * This runOnUiThread runs the action on the activity's UI thread only if the activity is
     * neither destroyed nor finishing when the action executes, otherwise it drops it.
     */
    private String searchKey(String value){return CatalogSearch.normalize(value);} private void toast(String message){Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();} private void runOnUiThread(Runnable action){activity.runOnUiThread(()->{if(!activity.isDestroyed()&&!activity.isFinishing())action.run();});} private void hideKeyboard(){View focus=activity.getCurrentFocus();if(focus!=null)((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(),0);} private Context getApplicationContext(){return activity.getApplicationContext();} private File getFilesDir(){return activity.getFilesDir();} private Resources getResources(){return activity.getResources();} private String getString(int id){return activity.getString(id);} private void startActivity(Intent intent){activity.startActivity(intent);} private void startActivityForResult(Intent intent,int request){activity.startActivityForResult(intent,request);} private boolean isDestroyed(){return activity.isDestroyed();} private boolean isFinishing(){return activity.isFinishing();}
}
