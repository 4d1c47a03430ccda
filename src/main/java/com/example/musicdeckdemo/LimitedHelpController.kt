/*
 * Shows and hides a help bubble over a container. toggle adds a full-size mask holding a text
 * bubble placed beside the anchor, then animates it in. A tap on the mask or the bubble dismisses
 * it. layer is the only state: it is cleared when dismissal starts, and the mask leaves the
 * container only after the exit animation ends. Callers must pass the same container to toggle and
 * dismiss.
 */
package com.example.musicdeckdemo

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.TextView

internal class LimitedHelpController(private val activity: Activity) {
    private var layer: FrameLayout? = null

    val isShowing: Boolean get() = layer != null

    fun toggle(anchor: View, container: FrameLayout) {
        // While the bubble is showing, toggle closes it instead of opening another.
        layer?.let {
            dismiss(container)
            return
        }

        // The mask fills the container, so taps outside the bubble also dismiss it.
        val mask = FrameLayout(activity).apply {
            setOnClickListener { dismiss(container) }
        }
        val bubble = text(
            "受播放器提供的信息限制，部分音乐 App 仅能读取当前播放的歌曲。\n推荐使用 Apple Music 或 YT Music，以获得更完整的体验。",
            10f,
            Color.argb(204, 255, 255, 255)
        ).apply {
            setPadding(dp(10), dp(10), dp(10), dp(10))
            setLineSpacing(dp(4).toFloat(), 1f)
            background = roundedDrawable(Color.argb(184, 50, 50, 50), dp(13).toFloat())
            elevation = dp(8).toFloat()
            setOnClickListener { dismiss(container) }
        }

        val anchorPosition = IntArray(2)
        val containerPosition = IntArray(2)
        anchor.getLocationInWindow(anchorPosition)
        container.getLocationInWindow(containerPosition)
        // Place the bubble right of the anchor, kept inside the container.
        val bubbleWidth = dp(186)
        // The bubble starts 15 dp right of the anchor but never past the container's width minus
        // the bubble and 8 dp. At density 1, with the anchor at x 40 and 24 wide: 40 + 24 + 15 =
        // 79. In a 300-wide container the cap is 106, so 79 stays; in a 200-wide container it
        // becomes 6. Below 194 the cap is 0.
        val startMargin = (
            anchorPosition[0] - containerPosition[0] + anchor.width + dp(15)
            ).coerceAtMost((container.width - bubbleWidth - dp(8)).coerceAtLeast(0))
        // The bubble sits 5 dp above the anchor's top but never above the container's top.
        val topMargin = (anchorPosition[1] - containerPosition[1] - dp(5)).coerceAtLeast(0)

        mask.addView(
            bubble,
            FrameLayout.LayoutParams(bubbleWidth, WRAP_CONTENT).apply {
                leftMargin = startMargin
                this.topMargin = topMargin
            }
        )
        container.addView(mask, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        layer = mask

        // The pivot is on the left edge, 16 dp down, so the bubble grows out from the side next to
        // the anchor.
        bubble.pivotX = 0f
        bubble.pivotY = dp(16).toFloat()
        bubble.scaleX = 0.55f
        bubble.scaleY = 0.55f
        bubble.alpha = 0f
        bubble.animate()
            .scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .setDuration(450L)
            .setInterpolator(PathInterpolator(0.22f, 0.75f, 0.25f, 1f))
            .start()
    }

    fun dismiss(container: FrameLayout) {
        val current = layer ?: return
        // Cleared before the animation, so a second dismiss returns at once and a toggle during
        // the exit opens a new layer.
        layer = null
        // The bubble is the mask's only child, at index 0.
        current.getChildAt(0)
            .animate()
            .scaleX(0.55f)
            .scaleY(0.55f)
            .alpha(0f)
            .setDuration(300L)
            .setInterpolator(PathInterpolator(0.4f, 0f, 0.2f, 1f))
            .withEndAction { container.removeView(current) }
            .start()
    }

    private fun text(value: String, size: Float, color: Int): TextView {
        return TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(color)
            setTypeface(typeface, Typeface.NORMAL)
        }
    }

    private fun roundedDrawable(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(color)
        }
    }

    private fun dp(value: Int): Int {
        // Rounds to the nearest pixel; 186 dp at density 2.75 is 511.5, plus 0.5 gives 512.
        return (value * activity.resources.displayMetrics.density + 0.5f).toInt()
    }
}
