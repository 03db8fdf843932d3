/*
 * Builds fixture list rows and rebinds them to new data. create makes a Row and binds it, and bind
 * can be called again on the same row to show another fixture. Each Row holds a brand badge, a
 * title of up to two lines over a detail line, and a 44dp thumbnail. bind casts its argument, so
 * it only accepts views made by create.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class FixtureListRow {
    static LinearLayout create(Context context, BrandLogos logos, String brand,
            String fixture, Bitmap cachedThumbnail, String details) {
        Row row = new Row(context); bind(row, logos, brand, fixture, cachedThumbnail, details); return row;
    }

    static void bind(LinearLayout view, BrandLogos logos, String brand,
            String fixture, Bitmap cachedThumbnail, String details) {
        Row row = (Row) view;
        // Clearing the badge holder first stops a reused row from stacking badges.
        row.brand.removeAllViews(); row.brand.addView(logos.badgeLeft(brand), new LinearLayout.LayoutParams(-1, -1));
        row.title.setText(fixture); row.detail.setText(details);
        // An empty detail string hides the line, so it takes no space.
        row.detail.setVisibility(details.isEmpty() ? View.GONE : View.VISIBLE);
        // Resets the tint, alpha and padding that the placeholder branch sets, so a reused row
        // showing a real thumbnail is not left faded.
        row.image.clearColorFilter(); row.image.setAlpha(1); row.image.setPadding(0, 0, 0, 0);
        if (cachedThumbnail != null) row.image.setImageBitmap(cachedThumbnail);
        else {
            // Without a cached thumbnail the row shows a muted fixture icon at 25% opacity, inset
            // by 8dp.
            row.image.setImageResource(R.drawable.ic_fixture); row.image.setColorFilter(UiKit.MUTED);
            row.image.setAlpha(.25f); int pad = dp(row.getContext(), 8);
            row.image.setPadding(pad, pad, pad, pad);
        }
        // trim drops the stray space when the brand is empty, so "" and "Spot" gives "Spot".
        row.setContentDescription((brand + " " + fixture).trim());
    }
    private static int dp(Context context, int value) { return UiKit.dp(context, value); }
    private static final class Row extends LinearLayout {
        final LinearLayout brand; final LinearLayout names;
        final TextView title; final TextView detail; final ImageView image;
        Row(Context context) {
            super(context); setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
            setBackground(UiKit.feedback(context, UiKit.PANEL));
            setPadding(dp(context, 10), dp(context, 8), dp(context, 10), dp(context, 8));
            setMinimumHeight(dp(context, 64));
            brand = UiKit.row(context);
            // The badge slot has a fixed 68x40dp size, so titles line up across rows.
            addView(brand, new LinearLayout.LayoutParams(dp(context, 68), dp(context, 40)));
            names = UiKit.column(context); LinearLayout.LayoutParams textLayout =
                    new LinearLayout.LayoutParams(0, -2, 1); textLayout.leftMargin = dp(context, 16);
            textLayout.rightMargin = dp(context, 12); addView(names, textLayout);
            title = UiKit.text(context, "", 14, AppPalette.mix(UiKit.TEXT, UiKit.MUTED, .42f));
            title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
            title.setTag("fixture_result_name"); names.addView(title);
            detail = UiKit.text(context, "", 10, UiKit.MUTED); detail.setPadding(0, dp(context, 4), 0, 0);
            names.addView(detail);
            image = new ImageView(context); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The image is hidden from accessibility because the row's own description already
            // names the fixture.
            image.setTag("fixture_result_photo"); image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(image, new LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)));
        }
    }
}
