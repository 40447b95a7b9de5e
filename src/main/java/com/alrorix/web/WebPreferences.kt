/*
 * Keeps the web address and three display flags in an app-private SharedPreferences file. Each
 * getter reads the file on every call and falls back to a fixed default, and each setter writes
 * one key with apply, which does not wait for the disk write. Addresses are normalized before they
 * are stored.
 */
package com.alrorix.web

import android.content.Context

private const val PREFS_NAME = "web_prefs"
private const val KEY_WEB_URL = "web_url"
private const val KEY_PULL_TO_RELOAD_ENABLED = "pull_to_reload_enabled"
private const val KEY_LOCK_LANDSCAPE_ENABLED = "lock_landscape_enabled"
private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
private const val DEFAULT_URL = "https://portal.example"

class WebPreferences(context: Context) {
    /**
     * Uses the application context so this object holds no reference to the Activity or Fragment
     * context it was built from.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var webUrl: String
        get() = prefs.getString(KEY_WEB_URL, DEFAULT_URL) ?: DEFAULT_URL
        set(value) {
            prefs.edit().putString(KEY_WEB_URL, normalizeUrl(value)).apply()
        }

    var pullToReloadEnabled: Boolean
        get() = prefs.getBoolean(KEY_PULL_TO_RELOAD_ENABLED, true)
        set(value) {
            prefs.edit().putBoolean(KEY_PULL_TO_RELOAD_ENABLED, value).apply()
        }

    var lockLandscapeEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCK_LANDSCAPE_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_LOCK_LANDSCAPE_ENABLED, value).apply()
        }

    var keepScreenOn: Boolean
        get() = prefs.getBoolean(KEY_KEEP_SCREEN_ON, false)
        set(value) {
            prefs.edit().putBoolean(KEY_KEEP_SCREEN_ON, value).apply()
        }

    fun normalizeUrl(input: String): String {
        val trimmed = input.trim()
        // Input made only of whitespace is empty after trimming and also gets the default address.
        if (trimmed.isEmpty()) return DEFAULT_URL
        return if (trimmed.startsWith("https://", ignoreCase = true) || trimmed.startsWith("http://", ignoreCase = true)) {
            trimmed
        } else {
            "https://$trimmed"
        }
    }
}
