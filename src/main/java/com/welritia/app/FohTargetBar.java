/*
 * Draws a horizontal bar with a target illuminance band and, when lux results exist, a marker at
 * the grid average. update copies the band and value and then invalidates; onDraw scales all three
 * to the view width.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class FohTargetBar extends View {
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  double low = 300, high = 700, value; boolean available;

  FohTargetBar(Context context) {
    super(context);
    setContentDescription("Approximate face illuminance relative to the selected target");
  }

  void update(FohAssessment target, FohLayout.Grid grid) {
    low = target.low; high = target.high;
    available = grid != null && grid.lux; value = available ? grid.average : 0;
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    // The scale extends past both the band and the value. For low 300, high 700 and value 2000,
    // max is 2200, so on a 1000 px bar the band spans about 136–318 px and the marker sits near
    // 909 px, kept at least 3 px from either edge.
    float h = getHeight(), w = getWidth(); float max = (float) Math.max(high * 1.6, value * 1.1);
    float left = (float) low * w / max, right = (float) high * w / max;
    paint.setColor(UiKit.PANEL2);
    canvas.drawRoundRect(0, h * .30f, w, h * .70f, h / 2f, h / 2f, paint);
    paint.setColor(AppPalette.alpha(UiKit.ACCENT, 110));
    canvas.drawRoundRect(left, h * .25f, right, h * .75f, h / 2f, h / 2f, paint);
    if (available) {
      paint.setColor(UiKit.TEXT);
      canvas.drawCircle(Math.max(3, Math.min(w - 3, w * (float) value / max)), h / 2f, h * .35f, paint);
    }
  }
}
