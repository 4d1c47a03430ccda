/*
 * A Handler runs a delayed restore 800 ms after scheduleRestore, and begin or any restore call
 * cancels a pending one first. isActive and previousPane carry state from begin to restore. close
 * restores immediately before it drops the views, while destroy drops them without restoring.
 */
package com.example.musicdeckdemo

import android.os.Handler
import android.view.View
import android.widget.ImageView

/**
 * While active, fades out the backdrop and chrome views and switches a single pane to lyrics;
 * [restore] brings them back and returns the pane to what it showed before.
 */
class SettingsCalibrationController(
    private val handler: Handler,
    private val isDualPane: () -> Boolean,
    private val currentPaneShowsLyrics: () -> Boolean,
    private val setPaneShowsLyrics: (showLyrics: Boolean, animate: Boolean) -> Unit
) {
    private var backdrop: ImageView? = null

    var isActive: Boolean = false
        private set
    private var previousPane: Boolean? = null
    private var restoreTask: Runnable? = null
    private var chromeViews: List<View> = emptyList()

    fun setBackdrop(view: ImageView?) {
        backdrop = view
        // A backdrop attached while active starts hidden, so it matches the faded state.
        view?.alpha = if (isActive) 0f else 1f
    }

    fun setChromeViews(views: List<View>) {
        chromeViews = views
    }

    fun begin() {
        cancelRestore()
        // The pending restore is cancelled before this return, so it is dropped even in dual pane
        // or when already active.
        if (isDualPane() || isActive) return

        isActive = true
        // The pane state is recorded before switching, so restore can put it back.
        previousPane = currentPaneShowsLyrics()
        if (!currentPaneShowsLyrics()) setPaneShowsLyrics(true, true)
        backdrop?.animate()?.alpha(0f)?.setDuration(180)?.start()
        chromeViews.forEach { view ->
            view.animate().cancel()
            view.animate().alpha(0f).setDuration(180).start()
        }
    }

    fun scheduleRestore() {
        cancelRestore()
        // For example, begin, then scheduleRestore, then begin again within 800 ms cancels the
        // restore, and the views stay faded.
        restoreTask = Runnable { restore() }
        restoreTask?.let { handler.postDelayed(it, 800L) }
    }

    fun restore(immediate: Boolean = false) {
        cancelRestore()
        if (!isActive) return
        isActive = false
        // With immediate, chrome views get alpha 1 directly, and the backdrop animates over zero
        // duration.
        val duration = if (immediate) 0L else 250L
        backdrop?.animate()?.alpha(1f)?.setDuration(duration)?.start()
        chromeViews.forEach { view ->
            view.animate().cancel()
            if (immediate) {
                view.alpha = 1f
            } else {
                view.animate().alpha(1f).setDuration(duration).start()
            }
        }
        val restorePane = previousPane
        previousPane = null
        // The pane switches back only in single-pane mode, and only if it now differs from the
        // recorded state.
        if (!isDualPane() && restorePane != null && restorePane != currentPaneShowsLyrics()) {
            setPaneShowsLyrics(restorePane, !immediate)
        }
    }

    fun close() {
        restore(immediate = true)
        backdrop = null
        chromeViews = emptyList()
    }

    fun destroy() {
        cancelRestore()
        backdrop = null
        chromeViews = emptyList()
    }

    private fun cancelRestore() {
        restoreTask?.let(handler::removeCallbacks)
        restoreTask = null
    }
}
