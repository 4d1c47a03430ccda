/*
 * Draws a bitmap stretched to the drawable's bounds and clipped to a rounded rectangle, then
 * paints a flat tint over it. onBoundsChange rebuilds the clip path, so draw depends on bounds
 * having been set first. setAlpha and setColorFilter update both paints together and ask for a
 * redraw.
 */
package com.example.musicdeckdemo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class GlassBackdropDrawable(
    private val bitmap: Bitmap,
    private val cornerRadius: Float,
    tintColor: Int
) : Drawable() {
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
    }
    private val tintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tintColor
    }
    /**
     * Kept apart from the paint so setAlpha scales from the tint's own alpha each time; for
     * example, tint alpha 128 at drawable alpha 128 gives 128 * 128 / 255 = 64.
     */
    private val tintAlpha = Color.alpha(tintColor)
    private val clipPath = Path()

    override fun onBoundsChange(bounds: Rect) {
        clipPath.reset()
        clipPath.addRoundRect(RectF(bounds), cornerRadius, cornerRadius, Path.Direction.CW)
    }

    override fun draw(canvas: Canvas) {
        // With empty bounds the clip path would be empty too, so drawing is skipped.
        if (bounds.isEmpty) return
        // Save and restore keep the rounded clip from affecting anything drawn on the canvas
        // afterwards.
        val save = canvas.save()
        canvas.clipPath(clipPath)
        // A null source rectangle takes the whole bitmap and stretches it to the bounds, without
        // keeping its aspect ratio.
        canvas.drawBitmap(bitmap, null, RectF(bounds), bitmapPaint)
        // Drawn after the bitmap so the tint overlays it. Alpha scales both paints, and the color
        // filter applies to both alike.
        canvas.drawRect(RectF(bounds), tintPaint)
        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) {
        bitmapPaint.alpha = alpha
        // The tint keeps its own translucency, scaled by the drawable's alpha.
        tintPaint.alpha = tintAlpha * alpha / 255
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        bitmapPaint.colorFilter = colorFilter
        tintPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
