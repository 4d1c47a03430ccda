/*
 * Robolectric tests for MainActivity's now-playing screen, run against a two-track StandInPlayer.
 * They cover the access prompt shown without notification access, and metadata, position and cover
 * following the player. They also check that the transport buttons and seek bar reach the player,
 * and that actions the player leaves out are not sent. launch grants access, registers the player,
 * seeks to 42 s and starts play before building the activity, then runs the tasks due on the main
 * looper once.
 */
package com.example.musicdeckdemo

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import com.example.musicdeckdemo.standin.StandInPlayer
import com.example.musicdeckdemo.standin.grantNotificationAccess
import com.example.musicdeckdemo.standin.patternCover
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * 269_000 ms is 4 min 29 s, shown as "4:29", and 337_000 ms is shown as "5:37". The covers are
     * compared with assertSame, so the screen must show these very bitmap objects.
     */
    private val tracks = listOf(
        StandInPlayer.Track("a", "海边的风", "林夏", "潮汐", 269_000, patternCover(Color.RED, Color.BLUE)),
        StandInPlayer.Track("b", "Night Drive", "The Lanterns", "Lowlight", 337_000, patternCover(Color.GREEN, Color.WHITE)),
    )

    /**
     * The argument is in seconds. The default 0 runs only tasks already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * actions is the mask of playback actions the player advertises. Only the last test narrows
     * it.
     */
    private fun launch(actions: Long = StandInPlayer.ALL_ACTIONS): Pair<MainActivity, StandInPlayer> {
        grantNotificationAccess(context)
        val player = StandInPlayer(context, tracks, actions = actions).register()
        player.seekTo(42_000)
        player.play()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity to player
    }

    @Test
    fun withoutAccessThePromptOpensListenerSettings() {
        // Access is not granted here, so the prompt is expected to be visible. The prompt must
        // hold exactly one Button, or single() fails.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.accessPrompt.visibility)
        (0 until activity.accessPrompt.childCount).map(activity.accessPrompt::getChildAt)
            .filterIsInstance<Button>().single().performClick()
        assertEquals(
            Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            shadowOf(activity).nextStartedActivity.action
        )
    }

    @Test
    fun showsAndFollowsTheActivePlayer() {
        val (activity, player) = launch()
        assertEquals(View.GONE, activity.accessPrompt.visibility)
        assertEquals("海边的风", activity.titleView.text.toString())
        assertEquals("林夏", activity.artistView.text.toString())
        assertEquals("Stand-in Player", activity.sourceButton.text.toString())
        assertEquals("0:42", activity.positionView.text.toString())
        assertEquals("4:29", activity.durationView.text.toString())
        assertSame(tracks[0].cover, (activity.currentCover.drawable as BitmapDrawable).bitmap)
        // The position runs on while the player plays.
        idle(3)
        assertEquals("0:45", activity.positionView.text.toString())

        // The player moves on by itself: the screen follows its metadata.
        player.next()
        idle()
        assertEquals("Night Drive", activity.titleView.text.toString())
        assertEquals("The Lanterns", activity.artistView.text.toString())
        // After a skip the position restarts at 0:00.
        assertEquals("0:00", activity.positionView.text.toString())
        assertEquals("5:37", activity.durationView.text.toString())
        assertSame(tracks[1].cover, (activity.currentCover.drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun transportControlsReachThePlayer() {
        val (activity, player) = launch()
        activity.nextButton.performClick()
        idle()
        assertEquals(1, player.index)
        assertEquals("Night Drive", activity.titleView.text.toString())
        activity.previousButton.performClick()
        idle()
        assertEquals(0, player.index)

        activity.playPauseButton.performClick()
        idle()
        assertFalse(player.playing)
        activity.playPauseButton.performClick()
        idle()
        assertTrue(player.playing)

        // A drag on the seek bar seeks the player once, on release.
        val listener = shadowOf(activity.seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(activity.seekBar)
        activity.seekBar.progress = 120_000
        listener.onStopTrackingTouch(activity.seekBar)
        idle()
        assertEquals(120_000L, player.positionMs)
        assertEquals("2:00", activity.positionView.text.toString())
    }

    @Test
    fun actionsThePlayerDoesNotAdvertiseAreNotSent() {
        // Clears only the SKIP_TO_NEXT, SKIP_TO_PREVIOUS and SEEK_TO bits from ALL_ACTIONS, and
        // keeps play and pause.
        val actions = StandInPlayer.ALL_ACTIONS and
            (PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO).inv()
        val (activity, player) = launch(actions)
        activity.nextButton.performClick()
        activity.previousButton.performClick()
        val listener = shadowOf(activity.seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(activity.seekBar)
        activity.seekBar.progress = 120_000
        listener.onStopTrackingTouch(activity.seekBar)
        idle()
        // Next and previous were not sent, so the index stays 0.
        assertEquals(0, player.index)
        // Still near 42 s where it started playing: the seek to 120 s never arrived.
        assertTrue(player.positionMs < 60_000)
        // With SEEK_TO left out of the mask, the seek bar is expected to be disabled.
        assertFalse(activity.seekBar.isEnabled)
    }
}
