/*
 * Opens a full-screen dialog over a copy of the given files, starting at the one whose id equals
 * selectedId. A single bind step decodes the current photo, sets its description and fills the
 * title. The touch listener and the three buttons all read one shared index slot, so they always
 * act on the photo being shown. Sharing and removal are handed back to the caller through Actions.
 * files must hold at least one entry, since the first bind reads photos.get(index[0]).
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen photo viewer. A sideways swipe of at least 48 dp shows the next or previous photo;
 * the ends do not wrap. Share keeps the viewer open; remove closes it first, since the list it
 * shows is then out of date.
 */
final class PhotoViewer {
    /**
     * Callbacks for the bar buttons; each receives the id of the photo shown when its button was
     * pressed.
     */
    interface Actions {
        void remove(long id);

        void share(long id);
    }

    private PhotoViewer() {}

    static void show(Activity activity, List<LibraryDb.LocalFile> files, long selectedId,
            Actions actions) {
        // Copied so the viewer's order and size stay fixed even if the caller changes its own list
        // while the dialog is open.
        List<LibraryDb.LocalFile> photos = new ArrayList<>(files);
        // A one-element array, so the lambdas below can change the current position.
        int[] index = {0};
        // If several files share selectedId, the last one wins; with no match the viewer starts at
        // 0.
        for (int i = 0; i < photos.size(); i++) if (photos.get(i).id == selectedId) index[0] = i;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        root.setTag("photo_viewer");
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, here and below.
        root.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView missing = UiKit.text(activity, activity.getString(R.string.ui_image_unavailable_6d886),
                14, UiKit.MUTED);
        // Becomes visible, centred over the image, only when decoding returns null.
        root.addView(missing, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        LinearLayout bar = UiKit.row(activity);
        int pad = UiKit.dp(activity, 8);
        bar.setPadding(pad, pad, pad, pad);
        bar.setBackgroundColor(AppPalette.alpha(Color.BLACK, 140));
        Button close = UiKit.icon(activity, R.drawable.ic_close, activity.getString(R.string.ui_close_4ae50));
        bar.addView(close, new LinearLayout.LayoutParams(UiKit.dp(activity, 48), UiKit.dp(activity, 48)));
        TextView title = UiKit.text(activity, "", 14, UiKit.TEXT);
        UiKit.toolbarTitle(title);
        title.setPadding(UiKit.dp(activity, 12), 0, UiKit.dp(activity, 8), 0);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        Button share = UiKit.icon(activity, R.drawable.ic_share, activity.getString(R.string.ui_share_photo_2f39b));
        UiKit.addAction(bar, share);
        Button remove = UiKit.icon(activity, R.drawable.ic_trash, activity.getString(R.string.ui_delete_photo_ade89));
        UiKit.addAction(bar, remove);
        // Added after the image so the bar draws on top of the photo.
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // Photos are decoded one at a time, at screen size, as they are shown.
        Runnable bind = () -> {
            LibraryDb.LocalFile file = photos.get(index[0]);
            Bitmap photo = ImagePreviews.decode(new File(new File(activity.getFilesDir(), "library"),
                    file.storedName), activity.getResources().getDisplayMetrics().widthPixels,
                    activity.getResources().getDisplayMetrics().heightPixels);
            image.setImageBitmap(photo);
            image.setContentDescription(file.displayName);
            missing.setVisibility(photo == null ? TextView.VISIBLE : TextView.GONE);
            // With three photos and the second shown, the title reads "2 / 3" followed by three
            // spaces and the name; a single photo shows only its name.
            title.setText(photos.size() > 1 ? (index[0] + 1) + " / " + photos.size() + "   " + file.displayName
                    : file.displayName);
        };
        bind.run();
        // Holds the x and y of the last ACTION_DOWN, so ACTION_UP can measure the swipe.
        float[] start = new float[2];
        image.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                start[0] = event.getX();
                start[1] = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float dx = event.getX() - start[0], dy = event.getY() - start[1];
                // A mostly sideways swipe to the left shows the next photo, to the right the
                // previous one.
                int next = index[0] + (dx < 0 ? 1 : -1);
                // For example, at density 3 the threshold is 144 px, so dx = -150 and dy = 40 move
                // to index + 1. On the last photo next equals size and nothing changes.
                if (Math.abs(dx) >= UiKit.dp(activity, 48) && Math.abs(dx) > Math.abs(dy)
                        && next >= 0 && next < photos.size()) {
                    index[0] = next;
                    bind.run();
                }
            }
            // Consuming every event, including ACTION_DOWN, keeps the matching ACTION_UP coming to
            // this listener.
            return true;
        });
        close.setOnClickListener(view -> dialog.dismiss());
        share.setOnClickListener(view -> actions.share(photos.get(index[0]).id));
        remove.setOnClickListener(view -> {
            dialog.dismiss();
            actions.remove(photos.get(index[0]).id);
        });
        dialog.setContentView(root);
        dialog.show();
    }
}
