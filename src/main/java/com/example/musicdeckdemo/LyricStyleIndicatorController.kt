/*
 * Shows the current lyrics mode's name in a holder view and animates switches between modes. In
 * single pane the holder stays fully visible. In dual pane it fades in when asked, and a delayed
 * handler task fades it out again and makes it unclickable. During a drag, effectName follows the
 * finger while previewName slides in from the opposite side, and finishDrag or animateSelection
 * then settles both views. Every new motion or reset bumps animationGeneration, so the end action
 * of an older animation does nothing, and dragActive blocks update() until an end action or a
 * reset clears it.
 */
package com.example.musicdeckdemo

import android.os.Handler
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.abs

internal class LyricStyleIndicatorController(
    private val handler: Handler,
    private val holder: View,
    private val effectName: TextView,
    private val previewName: TextView,
    private val textViewport: FrameLayout,
    private val isDualPane: () -> Boolean,
) {
    /**
     * The pending fade-out posted on handler; cancelHide removes it, so at most one is queued.
     */
    private var hideTask: Runnable? = null
    /**
     * Null until the first applyLayout call, so that first call always applies its layout.
     */
    private var lastDualPane: Boolean? = null
    private var dragActive = false
    /**
     * End actions capture this value and compare it when they run; any later increment marks them
     * stale.
     */
    private var animationGeneration = 0

    fun update(mode: LyricsMode) {
        // While a drag or selection animation is running, mode updates are ignored so the sliding
        // name is not overwritten.
        if (dragActive) return
        resetMotion()
        effectName.text = mode.displayName
    }

    fun applyLayout(dualPane: Boolean) {
        if (lastDualPane == dualPane) return
        lastDualPane = dualPane
        // A layout change also drops a pending fade so it cannot hide the holder after single pane
        // has made it visible.
        cancelHide()
        holder.animate().cancel()
        holder.alpha = if (dualPane) 0f else 1f
        // Dual pane hides the holder, so only single pane leaves it clickable.
        holder.isClickable = !dualPane
    }

    fun showTemporarily(mode: LyricsMode) {
        cancelHide()
        dragActive = false
        resetMotion()
        effectName.text = mode.displayName
        // In single pane the holder is simply made opaque, and no hide is scheduled.
        if (!isDualPane()) {
            holder.animate().cancel()
            holder.alpha = 1f
            return
        }

        holder.animate().cancel()
        holder.isClickable = true
        holder.animate()
            .alpha(1f)
            .setDuration(220)
            .setInterpolator(PathInterpolator(0.18f, 0.82f, 0.24f, 1f))
            .start()
        // After 1900 ms the holder fades out over 520 ms. Clickability is dropped only if the
        // layout is still dual pane when the fade ends.
        hideTask = Runnable {
            holder.animate().cancel()
            holder.animate()
                .alpha(0f)
                .setDuration(520)
                .setInterpolator(PathInterpolator(0.4f, 0f, 0.2f, 1f))
                .withEndAction { if (isDualPane()) holder.isClickable = false }
                .start()
        }
        handler.postDelayed(hideTask!!, 1900L)
    }

    fun showWhileDragging(mode: LyricsMode) {
        cancelHide()
        // Invalidates end actions from an earlier drag or selection so they cannot reset this
        // drag.
        animationGeneration += 1
        dragActive = true
        // Only the views are reset, because resetMotion would clear dragActive again.
        resetMotionViews()
        effectName.text = mode.displayName
        holder.animate().cancel()
        if (isDualPane()) {
            holder.isClickable = true
            holder.animate()
                .alpha(1f)
                .setDuration(180)
                .setInterpolator(PathInterpolator(0.18f, 0.82f, 0.24f, 1f))
                .start()
        } else {
            holder.alpha = 1f
        }
    }

    fun updateNameForDrag(dx: Float, widthPx: Int, currentMode: LyricsMode, targetMode: LyricsMode?) {
        if (widthPx <= 0) return
        if (!dragActive) showWhileDragging(currentMode)
        // Slide distance is the viewport width, falling back to the holder width, and never less
        // than 1 px.
        val travel = textViewport.width.toFloat().takeIf { it > 0f }
            ?: holder.width.toFloat().coerceAtLeast(1f)
        // Example: dx = -150, widthPx = 600 and travel 200 give progress 0.25, leaveSign -1 and
        // offset 50. effectName moves to -50 and previewName to -50 + 200 = 150, so the preview
        // enters from the right.
        val progress = (abs(dx) / widthPx).coerceIn(0f, 1f)
        val leaveSign = if (dx < 0f) -1f else 1f
        val offset = progress * travel

        effectName.text = currentMode.displayName
        effectName.animate().cancel()
        previewName.animate().cancel()
        effectName.translationX = offset * leaveSign
        effectName.alpha = 1f

        if (targetMode == null) {
            previewName.visibility = View.GONE
            // With no target the name moves only 35 % as far, which is -17.5 in the example.
            effectName.translationX = offset * leaveSign * 0.35f
        } else {
            previewName.text = targetMode.displayName
            previewName.visibility = View.VISIBLE
            previewName.alpha = 1f
            previewName.translationX = offset * leaveSign - leaveSign * travel
        }
    }

    fun finishDrag(
        change: Boolean,
        currentMode: LyricsMode,
        targetMode: LyricsMode?,
        slideLeft: Boolean,
        durationMs: Long,
    ) {
        // Only a drag started through showWhileDragging has anything to settle.
        if (!dragActive) return
        val generation = ++animationGeneration
        val travel = textViewport.width.toFloat().takeIf { it > 0f }
            ?: holder.width.toFloat().coerceAtLeast(1f)
        val leaveSign = if (slideLeft) -1f else 1f
        val interpolator = PathInterpolator(0.22f, 0.8f, 0.22f, 1f)

        effectName.animate().cancel()
        previewName.animate().cancel()
        // Cancel path: the name returns to 0, and a visible preview slides back out to the side it
        // came from.
        if (!change || targetMode == null) {
            effectName.animate()
                .translationX(0f)
                .setDuration(durationMs)
                .setInterpolator(interpolator)
                .withEndAction {
                    // A newer animation has taken over; leave its state alone.
                    if (animationGeneration != generation) return@withEndAction
                    dragActive = false
                    resetMotionViews()
                    effectName.text = currentMode.displayName
                }
                .start()
            if (previewName.visibility == View.VISIBLE) {
                previewName.animate()
                    .translationX(-leaveSign * travel)
                    .setDuration(durationMs)
                    .setInterpolator(interpolator)
                    .start()
            }
        } else {
            // Commit path: the current name leaves by a full travel while the preview lands at 0.
            // Its end action then resets the views and gives effectName the target's name, so
            // hiding the preview causes no jump.
            previewName.text = targetMode.displayName
            previewName.visibility = View.VISIBLE
            effectName.animate()
                .translationX(leaveSign * travel)
                .setDuration(durationMs)
                .setInterpolator(interpolator)
                .start()
            previewName.animate()
                .translationX(0f)
                .setDuration(durationMs)
                .setInterpolator(interpolator)
                .withEndAction {
                    if (animationGeneration != generation) return@withEndAction
                    dragActive = false
                    resetMotionViews()
                    effectName.text = targetMode.displayName
                }
                .start()
        }
    }

    /**
     * Runs the same commit slide as finishDrag without a drag, with the preview starting one full
     * travel away on the opposite side.
     */
    fun animateSelection(currentMode: LyricsMode, targetMode: LyricsMode, slideLeft: Boolean, durationMs: Long) {
        cancelHide()
        animationGeneration += 1
        dragActive = true
        resetMotionViews()
        val travel = textViewport.width.toFloat().takeIf { it > 0f }
            ?: holder.width.toFloat().coerceAtLeast(1f)
        val leaveSign = if (slideLeft) -1f else 1f
        val interpolator = PathInterpolator(0.22f, 0.8f, 0.22f, 1f)

        effectName.text = currentMode.displayName
        previewName.text = targetMode.displayName
        previewName.visibility = View.VISIBLE
        previewName.translationX = -leaveSign * travel

        effectName.animate()
            .translationX(leaveSign * travel)
            .setDuration(durationMs)
            .setInterpolator(interpolator)
            .start()
        // Captured after the increment above, so only a later motion or reset can make this end
        // action stale.
        val generation = animationGeneration
        previewName.animate()
            .translationX(0f)
            .setDuration(durationMs)
            .setInterpolator(interpolator)
            .withEndAction {
                if (animationGeneration != generation) return@withEndAction
                dragActive = false
                resetMotionViews()
                effectName.text = targetMode.displayName
            }
            .start()
    }

    /**
     * While the picker is open, the holder stays opaque and clickable with no hide timer.
     * onPickerClosed restarts the temporary show, which fades it out again in dual pane.
     */
    fun onPickerOpened(mode: LyricsMode) {
        cancelHide()
        dragActive = false
        resetMotion()
        effectName.text = mode.displayName
        holder.animate().cancel()
        holder.isClickable = true
        holder.alpha = 1f
    }

    fun onPickerClosed(mode: LyricsMode) {
        showTemporarily(mode)
    }

    fun resetMotion() {
        animationGeneration += 1
        dragActive = false
        resetMotionViews()
    }

    /**
     * Stops the pending fade and all running animations but leaves the holder's alpha as it is.
     */
    fun destroy() {
        cancelHide()
        resetMotion()
        holder.animate().cancel()
    }

    /**
     * Returns both names to rest with the preview hidden, without touching dragActive or
     * animationGeneration.
     */
    private fun resetMotionViews() {
        effectName.animate().cancel()
        previewName.animate().cancel()
        effectName.translationX = 0f
        effectName.alpha = 1f
        previewName.translationX = 0f
        previewName.alpha = 1f
        previewName.visibility = View.GONE
    }

    private fun cancelHide() {
        hideTask?.let { handler.removeCallbacks(it) }
        hideTask = null
    }
}
