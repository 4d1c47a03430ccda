/*
 * Renders a View, or a clamped region of it, into a new ARGB_8888 bitmap by drawing onto a shifted
 * and optionally scaled Canvas, and blurs such bitmaps in place. The capture methods return null
 * before the view is laid out or when the requested size is not positive. Blur writes back into
 * the bitmap it receives, so it needs a mutable one, such as those created here.
 */
package com.example.musicdeckdemo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import kotlin.math.min

internal object BackdropUtils {
    fun captureRegion(view: View, left: Int, top: Int, width: Int, height: Int): Bitmap? {
        if (view.width <= 0 || view.height <= 0 || width <= 0 || height <= 0) return null
        // Left and top are clamped into the view, and the crop is cut to what remains, never below
        // 1 pixel: in a 100-pixel-wide view, left 90 with width 50 gives a 10-pixel crop, and left
        // -20 becomes 0.
        val safeLeft = left.coerceIn(0, (view.width - 1).coerceAtLeast(0))
        val safeTop = top.coerceIn(0, (view.height - 1).coerceAtLeast(0))
        val cropWidth = min(width, view.width - safeLeft).coerceAtLeast(1)
        val cropHeight = min(height, view.height - safeTop).coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            // Shifting the canvas by the crop origin puts that corner of the view at the bitmap's
            // origin; anything drawn outside the bitmap is dropped.
            translate(-safeLeft.toFloat(), -safeTop.toFloat())
            view.draw(this)
        }
        return bitmap
    }

    fun captureRegionScaled(
        view: View,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        divisor: Int = 4
    ): Bitmap? {
        if (view.width <= 0 || view.height <= 0 || width <= 0 || height <= 0) return null
        val safeLeft = left.coerceIn(0, (view.width - 1).coerceAtLeast(0))
        val safeTop = top.coerceIn(0, (view.height - 1).coerceAtLeast(0))
        val sourceWidth = min(width, view.width - safeLeft).coerceAtLeast(1)
        val sourceHeight = min(height, view.height - safeTop).coerceAtLeast(1)
        // A divisor below 1 counts as 1; a 200 by 100 source with the default 4 gives a 50 by 25
        // bitmap drawn at scale 0.25.
        val bitmapWidth = (sourceWidth / divisor.coerceAtLeast(1)).coerceAtLeast(1)
        val bitmapHeight = (sourceHeight / divisor.coerceAtLeast(1)).coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            scale(
                bitmapWidth.toFloat() / sourceWidth.toFloat(),
                bitmapHeight.toFloat() / sourceHeight.toFloat()
            )
            // Translating after scaling keeps the offset in the view's own pixels.
            translate(-safeLeft.toFloat(), -safeTop.toFloat())
            view.draw(this)
        }
        return bitmap
    }

    fun capture(view: View): Bitmap? {
        if (view.width <= 0 || view.height <= 0) return null
        val width = (view.width / 8).coerceAtLeast(1)
        val height = (view.height / 8).coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            scale(width.toFloat() / view.width.toFloat(), height.toFloat() / view.height.toFloat())
            view.draw(this)
        }
        return bitmap
    }

    fun blur(bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        // Three passes of a separable box blur over a 9-pixel window, first across rows and then
        // down columns; at the edges count covers only real pixels, so borders average fewer
        // samples instead of darkening.
        val radius = 4
        var source = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
        repeat(3) {
            val horizontal = IntArray(source.size)
            for (y in 0 until height) for (x in 0 until width) {
                var a = 0; var r = 0; var g = 0; var b = 0; var count = 0
                for (sample in (x - radius).coerceAtLeast(0)..(x + radius).coerceAtMost(width - 1)) {
                    val color = source[y * width + sample]
                    a += Color.alpha(color); r += Color.red(color); g += Color.green(color); b += Color.blue(color); count++
                }
                horizontal[y * width + x] = Color.argb(a / count, r / count, g / count, b / count)
            }
            val vertical = IntArray(source.size)
            for (y in 0 until height) for (x in 0 until width) {
                var a = 0; var r = 0; var g = 0; var b = 0; var count = 0
                for (sample in (y - radius).coerceAtLeast(0)..(y + radius).coerceAtMost(height - 1)) {
                    val color = horizontal[sample * width + x]
                    a += Color.alpha(color); r += Color.red(color); g += Color.green(color); b += Color.blue(color); count++
                }
                vertical[y * width + x] = Color.argb(a / count, r / count, g / count, b / count)
            }
            source = vertical
        }
        bitmap.setPixels(source, 0, width, 0, 0, width, height)
    }
}
