/*
 * Creates the hazer and rig sessions once per process, and initializes L10n and the palette when
 * the app starts.
 */
package com.welritia.app;

import android.app.Application;

/** Holds app-wide device-control sessions. */
public class LightingApplication extends Application {
	final HazerSession hazerSession = new HazerSession();
	final HomeLightRig.Session rigSession = new HomeLightRig.Session();

	@Override
	public void onCreate() {
		super.onCreate();
		L10n.initialize(this);
		AppPalette.load(this);
	}
}
