/*
 * Lists the lyric display styles with each one's stored key and label. fromStorageKey maps a
 * stored key back to a style.
 */
package com.example.musicdeckdemo

enum class LyricsMode(val storageKey: String, val displayName: String) {
    SPOTIFY("spotify", "简约"),
    APPLE_MUSIC("apple", "优雅 1"),
    APPLE_CENTERED("apple_centered", "优雅 2"),
    ORIGINAL_SKY("original_sky", "沉浸"),
    DEPTH("depth", "深度"),
    WEIGHT("weight", "渐重"),
    RETRO("retro", "复古");

    companion object {
        /**
         * qishui also maps to ORIGINAL_SKY; null, spotify or any unknown key gives SPOTIFY.
         */
        fun fromStorageKey(value: String?): LyricsMode = when (value) {
            "apple" -> APPLE_MUSIC
            "apple_centered" -> APPLE_CENTERED
            "depth" -> DEPTH
            "weight" -> WEIGHT
            "retro" -> RETRO
            "original_sky", "qishui" -> ORIGINAL_SKY
            else -> SPOTIFY
        }
    }
}
