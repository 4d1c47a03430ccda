/*
 * Robolectric tests of the lyric style picker and of the pages that render each style. The shared
 * helpers save three lines in LyricsCacheStore for both tracks of a StandInPlayer, start the
 * activity, and poll until its lyrics loader holds active lyrics. Each style with a page maps to a
 * kind that names both a WebView in lyricWebViews and an asset HTML file. The native scrolling
 * lines stay shown until finishLoading reports the page ready, and from then on the page alone is
 * visible and receives lyrics and position through evaluated script. A separate ambient background
 * and a drag background react to horizontal swipes across the lyrics pane.
 */
package com.example.musicdeckdemo

import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.example.musicdeckdemo.standin.StandInPlayer
import com.example.musicdeckdemo.standin.grantNotificationAccess
import com.example.musicdeckdemo.standin.patternCover
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Shared with SettingsTest: a deck following a stand-in player whose lyrics are already cached.
internal val deckTracks = listOf(
    StandInPlayer.Track("a", "海边的风", "林夏", "潮汐", 269_000, patternCover(Color.RED, Color.BLUE)),
    StandInPlayer.Track("b", "Night Drive", "The Lanterns", "Lowlight", 337_000, patternCover(Color.GREEN, Color.WHITE)),
)
/**
 * The second line ends at 50 000 ms and the third runs to 260 000; the default seek of 43 000 ms
 * falls in the first line, just before the second begins.
 */
internal val deckLines = listOf(
    LyricLine(0, 43_500, "风从海上来", translation = "Wind from the sea"),
    LyricLine(43_500, 50_000, "吹过旧码头", translation = "Turn the PAGE"),
    LyricLine(50_000, 260_000, "潮水退去"),
)

/**
 * Runs main-looper tasks that fall due within ms of simulated time; 0 runs only those already due.
 */
internal fun idleMs(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Starts the deck on the paused player; the cache entries have the keys requestLyrics builds, so no network is asked. */
internal fun launchDeck(positionMs: Long = 43_000): Pair<MainActivity, StandInPlayer> {
    val context = RuntimeEnvironment.getApplication()
    grantNotificationAccess(context)
    val player = StandInPlayer(context, deckTracks).register()
    // Each track's lyrics are saved under a query built from its own fields and the player's
    // package, with the same three lines for both tracks.
    deckTracks.forEach { it.run { LyricsCacheStore(context).save(LyricsQuery(title, artist, album, durationMs, mediaId, player.packageName), TimedLyrics("test", deckLines)) } }
    // The seek comes after registration and before the activity starts, so the deck opens at that
    // position.
    player.seekTo(positionMs)
    return startDeck() to player
}

/** A new activity, as after a restart; waits for the lyrics loader's background thread. */
internal fun startDeck(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Up to 500 rounds of running due main-looper tasks and then sleeping 10 ms give the loader
    // about 5 s before the test fails.
    repeat(500) {
        idleMs()
        if (activity.lyricsLoader.activeLyrics != null) return activity
        Thread.sleep(10)
    }
    error("lyrics not loaded")
}

/**
 * Flattens the view tree depth first, each parent before its children.
 */
internal fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/**
 * The first TextView in depth-first order whose text equals the given text exactly; first throws
 * when there is none.
 */
internal fun View.textView(text: String) = tree().first { it is TextView && it.text.toString() == text } as TextView

/** Calls the page's WebViewClient as a loaded page would; answer is what the page's probe script gives back. */
internal fun finishLoading(page: WebView, answer: String? = null) {
    val shadow = shadowOf(page)
    // The page's own last loaded URL is reported as the finished one.
    shadow.webViewClient.onPageFinished(page, shadow.lastLoadedUrl)
    // With answer null, nothing is delivered to the probe callback.
    answer?.let { shadow.lastEvaluatedJavascriptCallback.onReceiveValue(it) }
}

@RunWith(RobolectricTestRunner::class)
class LyricStylesTest {
    /**
     * Modes missing from this map, SPOTIFY among them, have no page and use the native lines.
     */
    private val kinds = mapOf(
        LyricsMode.APPLE_MUSIC to "amll", LyricsMode.APPLE_CENTERED to "amll_centered", LyricsMode.ORIGINAL_SKY to "original",
        LyricsMode.DEPTH to "depth", LyricsMode.WEIGHT to "weight", LyricsMode.RETRO to "retro",
    )

    /** Taps the style label and the picker's row for mode. */
    private fun pick(activity: MainActivity, mode: LyricsMode) {
        activity.styleHolder.performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        (popup.contentView.textView(mode.displayName).parent as View).performClick()
        idleMs(500)
        assertFalse(popup.isShowing)
    }

    /** page visible alone, or with page null the native lines. */
    private fun assertShown(activity: MainActivity, page: WebView?) {
        activity.lyricWebViews.values.forEach { assertEquals(if (it === page) View.VISIBLE else View.GONE, it.visibility) }
        assertEquals(if (page == null) View.VISIBLE else View.GONE, activity.lyricsScroll.visibility)
    }

    @Test
    fun eachStyleFromThePickerShowsItsPageOnceReadyWithTheLyrics() {
        val (activity, player) = launchDeck()
        assertEquals(deckLines.size, activity.lyricsList.childCount)
        // Walking the entries in reverse ends the loop on the first entry, the one checked at the
        // end.
        for (mode in LyricsMode.entries.reversed()) {
            pick(activity, mode)
            assertEquals(mode, activity.lyricsMode)
            assertEquals(mode.displayName, activity.styleHolder.tree().filterIsInstance<TextView>().first().text.toString())
            // A mode without a kind stops after the label check.
            val kind = kinds[mode] ?: continue
            val page = activity.lyricWebViews.getValue(kind)
            assertEquals("file:///android_asset/lyrics/$kind.html", shadowOf(page).lastLoadedUrl)
            // Before its page finishes loading, the native lines stay up and every page stays
            // hidden.
            assertShown(activity, null)
            // A probe answer of "true" marks the page ready.
            finishLoading(page, "true")
            assertShown(activity, page)
            // A ready page gets the lyrics and position, addressed to the global its page declares.
            player.seekTo(30_000)
            idleMs()
            // The global name is read from the asset's data-global attribute, so the expected call
            // follows whatever the page declares.
            val global = Regex("data-global=\"(\\w+)\"").find(activity.assets.open("lyrics/$kind.html").reader().readText())!!.groupValues[1]
            val script = shadowOf(page).lastEvaluatedJavascript
            // The script must start with setLyrics on that global and carry the second line, its
            // translation as a quoted string with its case kept, and setPosition(30000, false).
            assertTrue(script, script.startsWith("window.$global.setLyrics(") && "吹过旧码头" in script && "\"Turn the PAGE\"" in script && "setPosition(30000, false)" in script)
        }
        // The first entry has no kind, so the native lines are shown.
        assertShown(activity, null)
    }

    @Test
    fun theChoiceSurvivesARestartAndAFailedPageLeavesTheNativeLines() {
        val (first, _) = launchDeck()
        pick(first, LyricsMode.DEPTH)
        // startDeck builds a fresh activity against the same saved style choice and lyrics cache.
        val activity = startDeck()
        assertEquals(LyricsMode.DEPTH, activity.lyricsMode)
        val page = activity.lyricWebViews.getValue("depth")
        assertEquals("file:///android_asset/lyrics/depth.html", shadowOf(page).lastLoadedUrl)
        // A probe answer of "false" leaves the page hidden and the native lines shown.
        finishLoading(page, "false")
        assertShown(activity, null)
    }

    @Test
    fun backgroundShowsOnceReadyAndASwipeMovesToTheNeighbourOverTheDragBackground() {
        val (activity, _) = launchDeck()
        val ambient = activity.lyricAmbientView
        val drag = activity.lyricAmbientDragView
        // The ambient page starts hidden and is shown once its page finishes, with no probe answer
        // needed.
        assertEquals("file:///android_asset/lyrics/ambient.html", shadowOf(ambient).lastLoadedUrl)
        assertEquals(View.GONE, ambient.visibility)
        finishLoading(ambient)
        finishLoading(drag)
        assertEquals(View.VISIBLE, ambient.visibility)
        // Once shown it is activated by script; the drag background has finished loading too but
        // stays hidden until a drag.
        assertEquals("window.MusicDeckAmbient?.setActive(true);", shadowOf(ambient).lastEvaluatedJavascript)
        assertEquals(View.GONE, drag.visibility)

        val pane = activity.lyricsContainer
        assertTrue(pane.width > 0)
        // Presses at the pane's horizontal centre and 60% of its height, moves a third of the way
        // and then the full fraction of the width; the drag background must show during the drag
        // and be gone 500 ms after release.
        fun swipe(fraction: Float) {
            val x = pane.width / 2f
            val y = pane.height * 0.6f
            fun send(action: Int, dx: Float) = pane.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + dx, y, 0))
            send(MotionEvent.ACTION_DOWN, 0f)
            send(MotionEvent.ACTION_MOVE, pane.width * fraction / 3)
            send(MotionEvent.ACTION_MOVE, pane.width * fraction)
            assertEquals(View.VISIBLE, drag.visibility)
            send(MotionEvent.ACTION_UP, pane.width * fraction)
            idleMs(500)
            assertEquals(View.GONE, drag.visibility)
        }
        // A left swipe of 0.4 widths moves to the next style, here APPLE_MUSIC, and a right swipe
        // moves back to SPOTIFY.
        swipe(-0.4f)
        assertEquals(LyricsMode.APPLE_MUSIC, activity.lyricsMode)
        swipe(0.4f)
        assertEquals(LyricsMode.SPOTIFY, activity.lyricsMode)
        // Too short a swipe stays, as does one past the first style.
        swipe(-0.2f)
        swipe(0.4f)
        assertEquals(LyricsMode.SPOTIFY, activity.lyricsMode)
    }
}
