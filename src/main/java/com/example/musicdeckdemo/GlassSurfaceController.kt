/*
 * Gives views a dark translucent rounded-rectangle background, turning the corner radius from dp
 * into pixels with the supplied dp function.
 */
package com.example.musicdeckdemo

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout

internal class GlassSurfaceController(
    private val sceneRoot: FrameLayout,
    private val dp: (Int) -> Int
) {
    fun refresh(view: View, radiusDp: Int = 20) {
        // Each call builds a new drawable, so views never share one background.
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(Color.argb(230, 30, 30, 30))
        }
    }

    fun refreshAll(views: Iterable<View>) {
        views.forEach { refresh(it) }
    }

    fun destroy() {
    }
}
