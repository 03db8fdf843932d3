/*
 * Builds the console home screen: a page with a fixed top well for the light rig, a controls
 * strip, a scrolling body and a floating navigation pill, plus tile factories and a key view that
 * lights up when touched. ConsolePage builds its view tree once and keeps one inset lambda that
 * re-lays out padding and the pill whenever window insets, the footer size or the navigation label
 * change. fillHome puts a search button into the page's controls and a grid into its body, and
 * sends taps through Routes. ConsoleScroll gives every tile row a height derived from the viewport
 * before each measure pass.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

// Console-home composition and folder affordances.
final class WorkspaceView {
	interface Routes {
		void section(String key);
		/**
		 * Maps a module key to a destination: "fixtures" goes to section "fixtures", "files" to
		 * "library", "shows" to shows(), and anything else to "module:" plus the key, so "notes"
		 * becomes "module:notes". A null key throws, because equals is called on it.
		 */
		default void module(String key) {
			if (key.equals("fixtures")) {
				section("fixtures");
				return;
			}
			if (key.equals("files")) section("library");
			else if (key.equals("shows")) shows();
			else section("module:" + key);
		}
		void libraries();
		void search();
		void fixture(String assetId);
		void shows();
	}

	// The light rig sits in a fixed top well; the page owns edge padding,
	// the controls strip and the scrolling body below it.

	static final class ConsolePage {
		final FrameLayout screen;
		final LinearLayout controls;
		final ScrollView scroll;
		final LinearLayout body;
		final LinearLayout navigation;
		final TextView label;
		final HomeLightRig rig;
		final ConsoleMotion motion;
		/**
		 * Chooses between 96dp and 128dp of bottom padding under the body.
		 */
		private boolean compactFooter;
		/**
		 * Reads compactFooter and the label's current text each time it runs, so it must run again
		 * after either one changes.
		 */
		private final Consumer<ConsoleLayout.Edges> apply;

		ConsolePage(Context context, String initialLabel, Runnable home) {
			screen = new FrameLayout(context);
			screen.setTag("console_room");
			screen.setBackgroundColor(UiKit.BG);
			LinearLayout shell = UiKit.column(context);
			shell.setClipChildren(false);
			shell.setClipToPadding(false);
			screen.addView(shell, new FrameLayout.LayoutParams(-1, -1));

			FrameLayout rigWell = new FrameLayout(context);
			// The rig well has a fixed 104dp height and does not scroll.
			shell.addView(rigWell, new LinearLayout.LayoutParams(-1, dp(context, 104)));
			gap(context, shell, 24);
			controls = UiKit.column(context);
			shell.addView(controls, new LinearLayout.LayoutParams(-1, -2));
			scroll = new ConsoleScroll(context);
			scroll.setTag("console_room_scroll");
			scroll.setVerticalScrollBarEnabled(false);
			scroll.setFillViewport(true);
			body = UiKit.column(context);
			scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
			FrameLayout bodyWell = new FrameLayout(context);
			bodyWell.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
			// A zero height with weight 1 makes the body well take all the height left below the
			// controls.
			shell.addView(bodyWell, new LinearLayout.LayoutParams(-1, 0, 1));
			View mapFade = new View(context);
			mapFade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			mapFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
					Color.TRANSPARENT, UiKit.BG, UiKit.BG}));
			// Added after the shell so it draws over the body's bottom 120dp and fades the content
			// into the background behind the pill.
			screen.addView(mapFade, new FrameLayout.LayoutParams(-1, dp(context, 120), Gravity.BOTTOM));

			// Later lines depend on this horizontal tile's child order: child 0 is the icon and
			// child 1 is the label.
			navigation = WorkspaceView.tile(context, "Back", R.drawable.ic_back, false,
					new WorkspacePreferences(context).depth());
			navigation.setTag("workspace_back");
			navigation.setContentDescription("Back \u00b7 " + initialLabel);
			navigation.setMinimumHeight(dp(context, 64));
			navigation.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
			navigation.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(dp(context, 20), dp(context, 20)));
			label = (TextView) navigation.getChildAt(1);
			label.setTag("workspace_folder_title");
			label.setTextSize(16);
			label.setMaxLines(2);
			label.setEllipsize(TextUtils.TruncateAt.END);
			((LinearLayout.LayoutParams) label.getLayoutParams()).leftMargin = dp(context, 10);
			navigation.setOnClickListener(view -> home.run());
			// The width of 1 is temporary; apply sets the real pill width and margins. The pill is
			// added last, so it sits above the fade.
			screen.addView(navigation, new FrameLayout.LayoutParams(1, -2, Gravity.BOTTOM | Gravity.LEFT));
			HomeHazer hazer = new HomeHazer(context, screen, navigation);
			rig = new HomeLightRig(context, screen, rigWell);
			apply = edges -> {
				int inset = dp(context, 16);
				shell.setPadding(inset + edges.left, dp(context, 8) + edges.top, inset + edges.right, 0);
				body.setPadding(0, 0, 0, edges.bottom + dp(context, compactFooter ? 96 : 128));
				hazer.insets(edges);
				rig.edgeToEdge(inset + edges.left, inset + edges.right);
				int maxWidth = context.getResources().getDisplayMetrics().widthPixels
						- inset * 2 - edges.left - edges.right;
				int pillGap = dp(context, 14);
				int labelWidth = (int) Math.ceil(label.getPaint().measureText(label.getText().toString()));
				// Worked example at 1 dp per pixel on a 360px-wide screen with no edges: maxWidth
				// is 328, so the pill is at least (328-14)/2 = 157. A 60px label gives min(248,
				// 114) = 114, so the width stays 157. A 220px label gives min(248, 274) = 248, so
				// the pill grows to 248.
				int pill = Math.max((maxWidth - pillGap) / 2,
						// Padding, the icon and spacing make the filled pill wider.
						Math.min(maxWidth - dp(context, 80), labelWidth + dp(context, 54)));
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) navigation.getLayoutParams();
				int left = inset + edges.left;
				int bottom = edges.bottom + dp(context, 20);
				// Layout params are reassigned only when a value changes, because setLayoutParams
				// requests a new layout on every inset dispatch.
				if (lp.width != pill || lp.leftMargin != left || lp.bottomMargin != bottom) {
					lp.width = pill;
					lp.leftMargin = left;
					lp.bottomMargin = bottom;
					navigation.setLayoutParams(lp);
				}
			};
			motion = new ConsoleMotion(body);
			// Apply the last known insets first; live window insets update them.
			apply.accept(ConsoleLayout.current(context));
			screen.setOnApplyWindowInsetsListener((view, insets) -> {
				// The insets are returned unconsumed, so child views still receive them.
				apply.accept(ConsoleLayout.remember(context, insets));
				return insets;
			});
		}

		void compactFooter(boolean compact) {
			this.compactFooter = compact;
			// Runs the layout again so the new bottom padding takes effect right away.
			apply.accept(ConsoleLayout.current(screen.getContext()));
		}

		/**
		 * Resets the page so it can be filled again: normal footer, motion state, released rig
		 * parts, empty controls and body, no body tag, and scroll back at the top.
		 */
		void clear() {
			compactFooter(false);
			motion.reset();
			rig.blinder.release();
			rig.atomic.release();
			controls.removeAllViews();
			body.removeAllViews();
			body.setTag(null);
			scroll.scrollTo(0, 0);
		}

		/**
		 * In settings mode the pill shows the given text at 14sp with a settings icon. Otherwise
		 * the label reads "Back" and the text appears only in the content description. The click
		 * handler is replaced, and apply runs again because the label width drives the pill width.
		 */
		void navigation(String text, boolean settings, Runnable home) {
			label.setText(settings ? text : "Back");
			label.setTextSize(settings ? 14 : 16);
			navigation.setTag(settings ? "workspace_settings" : "workspace_back");
			navigation.setContentDescription(settings ? text : "Back \u00b7 " + text);
			((ImageView) navigation.getChildAt(0)).setImageResource(
					settings ? R.drawable.ic_settings : R.drawable.ic_back);
			navigation.setOnClickListener(view -> home.run());
			scroll.setTag(settings ? "workspace" : "console_room_scroll");
			apply.accept(ConsoleLayout.current(screen.getContext()));
		}
	}

	private static final class ConsoleScroll extends ScrollView {
		ConsoleScroll(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Rows are not resized when there is no child or when the height is unspecified, since
			// an unspecified spec carries no usable height.
			if (getChildCount() > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				// The only child is expected to be the LinearLayout body added by ConsolePage.
				LinearLayout grid = (LinearLayout) getChildAt(0);
				int available = MeasureSpec.getSize(heightMeasureSpec)
						- grid.getPaddingTop() - grid.getPaddingBottom();
				// Every tile row shares the height derived from the measured viewport.
				int tile = ConsoleLayout.consoleTileHeight(getContext(), available);
				for (int index = 0; index < grid.getChildCount(); index++) {
					View child = grid.getChildAt(index);
					ViewGroup.LayoutParams lp = child.getLayoutParams();
					// Only rows with TileRowParams are resized. forceLayout on the row and on the
					// grid drops their cached measurements, so the super.onMeasure call below uses
					// the new height.
					if (lp instanceof ConsoleLayout.TileRowParams && lp.height != tile) {
						lp.height = tile;
						child.forceLayout();
						grid.forceLayout();
					}
				}
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	static void fillHome(Context context, ConsolePage page, Routes routes) {
		// Turns the bottom pill into a Settings shortcut for the home screen.
		page.navigation("Settings", true, () -> routes.section("settings"));
		Button search = UiKit.icon(context, R.drawable.ic_search, "Search");
		search.setOnClickListener(view -> routes.search());
		page.controls.addView(search, new LinearLayout.LayoutParams(-1, dp(context, 48)));
		try {
			ConsoleGrid.fill(context, page.body, "home", node -> {
				if (node.folder) {
					// The "tools" and "laboratory" folders open sections under their bare id; any
					// other folder opens "folder:" plus its id. Nodes that are not folders go
					// through module() with their route.
					routes.section(node.id.equals("tools") || node.id.equals("laboratory")
							? node.id : "folder:" + node.id);
				} else routes.module(node.route);
			}, () -> routes.section("home"));
		} catch (Exception failure) {
			page.body.addView(UiKit.text(context, "Console layout unavailable. Open Settings \u2192 "
					+ "Organise \u2192 Folders & shortcuts to import a layout or restore defaults.",
					14, UiKit.MUTED));
		}
	}

	/**
	 * A vertical tile with tighter padding (8dp at the bottom), a 24dp icon and an 8dp label gap
	 * in place of 22dp. Its minimum height is zero, so the height of its row decides its size.
	 */
	static LinearLayout consoleTile(Context context, String label, int icon, int depth) {
		LinearLayout tile = tile(context, label, icon, true, depth);
		tile.setMinimumHeight(0);
		tile.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 8));
		View image = tile.getChildAt(0);
		int size = dp(context, 24);
		image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		((LinearLayout.LayoutParams) tile.getChildAt(1).getLayoutParams()).topMargin = dp(context, 8);
		return tile;
	}

	static LinearLayout tile(Context context, String label, int icon, boolean vertical, int depth) {
		ConsoleKey tile = new ConsoleKey(context);
		tile.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		if (!vertical) tile.setGravity(Gravity.CENTER_VERTICAL);
		// The tag comes from the lowercased label, for example "Search" gives "workspace_search".
		// Callers may overwrite it.
		tile.setTag("workspace_" + label.toLowerCase(Locale.ROOT));
		tile.setFocusable(true);
		tile.setContentDescription(label);
		tile.setMinimumHeight(dp(context, vertical ? 126 : 86));
		tile.setPadding(dp(context, 18), dp(context, 18), dp(context, 18), dp(context, 18));
		tile.setBackground(ConsoleSurfaces.background(context, depth));

		ImageView image = new ImageView(context);
		image.setImageResource(icon);
		image.setColorFilter(UiKit.ACCENT);
		// The icon and the text are hidden from accessibility; the tile's content description
		// carries the label.
		image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		tile.addView(image, new LinearLayout.LayoutParams(
				dp(context, vertical ? 30 : 24), dp(context, vertical ? 30 : 24)));

		TextView text = UiKit.text(context, label, vertical ? 17 : 14,
				AppPalette.mix(UiKit.TEXT, UiKit.MUTED, 0.20F));
		text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		if (vertical) {
			text.setMinLines(2);
			text.setMaxLines(2);
			text.setEllipsize(TextUtils.TruncateAt.END);
		}
		LinearLayout.LayoutParams textParams = vertical
				? new LinearLayout.LayoutParams(-2, -2)
				: new LinearLayout.LayoutParams(0, -2, 1);
		if (vertical) textParams.topMargin = dp(context, 22);
		else textParams.leftMargin = dp(context, 12);
		tile.addView(text, textParams);
		return tile;
	}

	private static void gap(Context context, LinearLayout layout, int height) {
		// Adds a 1px-wide spacer whose only job is vertical space.
		layout.addView(new View(context), new LinearLayout.LayoutParams(1, dp(context, height)));
	}

	private static int dp(Context context, float value) {
		return UiKit.dp(context, value);
	}

	// A click keeps the key lit for 140ms after the press itself ends.
	static final class ConsoleKey extends LinearLayout {
		/**
		 * Kept as a single instance so that removeCallbacks can cancel a pending unlight.
		 */
		private final Runnable release = () -> illuminate(false);
		private boolean ready;
		/**
		 * The label's colour is captured on the first call to illuminate and restored whenever the
		 * key goes unlit.
		 */
		private int restColor;
		private Drawable folderMark;

		// Draws a folder mark at the label's start edge and pads the label to make room for it.
		void folder(boolean folder) {
			if (folder) {
				// mutate() keeps the tint and alpha from affecting other drawables loaded from the
				// same resource.
				folderMark = getContext().getDrawable(R.drawable.ic_folder_indicator).mutate();
				folderMark.setTint(UiKit.MUTED);
				folderMark.setAlpha(170);
			} else {
				folderMark = null;
			}
			if (getChildCount() > 1 && getChildAt(1) instanceof TextView) {
				TextView label = (TextView) getChildAt(1);
				// 18dp of start padding leaves room for the 12dp mark and a 6dp gap.
				label.setPaddingRelative(folder ? dp(getContext(), 18) : 0, label.getPaddingTop(),
						0, label.getPaddingBottom());
			}
			requestLayout();
			invalidate();
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			if (folderMark == null || getChildCount() < 2 || !(getChildAt(1) instanceof TextView)) return;
			TextView label = (TextView) getChildAt(1);
			int size = dp(getContext(), 12);
			Paint.FontMetrics metrics = label.getPaint().getFontMetrics();
			// The ascent is negative, so adding half of ascent plus descent to the baseline gives
			// the vertical middle of the glyphs; adding label.getTop() converts that into this
			// key's coordinates.
			float center = label.getTop() + label.getBaseline()
					+ (metrics.ascent + metrics.descent) / 2f;
			int top = Math.round(center - size / 2f);
			// In right-to-left layouts the mark moves to the label's right edge, which is its
			// start edge there.
			int left = label.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
					? label.getRight() - size : label.getLeft();
			folderMark.setBounds(left, top, left + size, top + size);
			folderMark.draw(canvas);
		}

	ConsoleKey(Context context) {
		super(context);
	}

	private boolean motion() {
		// An animator duration scale of 0 means animations are turned off, so the press nudge is
		// skipped.
		return Settings.Global.getFloat(getContext().getContentResolver(),
				Settings.Global.ANIMATOR_DURATION_SCALE, 1F) > 0F;
	}

	private void illuminate(boolean lit) {
		if (getChildCount() < 2 || !(getChildAt(1) instanceof TextView)) return;
		TextView label = (TextView) getChildAt(1);
		if (!ready) {
			restColor = label.getCurrentTextColor();
			ready = true;
		}
		label.setTextColor(lit ? UiKit.ACCENT : restColor);
		label.setShadowLayer(lit ? dp(getContext(), 5) : 0, 0, 0,
				lit ? Color.argb(100, Color.red(UiKit.ACCENT), Color.green(UiKit.ACCENT),
						Color.blue(UiKit.ACCENT)) : Color.TRANSPARENT);
		// A lit key moves 2dp down; with animations off it stays in place.
		if (motion()) setTranslationY(lit ? dp(getContext(), 2) : 0F);
		else setTranslationY(0F);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// Cancels any pending unlight so a timer left by an earlier click cannot unlight a new
		// press.
		removeCallbacks(release);
		illuminate(pressed);
	}

	@Override
	public boolean performClick() {
		// Only an enabled key with a click listener pulses haptics and stays lit for 140ms after
		// the press ends.
		if (isEnabled() && hasOnClickListeners()) {
			ActionHaptics.pulse(this, false);
			illuminate(true);
			removeCallbacks(release);
			postDelayed(release, 140);
		}
		return super.performClick();
	}

		@Override
		protected void onDetachedFromWindow() {
			// Cancels the pending unlight and draws the key unlit, so no callback runs after the
			// key leaves the window.
			removeCallbacks(release);
			illuminate(false);
			super.onDetachedFromWindow();
		}
	}
}
