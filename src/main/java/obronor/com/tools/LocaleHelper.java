/*
 * Stores a language code under a preference and returns a Context whose resources use that locale.
 * onAttach applies the stored choice, and setLocale stores a new one before applying it.
 */
package obronor.com.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

// Keeps the chosen UI language under the "lang" preference and applies it to a Context.
public class LocaleHelper {

    public static Context onAttach(Context context) {
        return updateResources(context, getLanguage(context));
    }

    public static String getLanguage(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("lang", "");
        // An unset or empty preference falls back to the device language, e.g. "en".
        return lang.isEmpty() ? Locale.getDefault().getLanguage() : lang;
    }

    public static Context setLocale(Context context, String lang) {
        // commit writes synchronously, so the choice is already stored when the new context is
        // built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lang", lang).commit();
        return updateResources(context, lang);
    }

    private static Context updateResources(Context context, String lang) {
        // Works on a copy, so only the returned context uses the new locale; callers must switch
        // to it.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(lang));
        return context.createConfigurationContext(config);
    }
}
