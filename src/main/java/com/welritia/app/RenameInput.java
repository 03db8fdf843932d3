/*
 * Prepares rename dialogs: it keeps the keyboard up and preselects the field's text, stopping
 * before a file extension when asked, once the field is attached to a window.
 */
package com.welritia.app;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class RenameInput {
    static int selectionEnd(String value, boolean omitExtension) {
        if (!omitExtension) return value.length();
        int dot = value.lastIndexOf('.');
        // The dot must be neither first nor last: "scene.json" selects 5 characters, while
        // ".profile" and "name." select everything.
        return dot > 0 && dot < value.length() - 1 ? dot : value.length();
    }

    static void keyboard(Dialog dialog) {
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    static void select(EditText input, boolean omitExtension) {
        Runnable show = () -> {
            // This is checked again because the field may be detached by the time the posted task
            // runs.
            if (!input.isAttachedToWindow()) return;
            input.requestFocus();
            input.setSelection(0, selectionEnd(input.getText().toString(), omitExtension));
            InputMethodManager method = (InputMethodManager)
                    input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            method.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        };
        // The work is deferred until the field is attached; the listener removes itself, so the
        // selection runs only once.
        if (input.isAttachedToWindow()) input.post(show);
        else input.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                input.removeOnAttachStateChangeListener(this);
                input.post(show);
            }

            @Override public void onViewDetachedFromWindow(View view) {
            }
        });
    }
}
