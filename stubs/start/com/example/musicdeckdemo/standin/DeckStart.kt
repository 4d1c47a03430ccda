// The start: runs the app under Robolectric against a stand-in player and the stand-in lyric services,
// prints what the screen shows and writes target/screenshot.png. Its name does not end in Test, so normal test runs skip it:
//   mvn -B -q test -Dtest=DeckStart -Dsurefire.failIfNoSpecifiedTests=false
package com.example.musicdeckdemo.standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.musicdeckdemo.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DeckStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        grantNotificationAccess(context)
        val services = LyricServices()
        services.start()
        val catalog = services.catalog
        val songs = listOf(catalog.song("harbor"), catalog.song("northwind"))
        val player = StandInPlayer(
            context,
            songs.map { StandInPlayer.Track(it.key, it.name.title, it.name.artist, it.name.album, it.durationMs, catalog.cover(it)) } +
                StandInPlayer.Track("t3", "雨后", "林夏", "潮汐", 226_000, patternCover(Color.rgb(30, 30, 30), Color.rgb(200, 40, 60))),
            appLabel = "示例播放器",
        ).register()
        player.seekTo(61_000)
        player.play()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The lyrics load on a background thread; the main looper runs while they come in.
        for (step in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (activity.lyricsLoader.activeLyrics != null && step >= 30) break
            Thread.sleep(20)
        }

        println("player: ${player.packageName} track ${player.index} ${player.current.title} playing=${player.playing} at ${player.positionMs} ms")
        println("title: ${activity.titleView.text}")
        println("artist: ${activity.artistView.text}")
        println("player name: ${activity.sourceButton.text}")
        println("position: ${activity.positionView.text} / ${activity.durationView.text}")
        println("cover: ${activity.currentCover.drawable}")
        val lyrics = activity.lyricsLoader.activeLyrics
        println("lyrics: ${lyrics?.source ?: activity.lyricsStatus.text}")
        lyrics?.lines?.forEachIndexed { i, line ->
            val marked = activity.lyricsList.getChildAt(i)?.alpha == 1f
            println("${if (marked) ">" else " "} ${line.text}${line.translation?.let { " / $it" }.orEmpty()}")
        }
        println("shelf: " + activity.shelfQueue.items.joinToString(" | ") { it.description.title.toString() })
        val decor = activity.window.decorView
        println("visible texts: " + visibleTexts(decor).joinToString(" | "))

        val metrics = activity.resources.displayMetrics
        decor.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY)
        )
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${metrics.widthPixels}x${metrics.heightPixels})")
        services.stop()
    }

    private fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
