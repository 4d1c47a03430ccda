/*
 * Builds a settings overlay inside a caller-supplied FrameLayout: a full-screen layer that calls
 * onClose when tapped, a bottom-anchored sheet with a translucent black backdrop, a title and a
 * close button. The constructor attaches all of these to root right away. The caller then calls
 * placeCards to lay out six cards as either one scrolling column or two side-by-side columns, and
 * animateIn to fade the layer in. animateOut fades the layer out, removes it from the given root
 * and then runs onEnd.
 */
package com.example.musicdeckdemo

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * spaciousSingleColumn pushes the title and the single-column card list further down the sheet,
 * while closeTopMarginDp moves only the close button.
 */
internal class SettingsSheetLayout(
    private val context: Context,
    root: FrameLayout,
    panelHeight: Int,
    closeTopMarginDp: Int = 23,
    private val spaciousSingleColumn: Boolean = false,
    onClose: () -> Unit
) {
    /**
     * Fills the whole root and calls onClose for any tap that no child consumes; its alpha is what
     * animateIn and animateOut fade.
     */
    val layer = FrameLayout(context).apply {
        setOnClickListener { onClose() }
    }

    // Swallows taps so they don't reach the dismissing layer behind the sheet.
    val sheet = FrameLayout(context).apply { setOnClickListener { } }

    /**
     * Alpha 194 of 255 is about 76% opaque black, drawn behind everything else on the sheet.
     */
    val panelBackground = View(context).apply {
        setBackgroundColor(Color.argb(194, 0, 0, 0))
    }

    val title = text("设置", 24f, Color.WHITE, Typeface.BOLD)

    val close = ImageView(context).apply {
        setImageResource(R.drawable.ui_close)
        scaleType = ImageView.ScaleType.FIT_CENTER
        // A 20dp corner radius on the 40dp square the button is given makes its background a
        // circle.
        background = roundedDrawable(Color.argb(36, 255, 255, 255), dp(20).toFloat())
        applySystemRipple(this, 20)
        contentDescription = "关闭设置"
        setOnClickListener { onClose() }
    }

    /**
     * The backdrop is added to the sheet before the title, the close button and later the cards,
     * so it draws beneath all of them.
     */
    init {
        root.addView(layer, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // panelHeight is used as raw pixels, not passed through dp, and the sheet is pinned to the
        // bottom of the layer.
        layer.addView(sheet, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            panelHeight,
            Gravity.BOTTOM
        ))
        sheet.addView(panelBackground, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        sheet.addView(title, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            dp(40),
            Gravity.TOP or Gravity.START
        ).apply {
            leftMargin = dp(50)
            // Gives the title a top margin of 86dp in spacious mode and 29dp otherwise; placeCards
            // uses 142dp or 81dp to match.
            topMargin = dp(if (spaciousSingleColumn) 86 else 29)
        })
        sheet.addView(close, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP or Gravity.END).apply {
            topMargin = dp(closeTopMarginDp)
            rightMargin = dp(35)
        })
    }

    /**
     * Each call adds a new container to the sheet. Every card is 55dp tall, with 9dp gaps between
     * cards.
     */
    fun placeCards(
        singleColumn: Boolean,
        translationCard: View,
        syncCard: View,
        backgroundCard: View,
        permissionCard: View,
        awakeCard: View,
        cacheCard: View
    ) {
        if (singleColumn) {
            val column = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, 0, 0, dp(16))
            }
            // The single column lists the three left-column cards first and then the three
            // right-column cards, in the same order as the two-column branch.
            listOf(
                translationCard,
                backgroundCard,
                awakeCard,
                syncCard,
                permissionCard,
                cacheCard
            ).forEachIndexed { index, card ->
                if (index > 0) column.addView(View(context), LinearLayout.LayoutParams(
                    1,
                    dp(9)
                ))
                column.addView(card, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(55)
                ))
            }
            val scroller = ScrollView(context).apply {
                // Stretches the column to at least the viewport's height, and allows overscroll
                // only when the content is taller than that.
                isFillViewport = true
                overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                addView(column, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
            }
            sheet.addView(scroller, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.TOP or Gravity.START
            ).apply {
                leftMargin = dp(35)
                rightMargin = dp(35)
                topMargin = dp(if (spaciousSingleColumn) 142 else 81)
                bottomMargin = dp(12)
            })
        } else {
            // Unlike the single column, this layout wraps its content and has no scroller, so it
            // relies on the panel being tall enough for three cards.
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            val left = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            val right = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

            // Uses childCount to skip the spacer for the first card placed in each column.
            fun card(target: LinearLayout, card: View) {
                if (target.childCount > 0) target.addView(View(context), LinearLayout.LayoutParams(
                    1,
                    dp(9)
                ))
                target.addView(card, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(55)
                ))
            }

            card(left, translationCard)
            card(left, backgroundCard)
            card(left, awakeCard)
            card(right, syncCard)
            card(right, permissionCard)
            card(right, cacheCard)

            // Both columns have zero width and weight 1, so they split the width left over after
            // the left column's 9dp right margin equally.
            row.addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                rightMargin = dp(9)
            })
            row.addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            sheet.addView(row, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START
            ).apply {
                leftMargin = dp(35)
                rightMargin = dp(35)
                // This top margin stays at 81dp whatever spaciousSingleColumn is.
                topMargin = dp(81)
            })
        }
    }

    fun animateIn() {
        // Resets alpha to 0 first, so the 300ms fade always starts from fully transparent.
        layer.alpha = 0f
        layer.animate()
            .alpha(1f)
            .setDuration(300L)
            .setInterpolator(PathInterpolator(0.4f, 0f, 0.2f, 1f)).start()
    }

    /**
     * root must be the FrameLayout the layer was added to. The layer stays attached during the
     * 260ms fade and is removed only in the end action, just before onEnd runs.
     */
    fun animateOut(root: FrameLayout, onEnd: () -> Unit = {}) {
        layer.animate()
            .alpha(0f)
            .setDuration(260L)
            .setInterpolator(PathInterpolator(0.4f, 0f, 0.2f, 1f))
            .withEndAction {
                root.removeView(layer)
                onEnd()
            }.start()
    }

    private fun text(value: String, size: Float, color: Int, style: Int = Typeface.NORMAL): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        // Keeps the view's current font family and applies only the requested style.
        setTypeface(typeface, style)
    }

    private fun roundedDrawable(color: Int, radius: Float) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius
        setColor(color)
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, 9dp gives 24.75 + 0.5 = 25.25,
     * which becomes 25px.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()
}
