package com.welritia.app;

import android.view.MotionEvent;
import android.widget.EditText;

final class BuilderInput {
    /**
     * Does nothing unless add is true and the field already holds text. This replaces any earlier
     * touch listener on the field.
     */
    static void suggestion(EditText input, boolean add) {
        if (!add || input.getText().length() == 0) return;
        var original = input.getText().toString();
        var first = new boolean[] {true};
        // a proposed value must vanish on its first tap so typing replaces it naturally,
        // but only before the person has actually modified the field
        input.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && first[0]) {
                first[0] = false;
                if (original.contentEquals(input.getText())) input.setText("");
            }
            // Returning false keeps the normal tap handling for focus and cursor.
            return false;
        });
    }
}
