/*
 * Robolectric tests for the queue shelf on a fixed 411×891 dp screen. The shelf is a row of cards,
 * one per queue item, each tagged with its track key and showing the cover in its first child. The
 * tests check centring on the playing track, jumping by tap, keeping played tracks when the player
 * renumbers its queue, the long-press probe dialog, and the single-card view with a help button
 * for a player that publishes no queue. launch jumps the player to queue item at, starts play,
 * builds the activity and advances the looper 2 s before any check.
 */
package com.example.musicdeckdemo

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.example.musicdeckdemo.standin.StandInPlayer
import com.example.musicdeckdemo.standin.grantNotificationAccess
import com.example.musicdeckdemo.standin.patternCover
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class QueueShelfTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Five tracks, id0 to id4, each 200 s long with its own cover colour.
     */
    private val tracks = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN).mapIndexed { i, color ->
        StandInPlayer.Track("id$i", "Song $i", "Artist $i", "Album", 200_000, patternCover(color, Color.BLACK))
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * at is passed to skipToQueueItem as a queue id. Here queue ids start as the list indexes.
     */
    private fun launch(list: List<StandInPlayer.Track>, publishesQueue: Boolean = true, at: Long = 0): Pair<MainActivity, StandInPlayer> {
        grantNotificationAccess(context)
        val player = StandInPlayer(context, list, publishesQueue = publishesQueue).register()
        player.skipToQueueItem(at)
        player.play()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(2_000)
        return activity to player
    }

    /**
     * Each shelf child must be a ViewGroup, or the cast throws.
     */
    private fun cards(activity: MainActivity) = (0 until activity.shelfRow.childCount).map { activity.shelfRow.getChildAt(it) as ViewGroup }

    private fun keys(activity: MainActivity) = cards(activity).map { it.getTag(R.id.queue_card_track_key) }

    private fun coverOf(card: ViewGroup) = ((card.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap

    /** The card whose centre sits in the middle of the shelf. */
    private fun centredCard(activity: MainActivity): Int = cards(activity).indexOfFirst {
        abs(activity.shelfRow.left + it.left + it.width / 2 - activity.shelf.scrollX - activity.shelf.width / 2) <= 1
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun shelfShowsTheQueueCentredOnThePlayingTrackJumpsOnTapAndKeepsHistory() {
        val (activity, player) = launch(tracks.take(4), at = 2)
        assertEquals(listOf("id0", "id1", "id2", "id3"), keys(activity))
        cards(activity).forEachIndexed { i, card -> assertSame(tracks[i].cover, coverOf(card)) }
        // A scrollX above zero shows the shelf scrolled to bring card 2 to the middle.
        assertTrue(activity.shelf.scrollX > 0)
        assertEquals(2, centredCard(activity))
        // Help stays hidden while the player publishes a queue.
        assertEquals(View.GONE, activity.helpButton.visibility)

        cards(activity)[3].performClick()
        idle(1_000)
        assertEquals("id3", player.current.mediaId)
        assertEquals("Song 3", activity.titleView.text.toString())
        assertEquals(3, centredCard(activity))

        // The player moves on with a queue that starts at the playing track and renumbers its items:
        // the tracks played before stay on the shelf's left.
        player.setTracks(tracks.drop(3))
        idle(2_000)
        assertEquals(listOf("id0", "id1", "id2", "id3", "id4"), keys(activity))
        assertSame(tracks[4].cover, coverOf(cards(activity)[4]))
        assertEquals(3, centredCard(activity))
        cards(activity)[4].performClick()
        idle(1_000)
        assertEquals("id4", player.current.mediaId)
        assertEquals(4, centredCard(activity))
    }

    @Test
    fun longPressOpensTheProbeForThatCardAndItReportsTheChange() {
        val (activity, player) = launch(tracks)
        // The player drops the played track and renumbers its queue; the shelf keeps its cards.
        player.setTracks(tracks.drop(1))
        idle(1_000)
        // After drop(1) the queue is id1 to id4, numbered 0 to 3. Card 2 is id2, which is now
        // queue id 1, hence the prefilled "1".
        cards(activity)[2].performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val all = views(dialog.window!!.decorView)
        assertEquals("1", all.filterIsInstance<EditText>().first { it.hint.startsWith("queueId") }.text.toString())
        all.filterIsInstance<Button>().first { it.text == "测试 playFromMediaId" }.performClick()
        // 8.5 s of looper time for the probe to act and report its result.
        idle(8_500)
        assertEquals("id2", player.current.mediaId)
        assertTrue(all.filterIsInstance<TextView>().any { it.text.contains("结果：观察到歌曲变化且目标 ID 匹配") })
    }

    @Test
    fun withoutAQueueTheShelfShowsTheCurrentTrackAloneAndHelpExplains() {
        // With no queue published, the shelf shows only the current track, id0.
        val (activity, player) = launch(tracks, publishesQueue = false)
        assertEquals(listOf("id0"), keys(activity))
        assertSame(tracks[0].cover, coverOf(cards(activity)[0]))
        player.next()
        // The dropped card's ghost drifts toward the new centre card, which stands where it stood.
        idle(500)
        // After 500 ms the ghost is expected within 1 px of translationX 0. The !! fails if no
        // ghost layer exists.
        assertEquals(0f, activity.shelf.reorderGhostLayer!!.getChildAt(0).translationX, 1f)
        idle(500)
        assertEquals(listOf("id1"), keys(activity))

        assertEquals(View.VISIBLE, activity.helpButton.visibility)
        // Help adds one overlay child to sceneRoot. A second click removes it once 500 ms have
        // passed.
        val before = activity.sceneRoot.childCount
        activity.helpButton.performClick()
        assertEquals(before + 1, activity.sceneRoot.childCount)
        activity.helpButton.performClick()
        idle(500)
        assertEquals(before, activity.sceneRoot.childCount)
    }
}
