/*
 * Holds the console's spacing constants in dp and the sizing helpers built on them, and tracks
 * window insets per Context so views can pad clear of system bars and cutouts. bind pads a view at
 * once from cached or live insets, then re-pads it and refreshes the cache each time new insets
 * arrive. The tile height helpers derive heights from text metrics and, for the console grid, from
 * the viewport.
 */
package com.welritia.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import java.util.WeakHashMap;

final class ConsoleLayout {
    static final int PAGE = 16, TOP = 8, CONSOLE_HEADER = 88 + 16;
    static final int TILE_BOTTOM = 8, TILE_ICON = 24, TILE_LABEL_GAP = 8, TILE_LABEL_SP = 17;
    static final int TILE_TOP = 16;
    static final int TILE_ROW_GAP = 12, SECTION = 24, ROW = 16, COLUMN = 14, HEADER = 48;
    private static final int VISIBLE_TILE_ROWS = 4;
    /**
     * Weak keys let a Context be collected together with its cached edges.
     */
    private static final WeakHashMap<Context, Edges> remembered = new WeakHashMap<>();

    static final class Edges { final int left, top, right, bottom; Edges(int left, int top, int right, int bottom) {this.left=left; this.top=top; this.right=right; this.bottom=bottom;} }

    /**
     * From API 30 system bars and the display cutout are combined; older versions use the system
     * window insets.
     */
    static Edges read(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets value = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            return new Edges(value.left, value.top, value.right, value.bottom);
        }
        return new Edges(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }

    static Edges remember(Context context, WindowInsets insets) {
        Edges edges = read(insets); remembered.put(context, edges); return edges;
    }

    /**
     * Lookup order is the cache, then the live root insets of an Activity's decor view, which are
     * cached, then zero edges, e.g. before the view is attached.
     */
    static Edges current(Context context) {
        Edges edges = remembered.get(context);
        if (edges != null) {
            return edges;
        } else if (context instanceof Activity) {
            WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) return remember(context, insets);
        }
        return new Edges(0, 0, 0, 0);
    }

    static void bind(View view, Context context) {
        pad(view, context, current(context));
        // The insets are returned unconsumed so child views still receive them.
        view.setOnApplyWindowInsetsListener((v, insets) -> { pad(v, context, remember(context, insets)); return insets; });
    }

    private static void pad(View view, Context context, Edges edges) {
        // The bottom uses a fixed 12dp base, unlike the TOP and PAGE constants on the other sides.
        view.setPadding(dp(context, PAGE) + edges.left, dp(context, TOP) + edges.top, dp(context, PAGE) + edges.right, dp(context, 12) + edges.bottom);
    }

    static int tileHeight(Context context) {
        Paint labelPaint = new Paint(), detailPaint = new Paint();
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        labelPaint.setTextSize(TILE_LABEL_SP * scale); detailPaint.setTextSize(11 * scale);
        // Leaves room for two 17sp label lines and one 11sp detail line under 96dp, but never less
        // than 152dp.
        return Math.max(dp(context, 152), dp(context, 96) + (int) Math.ceil(labelPaint.getFontSpacing() * 2 + detailPaint.getFontSpacing()));
    }

    static int consoleTileHeight(Context context, int viewportHeight) {
        Paint paint = new Paint();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TILE_LABEL_SP, context.getResources().getDisplayMetrics()));
        Paint.FontMetricsInt font = paint.getFontMetricsInt();
        // Adds the full top-to-bottom extent to the ascent-to-descent extent of the label font.
        int labelHeight = font.bottom - font.top + font.descent - font.ascent;
        int minimumIcon = dp(context, TILE_TOP) + dp(context, TILE_ICON) + dp(context, TILE_LABEL_GAP);
        int minimumTile = minimumIcon + labelHeight + dp(context, TILE_BOTTOM);
        // Splits the viewport among four rows after three gaps; at density 2 a 1000px viewport
        // gives (1000 − 3 × 24) / 4 = 232px, raised to minimumTile if that is larger.
        int dynamic = (viewportHeight - dp(context, TILE_ROW_GAP) * (VISIBLE_TILE_ROWS - 1)) / VISIBLE_TILE_ROWS;
        return Math.max(minimumTile, dynamic);
    }

    static final class TileRowParams extends LinearLayout.LayoutParams {
        TileRowParams(Context context, boolean first) {
            // Full parent width and content height.
            super(-1, -2);
            if (!first) topMargin = dp(context, TILE_ROW_GAP);
        }
    }

    static int dp(Context context, int value) { return UiKit.dp(context, value); }
}
