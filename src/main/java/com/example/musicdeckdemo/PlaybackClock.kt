/*
 * Estimates the live playback position from a PlaybackState snapshot.
 */
package com.example.musicdeckdemo

import android.media.session.PlaybackState
import android.os.SystemClock

object PlaybackClock {
    fun positionMs(state: PlaybackState?): Long? {
        state ?: return null
        val base = state.position
        // While playing, elapsed realtime is scaled by speed: position 10000 with 500 ms elapsed
        // at speed 1.0 gives 10500.
        val position = if (state.state == PlaybackState.STATE_PLAYING && state.lastPositionUpdateTime > 0) {
            base + ((SystemClock.elapsedRealtime() - state.lastPositionUpdateTime) * state.playbackSpeed).toLong()
        } else {
            base
        }
        return position.coerceAtLeast(0L)
    }
}
