/*
 * Stores a converted GDTF package and a JSON sidecar in the app cache under a random UUID key, and
 * reloads them with a SHA-256 check. save prunes stale preview files, writes both files and
 * returns an Entry whose id is the key a caller later passes to load. load rebuilds the Result
 * from the sidecar's owner, filename, notes and review flag, but only once the stored digest
 * matches the package bytes.
 */
package com.welritia.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Digest-checked cache of a prepared GDTF and its metadata sidecar. */
final class GdtfPreviewCache {
  /**
   * The package is written first and the sidecar second; if either write or the JSON build throws,
   * both files are deleted so no half pair stays behind, and the error is rethrown.
   */
  static Entry save(Context context, String owner, GdtfExport.Result result) throws Exception {
    String key = UUID.randomUUID().toString();
    File root = context.getCacheDir();
    File[] old = root.listFiles();
    // Any gdtf_preview_ file untouched for more than 172,800,000 ms (48 hours) is deleted,
    // whatever its key; a null listing skips the sweep.
    if (old != null) for (File file : old) if (file.getName().startsWith("gdtf_preview_") && file.lastModified() < System.currentTimeMillis() - 172_800_000L) file.delete();
    File gdtf = new File(root, "gdtf_preview_" + key + ".gdtf"), sidecar = new File(root, "gdtf_preview_" + key + ".json");
    try { write(gdtf, result.bytes); write(sidecar, new JSONObject().put("owner", owner).put("filename", result.filename)
        .put("notes", new JSONArray(result.notes)).put("review", result.review).put("digest", digest(result.bytes))
        .toString().getBytes(StandardCharsets.UTF_8)); return new Entry(key, owner, result); }
    catch (Exception error) { gdtf.delete(); sidecar.delete(); throw error; }
  }

  static Entry load(Context context, String key) throws Exception {
    // Parsing throws for anything not shaped like a UUID, so only keys of the form save produces
    // are joined into file names.
    UUID.fromString(key);
    File gdtf = new File(context.getCacheDir(), "gdtf_preview_" + key + ".gdtf");
    File sidecar = new File(context.getCacheDir(), "gdtf_preview_" + key + ".json");
    byte[] bytes = read(gdtf, 64 * 1024 * 1024);
    JSONObject meta = new JSONObject(new String(read(sidecar, 4 * 1024 * 1024), StandardCharsets.UTF_8));
    // The Base64 SHA-256 of the read bytes must equal the one stored at save time, so a truncated
    // or altered package fails here.
    if (!digest(bytes).equals(meta.getString("digest")))
      throw new IOException("Prepared GDTF is damaged. Reopen conversion.");
    Set<String> notes = new LinkedHashSet<>();
    JSONArray array = meta.getJSONArray("notes");
    for (int i = 0; i < array.length(); i++) notes.add(array.getString(i));
    return new Entry(key, meta.getString("owner"), new GdtfExport.Result(bytes, meta.getString("filename"),
        "", notes, meta.getBoolean("review")));
  }

  /**
   * A missing file or one over the limit is rejected up front, and the limit is checked again
   * while copying in 8 KB chunks in case the file grows after the length check.
   */
  private static byte[] read(File file, int limit) throws Exception {
    if (!file.isFile() || file.length() > limit) throw new IOException("Prepared GDTF expired. Reopen conversion.");
    try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int read;
      while ((read = in.read(buffer)) != -1) {
        if (out.size() + read > limit) throw new IOException("Prepared file is too large");
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    }
  }

  private static void write(File file, byte[] bytes) throws Exception {
    try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); out.getFD().sync(); }
  }

  private static String digest(byte[] bytes) throws Exception {
    return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  static final class Entry {
    final String id, owner; final GdtfExport.Result result;
    Entry(String id, String owner, GdtfExport.Result result) {
      this.id = id; this.owner = owner; this.result = result;
    }
  }
}
