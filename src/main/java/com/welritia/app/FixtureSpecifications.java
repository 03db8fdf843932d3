/*
 * Builds the specifications section of a fixture screen from a FixtureDetailsStore snapshot and
 * handles every edit path for it. render creates a header with share, add and import buttons, then
 * fills the parent with either an empty-state message or a table of name/value rows. Tapping a row
 * opens an options dialog, and a long-press starts a drag-and-drop reorder. Edits, moves and
 * deletes go through the store, and each successful change calls Actions.changed so the owner can
 * rebuild the view. A pending legacy draft blocks the newer editor until it is finished or
 * discarded.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.graphics.drawable.GradientDrawable;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

final class FixtureSpecifications {
    /**
     * Callbacks into the hosting screen; changed is the signal to refresh after the store has been
     * modified.
     */
    interface Actions {
        void changed(String fixtureId);
        void share(String fixtureId);
        void importData(String fixtureId);
    }

    private final Activity activity;
    private final FixtureDetailsStore store;
    private final EditorDraftStore drafts;
    private final Actions actions;

    FixtureSpecifications(
            Activity activity,
            FixtureDetailsStore store,
            EditorDraftStore drafts,
            Actions actions
    ) {
        this.activity = activity;
        this.store = store;
        this.drafts = drafts;
        this.actions = actions;
    }

    /**
     * Only the table or the empty message is added to parent. In both cases the header row is
     * returned for the caller to place.
     */
    View render(String fixtureId, LinearLayout parent) {
        FixtureDetailsStore.Snapshot snapshot = store.load(fixtureId);
        LinearLayout head = row();
        Button share = shareIcon(L10n.text(R.string.ui_share_fixture_30eb3));
        LinearLayout.LayoutParams shareParams = lp(48, 48);
        shareParams.rightMargin = dp(8);
        head.addView(share, shareParams);
        share.setOnClickListener(v -> actions.share(fixtureId));

        Button add = iconButton(R.drawable.ic_plus, "Add specification");
        head.addView(add, lp(48, 48));
        // Passing -1 tells edit there is no existing specification, so the editor opens for a new
        // one.
        add.setOnClickListener(v -> edit(fixtureId, -1));
        add.setContentDescription("Add specification");

        Button importSpecs = iconButton(R.drawable.ic_import, "Import specifications");
        LinearLayout.LayoutParams importParams = lp(48, 48);
        importParams.leftMargin = dp(8);
        head.addView(importSpecs, importParams);
        importSpecs.setOnClickListener(v -> actions.importData(fixtureId));

        List<LibraryDb.FixtureSpec> values = snapshot.specs;
        if (values.isEmpty()) {
            parent.addView(empty(L10n.text(
                    R.string.ui_no_specifications_yet_tap_the_pencil_to_add_deta_962f0
            )), lp(-1, -2));
            return head;
        }

        LinearLayout table = column();
        table.setBackground(round(UiKit.PANEL, UiKit.LINE, 12));
        pad(table, 12, 4);
        parent.addView(table, lp(-1, -2));
        // Dividers go only between rows, so n specifications get n - 1 dividers.
        boolean first = true;
        for (LibraryDb.FixtureSpec specification : values) {
            if (!first) {
                View divider = new View(activity);
                divider.setBackgroundColor(UiKit.LINE);
                table.addView(divider, lp(-1, 1));
            }
            first = false;
            LinearLayout rowView = row();
            rowView.setPadding(0, dp(12), 0, dp(12));
            table.addView(rowView, lp(-1, -2));
            // Tapping a row opens the edit/reorder choices.
            rowView.setOnClickListener(v -> options(fixtureId, specification.id));
            // Long-press starts a drag of the row.
            rowView.setOnLongClickListener(v -> v.startDragAndDrop(
                    ClipData.newPlainText("specification", specification.name),
                    new View.DragShadowBuilder(v),
                    new Drag(fixtureId, specification.id),
                    0
            ));
            // The complete row accepts the drop and compares vertical position for placement.
            rowView.setOnDragListener((v, event) -> {
                // Only drags started by a specification row are handled. Returning false for any
                // other drag keeps this row out of it.
                if (!(event.getLocalState() instanceof Drag)) return false;
                Drag dragged = (Drag) event.getLocalState();
                // A drag that started in another fixture's table is refused here.
                if (!dragged.fixture.equals(fixtureId)) {
                    return false;
                }
                // Every other event from an accepted drag returns true so the row keeps receiving
                // events until the drop; only the drop itself moves anything.
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    try {
                        // The last argument puts the dragged item after the target when it is
                        // dropped on the lower half of the row. On a 96 px row, y 60 puts it after
                        // and y 30 puts it before.
                        store.moveSpecification(
                                fixtureId,
                                dragged.id,
                                specification.id,
                                event.getY() > v.getHeight() / 2f
                        );
                        actions.changed(fixtureId);
                    } catch (Exception e) {
                        toast(e.getMessage());
                    }
                }
                return true;
            });
            rowView.addView(
                    text(specification.name, 13, UiKit.MUTED),
                    new LinearLayout.LayoutParams(0, -2, 1)
            );
            TextView value = text(specification.value, 14, UiKit.TEXT);
            value.setGravity(Gravity.END);
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(0, -2, 1);
            valueParams.leftMargin = dp(20);
            rowView.addView(value, valueParams);
        }
        return head;
    }

    /**
     * A negative specificationId means a new specification; any other id is fetched from the store
     * and handed to SpecificationEditor for editing. Exceptions from the store end in a toast.
     */
    void edit(String fixtureId, long specificationId) {
        try {
            store.load(fixtureId);
            // A saved legacy draft under "overview:" + fixtureId takes priority: the user is sent
            // back to it and the new editor does not open.
            if (drafts.has("overview:" + fixtureId)) {
                toast("Finish or discard the previous specifications draft first");
                resumeLegacy(fixtureId);
                return;
            }
            LibraryDb.FixtureSpec current = specificationId < 0
                    ? null
                    : store.specification(fixtureId, specificationId);
            SpecificationEditor.show(
                    activity, store, fixtureId, current, () -> actions.changed(fixtureId)
            );
        } catch (Exception e) {
            toast(e.getMessage());
        }
    }

    /**
     * Reopens the legacy editor with the same store and drafts, passing actions.changed as its
     * change callback.
     */
    void resumeLegacy(String fixtureId) {
        try {
            new LegacySpecificationsEditor(
                    activity, store, drafts, actions::changed
            ).edit(fixtureId);
        } catch (Exception e) {
            toast(e.getMessage());
        }
    }

    void options(String fixtureId, long specificationId) {
        try {
            LibraryDb.FixtureSpec spec = store.specification(fixtureId, specificationId);
            LinearLayout dialogBody = column();
            Dialog dialog = darkDialog(spec.name, dialogBody);
            // Order matters, because the click handler dispatches on the index: 0 edit, 1 move up,
            // 2 move down, 3 delete.
            String[] actionLabels = {"Edit", "Move up", "Move down", "Delete"};
            for (int index = 0; index < actionLabels.length; index++) {
                int actionIndex = index;
                if (index > 0) space(dialogBody, 8);
                Button action = smallButton(actionLabels[index]);
                dialogBody.addView(action, lp(-1, 48));
                action.setOnClickListener(v -> {
                    // The dialog is dismissed first for every action, including moves that turn
                    // out to do nothing.
                    dialog.dismiss();
                    if (actionIndex == 0) {
                        edit(fixtureId, spec.id);
                        return;
                    }
                    if (actionIndex == 3) {
                        new ThemeAlertBuilder(activity, R.style.LibraryDialogTheme)
                                .setTitle("Delete specification?")
                                .setMessage(spec.name)
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Delete", (d, w) -> change(fixtureId, () ->
                                        store.deleteSpecification(fixtureId, spec.id)
                                ))
                                .show();
                        return;
                    }
                    try {
                        // The order is reloaded at click time instead of taken from the rendered
                        // rows, so the move uses the store's current order.
                        List<LibraryDb.FixtureSpec> current = store.load(fixtureId).specs;
                        int from = -1;
                        for (int position = 0; position < current.size(); position++) {
                            if (current.get(position).id == spec.id) from = position;
                        }
                        // Swaps with the neighbour. In [A, B, C], moving B down gives from 1, to
                        // 2, other C and after true, so B goes after C. Moving B up targets A with
                        // after false.
                        int to = from + (actionIndex == 1 ? -1 : 1);
                        // Moving the first item up, moving the last item down, or acting on an
                        // item no longer in the list returns silently.
                        if (from < 0 || to < 0 || to >= current.size()) return;
                        long other = current.get(to).id;
                        change(fixtureId, () -> store.moveSpecification(
                                fixtureId, spec.id, other, actionIndex == 2
                        ));
                    } catch (Exception e) {
                        toast(e.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            toast(e.getMessage());
        }
    }

    /**
     * Runs a store mutation and notifies the owner only if it finished without an exception; a
     * failure shows its message instead.
     */
    private void change(String fixtureId, Runnable mutation) {
        try {
            mutation.run();
        } catch (Exception e) {
            toast(e.getMessage());
            return;
        }
        actions.changed(fixtureId);
    }

    /**
     * Drag local state that identifies the dragged specification and its fixture; drop targets
     * check both before moving anything.
     */
    static final class Drag {
        final String fixture;
        final long id;

        Drag(String fixture, long id) {
            this.fixture = fixture;
            this.id = id;
        }
    }

    // MARK: - Shared view construction

    private LinearLayout column() {
        return UiKit.column(activity);
    }

    private LinearLayout row() {
        return UiKit.row(activity);
    }

    private int dp(float value) {
        return UiKit.dp(activity, value);
    }

    private TextView text(String value, int sizeSp, int color) {
        return UiKit.text(activity, value, sizeSp, color);
    }

    /**
     * Values are in dp, and negative values pass through unchanged as MATCH_PARENT/WRAP_CONTENT.
     * When the font scale is above 1.3, heights from 44 to 52 become WRAP_CONTENT so larger text
     * can fit; for example, lp(48, 48) at scale 1.5 gives a width of 48 dp with wrap-content
     * height. Width 1 is exempt, so spacers from space keep their fixed height.
     */
    private LinearLayout.LayoutParams lp(int width, int height) {
        if (width != 1 && height >= 44 && height <= 52
                && activity.getResources().getConfiguration().fontScale > 1.3f) {
            height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        return new LinearLayout.LayoutParams(
                width < 0 ? width : dp(width),
                height < 0 ? height : dp(height)
        );
    }

    private void pad(View view, int horizontal, int vertical) {
        view.setPadding(
                dp(horizontal), dp(vertical), dp(horizontal), dp(vertical)
        );
    }

    private void space(LinearLayout parent, int height) {
        parent.addView(new View(activity), lp(1, height));
    }

    private Button iconButton(int icon, String description) {
        return UiKit.icon(activity, icon, description);
    }

    private Button shareIcon(String description) {
        return iconButton(R.drawable.ic_share, description);
    }

    private Button smallButton(String label) {
        return UiKit.button(activity, label);
    }

    private Dialog darkDialog(String title, LinearLayout body) {
        return UiKit.dialog(activity, title, body);
    }

    private GradientDrawable round(
            int fill, int line, int radius
    ) {
        return UiKit.surface(activity, fill, line, radius);
    }

    /**
     * Uses the same rounded panel as the table, so the empty state takes the box the rows would
     * otherwise fill.
     */
    private TextView empty(String value) {
        TextView message = text(value, 13, UiKit.MUTED);
        message.setGravity(Gravity.CENTER);
        message.setLineSpacing(dp(4), 1);
        message.setBackground(round(UiKit.PANEL, UiKit.LINE, 12));
        pad(message, 18, 24);
        return message;
    }

    private void toast(String value) {
        Toast.makeText(activity, value, Toast.LENGTH_SHORT).show();
    }
}
