/*
 * Watches the device's tilt while the activity holds either a manual-fullscreen landscape lock or
 * a portrait lock kept after leaving fullscreen. When the device is held in the matching position,
 * it schedules a task that releases that lock after 350 ms and re-applies the adaptive layout.
 * Leaving the position cancels the pending task. The listener disables itself once neither lock is
 * active. owner.orientationUnlockTask is the shared slot that keeps at most one task pending.
 */
package com.example.musicdeckdemo

import android.content.res.Configuration
import android.view.OrientationEventListener

class OrientationUnlockListener(private val owner: MainActivity) : OrientationEventListener(owner) {
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) {
            owner.cancelOrientationUnlockCheck()
            return
        }
        val manualFullscreen = owner.fullscreenState.manualFullscreen
        val forcePortrait = owner.fullscreenState.forcePortraitAfterExit
        if (!manualFullscreen && !forcePortrait) {
            owner.cancelOrientationUnlockCheck()
            disable()
            return
        }
        // Manual fullscreen matches within 25 degrees of either side-on position (90 or 270).
        // Forced portrait matches at 25 or less, 335 or more, or 155 to 205; for example, 180
        // matches and 90 does not.
        val nearUnlockZone =
            (manualFullscreen && (orientation in 65..115 || orientation in 245..295)) ||
                (
                    forcePortrait &&
                        !(orientation > 25 && orientation < 335 && (orientation < 155 || orientation >= 206))
                )
        if (!nearUnlockZone) {
            owner.cancelOrientationUnlockCheck()
            return
        }
        // While inner fullscreen is still on and the configuration has not yet turned landscape,
        // the landscape lock is kept.
        if (manualFullscreen && owner.innerFullscreenActive &&
            owner.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        ) {
            owner.cancelOrientationUnlockCheck()
            return
        }
        // An existing task is kept, so repeated events inside the zone do not restart the 350 ms
        // delay.
        if (owner.orientationUnlockTask != null) return
        val task =
            Runnable {
                owner.orientationUnlockTask = null
                // The lock state is read again when the task runs, because it may have changed
                // during the delay.
                when {
                    owner.fullscreenState.manualFullscreen -> owner.fullscreenState.releaseLandscapeLock()
                    owner.fullscreenState.forcePortraitAfterExit -> owner.fullscreenState.releasePortraitLock()
                    else -> return@Runnable
                }
                disable()
                owner.applyAdaptiveLayout(true)
            }
        owner.orientationUnlockTask = task
        owner.mainHandler.postDelayed(task, 350L)
    }
}
