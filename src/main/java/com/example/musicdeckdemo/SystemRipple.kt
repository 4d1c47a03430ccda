/*
 * Gives a view a touch ripple as its foreground. It picks the theme's borderless ripple, the
 * theme's plain bounded ripple, or a RippleDrawable clipped to a rounded rectangle or oval built
 * here.
 */
package com.example.musicdeckdemo

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View

fun View.applySystemRipple(
    cornerRadiusDp: Int? = null,
    borderless: Boolean = false,
    oval: Boolean = false,
    rippleRadiusDp: Int? = null
) {
    // Borderless wins over every other argument, so shape and radius are ignored.
    if (borderless) {
        val attrs = context.obtainStyledAttributes(
            intArrayOf(android.R.attr.selectableItemBackgroundBorderless)
        )
        foreground = attrs.getDrawable(0)
        attrs.recycle()
        return
    }

    if (cornerRadiusDp == null && !oval) {
        val attrs = context.obtainStyledAttributes(
            intArrayOf(android.R.attr.selectableItemBackground)
        )
        foreground = attrs.getDrawable(0)
        attrs.recycle()
        return
    }

    val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.colorControlHighlight))
    // The fallback is white at alpha 51 of 255, about 20%, used when the theme gives no highlight
    // color.
    val rippleColor = attrs.getColorStateList(0) ?: ColorStateList.valueOf(Color.argb(51, 255, 255, 255))
    attrs.recycle()
    // The mask only sets the clip shape; with null content the ripple alone is drawn inside it,
    // and an oval ignores cornerRadiusDp.
    val mask = GradientDrawable().apply {
        if (oval) {
            shape = GradientDrawable.OVAL
        } else {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = (cornerRadiusDp ?: 0) * context.resources.displayMetrics.density
        }
        setColor(Color.WHITE)
    }
    val clippedRipple = RippleDrawable(rippleColor, null, mask)
    if (rippleRadiusDp != null) {
        clippedRipple.radius = (rippleRadiusDp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
    foreground = clippedRipple
}

/**
 * Plain-function form that takes the view as an argument; it cannot pass oval or rippleRadiusDp.
 */
fun applySystemRipple(view: View, cornerRadiusDp: Int? = null, borderless: Boolean = false) =
    view.applySystemRipple(cornerRadiusDp, borderless)
