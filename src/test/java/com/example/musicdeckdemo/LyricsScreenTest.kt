package com.example.musicdeckdemo

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.example.musicdeckdemo.standin.LyricServices
import com.example.musicdeckdemo.standin.StandInPlayer
import com.example.musicdeckdemo.standin.grantNotificationAccess
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LyricsScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The services start while the field initialises and stop in tearDown. JUnit builds a new
     * instance for each test, so every test has its own running services.
     */
    private val services = LyricServices().also { it.start() }
    /**
     * Two tracks come from catalog songs and have no cover. The third, "t3", is a track the second
     * test expects no lyrics for.
     */
    private val player = services.catalog.let { catalog ->
        listOf("harbor", "northwind").map(catalog::song).map { StandInPlayer.Track(it.key, it.name.title, it.name.artist, it.name.album, it.durationMs, null) } +
            StandInPlayer.Track("t3", "雨后", "林夏", "潮汐", 226_000, null)
    }.let { StandInPlayer(context, it) }

    @After
    fun tearDown() = services.stop()

    /**
     * Moves the main looper clock on by ms and runs the tasks due in that span. idle(0) runs only
     * what is due now.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // The lyrics load on an executor: the main looper runs in short steps until they are in.
    private fun awaitLyrics(activity: MainActivity, done: () -> Boolean = { activity.lyricsLoader.activeLyrics != null }) {
        // The wait is 200 steps with a 25 ms sleep each, about 5 s of real time, before it fails.
        for (step in 0 until 200) {
            idle(0)
            // A done that already held before a search began cannot end the wait while that search
            // is still running.
            if (!activity.lyricsLoader.isSearching && done()) return
            Thread.sleep(25)
        }
        throw AssertionError("lyrics did not arrive")
    }

    /**
     * Access and the player are set up before the activity is built. The third test repeats these
     * steps itself so it can keep the controller.
     */
    private fun launch(): MainActivity {
        grantNotificationAccess(context)
        player.register()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { awaitLyrics(it) }
    }

    /**
     * With translations on, a row reads "original\ntranslation".
     */
    private fun MainActivity.lines() = (0 until lyricsList.childCount).map { (lyricsList.getChildAt(it) as TextView).text.toString() }

    /**
     * Indexes of rows at full alpha. The test expects unmarked rows at 0.38f.
     */
    private fun MainActivity.marked() = (0 until lyricsList.childCount).filter { lyricsList.getChildAt(it).alpha == 1f }

    @Test
    fun linesFollowTheClockAndOffsetWithTranslations() {
        // Paused at 56 s. The second line starts after this and no later than 61 s.
        player.seekTo(56_000)
        val activity = launch()
        assertEquals("QQ 音乐" to "1001", activity.lyricsLoader.activeLyrics?.let { it.catalogSource to it.catalogId })
        assertEquals(
            listOf("月光落在港湾\nMoonlight falls on the harbor", "潮水轻轻回来\nThe tide comes softly back", "我在灯下等你\nI wait for you under the lamp", "直到天亮\nUntil the dawn"),
            activity.lines()
        )
        assertEquals(listOf(0), activity.marked())
        assertEquals(0.38f, activity.lyricsList.getChildAt(1).alpha)
        // Playing on past 60 s moves the mark to the second line.
        player.play()
        // The looper clock moves 5 s while the player plays, from 56 s to 61 s.
        idle(5_000)
        assertEquals(listOf(1), activity.marked())
        // The track's offset shifts lyric time: 61 s - 5 s is back on the first line.
        MusicDeckPreferences(context).setLyricOffsetMs(activity.trackKey, -5_000)
        // A fresh preferences instance wrote the offset. The screen is expected to apply it within
        // 300 ms without a render call.
        idle(300)
        assertEquals(listOf(0), activity.marked())

        MusicDeckPreferences(context).showTranslation = false
        // After a translation change the test calls renderLyrics itself. Rows lose their
        // translations and the mark stays on row 0.
        activity.renderLyrics()
        assertEquals(listOf("月光落在港湾", "潮水轻轻回来", "我在灯下等你", "直到天亮"), activity.lines())
        assertEquals(listOf(0), activity.marked())
    }

    @Test
    fun trackChangesLoadTheNewSongOrSayNoneWasFound() {
        val activity = launch()
        player.next()
        awaitLyrics(activity) { activity.lyricsLoader.activeLyrics?.catalogId == "2002" }
        assertEquals(listOf("北方的风\nThe wind from the north", "吹过旷野\nBlows across the plain", "带我远行\nAnd carries me far"), activity.lines())
        assertEquals(View.GONE, activity.lyricsStatus.visibility)

        // The third track, "t3", has no lyrics. The status shows the not-found text and the list
        // is emptied.
        player.next()
        awaitLyrics(activity) { activity.lyricsStatus.visibility == View.VISIBLE }
        assertEquals("暂未找到歌词", activity.lyricsStatus.text.toString())
        assertEquals(0, activity.lyricsList.childCount)
    }

    @Test
    fun loadedTracksAreAnsweredFromTheCache() {
        // The controller is kept so the first activity can be destroyed before the second one
        // starts.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        grantNotificationAccess(context)
        player.register()
        val activity = controller.setup().get()
        awaitLyrics(activity)
        player.next()
        awaitLyrics(activity) { activity.lyricsLoader.activeLyrics?.catalogId == "2002" }
        // Requests made by the first two loads. At the end the test expects them unchanged and not
        // empty.
        val served = services.requests

        // Back to the first track, then a new activity on it: neither asks the services again.
        player.previous()
        awaitLyrics(activity) { activity.lyricsLoader.activeLyrics?.catalogId == "1001" }
        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitLyrics(again)
        assertEquals("1001", again.lyricsLoader.activeLyrics?.catalogId)
        // Four rows, matching the four harbor lines in the first test.
        assertEquals(4, again.lyricsList.childCount)
        assertEquals(served, services.requests)
        assertTrue(served.isNotEmpty())
    }
}
