/*
 * Queries a remote music service for track candidates and timed lyrics, sending every request as a
 * signed, encrypted form POST. searchCandidates and fetch each build an ordered parameter map and
 * pass it to post, which wraps it with a fixed device header, signs and encrypts it, and sends it
 * through the injected LyricsHttpClient. Search hits become TrackIdentityResolver.Candidate
 * values, and fetch takes one candidate's id back to the lyric endpoint. Word-timed YRC lyrics are
 * preferred over line-timed LRC, and any translation is merged in.
 */
package com.example.musicdeckdemo

import java.net.URL
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

class NeteaseLyricsSource(private val http: LyricsHttpClient) {
    fun searchCandidates(text: String): List<TrackIdentityResolver.Candidate> {
        val resp = post(
            url = "https://interface.music.163.com/eapi/cloudsearch/pc",
            params = linkedMapOf(
                "s" to text,
                "type" to "1",
                "limit" to "30",
                "offset" to "0"
            )
        )
        // A response without result.songs yields an empty list, while a body that is not valid
        // JSON makes the JSONObject constructor throw.
        val songs = JSONObject(resp).optJSONObject("result")?.optJSONArray("songs") ?: return emptyList()
        return buildList {
            for (i in 0 until songs.length()) {
                val song = songs.optJSONObject(i) ?: continue
                val id = song.optString("id")
                val artists = song.optJSONArray("ar")
                val album = song.optJSONObject("al")
                val picUrl = album?.optString("picUrl").orEmpty().let {
                    when {
                        it.startsWith("https://") -> it
                        it.startsWith("http://") && runCatching { URL(it).host.endsWith(".music.126.net") }.getOrDefault(false) ->
                            it.replaceFirst("http://", "https://")
                        else -> null
                    }
                }
                // The service id serves as both id and platformId, and dt is taken directly as
                // milliseconds. artworkKey is set only for a positive album id, and multiple
                // artists are joined with " / ".
                add(
                    TrackIdentityResolver.Candidate(
                        id = id,
                        platformId = id,
                        title = song.optString("name"),
                        artist = artists?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("name") } }.orEmpty().joinToString(" / "),
                        album = album?.optString("name").orEmpty(),
                        durationMs = song.optLong("dt"),
                        artworkUrl = picUrl?.let { "$it?param=160y160" },
                        artworkKey = album?.optLong("id")?.takeIf { it > 0 }?.let { "netease:$it" }
                    )
                )
            }
        }
    }

    fun fetch(song: TrackIdentityResolver.Candidate): TimedLyrics? {
        val resp = post(
            "https://interface3.music.163.com/eapi/song/lyric/v1",
            linkedMapOf(
                "id" to song.id,
                "cp" to "false",
                "lv" to "0",
                "kv" to "0",
                "tv" to "0",
                "rv" to "0",
                "yv" to "0",
                "ytv" to "0",
                "yrv" to "0",
                "csrf_token" to ""
            )
        )
        val data = JSONObject(resp)
        val yrc = data.optJSONObject("yrc")?.optString("lyric").orEmpty()
        val lrc = data.optJSONObject("lrc")?.optString("lyric").orEmpty()
        // The LRC text is parsed only when the YRC text yields no lines, and null is returned when
        // both are empty.
        val parsed = LyricsParsers.yrc(yrc).ifEmpty { LyricsParsers.lrc(lrc) }
        if (parsed.isEmpty()) return null
        // A missing tlyric section gives an empty translation list, which attachLyricTranslation
        // still receives.
        val translation = data.optJSONObject("tlyric")?.optString("lyric")?.let { LyricsParsers.lrc(it) }.orEmpty()
        // The label follows the parsed result rather than the source field, so an LRC fallback is
        // labelled LRC.
        val providerName = if (parsed.any { it.words.isNotEmpty() }) "网易云 YRC" else "网易云 LRC"
        return TimedLyrics(providerName, attachLyricTranslation(parsed, translation), "网易云", song.id)
    }

    // eapi request: the body is signed with an MD5 digest, then AES-encrypted and sent hex-encoded.
    private fun post(url: String, params: Map<String, String>): String {
        // One timestamp feeds both buildver, in seconds, and requestId, in milliseconds.
        val timestamp = System.currentTimeMillis()
        val header = JSONObject().apply {
            put("__csrf", "")
            put("appver", "8.0.0")
            put("buildver", (timestamp / 1000).toString())
            put("channel", "")
            put("deviceId", "")
            put("mobilename", "")
            put("resolution", "1920x1080")
            put("os", "android")
            put("osver", "")
            put("requestId", "${timestamp}_0000")
            put("versioncode", "140")
            put("MUSIC_U", "")
        }
        // The header is embedded as a JSON string, not a nested object, and this exact body text
        // is what gets signed below.
        val body = JSONObject(params).put("header", header.toString()).toString()
        // For ".../eapi/cloudsearch/pc" this gives "/api/cloudsearch/pc". A URL without ".com/e"
        // would put the whole URL after the slash.
        val path = "/" + url.substringAfter(".com/e")
        // The digest covers the same path and body that are joined into the signed string, so both
        // must be final before this point.
        val md5 = MessageDigest.getInstance("MD5")
            .digest("nobody${path}use${body}md5forencrypt".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val signed = "$path-36cd479b6b5-$body-36cd479b6b5-$md5"
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec("e84fkxdk3iabkkn0".toByteArray(), "AES"))
        // The ciphertext is uppercase hex, while the MD5 above is lowercase hex.
        val encrypted = cipher.doFinal(signed.toByteArray()).joinToString("") { "%02X".format(it) }
        return http.request(
            url,
            "params=${http.encode(encrypted)}",
            "application/x-www-form-urlencoded",
            "https://music.163.com/",
            "__csrf=; appver=8.0.0; os=android; MUSIC_U="
        )
    }
}
