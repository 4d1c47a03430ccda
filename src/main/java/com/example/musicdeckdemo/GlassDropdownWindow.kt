/*
 * Shows a view in a focusable popup just below an anchor, inside a dark translucent rounded frame.
 * The frame clips the content to its rounded outline. onDismiss runs however the popup closes.
 */
package com.example.musicdeckdemo

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.PopupWindow

internal object GlassDropdownWindow {
    fun show(
        activity: Activity,
        anchor: View,
        sceneRoot: FrameLayout,
        content: View,
        width: Int,
        height: Int,
        gap: Int,
        cornerRadius: Float,
        onDismiss: () -> Unit
    ): PopupWindow {
        val frame = FrameLayout(activity).apply {
            background = roundedDrawable(Color.argb(230, 30, 30, 30), cornerRadius)
            // The outline comes from the GradientDrawable background, so children are cut at its
            // rounded corners.
            clipToOutline = true
            addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        return PopupWindow(frame, width, height, true).apply {
            // A non-null background lets outside touches dismiss the popup, and a transparent one
            // leaves the frame's rounded corners visible.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = true
            elevation = 0f
            setOnDismissListener { onDismiss() }
            // gap is a vertical pixel offset below the anchor's bottom edge.
            showAsDropDown(anchor, 0, gap)
        }
    }

    private fun roundedDrawable(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(color)
        }
    }
}
