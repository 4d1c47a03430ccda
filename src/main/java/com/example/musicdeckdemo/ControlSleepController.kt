/*
 * Runs a delayed sleep timer on a Handler: schedule posts one task after delayMs, which sets
 * isSleeping and reports it if canSleepNow allows, or else waits another full delay. Every call
 * first cancels the pending task; wake and reset both report awake, but only wake restarts the
 * timer.
 */
package com.example.musicdeckdemo

import android.os.Handler

internal class ControlSleepController(
    private val handler: Handler,
    private val delayMs: Long = 3 * 60_000L,
    private val canSchedule: () -> Boolean,
    private val canSleepNow: () -> Boolean,
    private val onSleepingChanged: (Boolean) -> Unit
) {
    var isSleeping = false
        private set
    private var sleepTask: Runnable? = null

    fun schedule() {
        sleepTask?.let(handler::removeCallbacks)
        sleepTask = null
        if (!canSchedule() || isSleeping) return
        sleepTask = Runnable {
            sleepTask = null
            if (canSleepNow()) {
                isSleeping = true
                onSleepingChanged(true)
            } else {
                schedule()
            }
        }.also { handler.postDelayed(it, delayMs) }
    }

    fun wake() {
        isSleeping = false
        onSleepingChanged(false)
        schedule()
    }

    fun pause() {
        sleepTask?.let(handler::removeCallbacks)
        sleepTask = null
    }

    fun reset() {
        pause()
        isSleeping = false
        onSleepingChanged(false)
    }
}
