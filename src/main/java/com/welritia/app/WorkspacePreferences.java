/*
 * Keeps appearance settings in a private SharedPreferences file, saving each change with apply.
 */
package com.welritia.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Per-installation visual preferences. */
final class WorkspacePreferences {
    private final SharedPreferences values;

    WorkspacePreferences(Context context) {
        values = context.getSharedPreferences("workspace_appearance_v1",
                Context.MODE_PRIVATE);
    }

    int depth() { return 65; }

    /** Stores the depth clamped to 0..100. */
    void depth(int value) {
        values.edit().putInt("depth", Math.max(0, Math.min(100, value))).apply();
    }

    /**
     * Recent defaults to true until a value is stored.
     */
    boolean recent() { return values.getBoolean("recent", true); }
    void recent(boolean value) { values.edit().putBoolean("recent", value).apply(); }
}
