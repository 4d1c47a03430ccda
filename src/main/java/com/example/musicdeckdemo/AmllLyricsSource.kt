/*
 * Fetches TTML lyrics from the AMLL database through the supplied HTTP client, parses them with
 * LyricsParsers.ttml and wraps them as TimedLyrics. fetch first tries direct lookups using the ids
 * of the qq and netease candidates. If those fail, it falls back to a title search whose results
 * TrackIdentityResolver ranks. Any result that isClearlyIncomplete judges too short for the track
 * duration is discarded.
 */
package com.example.musicdeckdemo

import org.json.JSONObject

class AmllLyricsSource(
    private val http: LyricsHttpClient,
    private val identityResolver: TrackIdentityResolver,
    private val isClearlyIncomplete: (TimedLyrics, Long) -> Boolean
) {
    /**
     * Returns null when the response has no data object or the TTML yields no lines. A response
     * that is not JSON makes JSONObject throw, and nothing here catches it.
     */
    fun fetchById(id: String): TimedLyrics? {
        val response = http.request("https://api.amll.dev/v1/lyrics/get?id=${http.encode(id)}")
        val data = JSONObject(response).optJSONObject("data") ?: return null
        val lyricsList = LyricsParsers.ttml(data.optString("lyrics"))
        if (lyricsList.isEmpty()) return null
        return TimedLyrics("AMLL TTML DB", lyricsList, "AMLL TTML", id)
    }

    fun searchCandidates(title: String, pageSize: Int = 30): List<TrackIdentityResolver.Candidate> {
        val response = http.request(
            "https://api.amll.dev/v1/lyrics/search?musicName=${http.encode(title)}&pageSize=$pageSize"
        )
        val data = JSONObject(response).optJSONObject("data") ?: return emptyList()
        val items = data.optJSONArray("items") ?: return emptyList()
        return buildList {
            // Items without an id are skipped. Only the first entry of each name array is used,
            // and a missing array gives an empty string.
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val itemId = item.optString("id")
                if (itemId.isBlank()) continue
                val musicName = item.optJSONArray("musicNames")?.optString(0).orEmpty()
                val artistName = item.optJSONArray("artistNames")?.optString(0).orEmpty()
                val albumName = item.optJSONArray("albumNames")?.optString(0).orEmpty()
                add(
                    TrackIdentityResolver.Candidate(
                        itemId,
                        itemId,
                        musicName,
                        artistName,
                        albumName,
                        0L
                    )
                )
            }
        }
    }

    fun fetch(
        query: LyricsQuery,
        qq: TrackIdentityResolver.Candidate?,
        netease: TrackIdentityResolver.Candidate?,
        requireTitle: Boolean,
        trustedTitle: Boolean
    ): TimedLyrics? {
        // The qq id is tried before the netease id, and blank or missing ids are dropped.
        val platformCandidates = listOfNotNull(
            qq?.id?.takeIf { it.isNotBlank() }?.let { "qqMusicId" to it },
            netease?.id?.takeIf { it.isNotBlank() }?.let { "ncmMusicId" to it }
        )
        for ((idType, idValue) in platformCandidates) {
            // Errors are caught per id, so a failed request or unparsable response moves on to the
            // next id instead of aborting.
            val result = runCatching {
                val url = "https://api.amll.dev/v1/lyrics/get?$idType=${http.encode(idValue)}"
                val data = JSONObject(http.request(url)).optJSONObject("data") ?: return@runCatching null
                LyricsParsers.ttml(data.optString("lyrics")).takeIf { it.isNotEmpty() }?.let {
                    TimedLyrics("AMLL TTML DB", it)
                }
            }.getOrNull()
            // A parsed result that looks incomplete for query.durationMs is ignored, so the next
            // id or the search path gets a chance.
            if (result != null && !isClearlyIncomplete(result, query.durationMs)) return result
        }

        // Unlike the id loop, errors from the search and the final fetch below are not caught and
        // reach the caller.
        val searchCandidates = searchCandidates(query.searchTitle, 20)
        // If no candidate passes the resolver's title rules, fetch returns null without another
        // request.
        val chosen = identityResolver.choose(
            query,
            searchCandidates,
            requireTitle = requireTitle,
            trustedTitle = trustedTitle
        ) ?: return null
        val url = "https://api.amll.dev/v1/lyrics/get?id=${http.encode(chosen.id)}"
        val data = JSONObject(http.request(url)).optJSONObject("data") ?: return null
        val lyricsList = LyricsParsers.ttml(data.optString("lyrics"))
        if (lyricsList.isEmpty()) return null
        val direct = TimedLyrics("AMLL TTML DB", lyricsList)
        // The same completeness check applies here, so an incomplete search hit yields null rather
        // than partial lyrics.
        return if (isClearlyIncomplete(direct, query.durationMs)) null else direct
    }
}
