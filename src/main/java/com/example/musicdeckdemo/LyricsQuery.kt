/*
 * Carries the track details for a lyrics lookup, plus optional per-source ids and artwork.
 */
package com.example.musicdeckdemo

import android.graphics.Bitmap

/**
 * The search title and artist default to the displayed title and artist unless given.
 */
data class LyricsQuery(
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val mediaId: String?,
    val playerPackage: String,
    val searchTitle: String = title,
    val searchArtist: String = artist,
    val qqId: String? = null,
    val neteaseId: String? = null,
    val amllId: String? = null,
    val artwork: Bitmap? = null
)
