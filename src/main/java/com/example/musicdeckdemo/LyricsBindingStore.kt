/*
 * Keeps one JSON object per player and track in private shared preferences. key() builds the
 * lookup key, read() returns the stored object and save() replaces it.
 */
package com.example.musicdeckdemo

import android.content.Context

import org.json.JSONObject

class LyricsBindingStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("lyrics_bindings", Context.MODE_PRIVATE)

    fun key(player: String, mediaId: String?, title: String, artist: String, durationMs: Long): String {
        // A non-blank media id identifies the track; otherwise title, artist and duration do. All
        // fields are joined with the U+001F unit separator.
        val trackKey = mediaId?.takeIf { it.isNotBlank() }
            ?: "$title\u001F$artist\u001F$durationMs"
        return "$player\u001F$trackKey"
    }

    fun read(key: String): JSONObject {
        // A missing key or unparseable stored text yields an empty JSONObject instead of throwing.
        return runCatching { JSONObject(prefs.getString(key, "{}") ?: "{}") }
            .getOrDefault(JSONObject())
    }

    fun save(key: String, value: JSONObject) {
        prefs.edit().putString(key, value.toString()).apply()
    }
}
