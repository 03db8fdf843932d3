package com.welritia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tool-screen tests do as a user: open a home tile, tap, type, answer dialogs. */
final class ToolKit {
    private ToolKit() {}

    /** Starts the screen the home tile of this module starts. */
    static <T extends Activity> T open(String module, Class<T> screen) {
        Intent intent = ConsoleModules.get(module).intent(RuntimeEnvironment.getApplication());
        assert intent.getComponent().getClassName().equals(screen.getName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    /** The view tree of the dialog on top: the latest one still showing. */
    static View dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        throw new AssertionError("No dialog is showing");
    }

    /** A shown view whose text or description is exactly this, else the first that starts so. */
    static View view(View root, String label) {
        for (View view : Views.all(root)) {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
            CharSequence description = view.getContentDescription();
            if (text != null && text.toString().equals(label)
                    || description != null && description.toString().equals(label)) return view;
        }
        return Views.find(root, label);
    }

    /** Taps the view, or the nearest clickable view holding it, as a finger would. */
    static void tap(View root, String label) {
        View view = view(root, label);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void tap(Activity activity, String label) { tap(root(activity), label); }

    /** Taps in the latest dialog. */
    static void tap(String label) { tap(dialog(), label); }

    static EditText field(View root, String description) {
        for (View view : Views.all(root))
            if (view instanceof EditText && description.contentEquals(view.getContentDescription()))
                return (EditText) view;
        throw new AssertionError("No field " + description);
    }

    static void type(View root, String description, String text) { field(root, description).setText(text); idle(); }

    /** Types in the latest dialog. */
    static void type(String description, String text) { type(dialog(), description, text); }

    /** Chooses an item of the latest list dialog, or of the first list in the latest dialog. */
    static void pick(int item) {
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest == ShadowAlertDialog.getLatestAlertDialog()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter() != null) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        } else {
            for (View view : Views.all(dialog()))
                if (view instanceof ListView) {
                    ListView list = (ListView) view;
                    list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
                    break;
                }
        }
        idle();
    }

    /** Presses a button of the latest AlertDialog. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static String texts(View root) { return Views.texts(root); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Lets worker threads finish and their results reach the main thread: at least 0.2 s, and as
     * long as a patch or show file job is still running (up to 10 s).
     */
    static void settle() {
        for (int round = 0; round < 400; round++) {
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                    thread.getName().equals("patch-files") || thread.getName().equals("show-attachment-copy"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (!busy && round >= 8) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
