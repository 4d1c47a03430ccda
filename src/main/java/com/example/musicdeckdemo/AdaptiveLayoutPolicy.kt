/*
 * Picks single or dual pane and a requested orientation from window height and the fold and
 * fullscreen flags, as a pure function with no stored state.
 */
package com.example.musicdeckdemo

object AdaptiveLayoutPolicy {
    enum class Orientation {
        UNSPECIFIED,
        PORTRAIT,
        LANDSCAPE
    }

    data class Decision(
        val dualPane: Boolean,
        val orientation: Orientation
    )

    fun decide(
        heightDp: Float,
        halfOpened: Boolean,
        manualFullscreen: Boolean,
        forcePortraitAfterFullscreenExit: Boolean,
        previousDualPane: Boolean?,
        forceSinglePane: Boolean = false
    ): Decision {
        // Between 480 and 560 dp the previous choice is kept to avoid flicker
        val dualPane = when {
            // A half-opened posture overrides both fullscreen and forced single pane.
            halfOpened -> true
            manualFullscreen || forceSinglePane -> false
            heightDp > 560f -> true
            heightDp < 480f -> false
            // Example: at 500 dp with no previous choice, 500 < 520 gives single pane; a later 540
            // dp with previous false stays single until height passes 560.
            previousDualPane != null -> previousDualPane
            else -> heightDp >= 520f
        }
        /**
         * The half-opened posture takes precedence here too, before manual fullscreen and the
         * post-fullscreen portrait flag.
         */
        val orientation = when {
            halfOpened -> Orientation.PORTRAIT
            manualFullscreen -> Orientation.LANDSCAPE
            forcePortraitAfterFullscreenExit -> Orientation.PORTRAIT
            else -> Orientation.UNSPECIFIED
        }
        return Decision(dualPane = dualPane, orientation = orientation)
    }
}
