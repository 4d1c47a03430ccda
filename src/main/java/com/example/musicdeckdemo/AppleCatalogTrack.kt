/*
 * Holds one catalog hit, tagged with the storefront that returned it.
 */
package com.example.musicdeckdemo

data class AppleCatalogTrack(
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val country: String,
)
