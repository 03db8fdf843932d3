/*
 * Shows a dialog where the user can edit text and then share it through the system chooser or copy
 * it to the clipboard. show binds a new instance to the activity, and open builds a hint, a
 * multi-line editor and a row of Copy, Close and share buttons. The listeners are attached only
 * after the dialog exists, so Close can dismiss it. Share and Copy both trim the edited text and
 * refuse empty text with an error on the field. The other private methods are thin UiKit wrappers;
 * those taking sizes treat them as dp.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class TextSharePreview {
    private final Activity activity;

    private TextSharePreview(Activity activity) {
        this.activity = activity;
    }

    static void show(Activity activity, String subject, String initialText, String chooserTitle) {
        new TextSharePreview(activity).open(subject, initialText, chooserTitle);
    }

    private void open(String subject, String initialText, String chooserTitle) {
        LinearLayout body = column();
        body.addView(text(L10n.text(R.string.ui_you_can_edit_the_text_before_sharing_c5f77), 12, UiKit.MUTED));
        space(body, 12);
        EditText input = new EditText(activity);
        input.setText(initialText);
        input.setTextSize(14);
        input.setTextColor(UiKit.TEXT);
        input.setGravity(Gravity.TOP);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setBackground(round(UiKit.BG, UiKit.BG, 12));
        pad(input, 12, 10);
        // The editor's height is one third of the screen height in dp, capped at 280. For example,
        // 2400px at density 3 is 800dp, giving 266dp; lp then turns this into pixels.
        body.addView(input, lp(-1, Math.min(280,
                (int) (getResources().getDisplayMetrics().heightPixels
                        / getResources().getDisplayMetrics().density / 3))));
        space(body, 12);
        LinearLayout actions = row();
        Button copy = smallButton(L10n.text(R.string.ui_copy_text_c3fbe));
        Button close = smallButton(L10n.text(R.string.ui_close_4ae50));
        // Width 0 with weight 1 makes Copy and Close split the free space evenly, with 8dp between
        // them.
        LinearLayout.LayoutParams copyLayout = new LinearLayout.LayoutParams(0, -2, 1);
        copyLayout.rightMargin = dp(8);
        actions.addView(copy, copyLayout);
        actions.addView(close, new LinearLayout.LayoutParams(0, -2, 1));
        Button share = shareIcon(L10n.text(R.string.ui_share_text_4ebaa));
        UiKit.addAction(actions, share);
        body.addView(actions, lp(-1, -2));
        // The dialog is created once the body is complete, so the lambdas below can capture it.
        Dialog dialog = darkDialog(chooserTitle, body);
        close.setOnClickListener(ignored -> dialog.dismiss());
        share.setOnClickListener(ignored -> {
            // The dialog stays open after sharing, and only the trimmed text is sent.
            String shared = input.getText().toString().trim();
            if (shared.isEmpty()) {
                input.setError(L10n.text(R.string.ui_enter_text_to_share_21ec6));
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, shared);
            // The chooser reuses the dialog's title.
            activity.startActivity(Intent.createChooser(intent, chooserTitle));
        });
        copy.setOnClickListener(ignored -> {
            String copied = input.getText().toString().trim();
            if (copied.isEmpty()) {
                input.setError(L10n.text(R.string.ui_enter_text_to_copy_19ed8));
                return;
            }
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText(subject, copied));
            toast(L10n.text(R.string.ui_text_copied_1e59f));
        });
    }

    private LinearLayout column() {
        return UiKit.column(activity);
    }

    private LinearLayout row() {
        return UiKit.row(activity);
    }

    private int dp(float value) {
        return UiKit.dp(activity, value);
    }

    private TextView text(String value, int size, int color) {
        return UiKit.text(activity, value, size, color);
    }

    private LinearLayout.LayoutParams lp(int width, int height) {
        // Fixed-height rows wrap their content at large font scales; 1dp-wide spacers are left alone.
        if (width != 1 && height >= 44 && height <= 52
                && activity.getResources().getConfiguration().fontScale > 1.3F) height = -2;
        return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height);
    }

    private void pad(View view, int horizontal, int vertical) {
        view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    }

    private void space(LinearLayout parent, int height) {
        // Spacers are 1 wide, which exempts them from lp's font-scale rule.
        parent.addView(new View(activity), lp(1, height));
    }

    private Button iconButton(int drawable, String contentDescription) {
        return UiKit.icon(activity, drawable, contentDescription);
    }

    private Button shareIcon(String label) {
        return iconButton(R.drawable.ic_share, label);
    }

    private Button smallButton(String label) {
        return UiKit.button(activity, label);
    }

    private Dialog darkDialog(String title, LinearLayout body) {
        return UiKit.dialog(activity, title, body);
    }

    private GradientDrawable round(int fill, int stroke, int radius) {
        return UiKit.surface(activity, fill, stroke, radius);
    }

    private Resources getResources() {
        return activity.getResources();
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
