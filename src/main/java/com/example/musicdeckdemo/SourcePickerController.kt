/*
 * Builds and shows a dropdown listing the media sessions reported by ActiveSessionController, so
 * the user can switch between player apps. Each session becomes a row with an optional icon, the
 * app name and a check mark shown for currentPackage, and thin dividers separate the rows. The
 * menu is measured at its final width, its height is capped by the space below the anchor, and it
 * is wrapped in a ScrollView and handed to GlassDropdownWindow. A row tap selects that controller,
 * reports it through onSelected and closes the window; when the list overflows, the checked row is
 * scrolled toward the middle.
 */
package com.example.musicdeckdemo

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.session.MediaController
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal class SourcePickerController(
    private val activity: Activity,
    private val mediaSessions: ActiveSessionController
) {

    fun show(
        anchor: View,
        sceneRoot: FrameLayout,
        heightBoundary: View,
        bottomObstruction: View? = null,
        currentPackage: String,
        onSelected: (MediaController) -> Unit,
        onSourcesRefreshed: () -> Unit
    ) {
        val sources = mediaSessions.availableSources()
        // Fewer than two sessions leaves nothing to choose, so no menu is built;
        // onSourcesRefreshed, also passed as onDismiss, still runs, so the caller gets the same
        // signal.
        if (sources.size < 2) {
            onSourcesRefreshed()
            return
        }

        val menu = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(9), dp(9), dp(9), dp(9))
            background = ColorDrawable(Color.TRANSPARENT)
        }

        // Declared before the rows so their click listeners can capture it; it is filled in only
        // after the window exists, and a tap before that just skips the dismiss.
        var dismissMenu: (() -> Unit)? = null
        // If several sessions share currentPackage, the last one wins; it is the scroll target
        // used below.
        var checkedRow: LinearLayout? = null
        sources.forEachIndexed { index, controller ->
            val row = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                applySystemRipple(6)
            }
            val icon = PlayerAppInfo.icon(activity, controller.packageName)
            if (icon != null) {
                row.addView(
                    ImageView(activity).apply {
                        setImageDrawable(icon)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(Color.rgb(60, 60, 60))
                        }
                        outlineProvider = ViewOutlineProvider.BACKGROUND
                        clipToOutline = true
                    },
                    LinearLayout.LayoutParams(dp(22), dp(22)).apply { rightMargin = dp(5) }
                )
            }

            row.addView(
                text(PlayerAppInfo.name(activity, controller.packageName), 14f, Color.WHITE),
                LinearLayout.LayoutParams(0, dp(22), 1f)
            )

            val check = ImageView(activity).apply {
                setImageResource(R.drawable.source_check)
                scaleType = ImageView.ScaleType.FIT_CENTER
                // INVISIBLE rather than GONE keeps the 9 dp slot, so the name column has the same
                // width in every row.
                visibility = if (controller.packageName == currentPackage) View.VISIBLE else View.INVISIBLE
            }
            row.addView(check, LinearLayout.LayoutParams(dp(9), dp(9)))

            row.setOnClickListener {
                mediaSessions.select(controller)
                onSelected(controller)
                dismissMenu?.invoke()
            }
            if (controller.packageName == currentPackage) checkedRow = row
            menu.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, dp(22)))

            // Dividers go only between rows: 1 px lines with 9 dp above and below.
            if (index != sources.lastIndex) {
                menu.addView(
                    View(activity).apply { setBackgroundColor(Color.argb(40, 255, 255, 255)) },
                    LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                        topMargin = dp(9)
                        bottomMargin = dp(9)
                    }
                )
            }
        }

        val width = maxOf(anchor.width, dp(142))
        // Exact width with unbounded height gives the menu's natural height for the size checks
        // below.
        menu.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val contentHeight = menu.measuredHeight.coerceAtLeast(dp(40))
        val boundaryLocation = IntArray(2)
        val anchorLocation = IntArray(2)
        heightBoundary.getLocationOnScreen(boundaryLocation)
        anchor.getLocationOnScreen(anchorLocation)
        val boundaryBottom = boundaryLocation[1] + heightBoundary.height
        // Screen y where the popup starts, using the same 6 dp gap that is passed to the window.
        val popupTop = anchorLocation[1] + anchor.height + dp(6)
        val bottomBuffer = dp(14)
        var availableBottom = boundaryBottom - bottomBuffer
        // An obstruction counts only when it is shown, has height and starts below the popup top;
        // it then pulls the limit to 12 dp above its top.
        if (bottomObstruction?.isShown == true && bottomObstruction.height > 0) {
            val obstructionLocation = IntArray(2)
            bottomObstruction.getLocationOnScreen(obstructionLocation)
            if (obstructionLocation[1] > popupTop) {
                availableBottom = minOf(availableBottom, obstructionLocation[1] - dp(12))
            }
        }
        // At density 1 with popupTop 300, availableBottom 600 and contentHeight 400, height is 300
        // and the list scrolls; when space is tight the 64 dp floor can reach past
        // availableBottom, and a short list keeps its own height.
        val height = minOf(contentHeight, (availableBottom - popupTop).coerceAtLeast(dp(64)))
        val scrollView = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isFillViewport = false
            addView(menu, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

        val popupWindow = GlassDropdownWindow.show(
            activity = activity,
            anchor = anchor,
            sceneRoot = sceneRoot,
            content = scrollView,
            width = width,
            height = height,
            gap = dp(6),
            cornerRadius = dp(15).toFloat(),
            onDismiss = onSourcesRefreshed
        )
        dismissMenu = { popupWindow.dismiss() }

        if (contentHeight > height) {
            // Posted so the row has its laid-out top and height before the offset is computed.
            scrollView.post {
                val selected = checkedRow
                if (selected != null) {
                    // Centers the row: height 300, row top 500 and row height 22 give 500 - 139 =
                    // 361; rows near the top clamp to 0.
                    val target = selected.top - ((height - selected.height) / 2)
                    scrollView.smoothScrollTo(0, target.coerceAtLeast(0))
                }
            }
        }
    }

    private fun text(value: String, sizeSp: Float, color: Int) = TextView(activity).apply {
        text = value
        textSize = sizeSp
        setTextColor(color)
        setTypeface(typeface, Typeface.NORMAL)
    }

    private fun roundedDrawable(color: Int, radius: Float) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius
        setColor(color)
    }

    /**
     * Converts dp to pixels with the current density, rounding to nearest, e.g. 9 dp at density 2
     * gives 18.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()
}
