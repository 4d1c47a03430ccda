/*
 * Turns a media session's action bitmask into one boolean per commonly checked action. The raw
 * mask is kept so that any other flag can still be tested through supports.
 */
package com.example.musicdeckdemo

import android.media.session.PlaybackState

/** Decoded view of the playback actions advertised by a media session. */
data class MediaSessionCapabilities(
    val actions: Long,
    val playFromMediaId: Boolean,
    val playFromSearch: Boolean,
    val playFromUri: Boolean,
    val skipToQueueItem: Boolean,
    val seekTo: Boolean,
    val skipToNext: Boolean,
    val skipToPrevious: Boolean,
) {
    /**
     * True if any bit of the given mask is set; for example, if actions holds PLAY and SEEK_TO,
     * supports(ACTION_SEEK_TO or ACTION_SKIP_TO_NEXT) is true.
     */
    fun supports(action: Long): Boolean = actions and action != 0L

    companion object {
        /** Converts raw bitmask to readable fields. */
        fun from(actions: Long?): MediaSessionCapabilities {
            // A null mask, such as when there is no playback state, reads as no supported actions.
            val rawActions = actions ?: 0L
            return MediaSessionCapabilities(
                actions = rawActions,
                playFromMediaId = rawActions and PlaybackState.ACTION_PLAY_FROM_MEDIA_ID != 0L,
                playFromSearch = rawActions and PlaybackState.ACTION_PLAY_FROM_SEARCH != 0L,
                playFromUri = rawActions and PlaybackState.ACTION_PLAY_FROM_URI != 0L,
                skipToQueueItem = rawActions and PlaybackState.ACTION_SKIP_TO_QUEUE_ITEM != 0L,
                seekTo = rawActions and PlaybackState.ACTION_SEEK_TO != 0L,
                skipToNext = rawActions and PlaybackState.ACTION_SKIP_TO_NEXT != 0L,
                skipToPrevious = rawActions and PlaybackState.ACTION_SKIP_TO_PREVIOUS != 0L,
            )
        }
    }
}
