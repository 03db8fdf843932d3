package com.welritia.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The file browser: every library file, grouped by type in FileKinds.ORDER, with search and a
 * type filter. The libraries view (explore) shows only fixture libraries and no filter; back
 * leaves it for the whole browser.
 */
final class FileBrowserScreen extends LinearLayout {
    private final FileBrowserData data;
    private final ImagePreviews.Cache images = new ImagePreviews.Cache();
    private final SearchSurface surface;
    private final Actions actions;
    private String query;
    private boolean explore;
    private String type;
    private Parcelable restorePosition;
    private boolean queryChanged;
    private boolean disposed;

    FileBrowserScreen(Activity activity, Bundle saved, Actions actions) {
        super(activity);
        setOrientation(VERTICAL);
        setTag("file_browser");
        this.actions = actions;
        // Saved state comes from state() or initial(). A missing query becomes "" and a missing
        // type "all", so find() never sees null.
        query = saved != null ? saved.getString("query", "") : "";
        explore = saved != null && saved.getBoolean("explore");
        type = saved != null ? saved.getString("type", "all") : "all";
        restorePosition = saved == null ? null : saved.getParcelable("position");
        // The files are read once. Later searches and filters only narrow this snapshot.
        data = FileBrowserData.read(activity);
        surface = new SearchSurface(activity, "Search files", query, "file_search",
                R.drawable.ic_plus, L10n.text(R.string.ui_add_file_e2df3), actions::back,
                actions::add, value -> {
                    query = value;
                    queryChanged = true;
                    // A new query makes any saved position meaningless, and the list goes back to
                    // the top.
                    restorePosition = null;
                    render();
                    results().setSelection(0);
                });
        addView(surface, new LayoutParams(-1, -1));
        render();
    }

    // The query callback reaches the list through this method: the final field can't be named
    // inside its own initializer.
    private SearchResultsList results() {
        return surface.results;
    }

    Bundle state() {
        Bundle result = new Bundle();
        result.putString("query", query);
        result.putBoolean("explore", explore);
        result.putString("type", type);
        // As in the fixture catalog, a position still waiting to be restored is passed on.
        Parcelable position = queryChanged || restorePosition == null
                ? surface.results.onSaveInstanceState() : restorePosition;
        result.putParcelable("position", position);
        return result;
    }

    static Bundle initial(String query, boolean explore, String type, Parcelable position) {
        Bundle result = new Bundle();
        result.putString("query", query == null ? "" : query);
        result.putBoolean("explore", explore);
        // The libraries view always shows libraries, whatever type was asked for.
        result.putString("type", explore ? "libraries" : type == null ? "all" : type);
        result.putParcelable("position", position);
        return result;
    }

    /** Leaves the libraries view for all files. False when the libraries view is not open. */
    boolean closeExplore() {
        if (!explore) return false;
        explore = false;
        type = "all";
        queryChanged = true;
        restorePosition = null;
        render();
        surface.results.setSelection(0);
        return true;
    }

    private void render() {
        filters();
        List<FileBrowserData.Group> found = data.find(query, type);
        if (found.isEmpty()) {
            // An empty library is told apart from a search or filter that matches nothing.
            surface.results.message(L10n.text(data.files.isEmpty()
                    ? R.string.ui_no_files_yet_add_one_from_a_fixture_card_44b10
                    : R.string.ui_no_files_match_this_search_and_type_9bee4));
            return;
        }
        List<SearchResultsList.Item> items = new ArrayList<>();
        for (FileBrowserData.Group group : found) {
            items.add(SearchResultsList.text(getContext(), UiId.label(FileKinds.type(group.files.get(0)))
                    + "  ·  " + group.files.size(), true));
            for (LibraryDb.LocalFile file : group.files) {
                // As in the catalog, a recycled row is rebound to this file.
                items.add(new SearchResultsList.Item(SearchResultsList.FILE, 8, view -> {
                    FileRow row = view == null ? new FileRow(getContext()) : (FileRow) view;
                    row.bind(file, FileKinds.group(file).equals("Images")
                            ? images.thumbnail(new File(new File(getContext().getFilesDir(), "library"),
                            file.storedName)) : null);
                    return row;
                }));
            }
        }
        surface.results.rows(items);
    }

    /**
     * The type chips list "All" and each type the library holds. The libraries view shows its
     * title instead.
     */
    private void filters() {
        surface.filters.removeAllViews();
        if (explore) {
            TextView title = UiKit.text(getContext(), L10n.text(R.string.ui_fixture_libraries_17608), 16,
                    UiKit.TEXT);
            title.setTag("file_libraries_title");
            surface.filters.addView(title);
            return;
        }
        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = UiKit.row(getContext());
        scroll.addView(chips);
        List<String> types = new ArrayList<>();
        types.add("all");
        for (FileBrowserData.Group group : data.find("", "all")) types.add(FileKinds.type(group.files.get(0)));
        for (String option : types) {
            Button chip = UiKit.modeChip(getContext(), UiId.label(option), option.equals(type));
            chip.setTag("file_type:" + option);
            chips.addView(chip, UiKit.modeChipSize(getContext(), chip));
            chip.setOnClickListener(v -> {
                type = option;
                queryChanged = true;
                restorePosition = null;
                render();
                surface.results.setSelection(0);
            });
        }
        surface.filters.addView(scroll, new LayoutParams(-1, -2));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        disposed = false;
        surface.keyboard();
        Parcelable position = restorePosition;
        // The restore waits for the rows to be laid out, and is dropped if the view was detached
        // or the results changed meanwhile.
        if (position != null) surface.results.post(() -> {
            if (disposed || queryChanged) return;
            surface.results.onRestoreInstanceState(position);
            restorePosition = null;
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        disposed = true;
        images.clear();
        super.onDetachedFromWindow();
    }

    /** One file: preview, name, type, size and owner, then share and options. */
    private final class FileRow extends LinearLayout {
        final ImageView preview;
        final TextView name, detail;
        final Button share, more;

        FileRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackground(UiKit.feedback(context, UiKit.PANEL));
            setPadding(dp(10), dp(8), dp(8), dp(8));
            setMinimumHeight(dp(64));
            preview = new ImageView(context);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(preview, new LayoutParams(dp(44), dp(44)));
            LinearLayout names = UiKit.column(context);
            LayoutParams namesParams = new LayoutParams(0, -2, 1);
            namesParams.leftMargin = dp(12);
            namesParams.rightMargin = dp(8);
            addView(names, namesParams);
            name = UiKit.text(context, "", 14, AppPalette.mix(UiKit.TEXT, UiKit.MUTED, .3f));
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            names.addView(name);
            detail = UiKit.text(context, "", 11, UiKit.MUTED);
            detail.setSingleLine(true);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            detail.setPadding(0, dp(4), 0, 0);
            names.addView(detail);
            share = UiKit.icon(context, R.drawable.ic_share, L10n.text(R.string.ui_share_99ce2));
            addView(share, new LayoutParams(dp(48), dp(48)));
            more = UiKit.icon(context, R.drawable.ic_more, L10n.text(R.string.ui_file_options_1117c));
            LayoutParams moreParams = new LayoutParams(dp(48), dp(48));
            moreParams.leftMargin = dp(4);
            addView(more, moreParams);
        }

        void bind(LibraryDb.LocalFile file, Bitmap thumbnail) {
            setTag("file_result:" + file.id);
            name.setText(file.displayName);
            String owner = file.ownerLabel.isEmpty() ? L10n.text(R.string.ui_unassigned_41362)
                    : file.ownerLabel;
            detail.setText(FileLabels.extension(file.storedName) + "  ·  "
                    + FileLabels.size(getContext(), file.bytes) + "  ·  " + owner);
            setContentDescription(file.displayName + ", " + owner);
            // A row can be bound again, so the placeholder tint is reset before a thumbnail.
            preview.clearColorFilter();
            preview.setAlpha(1f);
            preview.setPadding(0, 0, 0, 0);
            if (thumbnail != null) preview.setImageBitmap(thumbnail);
            else {
                preview.setImageResource(R.drawable.ic_folder);
                preview.setColorFilter(UiKit.MUTED);
                preview.setAlpha(.35f);
                int pad = dp(10);
                preview.setPadding(pad, pad, pad, pad);
            }
            setOnClickListener(v -> {
                InputMethodManager input = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(surface.input.getWindowToken(), 0);
                actions.open(file.id);
            });
            share.setOnClickListener(v -> actions.share(file.id));
            more.setOnClickListener(v -> actions.options(file.id));
        }
    }

    private int dp(int value) {
        return UiKit.dp(getContext(), value);
    }

    interface Actions {
        void back();

        void add();

        void open(long id);

        void share(long id);

        void options(long id);
    }
}
