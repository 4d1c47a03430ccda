/*
 * Builds a popup list of lyrics modes and shows it below an anchor. Each mode gets a row with a
 * check mark on the current one, and thin divider lines go between rows. The list is placed in a
 * ScrollView and handed to GlassDropdownWindow.show. Its height is capped by the space between the
 * anchor and the bottom of a boundary view, and shortened further above a visible obstruction.
 * When the list overflows, the selected row is scrolled toward the center after layout.
 */
package com.example.musicdeckdemo

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

internal class LyricStylePickerController(private val activity: Activity) {
    fun show(
        anchor: View,
        sceneRoot: FrameLayout,
        heightBoundary: View,
        bottomObstruction: View? = null,
        currentMode: LyricsMode,
        modes: List<LyricsMode>,
        onSelected: (LyricsMode) -> Unit,
        onDismiss: () -> Unit,
    ) {
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(9), dp(9), dp(9), dp(9))
            background = ColorDrawable(Color.TRANSPARENT)
        }
        // Null while the rows are built; the click listeners read it only at click time, after the
        // window has been assigned.
        var menu: PopupWindow? = null
        var selectedRow: LinearLayout? = null

        modes.forEachIndexed { index, mode ->
            val row = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                applySystemRipple(6)
                addView(
                    text(mode.displayName, 14f, Color.WHITE),
                    LinearLayout.LayoutParams(0, dp(22), 1f),
                )
                addView(
                    ImageView(activity).apply {
                        setImageResource(R.drawable.source_check)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        // INVISIBLE keeps the 9 dp slot, so every row's text gets the same width.
                        visibility = if (mode == currentMode) View.VISIBLE else View.INVISIBLE
                    },
                    LinearLayout.LayoutParams(dp(9), dp(9)),
                )
                setOnClickListener {
                    onSelected(mode)
                    menu?.dismiss()
                }
            }
            if (mode == currentMode) selectedRow = row
            content.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, dp(22)))

            // Dividers are 1 px lines with 9 dp above and below, placed only between rows.
            if (index != modes.lastIndex) {
                content.addView(
                    View(activity).apply { setBackgroundColor(Color.argb(40, 255, 255, 255)) },
                    LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                        topMargin = dp(9)
                        bottomMargin = dp(9)
                    },
                )
            }
        }

        // The width follows the anchor, or is 96 dp if the anchor has not been laid out.
        val menuWidth = anchor.width.takeIf { it > 0 } ?: dp(96)
        // Measuring at the exact width with unbounded height gives the list's natural full height.
        content.measure(
            View.MeasureSpec.makeMeasureSpec(menuWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val fullHeight = content.measuredHeight.coerceAtLeast(dp(40))
        val boundaryLocation = IntArray(2)
        val anchorLocation = IntArray(2)
        heightBoundary.getLocationOnScreen(boundaryLocation)
        anchor.getLocationOnScreen(anchorLocation)
        val boundaryBottom = boundaryLocation[1] + heightBoundary.height
        // The 6 dp matches the gap the window is shown with.
        val topLimit = anchorLocation[1] + anchor.height + dp(6)
        val bottomLimit = boundaryBottom - dp(14)
        // An obstruction counts only when it is shown and has a height.
        val obstructionTop = bottomObstruction
            ?.takeIf { it.isShown && it.height > 0 }
            ?.let {
                val location = IntArray(2)
                it.getLocationOnScreen(location)
                location[1]
            }
        // The obstruction applies only if its top lies below topLimit, giving a bottom 12 dp above
        // it unless the boundary limit is higher. Example: topLimit 300, bottomLimit 1800 and
        // obstruction top 1500 give safeBottom 1488 (with 12 dp taken as 12 px).
        val safeBottom = obstructionTop
            ?.takeIf { it > topLimit }
            ?.let { minOf(bottomLimit, it - dp(12)) }
            ?: bottomLimit
        // The natural height is capped by the available space, but that space never counts as less
        // than 64 dp. When room is tight, the menu can therefore reach past safeBottom.
        val maxHeight = minOf(fullHeight, (safeBottom - topLimit).coerceAtLeast(dp(64)))
        val scrollView = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isFillViewport = false
            addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

        menu = GlassDropdownWindow.show(
            activity = activity,
            anchor = anchor,
            sceneRoot = sceneRoot,
            content = scrollView,
            width = menuWidth,
            height = maxHeight,
            gap = dp(6),
            cornerRadius = dp(15).toFloat(),
            onDismiss = onDismiss,
        )
        // Center the selected row when the list does not fit.
        if (fullHeight > maxHeight) {
            // Posted so the rows are laid out and row.top is valid.
            scrollView.post {
                selectedRow?.let { row ->
                    val centered = row.top - (maxHeight - row.height) / 2
                    scrollView.smoothScrollTo(0, centered.coerceAtLeast(0))
                }
            }
        }
    }

    private fun text(value: String, size: Float, color: Int) = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(color)
    }

    /**
     * Rounds to the nearest pixel. For example, 9 dp at density 2.75 is 24.75 + 0.5, which
     * truncates to 25.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density + 0.5f).toInt()
}
