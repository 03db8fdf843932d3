/*
 * Builds a vertical table with a header and one row per equipment item, using the same brand,
 * fixture name and quantity column widths in the header and every row. The constructor fixes the
 * brand width from the screen width and the quantity width from the rendered width of the total
 * count. add appends a striped row: a tap runs the edit callback, while a long press or a tap on
 * the quantity runs the options callback. Views carry tags built from the item key so they can be
 * found later.
 */
package com.welritia.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Equipment list with brand, fixture and quantity columns. */
final class EquipmentTable extends LinearLayout {
    /**
     * Row counter passed to ChannelTable.rowColor and incremented for each added row, so row
     * colours follow insertion order.
     */
    private int stripe;
    private final int brandWidth;
    private final int countWidth;

    EquipmentTable(Context context, int total) {
        super(context);
        setOrientation(VERTICAL);
        // Screens narrower than 360dp get a 64dp brand column; all others get 84dp.
        brandWidth = dp(context.getResources().getConfiguration().screenWidthDp < 360 ? 64 : 84);
        // Measures the total in the same 22 size and medium typeface that the quantity buttons
        // use, so a count with as many digits as total fits the column.
        TextView measure = UiKit.text(context, String.valueOf(total), 22, UiKit.TEXT);
        measure.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        float width = measure.getPaint().measureText(measure.getText().toString());
        // The quantity column width controls the fixture name column width.
        countWidth = Math.max(dp(56), (int) Math.ceil(width) + dp(8));
        LinearLayout header = UiKit.row(context);
        header.setPadding(dp(12), dp(8), dp(12), dp(8));
        header.addView(UiKit.text(context, "Brand", 11, UiKit.MUTED),
                new LayoutParams(brandWidth, LayoutParams.WRAP_CONTENT));
        TextView fixtureHeader = UiKit.text(context, "Fixture", 11, UiKit.MUTED);
        LayoutParams name = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        // Match the body text exactly and leave clear separation before Qty.
        name.leftMargin = dp(12);
        // The 16dp right margin matches the quantity button's left margin in each row, so the Qty
        // header sits over the numbers.
        name.rightMargin = dp(16);
        header.addView(fixtureHeader, name);
        TextView qtyHeader = UiKit.text(context, "Qty", 11, UiKit.MUTED);
        // End gravity aligns the Qty header with the end-aligned counts below it.
        qtyHeader.setGravity(Gravity.END);
        header.addView(qtyHeader,
                new LayoutParams(countWidth, LayoutParams.WRAP_CONTENT));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        addView(header, new LayoutParams(-1, -2));
    }

    void add(String key, String brand, String fixture, int count, boolean unknownInCatalogue,
            Runnable edit, Runnable options) {
        Context context = getContext();
        LinearLayout row = UiKit.row(context);
        row.setTag("equipment_item:" + key);
        row.setPadding(dp(12), dp(4), dp(12), dp(4));
        row.setMinimumHeight(dp(56));
        // A translucent accent ripple drawn over the stripe colour; the white drawable serves only
        // as the mask that bounds the ripple to the row.
        row.setBackground(new RippleDrawable(
                ColorStateList.valueOf(AppPalette.alpha(UiKit.ACCENT, 24)),
                new ColorDrawable(ChannelTable.rowColor(stripe++)),
                new ColorDrawable(Color.WHITE)));
        LinearLayout identity = UiKit.row(context);
        identity.setTag("equipment_identity:" + key);
        // An empty brand is shown as a dash so the brand cell always has text.
        TextView brandView = UiKit.text(context, brand.isEmpty() ? "—" : brand, 12, UiKit.MUTED);
        brandView.setMaxLines(3);
        brandView.setEllipsize(TextUtils.TruncateAt.END);
        brandView.setTag("equipment_brand:" + key);
        identity.addView(brandView, new LayoutParams(brandWidth, -2));
        LinearLayout nameBlock = UiKit.column(context);
        TextView fixtureView = UiKit.text(context, fixture, 14, UiKit.TEXT);
        // Unlike the other tags, this one is not keyed by the item.
        fixtureView.setTag("equipment_fixture_name");
        fixtureView.setMaxLines(3);
        fixtureView.setEllipsize(TextUtils.TruncateAt.END);
        nameBlock.addView(fixtureView);
        // Items absent from the catalogue get a second line under the name.
        if (unknownInCatalogue) nameBlock.addView(UiKit.text(
                context, "Not in catalogue", 11, UiKit.MUTED));
        LayoutParams nameParams = new LayoutParams(0, -2, 1);
        nameParams.leftMargin = dp(12);
        identity.addView(nameBlock, nameParams);
        row.addView(identity, new LayoutParams(0, -2, 1));
        identity.setMinimumHeight(dp(48));
        // The identity block handles its own clicks, so taps on the brand or name run edit and
        // long presses run options, matching the row's own listeners.
        identity.setOnClickListener(ignored -> edit.run());
        identity.setOnLongClickListener(ignored -> {
            options.run();
            return true;
        });
        Button quantity = UiKit.button(context, String.valueOf(count));
        quantity.setTextSize(22);
        quantity.setTextColor(UiKit.TEXT);
        quantity.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        quantity.setSingleLine(true);
        quantity.setHorizontallyScrolling(false);
        quantity.setPadding(0, 0, 0, 0);
        quantity.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        quantity.setBackground(UiKit.feedback(context, 0));
        quantity.setTag("equipment_quantity:" + key);
        quantity.setContentDescription("Quantity " + count + " · Equipment options");
        // The column width from the constructor and a fixed 48dp height keep every quantity button
        // aligned under the header.
        LayoutParams countParams = new LayoutParams(countWidth, dp(48));
        countParams.leftMargin = dp(16);
        row.addView(quantity, countParams);
        // Tapping the count opens options rather than edit.
        quantity.setOnClickListener(ignored -> options.run());
        row.setOnClickListener(ignored -> edit.run());
        row.setOnLongClickListener(ignored -> {
            options.run();
            return true;
        });
        // Trimming removes the space left before the fixture when the brand is empty.
        row.setContentDescription((brand + " " + fixture).trim()
                + " · Quantity " + count);
        addView(row, new LayoutParams(-1, -2));
    }

    /**
     * Converts dp values through UiKit.dp using this view's context.
     */
    private int dp(int value) { return UiKit.dp(getContext(), value); }
}
