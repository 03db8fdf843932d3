/*
 * Fits an image inside the view's padded area at its original aspect ratio. It pins the image to
 * the left edge and centres it vertically by rebuilding the image matrix each time the view's
 * frame is set.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** Scales an image to fit the view, centred vertically and kept against the left edge. */
final class LeftAlignedImageView extends ImageView {
    LeftAlignedImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    @Override protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = super.setFrame(left, top, right, bottom);
        Drawable drawable = getDrawable();
        // A missing drawable, or one without a positive intrinsic size, leaves the current matrix
        // unchanged and avoids dividing by zero.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0) {
            return changed;
        }
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The smaller ratio makes the whole image fit. Example: a 300×200 area and a 200×50 image
        // give min(1.5, 4) = 1.5, so the image is drawn at 300×75.
        float scale = Math.min(availableWidth / drawable.getIntrinsicWidth(),
                availableHeight / drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // There is no horizontal shift, so the image stays on the left. In the example the
        // vertical offset is (200 − 75) / 2 = 62.5.
        matrix.postTranslate(0, (availableHeight - drawable.getIntrinsicHeight() * scale) / 2f);
        setImageMatrix(matrix);
        return changed;
    }
}
