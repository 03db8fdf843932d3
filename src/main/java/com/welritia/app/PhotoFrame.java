package com.welritia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One tile of the photo strip, 132 dp tall. A photo keeps its aspect ratio within 88 to 236 dp of
 * width and is cropped to fill the tile; a null bitmap gives the add placeholder, a plus and its
 * label. Buttons added later lie over the tile.
 */
final class PhotoFrame extends FrameLayout {
    PhotoFrame(Context context, Bitmap photo) {
        super(context);
        setFocusable(true);
        if (photo == null) {
            LinearLayout placeholder = UiKit.column(context);
            placeholder.setGravity(Gravity.CENTER);
            ImageView plus = new ImageView(context);
            plus.setImageResource(R.drawable.ic_plus);
            plus.setColorFilter(UiKit.MUTED);
            plus.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            placeholder.addView(plus, new LinearLayout.LayoutParams(dp(28), dp(28)));
            placeholder.addView(UiKit.text(context, context.getString(R.string.ui_add_photo_e80e2), 12,
                    UiKit.MUTED));
            placeholder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            addView(placeholder, new LayoutParams(dp(176), dp(132)));
            return;
        }
        // For example, a 1000×700 photo is 189 dp wide, and a tall 700×1000 one is held at 88 dp.
        int width = Math.max(88, Math.min(236, Math.round(132f * photo.getWidth() / photo.getHeight())));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(photo);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(image, new LayoutParams(dp(width), dp(132)));
    }

    private int dp(int value) {
        return UiKit.dp(getContext(), value);
    }
}
