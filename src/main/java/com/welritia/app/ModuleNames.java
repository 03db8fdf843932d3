/*
 * Resolves the display title of a console route. A user-set name stored as JSON in the
 * "console_v1" preferences wins, then the label of a non-folder ConsoleTree node with that route.
 * The fallback is the module's built-in label, or the route itself for unknown routes. validate()
 * checks a name map before it is stored.
 */
package com.welritia.app;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class ModuleNames {
    static String title(Context context, String route) {
        String fallback = ConsoleModules.known(route) ? ConsoleModules.get(route).label : route;
        try {
            var names = new JSONObject(context.getSharedPreferences("console_v1", Context.MODE_PRIVATE).getString("module_names", "{}"));
            if (names.has(route)) return currentDefault(route, names.getString(route));
            for (var node : new ConsoleTree(context).all()) if (!node.folder && node.route.equals(route)) return node.label;
        } catch (Exception ignored) {}
        return fallback;
    }
    /**
     * Two specific stored values are replaced by the module's current label; any other value is
     * returned as stored.
     */
    static String currentDefault(String route, String stored) {
        if ("text-import".equals(route) && "DMX Text Import".equals(stored)) return ConsoleModules.get(route).label;
        if ("lighting-wiki".equals(route) && "Мини световики".equals(stored)) return ConsoleModules.get(route).label;
        return stored;
    }
    /**
     * Rejects unknown routes and values that are not strings, blank or longer than 48 characters;
     * an empty object passes.
     */
    static void validate(JSONObject names) throws JSONException {
        Iterator<String> keys = names.keys();
        while (keys.hasNext()) { String route = keys.next(); Object value = names.get(route); if (!(value instanceof String) || !ConsoleModules.known(route) || ((String) value).trim().isEmpty() || ((String) value).length() > 48) throw new IllegalArgumentException("Invalid tool name"); }
    }
}
