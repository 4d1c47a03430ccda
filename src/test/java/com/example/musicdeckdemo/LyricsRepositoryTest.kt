/*
 * Robolectric tests of LyricsRepository against LyricServices, which serves a song catalog and
 * records every request it receives. Each test builds a LyricsQuery, often from a catalog song,
 * and calls resolve or the manual search. It then checks which source and catalog id supplied the
 * lyrics and what the detail text says. A new repository is created in setUp after the services
 * start, and the services are stopped after each test.
 */
package com.example.musicdeckdemo

import com.example.musicdeckdemo.standin.LyricServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

// Native graphics, so that covers are real pixels the repository can hash.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LyricsRepositoryTest {
    private val services = LyricServices()
    private val catalog = services.catalog
    private lateinit var repository: LyricsRepository

    @Before
    fun setUp() {
        // start() points musicdeck.serviceBase at the stand-in; stop() clears it.
        services.start()
        repository = LyricsRepository(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = services.stop()

    @Test
    fun boundIdsFetchTheirSourceDirectly() {
        // The title matches nothing, so only the bound id can find lyrics.
        val query = LyricsQuery("未知曲目", "", "", 0L, null, "com.example.player")
        // Each case copies the query with exactly one id bound and expects that source and that
        // same id back.
        for ((bound, expected) in listOf(
            query.copy(qqId = "1001") to ("QQ 音乐 QRC" to "1001"),
            query.copy(neteaseId = "2002") to ("网易云 YRC" to "2002"),
            query.copy(amllId = "amll-3") to ("AMLL TTML DB" to "amll-3"),
        )) {
            val lyrics = repository.resolve(bound).lyrics
            assertEquals(expected, lyrics?.source to lyrics?.catalogId)
        }
    }

    @Test
    fun titleAndArtistSearchReachesEachSource() {
        // harbor is word-timed on QQ, northwind exists only on NetEase, garden only in AMLL.
        for ((key, source) in listOf("harbor" to "QQ 音乐 QRC", "northwind" to "网易云 YRC", "garden" to "AMLL TTML DB")) {
            val song = catalog.song(key)
            val lyrics = repository.resolve(song.query()).lyrics
            assertEquals(source, lyrics?.source)
            // The result must be word-timed, start every line where the catalog's lines start, and
            // carry the first line's translation.
            assertTrue(lyrics!!.wordTimed)
            assertEquals(song.lines.map { it.startMs }, lyrics.lines.map { it.startMs })
            assertEquals(song.lines[0].translation, lyrics.lines[0].translation)
        }
    }

    @Test
    fun appleCatalogAliasSearchesUnderAnotherStorefrontsName() {
        // Apple Music shows the English names, which the Chinese services do not list.
        val song = catalog.song("harbor")
        // The query carries the us storefront, the player package and the song's apple id; the
        // recorded requests must include a lookup of id 1501 in the cn storefront, and the lyrics
        // must come back as 1001.
        val result = repository.resolve(song.query("us", "com.apple.android.music", song.appleId))
        assertEquals("1001", result.lyrics?.catalogId)
        assertTrue("itunes.apple.com/lookup?id=1501&country=cn" in services.requests)
    }

    @Test
    fun coverAndDurationVerifyCandidateWhoseTitleDiffers() {
        val song = catalog.song("harbor")
        // The title matches nothing and the duration is 1 s off, which leaves the cover and the
        // duration to identify the song.
        val query = LyricsQuery("Track 05", song.name.artist, "", song.durationMs + 1_000L, null, "com.example.player")
        // Another song's cover matches no candidate.
        assertNull(repository.resolve(query.copy(artwork = catalog.cover(catalog.song("northwind")))).lyrics)
        val result = repository.resolve(query.copy(artwork = catalog.cover(song)))
        assertEquals("QQ 音乐 QRC" to "1001", result.lyrics?.source to result.lyrics?.catalogId)
        // The detail text, also passed as the failure message, must end with the
        // cover-and-duration reason.
        assertTrue(result.detail, result.detail.endsWith("封面与时长匹配"))
    }

    @Test
    fun incompleteLyricsAreRefused() {
        // Every source has "half", but its lines end at 53 s of 240 s.
        val result = repository.resolve(catalog.song("half").query())
        // No lyrics come back, and the detail must carry the incompleteness note.
        assertNull(result.lyrics)
        assertTrue(result.detail, "歌词疑似不完整" in result.detail)
    }

    @Test
    fun secondResolveIsServedFromCache() {
        val query = catalog.song("northwind").query()
        val first = repository.resolve(query).lyrics
        // The request count is taken after the first resolve; the second resolve must add no
        // requests, report the cache at the start of its detail, and return lyrics equal to the
        // first.
        val served = services.requests.size
        val again = repository.resolve(query)
        assertEquals(served, services.requests.size)
        assertTrue(again.detail.startsWith("本地缓存"))
        assertEquals(first, again.lyrics)
    }

    @Test
    fun manualSearchRanksCandidatesAndPreviewsThem() {
        val song = catalog.song("harbor")
        val hits = repository.searchManual(song.name.title, song.name.artist, song.name.album, song.durationMs)
        // Only hits scoring 75 or more are compared, in ranked order; the preview of the second
        // hit must have as many lines as the catalog song.
        assertEquals(listOf("QQ 音乐:1001", "网易云:2001"), hits.filter { it.score >= 75 }.map { "${it.source}:${it.id}" })
        assertEquals(song.lines.size, repository.previewManual(hits[1])?.lines?.size)
    }
}
