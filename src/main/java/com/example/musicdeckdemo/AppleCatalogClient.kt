/*
 * Looks up Apple Music track data, but only for queries from the Apple Music player package that
 * carry a numeric media id. lookupMapping reads one lyrics mapping record from a lyrics web
 * service. lookupCatalog gathers iTunes lookup hits across four storefronts and filters them by
 * id, completeness and duration. It keeps the hits only if the resolver matches some title, artist
 * or album to the query.
 */
package com.example.musicdeckdemo

import kotlin.math.abs
import org.json.JSONObject

class AppleCatalogClient(
    private val http: LyricsHttpClient,
    private val identityResolver: TrackIdentityResolver,
) {
    /**
     * Returns null without a request when the id has non-digits or the player differs; request and
     * parse failures are not caught here, unlike in lookupCatalog.
     */
    fun lookupMapping(query: LyricsQuery): JSONObject? = query.mediaId?.takeIf {
        query.playerPackage == "com.apple.android.music" && it.matches(Regex("\\d+"))
    }?.let { id ->
        val payload = JSONObject(http.request("https://api.amll.dev/v1/lyrics/get?appleMusicId=${http.encode(id)}"))
        payload.optJSONObject("data")
    }

    fun lookupCatalog(query: LyricsQuery): List<AppleCatalogTrack> {
        val mediaId = query.mediaId ?: return emptyList()
        val appleId = mediaId.toLongOrNull() ?: return emptyList()
        if (query.playerPackage != "com.apple.android.music" || appleId !in 1L..999_999_999_999L) return emptyList()
        val tracks = mutableListOf<AppleCatalogTrack>()
        for (country in listOf("us", "jp", "cn", "tw")) {
            // A failed request or malformed body skips only that storefront.
            val payload = runCatching {
                JSONObject(http.request("https://itunes.apple.com/lookup?id=$appleId&country=$country"))
            }.getOrNull() ?: continue
            val results = payload.optJSONArray("results") ?: continue
            for (index in 0 until results.length()) {
                val item = results.optJSONObject(index) ?: continue
                if (item.optString("wrapperType") != "track" || item.optLong("trackId") != appleId) continue
                val title = item.optString("trackName")
                val artist = item.optString("artistName")
                val album = item.optString("collectionName")
                val duration = item.optLong("trackTimeMillis")
                if (title.isBlank() || artist.isBlank() || duration <= 0L) continue
                // A query duration of zero or less disables the check; otherwise query 200000
                // against catalog 201500 differs by 1500 and passes.
                val durationMatches = query.durationMs <= 0L || abs(query.durationMs - duration) <= DURATION_TOLERANCE_MS
                if (!durationMatches) continue
                tracks += AppleCatalogTrack(title, artist, album, duration, country)
            }
        }
        val stableText = tracks.any {
            identityResolver.sameName(query.title, it.title) ||
                identityResolver.sameName(query.artist, it.artist) ||
                query.album.isNotBlank() && identityResolver.sameName(query.album, it.album)
        }
        // The separator character keeps adjacent fields from merging into one key; the first
        // storefront's copy of each track is kept.
        return if (stableText) tracks.distinctBy { "${it.title}\u001f${it.artist}\u001f${it.album}" } else emptyList()
    }

    companion object {
        private const val DURATION_TOLERANCE_MS = 2_000L
    }
}
