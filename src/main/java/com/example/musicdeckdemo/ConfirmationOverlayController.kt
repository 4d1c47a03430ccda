/*
 * Builds and animates a modal confirmation card inside a given FrameLayout. show stacks a
 * transparent full-size layer on root, a dimmed host of paneHeight pixels at its bottom, and a
 * centred card with a title, a message, a button that only dismisses and a confirm button. dismiss
 * fades the layer, removes it and then runs its callback. The overlay field is the shared state:
 * show sets it after attaching the layer, dismiss clears it first, and isShowing reads it.
 */
package com.example.musicdeckdemo

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

internal class ConfirmationOverlayController(private val context: Context) {
    private var overlay: FrameLayout? = null
    val isShowing: Boolean get() = overlay != null

    fun show(
        root: FrameLayout,
        paneHeight: Int,
        title: String,
        message: String,
        confirmLabel: String,
        destructive: Boolean = false,
        onConfirm: () -> Unit
    ) {
        // A second show while one is up is ignored, along with its onConfirm.
        if (overlay != null) return
        // Taps on the layer above the host, or on the dimmed host itself, dismiss without calling
        // onConfirm.
        val layer = FrameLayout(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setOnClickListener { dismiss(root) }
        }
        val sheetHost = FrameLayout(context).apply {
            setOnClickListener { dismiss(root) }
        }
        sheetHost.addView(View(context).apply {
            setBackgroundColor(Color.argb(212, 0, 0, 0))
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(12), dp(12), dp(12), dp(12))
            background = roundedDrawable(Color.rgb(27, 27, 27), dp(20).toFloat())
            // An empty listener makes the card consume its own taps, so they do not fall through
            // to the host and dismiss the sheet.
            setOnClickListener {}
        }
        card.addView(text(title, 16f, Color.WHITE, Typeface.BOLD).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(25)))
        card.addView(text(message, 14f, Color.argb(153, 255, 255, 255)).apply {
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }, LinearLayout.LayoutParams(dp(187), WRAP_CONTENT).apply {
            topMargin = dp(10)
            bottomMargin = dp(10)
        })
        card.addView(
            actionButton("取消", Color.argb(28, 241, 241, 241), Color.WHITE) { dismiss(root) },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(36))
        )
        card.addView(
            actionButton(
                confirmLabel,
                if (destructive) Color.argb(74, 255, 56, 60) else Color.argb(28, 241, 241, 241),
                if (destructive) Color.argb(171, 255, 255, 255) else Color.WHITE
            ) { dismiss(root, onConfirm) },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(36)).apply { topMargin = dp(8) }
        )
        // Before root is laid out its width is 0, so the screen width is used instead.
        val sheetWidth = (if (root.width > 0) root.width else context.resources.displayMetrics.widthPixels)
        // Card width is 301dp, reduced to leave 12dp each side but never under 220dp: at density 1
        // a 300-pixel root gives 276, and a 200-pixel root gives 220, wider than the root.
        val cardWidth = dp(301).coerceAtMost((sheetWidth - dp(24)).coerceAtLeast(dp(220)))
        sheetHost.addView(card, FrameLayout.LayoutParams(cardWidth, WRAP_CONTENT, Gravity.CENTER))
        layer.addView(sheetHost, FrameLayout.LayoutParams(MATCH_PARENT, paneHeight, Gravity.BOTTOM))
        root.addView(layer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        overlay = layer
        // Entrance start state: the dim host fades in over 260 ms while the card grows from 94% to
        // full size over 320 ms, both on the same curve.
        sheetHost.alpha = 0f
        card.scaleX = 0.94f
        card.scaleY = 0.94f
        val interpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
        sheetHost.animate().alpha(1f).setDuration(260).setInterpolator(interpolator).start()
        card.animate().scaleX(1f).scaleY(1f).setDuration(320).setInterpolator(interpolator).start()
    }

    private fun actionButton(label: String, fill: Int, labelColor: Int, action: () -> Unit) =
        text(label, 14f, labelColor).apply {
            gravity = Gravity.CENTER
            background = roundedDrawable(fill, dp(8).toFloat())
            applySystemRipple(8)
            setOnClickListener { action() }
        }

    fun dismiss(root: FrameLayout, onDismiss: () -> Unit = {}) {
        val current = overlay ?: return
        // Clearing overlay before the fade makes isShowing false at once and sends repeat dismiss
        // calls back early, so onDismiss runs at most once; a new show during the fade adds a
        // fresh layer while the old one is still fading.
        overlay = null
        current.animate()
            .alpha(0f)
            .setDuration(240)
            .setInterpolator(PathInterpolator(0.4f, 0f, 0.2f, 1f))
            .withEndAction {
                // onConfirm therefore runs only after the layer has left root.
                root.removeView(current)
                onDismiss()
            }
            .start()
    }

    private fun text(value: String, sizeSp: Float, colour: Int, style: Int = Typeface.NORMAL) =
        TextView(context).apply {
            text = value
            textSize = sizeSp
            setTextColor(colour)
            setTypeface(typeface, style)
        }

    private fun roundedDrawable(colour: Int, radius: Float) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius
        setColor(colour)
    }

    /**
     * Converts dp to pixels, rounding to nearest: 12dp at density 2.625 is 31.5, plus 0.5 gives
     * 32.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}
