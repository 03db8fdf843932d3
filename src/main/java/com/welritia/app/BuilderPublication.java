package com.welritia.app;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Whether a Builder project's saved library file still matches the project. The file record in
 * "saved_xml" holds the fingerprint the project had when it was saved.
 */
final class BuilderPublication {
    enum State { CURRENT, CHANGED, UNAVAILABLE, NONE }

    /**
     * SHA-256 of the project content, as 64 lowercase hex characters. The saved-file and workflow
     * records are left out, because they are written into the project after it is fingerprinted.
     * Keys are sorted, so their order does not count.
     */
    static String fingerprint(FixtureProject project) throws Exception {
        JSONObject content = new JSONObject(project.data.toString());
        content.remove(BuilderLibraryFiles.META);
        content.remove(LibraryWorkflow.META);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(
                NativeRangePatch.json(content).getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }

    /**
     * NONE when the project was never saved to Files. UNAVAILABLE when its file record or stored
     * copy is gone. CHANGED when the file's bytes or the project moved on since the save.
     */
    static State state(Context context, LibraryDb db, String key, FixtureProject project)
            throws Exception {
        JSONObject meta = project.data.optJSONObject(BuilderLibraryFiles.META);
        if (meta == null) return State.NONE;
        LibraryDb.LocalFile file = BuilderLibraryFiles.managed(db, key, project);
        File stored = file == null ? null
                : new File(new File(context.getFilesDir(), "library"), file.storedName);
        if (stored == null || !stored.isFile()) return State.UNAVAILABLE;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(Files.readAllBytes(stored.toPath())))
            hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString().equals(meta.optString("digest"))
                && fingerprint(project).equals(meta.optString("project_digest"))
                ? State.CURRENT : State.CHANGED;
    }
}
