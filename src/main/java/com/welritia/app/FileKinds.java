/*
 * Sorts locally stored library files into display groups and works out the folder each one should
 * be exported to on a USB drive. The rules use the file extension, the MIME type and, for USB
 * imports, the path the file came from. group feeds type and builderFile, and it also serves as
 * one fallback in destination. destination can read the start of the stored copy under the app's
 * files directory in "library" to tell XML content kinds apart. mime gives the MIME type used for
 * a file name.
 */
package com.welritia.app;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

final class FileKinds {
    static final String USB = "usb:v1:";
    static final String[] ORDER = {"Images", "Libraries", "Documents", "Patches", "Palettes", "Macros", "Plugins", "Effects", "Show files", "Other"};
    /**
     * Takes the text after the last dot, lowercased, so "a.B.XML" gives "xml"; a name with no dot,
     * or one ending in a dot, gives "".
     */
    static String ext(String n) { int i = n.lastIndexOf('.'); return i < 0 ? "" : n.substring(i + 1).toLowerCase(Locale.ROOT); }
    /**
     * Only sources that carry the USB marker yield a path; for every other file the path rules in
     * group and destination see an empty string.
     */
    static String origin(LibraryDb.LocalFile f) { return f.source.startsWith(USB) ? f.source.substring(USB.length()) : ""; }
    static String group(LibraryDb.LocalFile f) {
        String e = ext(f.storedName), o = origin(f).toLowerCase(Locale.ROOT);
        // Rules are checked in order and the first match wins, so an image imported from a
        // "/patch/" folder counts as a patch.
        if (e.equals("lapatch") || e.equals("mvr") || origin(f).contains("/fixture_layers/") || origin(f).contains("/patch/")) return "Patches";
        if (e.equals("colorpack")) return "Palettes";
        if ((f.mime != null && f.mime.startsWith("image/")) || Arrays.asList("png", "jpg", "jpeg", "webp", "svg", "gif", "bmp").contains(e)) return "Images";
        if (o.contains("/macros/")) return "Macros"; if (o.contains("/plugins/") || e.equals("lua")) return "Plugins"; if (o.contains("/effects/")) return "Effects";
        if (o.contains("/shows/") || e.equals("show")) return "Show files"; if (e.equals("pdf") || Arrays.asList("txt", "md", "rtf", "doc", "docx", "csv").contains(e)) return "Documents";
        // XML and similar files count as Libraries only when they did not come from import/export
        // or data-pool folders.
        if (Arrays.asList("xml", "gdtf", "mvr", "r20", "d4").contains(e) && !o.contains("/importexport/") && !o.contains("/datapools/")) return "Libraries"; return "Other";
    }
    /**
     * Only three group names are lowercased; the rest, such as "Patches", are returned unchanged.
     */
    static String type(LibraryDb.LocalFile f) { String g = group(f); return g.equals("Images") ? "images" : g.equals("Libraries") ? "libraries" : g.equals("Other") ? "other" : g; }
    static boolean builderFile(LibraryDb.LocalFile f) { return !origin(f).toLowerCase(Locale.ROOT).startsWith("gma2/") && group(f).equals("Libraries"); }
    static String destination(Context c, LibraryDb.LocalFile f) throws IOException {
        String e = ext(f.storedName);
        if (e.equals("gdtf")) return "grandMA3/gma3_library/fixturetypes";
        // Fixture-type XML is placed by its content before the source folder is considered, so it
        // overrides the folder it was imported from.
        if (e.equals("xml")) { String h = prefix(new File(new File(c.getFilesDir(), "library"), f.storedName)); if (h.contains("<GMA3") && h.contains("<FixtureType")) return "grandMA3/gma3_library/fixturetypes"; if ((h.contains("<MA ") || h.contains("<MA>")) && h.contains("<FixtureType")) return "gma2/library"; }
        // The folder is the origin path minus its last segment, so "a/b/c.xml" gives "a/b". It is
        // used only if UsbImportFiles allows it.
        String o = origin(f); if (!o.isEmpty()) { int i = o.lastIndexOf('/'); String folder = i < 0 ? "" : o.substring(0, i); if (UsbImportFiles.allowedFolder(folder)) return folder; }
        e = ext(f.storedName);
        if (e.equals("gdtf")) return "grandMA3/gma3_library/fixturetypes";
        if (e.equals("mvr")) return "grandMA3/gma3_library/mvr";
        if (group(f).equals("Images")) return "grandMA3/gma3_library/media/images";
        if (e.equals("xml")) {
            String h = prefix(new File(new File(c.getFilesDir(), "library"), f.storedName));
            // The regex needs whitespace or ">" after "Fixture", so a "<FixtureType" tag does not
            // match here.
            if (h.contains("<GMA3") && Pattern.compile("<Fixture(?:\\s|>)").matcher(h).find()) return "grandMA3/gma3_library/patch";
            if (h.contains("<GMA3") && h.contains("<FixtureType")) return "grandMA3/gma3_library/fixturetypes";
            if ((h.contains("<MA ") || h.contains("<MA>")) && h.contains("<FixtureType")) return "gma2/library";
            // Tags are tried in the listed order, so a file holding both Macro and Preset tags
            // goes to macros.
            if (h.contains("<GMA3")) { for (String[] p : new String[][]{{"Macro", "macros"}, {"Plugin", "plugins"}, {"Preset", "presets"}, {"Sequence", "sequences"}, {"Group", "groups"}, {"Layout", "layouts"}}) if (h.contains("<" + p[0])) return "grandMA3/gma3_library/datapools/" + p[1]; return "grandMA3/gma3_library"; }
            if (h.contains("<MA ") || h.contains("<MA>")) { for (String[] p : new String[][]{{"Macro", "macros"}, {"Effect", "effects"}, {"Plugin", "plugins"}}) if (Pattern.compile("<" + p[0] + "(?:\\s|>)").matcher(h).find()) return "gma2/" + p[1]; return "gma2/importexport"; }
        }
        // Reached when no rule matches; the message asks the user to pick a folder.
        throw new IOException("Choose a USB destination for this file");
    }
    // Reads at most the first 128 KiB of the file as UTF-8 text.
    static String prefix(File f) throws IOException { try (InputStream in = new FileInputStream(f)) { byte[] b = new byte[128 * 1024]; int n = in.read(b); return n <= 0 ? "" : new String(b, 0, n, StandardCharsets.UTF_8); } }
    /**
     * The app's own mappings come first, then the platform table, and "application/octet-stream"
     * is used when neither knows the extension.
     */
    static String mime(String n) { String e = ext(n); if (e.equals("lapatch")) return "application/vnd.welritia.patch+zip"; if (e.equals("mvr")) return "application/zip"; if (e.equals("xml")) return "application/xml"; if (e.equals("gdtf")) return "application/gdtf+zip"; if (e.equals("pdf")) return "application/pdf"; String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(e); return m == null ? "application/octet-stream" : m; }
}
