/*
 * Decodes image files at a reduced size and keeps thumbnails in an LRU cache bounded by bytes.
 */
package com.welritia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

/** Downsampled image decoding with a memory-bounded thumbnail cache. */
final class ImagePreviews {
  private ImagePreviews() {}

  static Bitmap decode(File file, int width, int height) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
    // The sample size doubles until both dimensions are at most twice the target; a 4000×3000 file
    // at 180×180 stops at 16, giving 250×187.
    int sample = 1; while (bounds.outWidth / sample > width * 2 || bounds.outHeight / sample > height * 2) sample *= 2;
    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
    return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
  }

  static final class Cache {
    /**
     * Capacity is 4 MiB, measured by each bitmap's allocation size.
     */
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(4 << 20) {
      @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getAllocationByteCount(); }
    };

    Bitmap thumbnail(File file) {
      if (file == null) return null;
      // Path, modification time and length form the key, so a changed file misses the cache and is
      // decoded again.
      String key = file.getAbsolutePath() + ":" + file.lastModified() + ":" + file.length();
      Bitmap image = images.get(key);
      if (image == null) { image = decode(file, 180, 180); if (image != null) images.put(key, image); }
      return image;
    }

    void clear() { images.evictAll(); }
  }
}
