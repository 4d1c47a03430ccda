/*
 * Robolectric tests for the settings sheet that settingsButton opens. They cover opening and
 * closing, the per-track lyric offset with its press-and-hold repeat, three switches kept across a
 * restart, cache clearing behind a confirmation, the permission card, and single-pane landscape
 * showing the lyrics while an offset button is held. Cards are found by their label text and then
 * by climbing to the nearest ancestor with a click listener. Offset buttons are found by the
 * drawable resource they were created from.
 */
package com.example.musicdeckdemo

import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /** The settings card holding label: its nearest ancestor that takes taps. */
    private fun card(activity: MainActivity, label: String): View {
        // If no ancestor has a listener, the climb ends in a failed cast at the top of the tree
        // and the test fails.
        var view: View = activity.sceneRoot.textView(label)
        while (!view.hasOnClickListeners()) view = view.parent as View
        return view
    }

    /**
     * single() fails unless exactly one ImageView shows icon.
     */
    private fun offsetButton(activity: MainActivity, icon: Int) =
        activity.sceneRoot.tree().single { it is ImageView && shadowOf(it.drawable).createdFromResId == icon }

    /** Presses view for ms, advancing the main looper meanwhile; pressed runs once it is down. */
    private fun hold(view: View, ms: Long, pressed: () -> Unit = {}) {
        // Both events land at (1, 1) inside the view. The up event's time is now + ms, so
        // hold(view, 0) acts as a plain tap.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        pressed()
        idleMs(ms)
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + ms, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    private fun litLines(activity: MainActivity) =
        (0 until activity.lyricsList.childCount).filter { activity.lyricsList.getChildAt(it).alpha == 1f }

    @Test
    fun theSheetOpensAndClosesByItsButtonAndByATapOutside() {
        val (activity, _) = launchDeck()
        // Pass 0 closes with the close button and pass 1 with a tap on the layer outside the
        // sheet. Either way the layer must leave sceneRoot within 500 ms.
        repeat(2) { outside ->
            activity.settingsButton.performClick()
            val close = activity.sceneRoot.tree().single { it.contentDescription == "关闭设置" }
            // The layer is the close button's grandparent and a direct child of sceneRoot.
            val layer = close.parent.parent as View
            assertSame(activity.sceneRoot, layer.parent)
            // With notification access the permission card reports it.
            activity.sceneRoot.textView("正常")
            (if (outside == 1) layer else close).performClick()
            idleMs(500)
            assertNull(layer.parent)
        }
    }

    @Test
    fun minusAndPlusShiftTheTrackOffsetAndTheHighlightedLine() {
        // Paused at 43.0 s, half a second before the second line.
        val (activity, player) = launchDeck(positionMs = 43_000)
        assertEquals(listOf(0), litLines(activity))
        activity.settingsButton.performClick()
        // The offset text is the third child of the row that holds the plus button.
        val value = (offsetButton(activity, R.drawable.sync_plus).parent as ViewGroup).getChildAt(2) as TextView
        // Held for a second: a step on press, then repeats from 350 ms every 120 ms, 7 steps in all.
        hold(offsetButton(activity, R.drawable.sync_plus), 1_000)
        assertEquals("+0.7s", value.text.toString())
        assertEquals(700, MusicDeckPreferences(activity).lyricOffsetMs(activity.trackKey))
        assertEquals(listOf(1), litLines(activity))
        hold(offsetButton(activity, R.drawable.sync_minus), 0)
        hold(offsetButton(activity, R.drawable.sync_minus), 1_000)
        assertEquals("-0.1s", value.text.toString())
        assertEquals(-100, MusicDeckPreferences(activity).lyricOffsetMs(activity.trackKey))
        assertEquals(listOf(0), litLines(activity))
        // The offset is the track's own: the next track shows its own.
        player.next()
        idleMs()
        // The sheet stays open and shows the offset of the new track, which has none set.
        assertEquals("0.0s", value.text.toString())
    }

    @Test
    fun theThreeSwitchesTakeEffectAndSurviveARestart() {
        val (first, _) = launchDeck()
        finishLoading(first.lyricAmbientView)
        assertEquals("风从海上来\nWind from the sea", (first.lyricsList.getChildAt(0) as TextView).text.toString())
        assertEquals(View.VISIBLE, first.lyricAmbientView.visibility)
        assertEquals(0, first.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        first.settingsButton.performClick()
        // One tap on each card flips the switch. The same results are then checked on this
        // activity and on a freshly started one.
        listOf("显示翻译", "显示背景", "保持屏幕常亮").forEach { card(first, it).performClick() }
        for (activity in listOf(first, startDeck())) {
            finishLoading(activity.lyricAmbientView)
            assertEquals("风从海上来", (activity.lyricsList.getChildAt(0) as TextView).text.toString())
            assertEquals(View.GONE, activity.lyricAmbientView.visibility)
            assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        }
    }

    @Test
    fun clearingTheCacheAsksFirstThenEmptiesIt() {
        val (activity, _) = launchDeck()
        // A second store on the same context reads the same cache. It is not empty, because
        // launching loaded lyrics.
        val cache = LyricsCacheStore(activity)
        val size = cache.sizeBytes()
        assertTrue(size > 0)
        activity.settingsButton.performClick()
        val button = card(activity, "清理缓存")
        val label = (button as ViewGroup).getChildAt(1) as TextView
        // The label shows the lyric cache and the artwork cache together.
        assertEquals(DisplayFormat.bytes(size + activity.artworkLoader.sizeBytes()), label.text.toString())
        // The first tap only asks for confirmation, so the size is unchanged.
        button.performClick()
        idleMs(500)
        assertEquals(size, cache.sizeBytes())
        activity.sceneRoot.textView("确认清理").performClick()
        idleMs(500)
        assertEquals(0L, cache.sizeBytes())
        // "0 B" means the artwork part of the label was emptied as well.
        assertEquals("0 B", label.text.toString())
    }

    @Test
    fun withoutAccessThePermissionCardOpensListenerSettings() {
        // No access is granted here, so the card reads "异常, 去授予".
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.settingsButton.performClick()
        card(activity, "异常, 去授予").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    fun inSinglePaneHoldingAnOffsetButtonShowsTheLyricsUntilReleased() {
        val (activity, _) = launchDeck()
        activity.paneButton.performClick()
        assertEquals(View.GONE, activity.lyricsContainer.visibility)
        activity.settingsButton.performClick()
        // While the button is held the pane shows the lyrics and hides the controls.
        hold(offsetButton(activity, R.drawable.sync_minus), 0) {
            assertEquals(View.VISIBLE, activity.lyricsContainer.visibility)
            assertEquals(View.GONE, activity.controlContainer.visibility)
        }
        // The pane goes back to the controls a moment after release.
        idleMs(1_000)
        assertEquals(View.GONE, activity.lyricsContainer.visibility)
        assertEquals(View.VISIBLE, activity.controlContainer.visibility)
    }
}
