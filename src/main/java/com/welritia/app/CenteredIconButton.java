/*
 * Button that draws a single tinted drawable centered in its bounds instead of text. The icon is
 * shrunk to fit when the view is smaller than the requested size.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

final class CenteredIconButton extends ActionHaptics.Button {
    private final Drawable icon;
    private final int iconSize;

    CenteredIconButton(Context context, Drawable drawable, int size) {
        super(context);
        icon = drawable;
        // A null drawable is allowed, and then the button draws nothing in onDraw.
        if (icon != null) icon.setTint(UiKit.ICONS);
        iconSize = size;
        setText("");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only the icon, centered and no larger than the button.
        if (icon == null) return;
        // The tint is applied again on every draw, so any later change to the drawable's tint is
        // overridden.
        icon.setTint(UiKit.ICONS);
        // For iconSize 48 in a 40×60 view, size is 40, giving left 0 and top 10.
        int size = Math.min(iconSize, Math.min(getWidth(), getHeight()));
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        icon.setBounds(left, top, left + size, top + size);
        icon.draw(canvas);
    }
}
