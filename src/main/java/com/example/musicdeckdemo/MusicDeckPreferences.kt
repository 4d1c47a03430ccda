/*
 * Typed access to the app's settings, split across three SharedPreferences files: UI toggles,
 * per-key lyric offsets and lyric display options. Each setter writes with apply, so the value is
 * visible at once and reaches disk later. migrateLegacySettings rewrites old stored values into
 * the current keys.
 */
package com.example.musicdeckdemo

import android.content.Context

class MusicDeckPreferences(context: Context) {
    /**
     * The application context is used so this object holds no reference to an activity.
     */
    private val appContext = context.applicationContext
    private val uiPrefs = appContext.getSharedPreferences("ui_settings", Context.MODE_PRIVATE)
    private val lyricOffsetPrefs = appContext.getSharedPreferences("lyrics_offsets", Context.MODE_PRIVATE)
    private val displayPrefs = appContext.getSharedPreferences("lyrics_display", Context.MODE_PRIVATE)

    var showTranslation: Boolean
        get() = uiPrefs.getBoolean("show_translation", true)
        set(value) {
            uiPrefs.edit().putBoolean("show_translation", value).apply()
        }

    var keepAwake: Boolean
        get() = uiPrefs.getBoolean("keep_awake", false)
        set(value) {
            uiPrefs.edit().putBoolean("keep_awake", value).apply()
        }

    var showBackground: Boolean
        get() = uiPrefs.getBoolean("show_background", true)
        set(value) {
            uiPrefs.edit().putBoolean("show_background", value).apply()
        }

    var singlePaneLyrics: Boolean
        get() = uiPrefs.getBoolean("single_pane_lyrics", true)
        set(value) {
            uiPrefs.edit().putBoolean("single_pane_lyrics", value).apply()
        }

    /**
     * Can run more than once safely, because each step is skipped after its first run.
     */
    fun migrateLegacySettings() {
        // An unset mode defaults to "spotify" here, so only a stored "qishui" is rewritten.
        if (displayPrefs.getString("mode", "spotify") == "qishui") {
            displayPrefs.edit().putString("mode", "original_sky").apply()
        }
        // Runs only if show_background has never been written. For example, a legacy effect of
        // "off" becomes false, and any other value, including the "soft" default, becomes true.
        if (!uiPrefs.contains("show_background")) {
            val legacyEffect = displayPrefs.getString("background_effect", "soft") ?: "soft"
            uiPrefs.edit().putBoolean("show_background", legacyEffect != "off").apply()
            // The legacy key is removed only after the new value has been written.
            displayPrefs.edit().remove("background_effect").apply()
        }
    }

    fun lyricsMode(): LyricsMode =
        LyricsMode.fromStorageKey(displayPrefs.getString("mode", "spotify"))

    fun setLyricsMode(mode: LyricsMode) {
        displayPrefs.edit().putString("mode", mode.storageKey).apply()
    }

    /**
     * A null key and a key that was never stored both give 0.
     */
    fun lyricOffsetMs(key: String?): Int =
        key?.let { lyricOffsetPrefs.getInt(it, 0) } ?: 0

    fun setLyricOffsetMs(key: String?, value: Int) {
        // A null key ignores the write.
        key ?: return
        lyricOffsetPrefs
            .edit()
            .putInt(
                key,
                value.coerceIn(MIN_LYRIC_OFFSET_MS, MAX_LYRIC_OFFSET_MS),
            )
            .apply()
    }

    companion object {
        private const val MIN_LYRIC_OFFSET_MS = -5_000
        private const val MAX_LYRIC_OFFSET_MS = 5_000
    }
}
