package com.example.bluetoothalert.core

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

import java.util.Locale

/**
 * Keeps the app's display language, Russian or English, in one place and
 * applies it.
 */
object AppLocale {
    const val RUSSIAN = "ru"
    const val ENGLISH = "en"

    private const val PREFS = "BluetoothAlertPrefs"

    /** Key of the chosen language in the app's own preferences. */
    private const val KEY_APP_LOCALE = "app_locale"

    /** Maps whatever is stored or installed onto a language the app ships text for, falling back to Russian. */
    fun normalize(code: String?): String =
        when {
            // Only the prefix counts, so "ru-RU", " RU " and "ru_by" all become Russian; null,
            // blank and any other language fall through to Russian.
            code?.trim()?.lowercase(Locale.US)?.startsWith("ru") == true -> RUSSIAN
            code?.trim()?.lowercase(Locale.US)?.startsWith("en") == true -> ENGLISH
            else -> RUSSIAN
        }

    /** Language-only locale for a normalised code. */
    fun toLocale(code: String?): Locale = Locale(normalize(code))

    /** The saved language, Russian if none has been chosen. */
    fun savedLanguage(context: Context): String =
        normalize(preferences(context).getString(KEY_APP_LOCALE, null))

    fun saveLanguage(context: Context, code: String) {
        preferences(context).edit().putString(KEY_APP_LOCALE, normalize(code)).apply()
    }

    /** Hands the saved language to AppCompat as the per-app locale. */
    fun apply(context: Context) {
        // The whole list is replaced with this single locale, so the system per-app language
        // follows the saved choice rather than the device language.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.create(toLocale(savedLanguage(context))))
    }

    /**
     * Returns a context whose resources use the saved language, leaving the
     * given context's configuration untouched. The saved language also becomes
     * the default locale.
     */
    fun wrap(context: Context): Context {
        val locale = toLocale(savedLanguage(context))
        // Changing the process default also affects formatting done outside this context, such as
        // date and number formatting through the default locale.
        Locale.setDefault(locale)
        // Copying first keeps the caller's own configuration object unchanged when the locale is
        // set.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    /** Saves a new choice and applies it. */
    fun switchTo(context: Context, code: String) {
        // Saving before applying matters because apply() reads the language back from preferences;
        // the other order would apply the old choice.
        saveLanguage(context, code)
        apply(context)
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
