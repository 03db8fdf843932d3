/*
 * Builds the detail card for one fixture. A header is laid over the top of the screen: a toolbar
 * with back, title and maker badge, then the gallery, tag chips, the tab strip, an action slot and
 * a pinned area. Below it sits a scrolling body that tab code fills through body(), fixed(),
 * actions() and channelTable(). The header's measured height sets the body's top offset, the
 * backdrop boundary and the frosted layer's height, and window insets set the bottom padding.
 * Scroll position comes from FixtureCardState, is applied once after attach and is saved by
 * remember(). Horizontal swipes over the body switch tabs.
 */
package com.welritia.app;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AbsSeekBar;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

final class FixtureCardScreen extends FrameLayout {
    /**
     * tab() receives one of the TABS names, from the tab strip or from a finished swipe.
     */
    interface Actions extends FixtureGalleryView.Actions { void back(); void options(String id); void tab(String tab); }
    /**
     * The order sets swipe direction: a left swipe moves to the next entry and a right swipe to
     * the previous one, with no wrap at either end.
     */
    private static final String[] TABS = {"description", "specs", "dmx", "files", "notes"};
    private final LinearLayout actionSlot, header, fixed, content;
    private final FrameLayout viewport;
    private final ScrollView scroller;
    private final FixtureGalleryView gallery;
    private final CardBackdrop backdrop;
    private final FrostedHeader frost;
    private final View fade;
    private final Actions actions;
    private final String fixture, tab;
    private final FixtureCardState state;
    /**
     * restoreY holds the saved offset until the posted restore runs; bottomInset is the scroller's
     * bottom padding.
     */
    private int bottomInset, restoreY;
    /**
     * While restorePending is true, remember() stores restoreY instead of the live scroll, so
     * leaving before the restore has run keeps the earlier position.
     */
    private boolean detached, restorePending = true;
    private float downX, downY;
    private long downTime;
    /**
     * swipeCandidate is set by a down that qualifies, swiping once the gesture is intercepted, and
     * swipeCancelled when a second pointer appears mid-swipe.
     */
    private boolean swipeCandidate, swiping, swipeCancelled;

    FixtureCardScreen(Activity activity, LibraryDb.Fixture fixture, BrandLogos logos, List<LibraryDb.LocalFile> files, String requestedTab, FixtureCardState savedState, Actions callbacks) {
        // visit() must run before scroll(): opening a different fixture clears the stored tab
        // offsets, so restoreY falls back to 0.
        super(activity); this.fixture = fixture.id; this.tab = requestedTab; this.actions = callbacks; state = savedState; state.visit(fixture.id); restoreY = state.scroll(fixture.id, requestedTab); setTag("fixture_card"); setBackgroundColor(UiKit.BG);
        header = UiKit.column(activity); header.setBackgroundColor(0); header.setPadding(dp(16), dp(16), dp(16), 0);
        header.setOnApplyWindowInsetsListener((view, insets) -> {
            // On API 30 and later the top inset covers both system bars and the display cutout;
            // older releases use the single system-window inset.
            int top = Build.VERSION.SDK_INT >= 30 ? insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).top : insets.getSystemWindowInsetTop();
            view.setPadding(dp(16), top + dp(8), dp(16), 0); return insets;
        });
        addView(header, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        LinearLayout toolbar = UiKit.row(activity); header.addView(toolbar, size(-1, -2)); Button back = UiKit.icon(activity, R.drawable.ic_back, "Back"); toolbar.addView(back, size(48, 48)); back.setOnClickListener(view -> callbacks.back());
        LinearLayout titleBlock = UiKit.column(activity); LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1f); titleParams.leftMargin = dp(16); titleParams.rightMargin = dp(8); toolbar.addView(titleBlock, titleParams);
        TextView title = UiKit.text(activity, fixture.name, 22, UiKit.TEXT); title.setTypeface(null, Typeface.BOLD); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); titleBlock.addView(title);
        titleBlock.setMinimumHeight(dp(48)); titleBlock.setGravity(Gravity.CENTER_VERTICAL); titleBlock.setFocusable(true); titleBlock.setContentDescription(activity.getString(R.string.ui_fixture_options_0929c)); titleBlock.setTooltipText(activity.getString(R.string.ui_fixture_options_0929c)); titleBlock.setOnClickListener(view -> callbacks.options(fixture.id));
        // The maker badge is added only when the maker name is not blank.
        if (!fixture.maker.trim().isEmpty()) { View logo = logos.badge(fixture.maker, false); logo.setTag("fixture_manufacturer"); LinearLayout.LayoutParams logoParams = size(80, 40); logoParams.leftMargin = dp(8); logoParams.rightMargin = dp(16); toolbar.addView(logo, logoParams); }
        space(header, 8); gallery = new FixtureGalleryView(activity, fixture.id, files, state.gallery(fixture.id), callbacks); header.addView(gallery, size(-1, 132)); space(header, 12);
        // Tags are split on commas and blank entries are dropped, so "wash, ,led" gives two chips.
        ChipCloud tags = new ChipCloud(activity); for (String raw : fixture.tags.split(",")) if (!raw.trim().isEmpty()) { TextView chip = UiKit.text(activity, raw.trim(), 10, UiKit.MUTED); chip.setAlpha(.7f); chip.setPadding(dp(4), dp(2), dp(4), dp(2)); tags.addView(chip, new ViewGroup.LayoutParams(-2, -2)); }
        // The tag row and its spacer are added only when at least one chip exists.
        if (tags.getChildCount() > 0) { LinearLayout tagRow = UiKit.column(activity); tagRow.setPadding(dp(8), 0, dp(8), 0); tagRow.addView(tags, size(-1, -2)); header.addView(tagRow); space(header, 12); }
        // updateHeader() finds this strip by its type to measure where the header visually ends.
        header.addView(new AdaptiveCardTabs(activity, TABS, requestedTab, callbacks::tab), size(-1, -2)); space(header, 4); space(header, 20);
        actionSlot = UiKit.column(activity); header.addView(actionSlot, size(-1, -2));
        // The "dmx" tab has no viewport: the scroller fills the screen and gets the header height
        // as top padding, so rows scroll beneath the header. The other tabs wrap the scroller in a
        // viewport that is pushed below the header by a top margin. Index 0 keeps the body under
        // the header.
        fixed = UiKit.column(activity); header.addView(fixed, size(-1, -2)); scroller = new ScrollView(activity); scroller.setFillViewport(false); scroller.setClipToPadding(true); scroller.setTag("fixture_card_scroll"); String prefix = "specs".equals(requestedTab) ? "specifications" : requestedTab; viewport = "dmx".equals(requestedTab) ? null : new FrameLayout(activity); if (viewport != null) { viewport.setTag(prefix + "_viewport"); viewport.addView(scroller, new FrameLayout.LayoutParams(-1, -1)); addView(viewport, 0, new FrameLayout.LayoutParams(-1, -1)); } else addView(scroller, 0, new FrameLayout.LayoutParams(-1, -1));
        backdrop = new CardBackdrop(activity); frost = new FrostedHeader(activity, scroller, CardBackdrop.HEADER);
        // The frosted layer is hidden when a viewport exists, because content never passes under
        // the header then. After these inserts the stacking is backdrop, body, frost, header.
        if (viewport != null) frost.setVisibility(GONE); addView(frost, 1, new FrameLayout.LayoutParams(-1, dp(260), Gravity.TOP)); addView(backdrop, 0, new FrameLayout.LayoutParams(-1, -1));
        fade = viewport == null ? null : new View(activity);
        // The fade runs from the content colour to transparent just below the header and stays
        // invisible until the body scrolls.
        if (fade != null) { fade.setTag(prefix + "_top_fade"); fade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{CardBackdrop.CONTENT, 0})); fade.setAlpha(0); FrameLayout.LayoutParams fadeParams = new FrameLayout.LayoutParams(-1, dp(28), Gravity.TOP); fadeParams.leftMargin = dp(16); fadeParams.rightMargin = dp(16); viewport.addView(fade, fadeParams); }
        // This is the bottom padding used until the first inset callback arrives.
        bottomInset = dp(12);
        header.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateHeader());
        // The bottom inset includes the IME, so the last rows can scroll above an open keyboard.
        scroller.setOnApplyWindowInsetsListener((view, insets) -> { bottomInset = dp(12) + (Build.VERSION.SDK_INT >= 30 ? insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime()).bottom : insets.getSystemWindowInsetBottom()); updateHeader(); return insets; });
        // The fade's alpha ramps over the first 12dp of scroll: 6dp gives 0.5, and 12dp or more
        // gives 1.
        scroller.setOnScrollChangeListener((view, x, y, oldX, oldY) -> { frost.refresh(); if (fade != null) fade.setAlpha(Math.min(1f, y / (float) dp(12))); });
        content = UiKit.column(activity); content.setPadding(0, 0, 0, dp(20)); scroller.addView(content); content.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> frost.refresh());
    }
    LinearLayout body() { return content; } LinearLayout fixed() { return fixed; } ScrollView scroller() { return scroller; } FixtureGalleryView gallery() { return gallery; }
    /**
     * Replaces any earlier action button. The gap after it is 12dp on the "dmx" tab and 24dp on
     * the others.
     */
    void actions(View actionButton) { actionSlot.removeAllViews(); actionSlot.addView(actionButton, size(-1, 48)); space(actionSlot, "dmx".equals(tab) ? 12 : 24); }
    /**
     * A banner is pinned in the fixed area using the table header's side and top padding. The
     * table header then drops its own top padding so the gap is not doubled. The table header
     * itself always scrolls with the body.
     */
    void channelTable(LinearLayout header, View banner) { if (banner != null) { LinearLayout pinned = UiKit.column(getContext()); pinned.setPadding(header.getPaddingLeft(), header.getPaddingTop(), header.getPaddingRight(), 0); pinned.addView(banner, size(-1, -2)); fixed.addView(pinned, size(-1, -2)); header.setPadding(header.getPaddingLeft(), 0, header.getPaddingRight(), header.getPaddingBottom()); } content.addView(header, size(-1, -2)); }
    /**
     * Empties only the tab-owned containers; the toolbar, gallery, tags and tab strip stay.
     */
    void clearTab() { fixed.removeAllViews(); content.removeAllViews(); actionSlot.removeAllViews(); }
    void remember() { state.remember(fixture, tab, restorePending ? restoreY : scroller.getScrollY(), gallery.state()); }

    /**
     * Does nothing before the header has a height. The boundary is the tab strip's bottom plus
     * 12dp, or the full header height if no strip is found. The frost height is that boundary plus
     * 10dp. Layout params are reassigned only when a value changes, because this runs from the
     * header's own layout listener and an unconditional relayout would repeat endlessly.
     */
    private void updateHeader() { int headerHeight = header.getHeight(); if (headerHeight <= 0) return; int headerBottom = headerHeight; for (int i = 0; i < header.getChildCount(); i++) if (header.getChildAt(i) instanceof AdaptiveCardTabs) headerBottom = header.getChildAt(i).getBottom() + dp(12); backdrop.setHeaderBottom(headerBottom); scroller.setPadding(dp(16), viewport == null ? headerHeight : 0, dp(16), bottomInset); if (viewport != null) { FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewport.getLayoutParams(); if (params.topMargin != headerHeight) { params.topMargin = headerHeight; viewport.setLayoutParams(params); } } ViewGroup.LayoutParams frostParams = frost.getLayoutParams(); int boundary = headerBottom + dp(10); if (frostParams.height != boundary) { frostParams.height = boundary; frost.setLayoutParams(frostParams); } frost.refresh(); }
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts fresh: the origin and time are recorded and swipe
                // eligibility is decided once.
                downX = event.getX(); downY = event.getY(); downTime = event.getEventTime(); swiping = false; swipeCancelled = false; swipeCandidate = canStartSwipe(downX, downY); break;
            case MotionEvent.ACTION_MOVE:
                if (!swipeCandidate) return false;
                float movedX = Math.abs(event.getX() - downX), movedY = Math.abs(event.getY() - downY); int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // The swipe is abandoned on multi-touch, on a press held past the long-press
                // timeout, or on vertical travel beyond slop that is at least as large as the
                // horizontal travel, leaving the scroller in charge.
                if (event.getPointerCount() != 1 || event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout() || (movedY > slop && movedY >= movedX)) { swipeCandidate = false; return false; }
                // The gesture is intercepted once horizontal travel exceeds max(16dp, 2×slop) and
                // 1.5× the vertical travel. With a 32px threshold, 40px across and 20px down
                // intercepts (40 > 32 and 40 > 30).
                if (movedX > Math.max(dp(16), slop * 2) && movedX > movedY * 1.5f) { swiping = true; return true; }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                swipeCandidate = false; break;
            default: break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Touches that did not become a swipe get the default FrameLayout handling.
        if (!swiping) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1) swipeCancelled = true;
        // A cancel ends the swipe without changing tab.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) { swiping = false; swipeCandidate = false; return true; }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float horizontal = event.getX() - downX, vertical = Math.abs(event.getY() - downY); swiping = false; swipeCandidate = false;
            // The swipe commits only with a single pointer throughout, a distance of at least
            // max(56dp, 13% of width) and more than 1.5× the vertical drift. On a 1080px-wide
            // screen where 56dp is 168px, the threshold is 168px rather than 140.4px. A negative
            // distance, meaning a left swipe, moves forward. At either end of TABS, or for a tab
            // not in the list, nothing happens.
            if (!swipeCancelled && Math.abs(horizontal) >= Math.max(dp(56), getWidth() * .13f) && Math.abs(horizontal) > vertical * 1.5f) for (int index = 0; index < TABS.length; index++) if (TABS[index].equals(tab)) { int next = index + (horizontal < 0 ? 1 : -1); if (next >= 0 && next < TABS.length) actions.tab(TABS[next]); return true; }
        }
        // Every event during a swipe is consumed, including ones that end without a tab change.
        return true;
    }
    /**
     * Rejects touches in the left and right edge strips, which are at least 24dp wide and widened
     * to the system gesture insets on API 30 and later. Also rejects touches above the header
     * bottom or outside the scroller. The point is mapped into scroller coordinates through both
     * views' window positions before hit-testing.
     */
    private boolean canStartSwipe(float x, float y) { int edge = dp(24), right = dp(24); WindowInsets insets = getRootWindowInsets(); if (Build.VERSION.SDK_INT >= 30 && insets != null) { Insets gestures = insets.getInsets(WindowInsets.Type.systemGestures()); edge = Math.max(edge, gestures.left); right = Math.max(right, gestures.right); } if (x < edge || x > getWidth() - right || y < header.getBottom()) return false; int[] hostPosition = new int[2], scrollerPosition = new int[2]; getLocationInWindow(hostPosition); scroller.getLocationInWindow(scrollerPosition); float scrollerX = x - (scrollerPosition[0] - hostPosition[0]), scrollerY = y - (scrollerPosition[1] - hostPosition[1]); if (scrollerX < 0 || scrollerY < 0 || scrollerX >= scroller.getWidth() || scrollerY >= scroller.getHeight()) return false; return !ownsHorizontalInput(scroller, scrollerX, scrollerY); }
    /**
     * Walks down the view tree, children in reverse index order so the topmost is tested first,
     * skipping views that are not visible. Coordinates are mapped through each parent's scroll and
     * each child's translation. A horizontal scroll view, text field, seek bar or text with a
     * selection under the finger keeps the gesture for itself.
     */
    private boolean ownsHorizontalInput(View view, float x, float y) { if (view instanceof HorizontalScrollView || view instanceof EditText || view instanceof AbsSeekBar || (view instanceof TextView && ((TextView) view).hasSelection())) return true; if (!(view instanceof ViewGroup)) return false; ViewGroup group = (ViewGroup) view; for (int index = group.getChildCount() - 1; index >= 0; index--) { View child = group.getChildAt(index); if (child.getVisibility() != View.VISIBLE) continue; float childX = x + view.getScrollX() - child.getLeft() - child.getTranslationX(), childY = y + view.getScrollY() - child.getTop() - child.getTranslationY(); if (childX >= 0 && childY >= 0 && childX < child.getWidth() && childY < child.getHeight()) return ownsHorizontalInput(child, childX, childY); } return false; }

    /**
     * The restore is posted so it runs after layout has given the scroller its content height. The
     * detached check skips it if the view left the window first, and restorePending makes it
     * one-shot, so a later reattach leaves the current position alone.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; scroller.post(() -> { if (!detached && restorePending) { scroller.scrollTo(0, restoreY); restorePending = false; } }); }
    @Override protected void onDetachedFromWindow() { detached = true; super.onDetachedFromWindow(); }
    private int dp(int value) { return UiKit.dp(getContext(), value); }
    // Width 1 marks spacers, which keep their fixed height at large font scales.
    private LinearLayout.LayoutParams size(int width, int height) { if (width != 1 && height >= 44 && height <= 52 && getResources().getConfiguration().fontScale > 1.3f) height = LinearLayout.LayoutParams.WRAP_CONTENT; return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height); }
    private void space(LinearLayout parent, int height) { parent.addView(new View(getContext()), size(1, height)); }
}
