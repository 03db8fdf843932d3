/*
 * Shows a non-cancelable message dialog over an activity and locks its orientation while the
 * dialog is open. The prior orientation comes back when the last open window for that activity
 * closes. A static weak map holds, per activity, the orientation saved by the first window and a
 * count of open windows.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;

import java.util.Map;
import java.util.WeakHashMap;

final class OperationWindow implements AutoCloseable {
    private static final Map<Activity, int[]> locks = new WeakHashMap<>();
    private final Activity activity;
    private AlertDialog dialog;

    OperationWindow(Activity activity) { this.activity = activity; }

    void show(String message) {
        // A second show on the same instance does nothing, so each window adds at most one to the
        // count.
        if (dialog != null) return;
        if (activity.isDestroyed() || activity.isFinishing()) return;
        int[] state = locks.get(activity);
        if (state == null) {
            state = new int[]{activity.getRequestedOrientation(), 0};
            locks.put(activity, state);
        }
        state[1]++;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        dialog = new ThemeAlertBuilder(activity, R.style.LibraryDialogTheme)
                .setMessage(message)
                .setCancelable(false)
                .create();
        dialog.show();
    }

    @Override public void close() {
        // A window whose show returned early never counted itself, so close leaves the count
        // alone.
        if (dialog == null) return;
        dialog.dismiss();
        dialog = null;
        int[] state = locks.get(activity);
        if (state != null && --state[1] == 0) {
            locks.remove(activity);
            activity.setRequestedOrientation(state[0]);
        }
    }
}
