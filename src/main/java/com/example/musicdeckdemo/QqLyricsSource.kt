/*
 * Searches a remote music service with a JSON POST and downloads lyrics as XML whose CDATA
 * sections may be encrypted. searchCandidates maps the result list into
 * TrackIdentityResolver.Candidate values, and fetch takes one candidate's numeric id. It prefers
 * word-timed QRC over LRC and attaches a translation read from separate tags. decryptedPayload
 * extracts both the original and the translated text.
 */
package com.example.musicdeckdemo

import io.github.proify.qrckit.decrypt.QrcDecrypter

import org.json.JSONObject

class QqLyricsSource(private val http: LyricsHttpClient) {
    fun searchCandidates(text: String): List<TrackIdentityResolver.Candidate> {
        val body = JSONObject().put(
            "req_1",
            JSONObject()
                .put("module", "music.search.SearchCgiService")
                .put("method", "DoSearchForQQMusicDesktop")
                .put(
                    "param",
                    JSONObject()
                        .put("query", text)
                        .put("search_type", 0)
                        .put("page_num", 1)
                        .put("num_per_page", 30)
                )
        )
        val resp = http.request(
            url = "https://u.y.qq.com/cgi-bin/musicu.fcg",
            body = body.toString(),
            type = "application/json",
            referer = "https://y.qq.com/"
        )
        // Any missing level of this path yields an empty list.
        val songs = JSONObject(resp).optJSONObject("req_1")
            ?.optJSONObject("data")
            ?.optJSONObject("body")
            ?.optJSONObject("song")
            ?.optJSONArray("list") ?: return emptyList()
        return buildList {
            for (i in 0 until songs.length()) {
                val song = songs.optJSONObject(i) ?: continue
                val id = song.optString("id")
                // Blank ids are skipped because fetch sends the id as the lyric lookup key.
                if (id.isBlank()) continue
                val artists = song.optJSONArray("singer")
                val album = song.optJSONObject("album")
                // The album mid drives both artwork and artworkKey; a blank mid yields neither.
                val albumMid = album?.optString("mid")?.takeIf { it.isNotBlank() }
                add(TrackIdentityResolver.Candidate(
                    id = id,
                    platformId = song.optString("mid"),
                    title = song.optString("name"),
                    artist = artists?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("name") } }.orEmpty().joinToString(" / "),
                    album = album?.optString("name").orEmpty(),
                    durationMs = song.optLong("interval") * 1000,
                    artworkUrl = albumMid?.let { "https://y.qq.com/music/photo_new/T002R150x150M000$it.jpg" },
                    artworkKey = albumMid?.let { "qq:$it" }
                ))
            }
        }
    }

    fun fetch(song: TrackIdentityResolver.Candidate): TimedLyrics? {
        // This sends the numeric id, not platformId, URL-encoded.
        val params = "version=15&miniversion=82&lrctype=4&musicid=${http.encode(song.id)}"
        val xml = http.request(
            url = "https://c.y.qq.com/qqmusic/fcgi-bin/lyric_download.fcg",
            body = params,
            type = "application/x-www-form-urlencoded",
            referer = "https://c.y.qq.com/"
        )
        val raw = decryptedPayload(xml, "orig", "content") ?: return null
        // Both parsers read the same payload, with LRC tried only when QRC yields no lines.
        val parsed = LyricsParsers.qrc(raw).ifEmpty { LyricsParsers.lrc(raw) }
        if (parsed.isEmpty()) return null
        // The translation comes from the "ts" tag, then "contentts", and is empty when neither
        // holds usable text.
        val translation = decryptedPayload(xml, "ts", "contentts")?.let { LyricsParsers.lrc(it) }.orEmpty()
        val providerName = if (parsed.any { it.words.isNotEmpty() }) "QQ 音乐 QRC" else "QQ 音乐 LRC"
        return TimedLyrics(providerName, attachLyricTranslation(parsed, translation), "QQ 音乐", song.id)
    }

    // Returns the first non-blank CDATA payload among the given tags, decrypted when possible,
    // or as-is when it already looks like plain LRC or XML.
    private fun decryptedPayload(xml: String, vararg tags: String): String? {
        for (tag in tags) {
            // The \b stops a tag from matching a longer tag name, DOT_MATCHES_ALL lets the payload
            // span lines, and only the first match per tag is used.
            val raw = Regex("""<$tag\b[^>]*>\s*<!\[CDATA\[(.*?)]]>""", RegexOption.DOT_MATCHES_ALL)
                .find(xml)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() } ?: continue
            QrcDecrypter.decrypt(raw)?.let { return it }
            // A payload that neither decrypts nor looks plain falls through to the next tag
            // instead of ending the search.
            if (raw.startsWith("[") || raw.startsWith("<?xml")) return raw
        }
        return null
    }
}
