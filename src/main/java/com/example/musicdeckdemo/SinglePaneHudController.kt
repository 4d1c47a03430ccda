/*
 * Drives two overlay panels in single-pane mode: a quick-controls panel that slides down out of
 * view and a tools bar that slides up out of view, each tracked by a visibility flag this class
 * owns. Showing the quick panel also shows the tools, and hiding it hides them, so the two flags
 * usually move together. Delayed hides run as Handler-posted runnables: 3.5 s for the quick panel
 * while playing, and 2.6 s for tools shown on their own. Past their guards, show and hide calls
 * cancel the matching pending runnable before changing state. prepareForScreenSwitch,
 * onScreenSwitchFinished and applyLayout set the panels directly without animating, and destroy
 * drops timers and animations.
 */
package com.example.musicdeckdemo

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout

internal class SinglePaneHudController(
    context: Context,
    private val handler: Handler,
    private val outerTools: FrameLayout,
    private val quickControls: FrameLayout,
    private val isDualPane: () -> Boolean,
    private val showsLyrics: () -> Boolean,
    private val isPlaying: () -> Boolean,
    private val renderQuickControls: () -> Unit,
    private val onToolsShown: () -> Unit = {}
) {
    private val density = context.resources.displayMetrics.density
    // Pending runnables posted to handler, kept so the same instance can later be passed to
    // removeCallbacks.
    private var quickHideTask: Runnable? = null
    private var toolsHideTask: Runnable? = null
    var quickVisible = false
        private set
    var toolsVisible = false
        private set

    fun toggleTools() {
        if (toolsVisible) hideTools() else showTools()
    }

    fun toggleQuick() {
        if (quickVisible) hideQuick() else showQuick()
    }

    fun showQuick() {
        // Quick controls exist only in single pane with lyrics on; otherwise the call does nothing
        // and leaves any timer running.
        if (isDualPane() || !showsLyrics()) return
        cancelAutoHide()
        quickVisible = true
        renderQuickControls()
        val curve = PathInterpolator(0.18f, 0.82f, 0.24f, 1f)
        quickControls.visibility = View.VISIBLE
        // Stops a fade-out still in progress, so it does not keep pulling alpha toward 0 against
        // this fade-in.
        quickControls.animate().cancel()
        quickControls.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(280)
            .setInterpolator(curve)
            .start()
        showTools()
        // Re-armed last, after showTools, so the 3.5 s count starts from this show.
        refreshAutoHide()
    }

    fun hideQuick(immediate: Boolean = false) {
        cancelAutoHide()
        quickVisible = false
        quickControls.animate().cancel()
        if (immediate) {
            quickControls.alpha = 0f
            quickControls.translationY = dp(22).toFloat()
            quickControls.visibility = View.GONE
            hideTools(immediate = true)
            return
        }
        quickControls.animate()
            .alpha(0f)
            .translationY(dp(22).toFloat())
            .setDuration(260)
            .setInterpolator(PathInterpolator(0.4f, 0f, 0.2f, 1f))
            .withEndAction {
                // The flag is rechecked, so a panel marked visible again before the 260 ms fade
                // ends is not removed.
                if (!quickVisible) quickControls.visibility = View.GONE
            }
            .start()
        hideTools()
    }

    fun refreshAutoHide() {
        cancelAutoHide()
        // No timer while paused, so the panel stays until hidden some other way; each call
        // restarts the count, e.g. calls at 0 s and 2 s hide the panel at 5.5 s.
        if (!quickVisible || !isPlaying()) return
        val task = Runnable { hideQuick() }
        handler.postDelayed(task, 3_500L)
        quickHideTask = task
    }

    fun cancelAutoHide() {
        quickHideTask?.let(handler::removeCallbacks)
        quickHideTask = null
    }

    fun showTools() {
        if (isDualPane()) return
        cancelToolsAutoHide()
        toolsVisible = true
        outerTools.visibility = View.VISIBLE
        onToolsShown()
        outerTools.animate().cancel()
        outerTools.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(280)
            .setInterpolator(PathInterpolator(0.18f, 0.82f, 0.24f, 1f))
            .start()
    }

    fun showToolsTemporarily() {
        if (isDualPane() || !showsLyrics()) return
        showTools()
        // While the quick panel is up, the tools follow its timer because hideQuick also hides the
        // tools, so only that timer is restarted.
        if (quickVisible) {
            refreshAutoHide()
            return
        }
        val task = Runnable {
            // Cleared first because the runnable has already run and must not be removed later.
            toolsHideTask = null
            // State can change during the 2.6 s, so the tools stay up if quick controls opened or
            // lyrics went away.
            if (!quickVisible && showsLyrics()) hideTools()
        }
        handler.postDelayed(task, 2_600L)
        toolsHideTask = task
    }

    fun hideTools(immediate: Boolean = false) {
        // Without lyrics the tools stay up: this returns before touching the flag or any pending
        // timer.
        if (!showsLyrics()) return
        cancelToolsAutoHide()
        toolsVisible = false
        outerTools.animate().cancel()
        if (immediate) {
            outerTools.alpha = 0f
            // A negative offset slides the tools upward, the opposite direction from the quick
            // panel.
            outerTools.translationY = -dp(22).toFloat()
            outerTools.visibility = View.GONE
            return
        }
        outerTools.animate()
            .alpha(0f)
            .translationY(-dp(22).toFloat())
            .setDuration(260)
            .setInterpolator(PathInterpolator(0.4f, 0f, 0.2f, 1f))
            .withEndAction {
                if (!toolsVisible && showsLyrics()) outerTools.visibility = View.GONE
            }
            .start()
    }

    // Puts both panels fully up at once and clears both timers, so nothing hides or fades during
    // the transition; pane mode and lyrics are not checked here.
    fun prepareForScreenSwitch() {
        cancelAutoHide()
        cancelToolsAutoHide()
        toolsVisible = true
        outerTools.animate().cancel()
        outerTools.visibility = View.VISIBLE
        onToolsShown()
        outerTools.alpha = 1f
        outerTools.translationY = 0f

        quickVisible = true
        renderQuickControls()
        quickControls.animate().cancel()
        quickControls.visibility = View.VISIBLE
        quickControls.alpha = 1f
        quickControls.translationY = 0f
    }

    fun onScreenSwitchFinished(lyricsShown: Boolean) {
        // With lyrics the quick timer restarts, armed only while playing; without lyrics the flag
        // stays true with no timer, matching the panel left up by prepareForScreenSwitch.
        if (lyricsShown) refreshAutoHide() else {
            cancelAutoHide()
            quickVisible = true
        }
    }

    fun applyLayout(dualPane: Boolean, lyricsShown: Boolean, animateSource: Boolean) {
        if (!dualPane) {
            // Example: lyrics on with both flags false shows the quick panel at once, with no
            // auto-hide timer armed; lyrics on with either flag true hides it instead.
            val showQuickNow = lyricsShown && !toolsVisible && !quickVisible
            quickControls.animate().cancel()
            if (showQuickNow) {
                quickVisible = true
                renderQuickControls()
                quickControls.visibility = View.VISIBLE
                quickControls.alpha = 1f
                quickControls.translationY = 0f
            } else {
                quickControls.visibility = View.GONE
                quickControls.alpha = 0f
                quickControls.translationY = dp(22).toFloat()
                // A panel that was up with lyrics is hidden here, so its flag and timer go too.
                if (lyricsShown) {
                    quickVisible = false
                    cancelAutoHide()
                }
            }
        } else {
            quickControls.animate().cancel()
            quickControls.visibility = View.GONE
            quickControls.alpha = 0f
            quickControls.translationY = dp(22).toFloat()
            quickVisible = false
            cancelAutoHide()
        }

        // Dual pane keeps the tools on screen and opaque while their flag reads false; the show
        // methods return early in this mode.
        if (dualPane) {
            cancelToolsAutoHide()
            toolsVisible = false
            outerTools.animate().cancel()
            outerTools.visibility = View.VISIBLE
            outerTools.alpha = 1f
            outerTools.translationY = 0f
        } else {
            outerTools.visibility = if (!lyricsShown || toolsVisible) View.VISIBLE else View.GONE
            // Without lyrics the tools are forced up and flagged, matching hideTools, which
            // refuses to hide them in that state.
            if (!lyricsShown) {
                toolsVisible = true
                outerTools.alpha = 1f
                outerTools.translationY = 0f
            }
        }
    }

    fun destroy() {
        // Removes both posted runnables so neither fires against these views after teardown.
        cancelAutoHide()
        cancelToolsAutoHide()
        outerTools.animate().cancel()
        quickControls.animate().cancel()
    }

    private fun cancelToolsAutoHide() {
        toolsHideTask?.let(handler::removeCallbacks)
        toolsHideTask = null
    }

    // Rounds to the nearest pixel: at density 2.625, 22 dp gives 57.75 + 0.5, truncated to 58.
    private fun dp(value: Int): Int = (value * density + 0.5f).toInt()
}
