/*
 * Adds an image to a fixture by loading it through IncomingFiles under a fresh session id, and
 * acknowledges that session in finally, whether the load returns or throws.
 */
package com.welritia.app;

import android.content.Context;
import android.net.Uri;

final class FixtureImageStore {
    private final Context context; private final LibraryDb db;
    FixtureImageStore(Context context, LibraryDb db) {
        // Keeps the application context, so the store holds no activity.
        this.context = context.getApplicationContext(); this.db = db; }

    LibraryDb.LocalFile add(String fixture, Uri image, boolean profile, String backendVersion)
            throws Exception {
        String session = IncomingFiles.newId();
        try {
            return new IncomingFiles(context, db).load(session, fixture, image, true, profile, backendVersion);
        } finally { IncomingFiles.acknowledge(context, session); } }
}
