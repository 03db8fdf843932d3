/*
 * Shows one fixture's photos in a horizontal scroller, with an edit mode that adds remove buttons,
 * long-press drag to reorder and an add button, and reports every user choice through Actions
 * instead of changing the photos itself. The scroll offset and editing flag round-trip through a
 * Bundle, read in the constructor and written by state(). Each rebuild discards the old scroller
 * and builds a new one, and a one-shot layout listener restores the offset once the new content
 * has a width. positionPending keeps state() from saving a scroll offset that was read before that
 * restore ran.
 */
package com.welritia.app;

import android.content.ClipData;
import android.content.Context;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class FixtureGalleryView extends FrameLayout {
    /**
     * Local state for a drag; drop targets compare its fixture with their own and ignore drags
     * from another fixture's gallery.
     */
    static final class Drag {
        final String fixture; final String stored;
        Drag(String fixture, String stored) { this.fixture=fixture; this.stored=stored; }
    }

    interface Actions {
        void open(long id);
        void add(String fixture);
        void move(String fixture, String from, String to);
        void remove(long id);
    }

    private final String fixture;
    private final List<LibraryDb.LocalFile> files;
    private final Actions actions;
    private HorizontalScrollView scroll;
    /**
     * position is the last known scroll offset in pixels and is what each rebuild restores.
     */
    private int position; private boolean editing;
    /**
     * True from each rebuild until the layout listener or revealEnd has applied a scroll; while
     * true, state() keeps position rather than trusting the scroller's live offset.
     */
    private boolean positionPending = true;

    FixtureGalleryView(Context context, String fixture,
            List<LibraryDb.LocalFile> files, Bundle state, Actions actions) {
        super(context);
        // The list is copied, so later changes to the caller's list do not change this gallery.
        this.fixture = fixture; this.files = new ArrayList<>(files); this.actions = actions;
        // Missing keys default to offset 0 and not editing.
        position = state.getInt("x", 0); editing = state.getBoolean("editing");
        setTag("fixture_gallery"); rebuild(false);
    }

    HorizontalScrollView scroller() { return scroll; }

    Bundle state() {
        // A scroller that has not yet been laid out or restored reports 0, which would overwrite
        // the saved offset.
        if (scroll.isLaidOut() && !positionPending) position = scroll.getScrollX();
        Bundle state = new Bundle(); state.putInt("x", position);
        state.putBoolean("editing", editing); return state;
    }

    private void rebuild(boolean keepEnd) {
        removeAllViews(); scroll = new HorizontalScrollView(getContext());
        scroll.setTag("fixture_gallery_scroll");
        addView(scroll, new LayoutParams(-1, -1)); scroll.setHorizontalScrollBarEnabled(false);
        // The listener captures this scroller so it can tell whether a later rebuild has replaced
        // it.
        positionPending = true; HorizontalScrollView current = scroll;
        current.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View ignored, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed at once, so the restore runs only on the first layout.
                current.removeOnLayoutChangeListener(this);
                // A newer rebuild owns positionPending and the offset, so a stale scroller must
                // not touch them.
                if (scroll != current) return;
                // end is the largest usable offset: a 900 px row in a 600 px scroller gives 300,
                // and a row narrower than the scroller gives 0.
                int end = Math.max(0, current.getChildAt(0).getWidth() - current.getWidth());
                // keepEnd jumps to the end; otherwise the saved offset is clamped into 0..end, so
                // a saved 450 with end 300 scrolls to 300.
                current.scrollTo(keepEnd ? end : Math.max(0, Math.min(position, end)), 0);
                positionPending = false;
            }
        });
        LinearLayout row = UiKit.row(getContext());
        // In edit mode the extra end padding keeps the last item clear of the 48dp edit button
        // that is added above the scroller.
        row.setPadding(0, 0, editing ? dp(56) : 0, 0); scroll.addView(row);
        // With no photos outside edit mode a single add tile is shown; in edit mode the add button
        // appended after the loop does this job instead.
        if (files.isEmpty() && !editing) {
            PhotoFrame add = new PhotoFrame(getContext(), null);
            add.setBackground(UiKit.surface(getContext(), UiKit.PANEL, UiKit.LINE, 14));
            add.setContentDescription(getContext().getString(R.string.ui_add_photo_e80e2));
            add.setOnClickListener(v -> actions.add(fixture)); row.addView(add, size(-2, -2));
        }
        for (LibraryDb.LocalFile file : files) {
            // Photos are read from the "library" folder under the app's files directory, by stored
            // name.
            File imagePath = new File(new File(getContext().getFilesDir(), "library"), file.storedName);
            PhotoFrame image = new PhotoFrame(getContext(), ImagePreviews.decode(imagePath, 1000, 700));
            image.setBackground(UiKit.surface(getContext(), UiKit.PANEL, UiKit.LINE, 14));
            image.setClipToOutline(true);
            image.setContentDescription(getContext().getString(R.string.ui_open_photo_3df6e) + file.displayName); image.setTag(file.storedName);
            LinearLayout.LayoutParams params = size(-2, -2); params.rightMargin = dp(8); row.addView(image, params);
            // While editing, taps do nothing, leaving long press for dragging and the overlay
            // button for removal.
            image.setOnClickListener(v -> { if (!editing) actions.open(file.id); });
            if (editing) {
                Button remove = UiKit.icon(getContext(), R.drawable.ic_close,
                        getContext().getString(R.string.gallery_remove) + " " + file.displayName);
                image.addView(remove, new FrameLayout.LayoutParams(dp(48), dp(48), 8388661));
                remove.setOnClickListener(v -> actions.remove(file.id));
                image.setTooltipText(getContext().getString(R.string.gallery_drag));
                // The dragged photo's stored name travels both as plain-text clip data and inside
                // the Drag local state.
                image.setOnLongClickListener(v -> v.startDragAndDrop(ClipData.newPlainText("photo", file.storedName),
                        new View.DragShadowBuilder(v), new Drag(fixture, file.storedName), 0));
                image.setOnDragListener((target, event) -> {
                    // Returning false turns the drag down, so this image gets no further events
                    // for a drag from elsewhere.
                    if (!(event.getLocalState() instanceof Drag) || !((Drag) event.getLocalState()).fixture.equals(fixture))
                        return false;
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_ENTERED: target.setAlpha(.55f); break;
                        case DragEvent.ACTION_DRAG_EXITED:
                        case DragEvent.ACTION_DRAG_ENDED: target.setAlpha(1); break;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            // x is the pointer's position within the visible scroller: the image's
                            // left edge in the row plus the pointer's x inside the image, minus
                            // the scroll offset. Within 32dp of either edge the scroller moves
                            // 24dp that way, so a photo can be dropped onto images that are off
                            // screen.
                            float x = target.getLeft() + event.getX() - scroll.getScrollX();
                            if (x < dp(32)) scroll.smoothScrollBy(-dp(24), 0);
                            else if (x > scroll.getWidth() - dp(32)) scroll.smoothScrollBy(dp(24), 0); break;
                        case DragEvent.ACTION_DROP:
                            // Reports the dragged photo as the source and this image as the
                            // target; the order only changes through the callback.
                            target.setAlpha(1); actions.move(fixture,
                                    ((Drag) event.getLocalState()).stored, file.storedName); break;
                    }
                    return true;
                });
            }
        }
        if (editing) {
            Button add = UiKit.icon(getContext(), R.drawable.ic_plus,
                    getContext().getString(R.string.ui_add_photo_e80e2));
            row.addView(add, size(80, files.isEmpty() ? 80 : 132));
            add.setOnClickListener(v -> actions.add(fixture));
        }
        Button edit = UiKit.icon(getContext(), editing ? R.drawable.ic_done : R.drawable.ic_more,
                getContext().getString(editing ? R.string.gallery_done : R.string.gallery_edit));
        edit.setBackground(UiKit.feedback(getContext(), 0));
        addView(edit, new LayoutParams(dp(48), dp(48), 8388661));
        // state() stores the current offset before the flag flips. Entering edit mode rebuilds
        // scrolled to the end so the add button shows, and leaving edit mode restores the stored
        // offset.
        edit.setOnClickListener(v -> { state(); editing = !editing; rebuild(editing); });
    }

    /**
     * Scrolls to the end now if the scroller is laid out, otherwise after its next layout; nothing
     * happens if a rebuild has replaced the scroller or it has no content.
     */
    void revealEnd() {
        HorizontalScrollView current = scroll;
        Runnable jump = () -> { if (scroll != current || current.getChildCount() == 0) return;
            current.scrollTo(Math.max(0, current.getChildAt(0).getWidth() - current.getWidth()), 0);
            positionPending = false; };
        if (current.isLaidOut()) jump.run();
        else current.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View ignored, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                current.removeOnLayoutChangeListener(this); jump.run(); } });
    }

    private int dp(int value) { return UiKit.dp(getContext(), value); }
    /**
     * Negative sizes such as -2 (WRAP_CONTENT) pass through as layout constants, and non-negative
     * sizes are converted from dp.
     */
    private LinearLayout.LayoutParams size(int width, int height) {
        return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height);
    }
}
