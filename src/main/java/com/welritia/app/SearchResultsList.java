/*
 * Shows a scrolling list of prebuilt rows. Each Item carries a view type, a bottom gap in dp and a
 * bind callback. The adapter wraps every row in a column slot, hands bind the slot's current child
 * to reuse or replace, and then applies the gap as padding.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SearchResultsList extends ListView {
    static final int FIXTURE = 0, FILE = 1, TEXT = 2, GLOBAL = 3;

    /**
     * Receives the slot's existing child, or null, and returns the view to show; returning the
     * same object keeps it in place.
     */
    interface Bind { View view(View v); }

    static final class Item {
        final int type;
        final int gap;
        final Bind bind;

        Item(int t, int g, Bind b) {
            type = t;
            gap = g;
            bind = b;
        }
    }

    private List<Item> rows = Collections.emptyList();
    private final BaseAdapter rowsAdapter = new BaseAdapter() {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public int getItemViewType(int position) { return rows.get(position).type; }
        // Four types, FIXTURE through GLOBAL, so a recycled slot only comes from a row of the same
        // type.
        @Override public int getViewTypeCount() { return GLOBAL + 1; }
        @Override public View getView(int position, View reusable, ViewGroup parent) {
            LinearLayout slot = reusable instanceof LinearLayout ? (LinearLayout) reusable
                    : UiKit.column(getContext());
            View old = slot.getChildCount() == 0 ? null : slot.getChildAt(0);
            Item row = rows.get(position);
            View next = row.bind.view(old);
            if (next != old) {
                slot.removeAllViews();
                slot.addView(next, new LinearLayout.LayoutParams(-1, -2));
            }
            slot.setPadding(0, 0, 0, UiKit.dp(getContext(), row.gap));
            return slot;
        }
    };

    SearchResultsList(Context context) {
        super(context);
        setDivider(null);
        setDividerHeight(0);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setCacheColorHint(Color.TRANSPARENT);
        setVerticalScrollBarEnabled(false);
        setItemsCanFocus(true);
        setClipToPadding(false);
        setPadding(0, UiKit.dp(context, 8), 0, UiKit.dp(context, 44));
        setAdapter(rowsAdapter);
    }

    void rows(List<Item> next) {
        // Copies the list, so later changes to the caller's list don't reach the adapter until
        // rows is called again.
        rows = new ArrayList<>(next);
        rowsAdapter.notifyDataSetChanged();
    }

    void message(String text) {
        rows(Collections.singletonList(text(getContext(), text, false)));
    }

    static Item text(Context context, String value, boolean result) {
        // Result rows use 11 sp text, 8 dp vertical padding and a 4 dp gap; message rows use 14
        // sp, 12 dp and 8 dp. An existing TextView is reused with every field set again.
        return new Item(TEXT, result ? 4 : 8, current -> {
            TextView view = current instanceof TextView ? (TextView) current
                    : UiKit.text(context, "", result ? 11 : 14, UiKit.MUTED);
            view.setText(value);
            view.setTextSize(result ? 11 : 14);
            view.setTextColor(UiKit.MUTED);
            view.setPadding(UiKit.dp(context, 4), UiKit.dp(context, result ? 8 : 12),
                    0, UiKit.dp(context, result ? 8 : 12));
            return view;
        });
    }
}
