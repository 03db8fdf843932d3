package com.welritia.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Manufacturer logos and the app's own logo ("@app"). Each logo is a PNG in files/library with a
 * files row whose source is "brand-logo:" plus the maker's key, so backups carry it like any other
 * library file. A maker without a logo gets its name as text.
 */
final class BrandLogos {
    static final String APP = "@app";
    private static final String SOURCE = "brand-logo:";
    private final Context context;
    private final Map<String, File> stored = new HashMap<>();
    /**
     * Decoded once per key. A key whose file cannot be decoded keeps null, so it is not read again.
     */
    private final Map<String, Bitmap> decoded = new HashMap<>();

    BrandLogos(Context context, LibraryDb db) {
        this(context, db.allFiles());
    }

    BrandLogos(Context context, List<LibraryDb.LocalFile> files) {
        this.context = context;
        File folder = new File(context.getFilesDir(), "library");
        for (LibraryDb.LocalFile file : files) {
            if (file.source.startsWith(SOURCE)) {
                stored.put(file.source.substring(SOURCE.length()), new File(folder, file.storedName));
            }
        }
    }

    /**
     * Spellings that differ only in case, spacing or punctuation share one key: "Clay Paky" and
     * "clay-paky" both give "claypaky".
     */
    static String key(String maker) {
        return CatalogSearch.normalize(maker);
    }

    private static String target(String target) {
        return APP.equals(target) ? APP : key(target);
    }

    /** The stored logo, or null when there is none or its file cannot be decoded. */
    Bitmap bitmap(String target) {
        String key = target(target);
        if (key.isEmpty()) return null;
        if (!decoded.containsKey(key)) {
            File file = stored.get(key);
            decoded.put(key, file == null || !file.isFile() ? null : ImagePreviews.decode(file, 320, 160));
        }
        return decoded.get(key);
    }

    /**
     * The maker's logo, or its name when it has none. left keeps both against the left edge
     * instead of centring them.
     */
    View badge(String maker, boolean left) {
        Bitmap logo = bitmap(maker);
        if (logo != null) {
            ImageView image = left ? new LeftAlignedImageView(context) : new ImageView(context);
            if (!left) image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(logo);
            image.setContentDescription(maker.trim());
            return image;
        }
        TextView name = UiKit.text(context, maker.trim(), 12, UiKit.MUTED);
        name.setTypeface(null, Typeface.BOLD);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity((left ? Gravity.START : Gravity.CENTER_HORIZONTAL) | Gravity.CENTER_VERTICAL);
        return name;
    }

    View badgeLeft(String maker) {
        return badge(maker, true);
    }

    /** Shows the chosen app logo, or the built-in one when none was chosen. */
    void appLogo(ImageView view) {
        Bitmap logo = bitmap(APP);
        if (logo != null) view.setImageBitmap(logo);
        else view.setImageResource(R.drawable.ic_cat_logo);
        view.setContentDescription("App logo");
    }

    /**
     * Reads the picked image, stores it as a PNG of at most about 1024 px a side and replaces the
     * target's earlier logo. Anything that is not a readable image is refused.
     */
    static void assign(Context context, String target, Uri image) throws Exception {
        Context app = context.getApplicationContext();
        String key = target(target);
        if (key.isEmpty()) throw new IllegalArgumentException("Enter a manufacturer name");
        File folder = new File(app.getFilesDir(), "library");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException(L10n.text(R.string.ui_could_not_create_file_storage_563aa));
        }
        File incoming = File.createTempFile("logo-", ".tmp", app.getCacheDir());
        try {
            try (InputStream input = app.getContentResolver().openInputStream(image)) {
                if (input == null) throw new IOException(L10n.text(R.string.ui_image_unavailable_6d886));
                Files.copy(input, incoming.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Bitmap logo = ImagePreviews.decode(incoming, 512, 512);
            if (logo == null) throw new IOException(L10n.text(R.string.ui_choose_an_image_file_84d33));
            String name = "logo-" + UUID.randomUUID() + ".png";
            File saved = new File(folder, name);
            try (FileOutputStream output = new FileOutputStream(saved)) {
                if (!logo.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException(L10n.text(R.string.ui_could_not_save_bbbab));
                }
            }
            // The new row and the removal of the old ones commit together. The old files are
            // deleted only after the commit, and the new file is dropped if the commit fails.
            List<String> old;
            try (LibraryDb db = new LibraryDb(app)) {
                SQLiteDatabase writable = db.getWritableDatabase();
                writable.beginTransaction();
                try {
                    old = logoFiles(db, key);
                    for (String previous : old) db.deleteFileRecord(previous);
                    db.importFile("__library__", (APP.equals(key) ? "App" : target.trim()) + " logo.png",
                            name, "image/png", saved.length(), SOURCE + key);
                    writable.setTransactionSuccessful();
                } finally {
                    writable.endTransaction();
                }
            } catch (Exception failure) {
                saved.delete();
                throw failure;
            }
            for (String previous : old) new File(folder, previous).delete();
        } finally {
            incoming.delete();
        }
    }

    /** Deletes the target's logo rows and files. A target without a logo is left as it is. */
    static void remove(Context context, String target) throws Exception {
        Context app = context.getApplicationContext();
        File folder = new File(app.getFilesDir(), "library");
        try (LibraryDb db = new LibraryDb(app)) {
            for (String previous : logoFiles(db, target(target))) {
                db.deleteFileRecord(previous);
                new File(folder, previous).delete();
            }
        }
    }

    private static List<String> logoFiles(LibraryDb db, String key) {
        List<String> names = new ArrayList<>();
        for (LibraryDb.LocalFile file : db.allFiles()) {
            if (file.source.equals(SOURCE + key)) names.add(file.storedName);
        }
        return names;
    }
}
