/*
 * Base activity that rebuilds itself after the palette changes. It remembers AppPalette.revision()
 * at creation or when paletteRendered is called, and onResume recreates the activity if the
 * revision has moved. Window colors are reapplied on every resume, and controls are retinted each
 * time the window gains focus.
 */
package com.welritia.app;

import android.app.Activity;
import android.os.Bundle;

public class ThemedActivity extends Activity {
  private long paletteRevision;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    paletteRevision = AppPalette.revision();
  }

  /** Records the palette revision the views were built with and reapplies the window palette. */
  protected final void paletteRendered() {
    paletteRevision = AppPalette.revision();
    AppPalette.window(this);
  }

  @Override protected void onResume() {
    super.onResume();
    AppPalette.window(this);
    if (paletteRevision != AppPalette.revision()) {
      paletteRevision = AppPalette.revision();
      recreate();
    }
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) AppPalette.tintControls(getWindow().getDecorView());
  }
}
