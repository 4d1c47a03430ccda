// Stand-in for the music catalogs behind the lyric services (QQ Music, NetEase, the AMLL TTML DB,
// the iTunes storefronts): a few songs read from catalog.json (stubs/start, on the test class
// path), with their ids per service, names per storefront, timed lines and a generated cover.
// LyricServices serves it; the stand-in player shows the same covers.
package com.example.musicdeckdemo.standin

import android.graphics.Bitmap
import android.graphics.Color
import com.example.musicdeckdemo.LyricsQuery
import java.io.ByteArrayOutputStream
import java.util.Random
import org.json.JSONObject

class StandInCatalog(val songs: List<Song>) {
    class Names(val title: String, val artist: String, val album: String)
    class Word(val text: String, val startMs: Long, val durMs: Long)

    class Line(val startMs: Long, val words: List<Word>, val translation: String) {
        val endMs: Long get() = words.last().let { it.startMs + it.durMs }
        val text: String get() = words.joinToString("") { it.text }
    }

    class Song(
        val key: String,
        // Storefront code to names; "cn" holds the names the Chinese services list the song under.
        val names: Map<String, Names>,
        val durationMs: Long,
        val qqId: String?,
        val qqMid: String?,
        val qqAlbumMid: String?,
        val neteaseId: String?,
        val neteaseAlbumId: Long?,
        val amllId: String?,
        val appleId: String?,
        val coverSpec: JSONObject,
        val lines: List<Line>,
    ) {
        val name: Names get() = names.getValue("cn")

        /** What a player showing this song in [store] would hand the repository. */
        fun query(
            store: String = "cn",
            playerPackage: String = "com.tencent.qqmusic",
            mediaId: String? = null,
            artwork: Bitmap? = null,
        ): LyricsQuery = names.getValue(store).let {
            LyricsQuery(it.title, it.artist, it.album, durationMs, mediaId, playerPackage, artwork = artwork)
        }
    }

    private val covers = HashMap<String, Bitmap>()

    fun song(key: String): Song = songs.first { it.key == key }

    /**
     * The song's cover: a mosaic of its spec's colours, laid out by its seed, so that every cover
     * has its own perceptual hash. Cells of 64 px (8 px at the 32 px CoverHash works at) keep the
     * hash the same after the cover is encoded, decoded and downsampled.
     */
    fun cover(song: Song): Bitmap = synchronized(covers) {
        covers.getOrPut(song.key) {
            val colors = song.coverSpec.getJSONArray("colors").let { a -> IntArray(a.length()) { Color.parseColor(a.getString(it)) } }
            val random = Random(song.coverSpec.getLong("seed"))
            val cells = IntArray(GRID * GRID) { colors[random.nextInt(colors.size)] }
            val cell = COVER_SIZE / GRID
            val pixels = IntArray(COVER_SIZE * COVER_SIZE) { cells[it / COVER_SIZE / cell * GRID + it % COVER_SIZE / cell] }
            Bitmap.createBitmap(pixels, COVER_SIZE, COVER_SIZE, Bitmap.Config.ARGB_8888)
        }
    }

    fun coverPng(song: Song): ByteArray =
        ByteArrayOutputStream().also { cover(song).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    companion object {
        private const val COVER_SIZE = 256
        private const val GRID = 4

        fun load(): StandInCatalog {
            val text = StandInCatalog::class.java.getResourceAsStream("/catalog.json")!!.use { it.readBytes().toString(Charsets.UTF_8) }
            val songs = JSONObject(text).getJSONArray("songs")
            return StandInCatalog((0 until songs.length()).map { parse(songs.getJSONObject(it)) })
        }

        private fun parse(json: JSONObject): Song {
            val names = json.getJSONObject("names").let { n ->
                n.keys().asSequence().associateWith { n.getJSONArray(it).let { a -> Names(a.getString(0), a.getString(1), a.getString(2)) } }
            }
            val lines = json.getJSONArray("lines").let { a ->
                (0 until a.length()).map { index ->
                    val line = a.getJSONObject(index)
                    var at = line.getLong("at")
                    // Words follow one another from the line's start.
                    val words = line.getJSONArray("words").let { w ->
                        (0 until w.length()).map { w.getJSONArray(it).let { pair -> Word(pair.getString(0), at, pair.getLong(1)).also { at += pair.getLong(1) } } }
                    }
                    Line(line.getLong("at"), words, line.getString("tr"))
                }
            }
            val qq = json.optJSONObject("qq")
            val netease = json.optJSONObject("netease")
            return Song(
                json.getString("key"), names, json.getLong("durationMs"),
                qq?.getString("id"), qq?.getString("mid"), qq?.getString("albumMid"),
                netease?.getString("id"), netease?.getLong("albumId"),
                json.optString("amll").ifEmpty { null }, json.optString("apple").ifEmpty { null },
                json.getJSONObject("cover"), lines,
            )
        }
    }
}
