/*
 * Robolectric tests for the manual lyrics match panel, run with a single harbor track whose names
 * come from the catalog. The tests open the panel, search, preview a version, apply it and match
 * by corrected names. Views are found by walking the panel's tree and by button text. Candidate
 * rows are found by their shape: a LinearLayout of four children that starts with an ImageView
 * check icon. launch keeps the activity's controller in first, so a test can destroy that activity
 * before starting another.
 */
package com.example.musicdeckdemo

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.musicdeckdemo.standin.LyricServices
import com.example.musicdeckdemo.standin.StandInPlayer
import com.example.musicdeckdemo.standin.grantNotificationAccess
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ManualMatchTest {
    private val context = RuntimeEnvironment.getApplication()
    private val services = LyricServices().also { it.start() }
    /**
     * Its names map has at least the "cn" and "us" keys used below, along with name, lines and
     * durationMs.
     */
    private val harbor = services.catalog.song("harbor")
    private lateinit var first: ActivityController<MainActivity>

    @After
    fun tearDown() = services.stop()

    // Background work runs on executors: the main looper runs in short steps until done holds.
    private fun await(done: () -> Boolean) {
        // Uses idle(), which runs tasks already due without moving the clock, for at most 200
        // steps of 25 ms.
        for (step in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * names picks which set of names the player shows. The track key is always "harbor".
     */
    private fun launch(names: String = "cn"): MainActivity {
        grantNotificationAccess(context)
        val name = harbor.names.getValue(names)
        StandInPlayer(context, listOf(StandInPlayer.Track("harbor", name.title, name.artist, name.album, harbor.durationMs, null))).register()
        return Robolectric.buildActivity(MainActivity::class.java).also { first = it }.setup().get().also { awaitLoaded(it) }
    }

    /**
     * Waits only for the search to end, not for a match, so it also serves the "us" case, where
     * nothing is found.
     */
    private fun awaitLoaded(activity: MainActivity) = await { !activity.lyricsLoader.isSearching }

    /**
     * "source:id" of the lyrics in use, or null when none are active.
     */
    private fun MainActivity.catalog() = lyricsLoader.activeLyrics?.let { "${it.catalogSource}:${it.catalogId}" }

    /**
     * Lists the view and everything below it, parents before their children.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

    /**
     * The !! throws while the panel is closed, so call this only while it is open.
     */
    private fun MainActivity.panelViews() = descendants(manualPanel!!)

    /**
     * Passing a row as inside picks that row's own button, since each row carries its own 预览 and
     * 使用.
     */
    private fun MainActivity.button(text: String, inside: View = manualPanel!!) =
        descendants(inside).filterIsInstance<Button>().first { it.text == text }

    /**
     * The first EditText gets the title and the second gets the artist. Any further inputs are
     * left untouched.
     */
    private fun MainActivity.inputs(title: String, artist: String) =
        panelViews().filterIsInstance<EditText>().zip(listOf(title, artist)).forEach { (input, text) -> input.setText(text) }

    /** Candidate rows by their first line ("source · title - artist"), each with whether it is marked in use. */
    private fun MainActivity.rows(): Map<String, Pair<Boolean, View>> = panelViews()
        .filterIsInstance<LinearLayout>().filter { it.childCount == 4 && it.getChildAt(0) is ImageView }
        .associate { row ->
            val check = shadowOf((row.getChildAt(0) as ImageView).drawable).createdFromResId
            // An icon other than the two check drawables fails the test. Rows with the same first
            // line overwrite each other in the map.
            assertTrue(check == R.drawable.match_check_on || check == R.drawable.match_check_off)
            (row.getChildAt(1) as TextView).text.lines().first() to ((check == R.drawable.match_check_on) to row)
        }

    /**
     * The artist is always harbor's primary artist. The wait ends once the 网易云 version of the song
     * appears as a row.
     */
    private fun MainActivity.searchFor(title: String) {
        inputs(title, harbor.name.artist)
        button("搜索").performClick()
        await { "网易云 · 月光港湾 - 林夕雨" in rows() }
    }

    @Test
    fun panelListsVersionsSearchesAndPreviews() {
        val activity = launch()
        // The automatic match chose QQ 音乐 id 1001.
        assertEquals("QQ 音乐:1001", activity.catalog())
        activity.manualMatchButton.performClick()
        // The versions the automatic match saw, the one in use marked.
        assertEquals(mapOf("QQ 音乐 · 月光港湾 - 林夕雨" to true, "QQ 音乐 · 半首歌 - 林夕雨" to false), activity.rows().mapValues { it.value.first })

        activity.searchFor("港湾")
        val rows = activity.rows()
        // The search keeps the in-use mark on the QQ row, and the new 网易云 row is unmarked.
        assertEquals(true, rows["QQ 音乐 · 月光港湾 - 林夕雨"]?.first)
        assertEquals(false, rows["网易云 · 月光港湾 - 林夕雨"]?.first)
        activity.button("预览", rows.getValue("网易云 · 月光港湾 - 林夕雨").second).performClick()
        // The preview is expected to show only the original line texts, one per line.
        val preview = harbor.lines.joinToString("\n") { it.text }
        await { activity.panelViews().any { it is TextView && it.text.toString() == preview } }
    }

    @Test
    fun appliedVersionLoadsAndHoldsAfterRestart() {
        val activity = launch()
        activity.manualMatchButton.performClick()
        activity.searchFor(harbor.name.title)
        activity.button("使用", activity.rows().getValue("网易云 · 月光港湾 - 林夕雨").second).performClick()
        // Applying a version closes the panel, so manualPanel becomes null.
        assertNull(activity.manualPanel)
        await { activity.catalog() == "网易云:2001" }
        assertEquals(harbor.lines.size, activity.lyricsList.childCount)

        // The restarted activity must load 网易云 2001 again, so the chosen version has to outlive
        // the first activity.
        first.pause().stop().destroy()
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitLoaded(restarted)
        assertEquals("网易云:2001", restarted.catalog())
    }

    @Test
    fun correctedNamesAloneSearchByThem() {
        // The player shows the English names, which the Chinese services do not list.
        val activity = launch("us")
        // With the English names the automatic match finds nothing and shows the not-found status.
        assertEquals("暂未找到歌词", activity.lyricsStatus.text.toString())
        activity.manualMatchButton.performClick()
        activity.inputs(harbor.name.title, harbor.name.artist)
        activity.button("按此名称匹配").performClick()
        // Waits for the search to end with a match, because a match only by names has to run a
        // search first.
        await { !activity.lyricsLoader.isSearching && activity.catalog() != null }
        assertEquals("QQ 音乐:1001", activity.catalog())
        assertEquals(View.GONE, activity.lyricsStatus.visibility)
    }
}
