// Stand-in for another music player app (the kind the deck follows) and its media session, as the app
// sees it through MediaSessionManager. Under Robolectric a real MediaSession's controller has no
// metadata and its transport controls reach nothing, so this player answers the hidden
// ISessionController itself and publishes its state through ShadowMediaController.
package com.example.musicdeckdemo.standin

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ParceledListSlice
import android.graphics.Bitmap
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.example.musicdeckdemo.DemoNotificationListener
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf

/** Lets the app read media sessions, as the user does in the system's notification access page. */
fun grantNotificationAccess(context: Context) {
    val listener = ComponentName(context, DemoNotificationListener::class.java).flattenToString()
    Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", listener)
}

/** A two-colour diagonal pattern, so covers tell apart in a screenshot and by pixels. */
fun patternCover(first: Int, second: Int, size: Int = 240): Bitmap {
    val pixels = IntArray(size * size) { if (it % size + it / size < size) first else second }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

class StandInPlayer(
    private val context: Context,
    tracks: List<Track>,
    val packageName: String = "com.example.standin.player",
    /** The app's label in the package manager; null leaves the package uninstalled. */
    private val appLabel: String? = "Stand-in Player",
    private val publishesQueue: Boolean = true,
    private val actions: Long = ALL_ACTIONS and (if (publishesQueue) -1L else PlaybackState.ACTION_SKIP_TO_QUEUE_ITEM.inv()),
) {
    data class Track(val mediaId: String, val title: String, val artist: String, val album: String, val durationMs: Long, val cover: Bitmap?)

    var tracks: List<Track> = tracks
        private set
    var index = 0
        private set
    var playing = false
        private set

    // The position at baseTime (elapsed realtime); while playing it runs on from there.
    private var basePosition = 0L
    private var baseTime = SystemClock.elapsedRealtime()
    private val mainHandler = Handler(Looper.getMainLooper())

    val current: Track get() = tracks[index]
    val positionMs: Long
        get() = if (!playing) basePosition
        else (basePosition + SystemClock.elapsedRealtime() - baseTime).coerceAtMost(current.durationMs)

    val controller = MediaController(context, MediaSession.Token(context.applicationInfo.uid, sessionBinder()))

    init {
        shadowOf(controller).setPackageName(packageName)
        publish(metadata = true, queue = true)
    }

    /** Installs the player's package (when it has a label) and makes its session active. */
    fun register(): StandInPlayer {
        if (appLabel != null) {
            val info = ApplicationInfo().also { it.packageName = packageName; it.nonLocalizedLabel = appLabel }
            shadowOf(context.packageManager).installPackage(
                PackageInfo().also { it.packageName = packageName; it.applicationInfo = info }
            )
        }
        shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(controller)
        return this
    }

    // Commands are obeyed whether advertised or not, as many players do, so a command the app
    // should not have sent shows in the player's state.
    fun play() = setPlaying(true)

    fun pause() = setPlaying(false)

    fun next() = moveTo((index + 1) % tracks.size)

    fun previous() = moveTo((index - 1 + tracks.size) % tracks.size)

    fun seekTo(positionMs: Long) {
        basePosition = positionMs.coerceIn(0L, current.durationMs)
        baseTime = SystemClock.elapsedRealtime()
        publish()
    }

    /** Queue ids are track indices. */
    fun skipToQueueItem(id: Long) {
        if (publishesQueue && id in tracks.indices) moveTo(id.toInt())
    }

    fun playFromMediaId(mediaId: String?) = playFirst { it.mediaId == mediaId }

    /** Every word of the query must appear in the title or artist. */
    fun playFromSearch(query: String?) {
        val words = query.orEmpty().split(' ').filter { it.isNotBlank() }
        playFirst { track -> words.all { track.title.contains(it, true) || track.artist.contains(it, true) } }
    }

    fun playFromUri(uri: Uri?) = playFirst { uriOf(it) == uri }

    /** Replaces the track list, as when the user opens another playlist: a new queue, from its start. */
    fun setTracks(list: List<Track>) {
        tracks = list
        moveTo(0, queue = true)
    }

    private fun uriOf(track: Track): Uri = Uri.parse("standin://$packageName/${track.mediaId}")

    private fun playFirst(match: (Track) -> Boolean) {
        val found = tracks.indexOfFirst(match)
        if (found < 0) return
        moveTo(found)
        setPlaying(true)
    }

    private fun moveTo(target: Int, queue: Boolean = false) {
        index = target
        basePosition = 0L
        baseTime = SystemClock.elapsedRealtime()
        publish(metadata = true, queue = queue)
    }

    private fun setPlaying(value: Boolean) {
        basePosition = positionMs
        baseTime = SystemClock.elapsedRealtime()
        playing = value
        publish()
    }

    private fun queueItems(): List<MediaSession.QueueItem> = tracks.mapIndexed { i, track ->
        val description = MediaDescription.Builder().setMediaId(track.mediaId).setTitle(track.title)
            .setSubtitle(track.artist).setIconBitmap(track.cover).setMediaUri(uriOf(track)).build()
        MediaSession.QueueItem(description, i.toLong())
    }

    /** Sets what the controller reports, then tells the app's callbacks later, as a session's binder would. */
    private fun publish(metadata: Boolean = false, queue: Boolean = false) {
        val shadow = shadowOf(controller)
        val track = current
        val newMetadata = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, track.mediaId)
            .putString(MediaMetadata.METADATA_KEY_MEDIA_URI, uriOf(track).toString())
            .putString(MediaMetadata.METADATA_KEY_TITLE, track.title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, track.artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, track.album)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, track.durationMs)
            .apply { if (track.cover != null) putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, track.cover) }
            .build()
        val state = PlaybackState.Builder()
            .setActions(actions)
            .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, basePosition, if (playing) 1f else 0f, baseTime)
            .apply { if (publishesQueue) setActiveQueueItemId(index.toLong()) }
            .build()
        if (metadata) shadow.setMetadata(newMetadata)
        shadow.setPlaybackState(state)
        val items = if (publishesQueue) queueItems() else null
        mainHandler.post {
            shadow.callbacks.toList().forEach { callback ->
                if (metadata) callback.onMetadataChanged(newMetadata)
                if (queue && publishesQueue) callback.onQueueChanged(items)
                callback.onPlaybackStateChanged(state)
            }
        }
    }

    /** The session side of the controller: transport commands come here from the app. */
    private fun sessionBinder(): ISessionController {
        val binder = Binder()
        val type = ISessionController::class.java
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "asBinder" -> binder
                "getPackageName" -> packageName
                "getQueue" -> if (publishesQueue) ParceledListSlice(queueItems()) else null
                "play" -> play()
                "pause", "stop" -> pause()
                "next" -> next()
                "previous" -> previous()
                "seekTo" -> seekTo(args[1] as Long)
                "skipToQueueItem" -> skipToQueueItem(args[1] as Long)
                "playFromMediaId" -> playFromMediaId(args[1] as String?)
                "playFromSearch" -> playFromSearch(args[1] as String?)
                "playFromUri" -> playFromUri(args[1] as Uri?)
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "StandInPlayer($packageName)"
                else -> null
            }.takeUnless { it == Unit } ?: when (method.returnType) {
                // Other calls get what an idle session would answer.
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        } as ISessionController
    }

    companion object {
        const val ALL_ACTIONS = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP or PlaybackState.ACTION_SKIP_TO_NEXT or
            PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO or
            PlaybackState.ACTION_SKIP_TO_QUEUE_ITEM or PlaybackState.ACTION_PLAY_FROM_MEDIA_ID or
            PlaybackState.ACTION_PLAY_FROM_SEARCH or PlaybackState.ACTION_PLAY_FROM_URI
    }
}
