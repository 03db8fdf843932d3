package com.welritia.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds the views a user would see and tap. */
final class Views {
    private Views() {}

    static List<View> all(View root) {
        List<View> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    /** The first shown view whose text or content description starts with the prefix. */
    static View find(View root, String prefix) {
        for (View view : all(root)) {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
            CharSequence description = view.getContentDescription();
            if (text != null && text.toString().startsWith(prefix)
                    || description != null && description.toString().startsWith(prefix)) return view;
        }
        throw new AssertionError("No view shows " + prefix);
    }

    static View find(Activity activity, String prefix) {
        return find(activity.getWindow().getDecorView(), prefix);
    }

    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : all(root)) {
            if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        }
        return out.toString();
    }
}
