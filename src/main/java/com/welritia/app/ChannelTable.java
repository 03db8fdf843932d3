/*
 * Builds the views of a channel table from JSON records: a heading row with number, function,
 * owner and default columns, and one view per record. A record is either a section heading for
 * virtual channels or a striped channel row. The heading and the rows use the same fixed widths of
 * 36 and 64 dp, so their columns line up, and the function column takes the remaining width
 * through its weight.
 */
package com.welritia.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Renders rows of the DMX channel table. */
final class ChannelTable {

    /**
     * The stripe's low bit picks the colour: even stripes use plain PANEL, and odd stripes mix in
     * 2.5 percent of TEXT. For example, stripe 3 is tinted, and so is -1, because -1 & 1 is 1.
     */
    static int rowColor(int stripe) {
        return (stripe & 1) == 0
                ? UiKit.PANEL
                : AppPalette.mix(UiKit.PANEL, UiKit.TEXT, 0.025f);
    }

    /**
     * A column of fixed width given in dp with wrap-content height.
     */
    private static LinearLayout.LayoutParams lp(Context context, int width) {
        return new LinearLayout.LayoutParams(UiKit.dp(context, width),
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout heading(Context context) {
        LinearLayout row = UiKit.row(context);
        row.setBackgroundColor(UiKit.BG);
        row.setPadding(UiKit.dp(context, 12), UiKit.dp(context, 10),
                UiKit.dp(context, 12), UiKit.dp(context, 10));
        row.addView(UiKit.text(context,
                context.getString(R.string.builder_channel_number), 12, UiKit.MUTED),
                lp(context, 36));
        row.addView(UiKit.text(context,
                context.getString(R.string.builder_channel_function), 12, UiKit.MUTED),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        String[] right = {context.getString(R.string.builder_channel_owner),
                context.getString(R.string.ui_default_808d7)};
        for (String label : right) {
            TextView view = UiKit.text(context, label, 12, UiKit.MUTED);
            view.setGravity(Gravity.END);
            row.addView(view, lp(context, 64));
        }
        return row;
    }

    static View row(Context context, JSONObject data) throws Exception {
        // A heading record returns only the virtual-channels title and reads none of the channel
        // fields.
        if (data.optBoolean("heading")) {
            TextView heading = UiKit.text(context,
                    context.getString(R.string.builder_virtual_channels), 13, UiKit.MUTED);
            heading.setPadding(UiKit.dp(context, 12), UiKit.dp(context, 18),
                    UiKit.dp(context, 12), UiKit.dp(context, 10));
            return heading;
        }
        LinearLayout row = UiKit.row(context);
        row.setBackgroundColor(rowColor(data.optInt("stripe", 0)));
        row.setPadding(UiKit.dp(context, 12), UiKit.dp(context, 12),
                UiKit.dp(context, 12), UiKit.dp(context, 12));
        // address, bytes and byte are required and getInt throws when one is missing; an address
        // of 0 is shown as a dash and spoken as virtual.
        int address = data.getInt("address");
        int bytes = data.getInt("bytes");
        int byteOrder = data.getInt("byte");
        row.addView(UiKit.text(context,
                address == 0 ? "—" : String.valueOf(address), 14, UiKit.ACCENT),
                lp(context, 36));
        LinearLayout names = UiKit.column(context);
        LinearLayout.LayoutParams namesLayout =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        namesLayout.rightMargin = UiKit.dp(context, 8);
        row.addView(names, namesLayout);
        names.addView(UiKit.text(context, data.getString("attribute"),
                15, UiKit.TEXT));
        // For multi-byte channels the byte index picks the label, so byte must be 0 to 3. For
        // example, bytes 2 and byte 1 give the fine label followed by 16 bit.
        if (bytes > 1) {
            int[] byteLabels = {R.string.builder_byte_coarse, R.string.builder_byte_fine,
                    R.string.builder_byte_ultra, R.string.builder_byte_uber};
            names.addView(UiKit.text(context,
                    context.getString(byteLabels[byteOrder])
                            + " · " + bytes * 8 + " bit",
                    12, UiKit.MUTED));
        }
        // The range and set summary appears only on the first byte (byte of 0 or below) and only
        // when there is more than one function or at least one set.
        if (byteOrder <= 0 && (data.optInt("function_count") > 1
                || data.optInt("set_count") > 0)) {
            names.addView(UiKit.text(context,
                    data.optInt("function_count") + " ranges · "
                            + data.optInt("set_count") + " sets", 11, UiKit.MUTED));
        }
        TextView owner = UiKit.text(context,
                data.getString("owner_path"), 13, UiKit.MUTED);
        owner.setGravity(Gravity.END);
        owner.setContentDescription(
                context.getString(R.string.builder_owner_path, owner.getText()));
        owner.setPadding(UiKit.dp(context, 4), 0, 0, 0);
        row.addView(owner, lp(context, 64));
        TextView defaults = UiKit.text(context,
                data.getString("default"), 14, UiKit.TEXT);
        defaults.setGravity(Gravity.END);
        defaults.setPadding(UiKit.dp(context, 8), 0, 0, 0);
        defaults.setContentDescription(data.getString("default_detail"));
        defaults.setTooltipText(data.getString("default_detail"));
        row.addView(defaults, lp(context, 64));
        // The spoken description joins the address, attribute, owner and default detail into one
        // phrase for the whole row.
        String spokenAddress = address == 0
                ? context.getString(R.string.builder_virtual)
                : "DMX " + address;
        row.setContentDescription(spokenAddress + ", " + data.getString("attribute")
                + ", Owner " + data.getString("owner_path")
                + ", " + data.getString("default_detail"));
        return row;
    }
}
