/*
 * Builds settings cards in one shared style. cardBase gives a dark, rounded, vertically centred
 * row. switchCard fills that row with a title, a dimmer subtitle and a hand-drawn toggle. The
 * toggle keeps its state in a local variable captured by its click listener: each click flips the
 * value, redraws the track and knob through render with animation, and then reports the new value
 * to onChange.
 */
package com.example.musicdeckdemo

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

internal class SettingsUiFactory(private val context: Context) {
    /**
     * Sets no height, so the caller's layout params decide it. It has 14dp side padding, 10dp
     * corners and a background at alpha 230.
     */
    fun cardBase(): LinearLayout {
        return LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), 0, dp(14), 0)
            background = roundedDrawable(Color.argb(230, 27, 27, 27), dp(10).toFloat())
        }
    }


    fun switchCard(label: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit): LinearLayout {
        val root = cardBase()
        applySystemRipple(root, 10)
        val labels = LinearLayout(root.context).apply { orientation = LinearLayout.VERTICAL }
        labels.addView(text(label, 16f, Color.WHITE))
        labels.addView(text(subtitle, 11f, Color.argb(153, 255, 255, 255)), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(2) })
        // A zero width with weight 1 lets the labels take all the width left of the 46dp toggle.
        root.addView(labels, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val toggle = customSwitch(checked, onChange)
        root.addView(toggle, LinearLayout.LayoutParams(dp(46), dp(28)))
        // Forwarding to performClick means a tap on the card and a tap on the toggle both go
        // through the toggle's one listener and its single state.
        root.setOnClickListener { toggle.performClick() }
        return root
    }

    // Hand-drawn toggle: a rounded track with a knob that slides between the off and on positions.
    private fun customSwitch(initial: Boolean, onChange: (Boolean) -> Unit): FrameLayout {
        // initial only seeds the captured state, and onChange is not called for it.
        var checked = initial
        val root = FrameLayout(context)
        applySystemRipple(root, 14)
        val track = View(context)
        val knob = View(context).apply { background = roundedDrawable(Color.WHITE, dp(11).toFloat()) }
        root.addView(track, FrameLayout.LayoutParams(dp(46), dp(28)))
        // A 4dp top margin centres the 20dp knob in the 28dp track (4 + 20 + 4).
        root.addView(knob, FrameLayout.LayoutParams(dp(20), dp(20), Gravity.TOP or Gravity.START).apply {
            topMargin = dp(4)
        })
        root.setOnClickListener {
            checked = !checked
            render(track, knob, checked, true)
            onChange(checked)
        }
        // The first render is not animated, so the knob appears already in place.
        render(track, knob, checked, false)
        return root
    }

    private fun render(track: View, knob: View, checked: Boolean, animated: Boolean) {
        // The track is blue when on and white at alpha 26 (about 10%) when off, and it gets a new
        // drawable on every render.
        track.background = roundedDrawable(
            if (checked) Color.rgb(0, 136, 255) else Color.argb(26, 255, 255, 255),
            dp(15).toFloat()
        )
        // The knob sits at 4dp when off and 22dp when on; 22 + 20 = 42 leaves the same 4dp inset
        // on the right of the 46dp track.
        val destination = dp(if (checked) 22 else 4).toFloat()
        // Cancelling first stops an earlier slide from still running after rapid taps, before the
        // new target is set or animated.
        knob.animate().cancel()
        if (animated) knob.animate().translationX(destination).setDuration(180L).start()
        else knob.translationX = destination
    }

    private fun text(value: String, size: Float, color: Int): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        setTypeface(typeface, Typeface.NORMAL)
    }

    private fun roundedDrawable(color: Int, radius: Float) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius
        setColor(color)
    }

    /**
     * Uses the same round-to-nearest dp-to-pixel conversion as SettingsSheetLayout.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()
}
