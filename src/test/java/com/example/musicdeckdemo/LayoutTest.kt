/*
 * Robolectric tests of how MainActivity lays itself out for different window sizes. A tall
 * portrait window shows controls and lyrics together. A short landscape window shows one pane with
 * a quick-control panel that taps toggle. Fullscreen sets and releases orientation locks. Each
 * test grants notification access, registers a StandInPlayer with two tracks, starts it playing
 * and then builds the activity, and it advances the main looper's clock so that timed hides and
 * dims can run. Size changes go through setQualifiers followed by a configuration change, and taps
 * enter through the activity's dispatchTouchEvent as window input.
 */
package com.example.musicdeckdemo

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.musicdeckdemo.standin.StandInPlayer
import com.example.musicdeckdemo.standin.grantNotificationAccess
import com.example.musicdeckdemo.standin.patternCover
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The class-wide qualifier is a tall portrait window; the one test that needs a short window
 * overrides it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LayoutTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each track lasts 200 000 ms and takes its title from its id, so track "a" is titled "Song
     * a".
     */
    private fun track(id: String, color: Int) = StandInPlayer.Track(id, "Song $id", "Artist", "Album", 200_000, patternCover(color, Color.BLACK))

    /**
     * Runs main-looper tasks that fall due within ms of simulated time; the default 0 runs only
     * what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Access, the registered player and playback are all in place before the activity is set up;
     * the 1 s idle then lets its startup tasks run.
     */
    private fun launch(): Pair<ActivityController<MainActivity>, StandInPlayer> {
        grantNotificationAccess(context)
        val player = StandInPlayer(context, listOf(track("a", Color.RED), track("b", Color.GREEN))).register()
        player.play()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(1_000)
        return controller to player
    }

    /**
     * Flattens a view tree depth first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Setting qualifiers alone does not reach the activity; passing a copy of the new resources
     * configuration delivers it as a configuration change.
     */
    private fun resize(controller: ActivityController<MainActivity>, qualifier: String) {
        RuntimeEnvironment.setQualifiers(qualifier)
        controller.configurationChange(Configuration(context.resources.configuration))
    }

    /** A finger on the middle of view, through the activity as the window delivers it. */
    private fun tap(activity: MainActivity, view: View, vararg actions: Int = intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        // Window coordinates are used because the event enters at the activity's root, and the
        // finger lands on the view's centre with equal down and event times.
        val at = IntArray(2).also(view::getLocationInWindow)
        val time = SystemClock.uptimeMillis()
        actions.forEach { activity.dispatchTouchEvent(MotionEvent.obtain(time, time, it, at[0] + view.width / 2f, at[1] + view.height / 2f, 0)) }
    }

    @Test
    fun sourcePickerListsBothPlayersAndSwitchesToTheChosenOne() {
        // Registered before launch under its own package and label, so that the picker has two
        // sources to list.
        val other = StandInPlayer(context, listOf(track("x", Color.BLUE), track("y", Color.YELLOW)), packageName = "com.example.other", appLabel = "Other Player").register()
        val (controller, player) = launch()
        val activity = controller.get()
        assertEquals("Song a", activity.titleView.text.toString())
        activity.sourceButton.performClick()
        val names = views(shadowOf(context).latestPopupWindow.contentView).filterIsInstance<TextView>()
        assertEquals(setOf("Stand-in Player", "Other Player"), names.map { it.text.toString() }.toSet())
        (names.first { it.text == "Other Player" }.parent as View).performClick()
        idle()
        assertEquals("Song x", activity.titleView.text.toString())
        assertEquals("Other Player", activity.sourceButton.text.toString())
        // assertSame requires the shown bitmap to be the very object the chosen player exposes as
        // its cover.
        assertSame(other.current.cover, (activity.currentCover.drawable as BitmapDrawable).bitmap)
        activity.nextButton.performClick()
        idle()
        // The next button reaches only the chosen player: it moves from x to y while the first
        // player stays at index 0.
        assertEquals("y", other.current.mediaId)
        assertEquals(0, player.index)
    }

    @Test
    fun tallWindowShowsBothPanesAndIdleControlsDimUntilTouched() {
        val activity = launch().first.get()
        assertEquals(View.VISIBLE, activity.controlContainer.visibility)
        assertEquals(View.VISIBLE, activity.lyricsContainer.visibility)
        assertEquals(View.GONE, activity.paneButton.visibility)
        // With the 1 s idle in launch, 171 s have passed and the controls are still opaque; by 182
        // s they have dimmed to 0.3, so the dim falls between the two.
        idle(170_000)
        assertEquals(1f, activity.controlContainer.alpha, 0.01f)
        idle(11_000)
        assertEquals(0.3f, activity.controlContainer.alpha, 0.01f)
        // A tap anywhere in the lyrics pane, not only on the controls, brings them back to full
        // opacity within 1 s.
        tap(activity, activity.lyricsContainer)
        idle(1_000)
        assertEquals(1f, activity.controlContainer.alpha, 0.01f)
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    fun shortWindowShowsOnePaneWithAHudThatFollowsTapsAndHidesWhilePlaying() {
        // The land qualifier on this test overrides the class's tall window.
        val (controller, player) = launch()
        val activity = controller.get()
        assertEquals(View.GONE, activity.controlContainer.visibility)
        assertEquals(View.VISIBLE, activity.lyricsContainer.visibility)
        // The panel shown at start hides itself while playing.
        idle(4_000)
        assertEquals(View.GONE, activity.quickControls.visibility)
        // Each tap on the pane toggles the panel: the first shows it together with the outer tool
        // bar, and the second hides it.
        tap(activity, activity.lyricsContainer)
        idle(500)
        assertEquals(View.VISIBLE, activity.quickControls.visibility)
        assertEquals(View.VISIBLE, activity.outerTools.visibility)
        tap(activity, activity.lyricsContainer)
        idle(500)
        assertEquals(View.GONE, activity.quickControls.visibility)
        // Paused, the panel stays; once the player plays again it hides itself.
        player.pause()
        tap(activity, activity.lyricsContainer)
        // 5 s is longer than the 4 s after which the panel was gone during playback, yet the panel
        // stays because the player is paused.
        idle(5_000)
        assertEquals(View.VISIBLE, activity.quickControls.visibility)
        player.play()
        idle(4_000)
        assertEquals(View.GONE, activity.quickControls.visibility)
        assertEquals(View.GONE, activity.outerTools.visibility)

        // Turned tall while the panel is up, the tool bar stays; turned back, the style name takes taps.
        tap(activity, activity.lyricsContainer)
        idle(500)
        resize(controller, "w891dp-h891dp")
        // 4 s is enough to hide the panel in the short window, yet in the tall window the tool bar
        // is still shown and fully opaque.
        idle(4_000)
        assertEquals(View.VISIBLE, activity.outerTools.visibility)
        assertEquals(1f, activity.outerTools.alpha, 0.01f)
        resize(controller, "w891dp-h411dp-land")
        // The tap goes through window dispatch, so the style label has to be reachable again in
        // the short layout for its popup to open.
        tap(activity, activity.styleHolder)
        idle()
        assertTrue(shadowOf(context).latestPopupWindow?.isShowing == true)
        shadowOf(context).latestPopupWindow.dismiss()

        // The pane button switches to the controls, and the next start keeps that choice.
        activity.paneButton.performClick()
        assertEquals(View.VISIBLE, activity.controlContainer.visibility)
        assertEquals(View.GONE, activity.lyricsContainer.visibility)
        // A freshly built activity must show the same pane, so the choice has to outlive the first
        // activity instance.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, next.controlContainer.visibility)
        assertEquals(View.GONE, next.lyricsContainer.visibility)
    }

    @Test
    fun fullscreenLocksLandscapeExitLocksPortraitAndTurningTheDeviceReleasesTheLock() {
        // The accelerometer is added before launch, so it is already present when the activity is
        // set up.
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        val (controller, _) = launch()
        val activity = controller.get()
        // Gravity along the device's x axis is landscape (90°), along its y axis portrait (0°).
        fun turn(qualifier: String, x: Float, y: Float) {
            resize(controller, qualifier)
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, 0f)).setTimestamp(1).build())
            idle(400)
        }

        activity.fullscreenButton.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Turning the device to landscape while it is locked to landscape releases the lock back
        // to unspecified.
        turn("w891dp-h411dp-land", -9.8f, 0f)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        // Leaving fullscreen locks portrait, and turning upright then releases that lock in the
        // same way.
        activity.fullscreenButton.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        turn("w411dp-h891dp-port", 0f, 9.8f)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }
}
