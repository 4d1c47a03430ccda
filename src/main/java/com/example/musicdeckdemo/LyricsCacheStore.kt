/*
 * Keeps timed lyrics as JSON files in a timed_lyrics folder under the app cache, one file per
 * query. save writes a TimedLyrics with its lines and words to a file named by a SHA-256 hash of
 * the query fields. read parses that file back, lets the caller reject it as incomplete for the
 * track length, and deletes a rejected file. Both swallow I/O and parse errors, so a failed write
 * just leaves no entry and a failed read returns null.
 */
package com.example.musicdeckdemo

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class LyricsCacheStore(context: Context) {
    private val cacheDir = File(context.cacheDir, "timed_lyrics").apply { mkdirs() }

    fun clear() {
        // Deletes only direct entries; listFiles gives null for a missing or unreadable folder,
        // and then nothing happens.
        cacheDir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Counts plain files directly in the folder; subfolders add 0 and a missing folder gives 0.
     */
    fun sizeBytes(): Long =
        cacheDir.listFiles()?.sumOf { if (it.isFile) it.length() else 0L } ?: 0L

    /**
     * Any exception is caught and dropped, so callers get no sign that caching failed. Null
     * optional fields leave their key out of the JSON.
     */
    fun save(query: LyricsQuery, lyrics: TimedLyrics) {
        runCatching {
            val json = JSONObject()
                .put("source", lyrics.source)
                .put("catalogSource", lyrics.catalogSource)
                .put("catalogId", lyrics.catalogId)
                .put(
                    "lines",
                    JSONArray().apply {
                        lyrics.lines.forEach { line ->
                            put(
                                JSONObject()
                                    .put("start", line.startMs)
                                    .put("end", line.endMs)
                                    .put("text", line.text)
                                    .put("words", JSONArray().apply {
                                        line.words.forEach { word ->
                                            put(JSONObject()
                                                .put("start", word.startMs)
                                                .put("end", word.endMs)
                                                .put("text", word.text))
                                        }
                                    })
                                    .put("translation", line.translation)
                                    .put("romanization", line.romanization)
                                    .put("background", line.backgroundVocal)
                                    .put("agent", line.agent)
                            )
                        }
                    }
                )
            cacheFile(query).writeText(json.toString())
        }
    }

    fun read(query: LyricsQuery, isClearlyIncomplete: (TimedLyrics, Long) -> Boolean): TimedLyrics? {
        return runCatching {
            val file = cacheFile(query)
            // This return leaves read itself, not just the runCatching block.
            if (!file.exists()) return null
            val json = JSONObject(file.readText())
            val linesJson = json.getJSONArray("lines")
            val source = json.getString("source")
            val lines = (0 until linesJson.length()).map { index ->
                val item = linesJson.getJSONObject(index)
                val wordsJson = item.getJSONArray("words")
                LyricLine(
                    startMs = item.getLong("start"),
                    endMs = item.getLong("end"),
                    text = item.getString("text"),
                    words = (0 until wordsJson.length()).map { wordIndex ->
                        val word = wordsJson.getJSONObject(wordIndex)
                        LyricWord(
                            word.getLong("start"),
                            word.getLong("end"),
                            word.getString("text")
                        )
                    },
                    translation = item.optString("translation")
                        .takeUnless { it == "null" || it.isBlank() },
                    romanization = item.optString("romanization")
                        .takeUnless { it == "null" || it.isBlank() },
                    backgroundVocal = item.optString("background")
                        .takeUnless { it == "null" || it.isBlank() },
                    agent = item.optString("agent").takeUnless { it == "null" || it.isBlank() }
                )
            }
            val catalogSource = json.optString("catalogSource")
                .takeUnless { it == "null" || it.isBlank() }
            val catalogId = json.optString("catalogId").takeUnless { it == "null" || it.isBlank() }
            val restored = TimedLyrics(
                source = source,
                lines = lines,
                catalogSource = catalogSource,
                catalogId = catalogId
            )
            // A rejected entry is deleted so the next read misses and a fresh lookup can replace
            // it.
            if (isClearlyIncomplete(restored, query.durationMs)) {
                file.delete()
                return null
            }
            restored
        }.getOrNull()
    }

    private fun cacheFile(query: LyricsQuery): File {
        // Every query field takes part, so the same song from another player, duration or source
        // id gets its own file. The unit separator keeps fields apart: title ab with artist c and
        // title a with artist bc give different keys.
        val key = listOf(
            "priority-v4",
            query.title,
            query.artist,
            query.album,
            query.durationMs.toString(),
            query.mediaId.orEmpty(),
            query.playerPackage,
            query.searchTitle,
            query.searchArtist,
            query.qqId.orEmpty(),
            query.neteaseId.orEmpty(),
            query.amllId.orEmpty()
        ).joinToString("\u001F")
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, a 64-character name plus
        // .json.
        return File(cacheDir, digest.joinToString("") { "%02x".format(it) } + ".json")
    }
}
