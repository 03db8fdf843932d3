/*
 * Guards editor dialogs that keep drafts: protect stops outside taps from cancelling the dialog
 * and shows a toast when a draft survives a back-press cancel. close asks whether to keep or
 * discard an existing draft before dismissing.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

/** Shared dismissal rules for editor dialogs that keep drafts. */
final class EditorDraftDialogs {
    private EditorDraftDialogs() {}

    static void protect(Context context, Dialog dialog, EditorDraftStore drafts, String key) {
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling leaves the draft in the store; the toast only tells the user it is still
        // there.
        dialog.setOnCancelListener(cancelled -> {
            if (drafts.has(key)) {
                Toast.makeText(context, L10n.text(R.string.ui_draft_saved_64ab0),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    static void close(Activity activity, Dialog dialog, EditorDraftStore drafts, String key) {
        // With no stored draft there is nothing to lose, so the dialog closes without asking.
        if (!drafts.has(key)) {
            dialog.dismiss();
            return;
        }
        new ThemeAlertBuilder(activity, R.style.LibraryDialogTheme)
                .setTitle(L10n.text(R.string.ui_unsaved_changes_16ebc))
                .setItems(new String[]{
                        L10n.text(R.string.ui_keep_draft_and_close_48f14),
                        L10n.text(R.string.ui_discard_draft_f5585),
                        L10n.text(R.string.ui_continue_editing_7475d)
                }, (choiceDialog, choice) -> {
                    // Choice indexes follow the item array: 0 keeps the draft and closes, 1
                    // deletes it and then closes, 2 leaves the editor open.
                    if (choice == 2) return;
                    if (choice == 1) drafts.clear(key);
                    dialog.dismiss();
                })
                .show();
    }
}
