/*
 * Converts settings between app state and JSON text for two exchange scopes, "layout" and "theme";
 * any other scope is rejected with an IllegalArgumentException. export produces a document.
 * validate checks size, format and contents without writing anything. apply runs validate before
 * writing, so a document that fails a check throws before ConsoleTree or ThemeStore is asked to
 * store it. Layout documents are built and checked by ConsoleTree, while theme documents are built
 * and checked here.
 */
package com.welritia.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Small, versioned import/export helpers. Scope and schema are explicit for safety. */
final class SettingsDocuments {
    /**
     * Upper bound on the UTF-8 encoded size, 256 × 1024 bytes; multi-byte characters lower the
     * character limit below this figure.
     */
    static final int MAX_BYTES = 262_144;

    static String export(Context context, String scope) throws Exception {
        if ("layout".equals(scope)) return new ConsoleTree(context).exportLayout();
        if (!"theme".equals(scope)) throw new IllegalArgumentException("Unknown exchange scope");
        ThemeStore.Theme theme = ThemeStore.current(context);
        return new JSONObject().put("format", "lighting-assistant-theme").put("version", 1)
                .put("name", theme.name).put("colors", ThemeStore.encode(theme.colors)).toString(2);
    }

    static JSONObject validate(String document, String scope) throws Exception {
        // Counted in encoded bytes, not chars, so 100,000 three-byte characters (300,000 bytes)
        // are rejected although the string length is 100,000.
        if (document.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IllegalArgumentException("Document exceeds 256 KB");
        if ("layout".equals(scope)) return ConsoleTree.validateImport(document);
        if (!"theme".equals(scope)) throw new IllegalArgumentException("Unknown exchange scope");
        JSONObject root = new JSONObject(document);
        if (!"lighting-assistant-theme".equals(root.getString("format")) || root.getInt("version") != 1)
            throw new IllegalArgumentException("Not a theme document");
        String name = root.getString("name").trim();
        if (name.isEmpty() || name.length() > 80) throw new IllegalArgumentException("Invalid theme name");
        // Decoded only so that malformed colours throw here; the result is discarded, and apply
        // decodes again.
        ThemeStore.decode(root.getJSONObject("colors"));
        return root;
    }

    static void apply(Context context, String document, String scope) throws Exception {
        // Also rejects unknown scopes, so both branches below only ever see documents that passed
        // every check.
        JSONObject root = validate(document, scope);
        if ("layout".equals(scope)) { new ConsoleTree(context).importLayout(document); return; }
        // The name has already been checked as 1 to 80 characters after trimming; it goes through
        // ThemeStore.uniqueName before the theme is created.
        String name = ThemeStore.uniqueName(context, root.getString("name").trim());
        ThemeStore.create(context, name,
                ThemeStore.decode(root.getJSONObject("colors")), "");
    }

    private SettingsDocuments() { }
}
