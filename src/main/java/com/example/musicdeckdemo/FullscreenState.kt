/*
 * Tracks two orientation flags: enter sets manual fullscreen and clears the portrait lock, exit
 * does the reverse, each release method clears one flag and resetForHalfOpened clears both.
 */
package com.example.musicdeckdemo

internal class FullscreenState {
    var manualFullscreen = false
        private set
    var forcePortraitAfterExit = false
        private set

    fun enter() {
        forcePortraitAfterExit = false
        manualFullscreen = true
    }

    fun exit() {
        manualFullscreen = false
        forcePortraitAfterExit = true
    }

    fun releaseLandscapeLock() {
        manualFullscreen = false
    }

    fun releasePortraitLock() {
        forcePortraitAfterExit = false
    }

    fun resetForHalfOpened() {
        manualFullscreen = false
        forcePortraitAfterExit = false
    }
}
