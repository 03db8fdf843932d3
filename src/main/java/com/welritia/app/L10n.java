/*
 * Chooses the interface language from a private preference and keeps one application-wide
 * localized context for string lookup. `language` reads the preference and `forLanguage` builds a
 * context with that locale. `initialize` stores the result in a volatile field that `text` and
 * `message` read. `initialize` or `choose` must run before `text`, or lookups throw.
 */
package com.welritia.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

/** The supported interface languages, applied from the stored interface preference. */
final class L10n {
    /**
     * Volatile so a context replaced by `choose` is seen by callers on other threads.
     */
    private static volatile Context localized;

    static String language(Context ctx) {
        String stored = ctx.getSharedPreferences("interface", Context.MODE_PRIVATE)
                .getString("language", "en");
        // The values "alternate" and "ru" both map to "alternate"; any other stored value, or
        // none, gives "en".
        return stored.equals("alternate") || stored.equals("ru") ? "alternate" : "en";
    }

    static Context wrap(Context base) {
        return forLanguage(base, language(base));
    }

    static Context forLanguage(Context base, String language) {
        Configuration conf = new Configuration(base.getResources().getConfiguration());
        // "alternate" is shown with the en-GB locale; any other value is used directly as a
        // language tag.
        conf.setLocales(new LocaleList(Locale.forLanguageTag(
                language.equals("alternate") ? "en-GB" : language)));
        return base.createConfigurationContext(conf);
    }

    static void initialize(Context base) {
        localized = wrap(base.getApplicationContext());
    }

    static void choose(Context context, String language) {
        if (!language.equals("en") && !language.equals("alternate")) {
            throw new IllegalArgumentException("Unsupported interface language");
        }
        context.getSharedPreferences("interface", Context.MODE_PRIVATE)
                .edit().putString("language", language).apply();
        // Rebuilds the shared context right away, so later `text` calls use the new language
        // without a restart.
        initialize(context);
    }

    static String message(Throwable error) {
        // Input errors hold a string resource id, which is resolved in the current language; other
        // errors use their own message, which may be null.
        if (error instanceof DmxPaste.InputException) {
            return text(((DmxPaste.InputException) error).messageId);
        }
        return error.getMessage();
    }

    static String text(int id) {
        Context context = localized;
        // Fails loudly instead of silently returning text in the wrong language.
        if (context == null) {
            throw new IllegalStateException("Localized resources are not initialized");
        }
        return context.getString(id);
    }
}
