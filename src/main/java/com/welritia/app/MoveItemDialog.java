/*
 * Shows a dialog listing items in order and lets the user move an item to a new position. Tapping
 * a row or handle moves the selected item to that row's index; long-pressing a handle drags that
 * row's item onto a target row. Both paths call Move.apply, and the dialog closes only when it
 * returns true. A fresh owner object per dialog lets rows ignore drags that started elsewhere.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

final class MoveItemDialog {
    static final class Item { final String id, name; Item(String i, String n) { id=i; name=n; } }
    /**
     * Drag local state: the dialog's owner token and the dragged item's id.
     */
    private static final class Drag { final Object owner; final String id; Drag(Object o, String i) { owner=o; id=i; } }
    /**
     * Returns true when the move was applied, which closes the dialog.
     */
    interface Move { boolean apply(String itemId, int toIndex); }

    private MoveItemDialog() {}

    static void show(Activity activity, String title, List<Item> items, String selectedId, Move move) {
        LinearLayout body = UiKit.column(activity); body.addView(UiKit.text(activity, "Drag a handle, or tap a position for the selected item.", 12, UiKit.MUTED));
        ScrollView scroll = new ScrollView(activity); LinearLayout rows = UiKit.column(activity); scroll.addView(rows);
        // Half the screen height, but at least 100dp and at most 420dp.
        var scrollParams = new LinearLayout.LayoutParams(-1, Math.min(UiKit.dp(activity, 420), Math.max(UiKit.dp(activity, 100), activity.getResources().getDisplayMetrics().heightPixels / 2)));
        scrollParams.topMargin = UiKit.dp(activity, 12); body.addView(scroll, scrollParams);
        Dialog dialog = UiKit.dialog(activity, title, body);
        Object owner = new Object();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i); LinearLayout row = UiKit.row(activity); row.setPadding(UiKit.dp(activity, 10), 0, 0, 0); row.setMinimumHeight(UiKit.dp(activity, 52));
            // The selected item's row is highlighted; other rows alternate colours by index.
            row.setBackground(UiKit.feedback(activity, item.id.equals(selectedId) ? UiKit.PANEL2 : ChannelTable.rowColor(i)));
            row.addView(UiKit.text(activity, (i+1)+"  "+item.name, 14, UiKit.TEXT), new LinearLayout.LayoutParams(0, -2, 1));
            Button handle = UiKit.icon(activity, R.drawable.ic_reorder, "Move "+item.name);
            row.addView(handle, new LinearLayout.LayoutParams(UiKit.dp(activity,48), UiKit.dp(activity,52)));
            rows.addView(row, new LinearLayout.LayoutParams(-1, -2)); final int target = i;
            // A tap always moves the selected item, whichever row was tapped.
            Runnable click = () -> { ActionHaptics.pulse(row, false); if (move.apply(selectedId, target)) dialog.dismiss(); };
            row.setContentDescription("Position "+(target+1)+": "+item.name); row.setOnClickListener(v -> click.run());
            handle.setOnClickListener(v -> click.run());
            // The row itself is the drag shadow, and the long press is consumed only if the drag
            // actually starts.
            handle.setOnLongClickListener(v -> { ActionHaptics.pulse(v,false); return v.startDragAndDrop(ClipData.newPlainText("Move item", item.name), new View.DragShadowBuilder(row), new Drag(owner, item.id), 0); });
            row.setOnDragListener((v,e) -> {
                // Drags from another dialog or view are refused, so this row gets no further
                // events for them.
                if (!(e.getLocalState() instanceof Drag drag) || drag.owner != owner) return false;
                if (e.getAction() == DragEvent.ACTION_DRAG_ENTERED) { v.setAlpha(.55f); return true; }
                // Scroll the list while dragging near its top or bottom edge.
                if (e.getAction() == DragEvent.ACTION_DRAG_LOCATION) { float y=v.getTop()+e.getY()-scroll.getScrollY(); if(y<UiKit.dp(activity,48)) scroll.smoothScrollBy(0,-UiKit.dp(activity,24)); else if(y>scroll.getHeight()-UiKit.dp(activity,48)) scroll.smoothScrollBy(0,UiKit.dp(activity,24)); return true; }
                // A drop moves the dragged item, not the selected one.
                if (e.getAction() == DragEvent.ACTION_DROP) { v.setAlpha(1f); ActionHaptics.pulse(v,false); if (move.apply(drag.id, target)) dialog.dismiss(); return true; }
                if (e.getAction() == DragEvent.ACTION_DRAG_ENDED || e.getAction() == DragEvent.ACTION_DRAG_EXITED) { v.setAlpha(1f); return true; }
                // Returning true for other actions, including ACTION_DRAG_STARTED, keeps this row
                // receiving the drag's later events.
                return true;
            });
        }
    }
}
