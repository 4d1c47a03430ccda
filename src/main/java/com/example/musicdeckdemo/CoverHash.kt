/*
 * Computes a perceptual hash of artwork and compares two hashes by Hamming distance. of shrinks
 * the bitmap to 32 by 32, converts it to luminance, takes the lowest 8 by 8 frequencies of a 2D
 * DCT and sets one bit per coefficient above their median; distance counts the differing bits.
 */
package com.example.musicdeckdemo

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt

internal object CoverHash {
    fun of(bitmap: Bitmap): Long? {
        if (bitmap.width < 16 || bitmap.height < 16) return null
        val scaled = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, true)
        val pixels = IntArray(SIZE * SIZE).also { scaled.getPixels(it, 0, SIZE, 0, 0, SIZE, SIZE) }
        // createScaledBitmap can return the input itself when no scaling is needed, so only a new
        // copy is recycled and the caller's bitmap survives.
        if (scaled !== bitmap) scaled.recycle()

        val values = Array(SIZE) { DoubleArray(SIZE) }
        var sum = 0.0
        var sumSquared = 0.0
        for (y in 0 until SIZE) for (x in 0 until SIZE) {
            val pixel = pixels[y * SIZE + x]
            // Artwork with translucent pixels is not hashed.
            if (Color.alpha(pixel) < 220) return null
            val luminance = 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)
            values[y][x] = luminance
            sum += luminance
            sumSquared += luminance * luminance
        }
        val mean = sum / (SIZE * SIZE)
        // Skip flat, low-variance artwork.
        if (sumSquared / (SIZE * SIZE) - mean * mean < 80) return null

        // The DCT runs in two passes with the precomputed basis: first along each row, then down
        // each column of those row results.
        val rows = Array(SIZE) { y -> DoubleArray(8) { u -> (0 until SIZE).sumOf { x -> basis[u][x] * values[y][x] } } }
        val coefficients = DoubleArray(64)
        for (v in 0 until 8) for (u in 0 until 8) {
            coefficients[v * 8 + u] = (0 until SIZE).sumOf { y -> basis[v][y] * rows[y][u] }
        }
        // Median of the coefficients, excluding DC.
        val median = coefficients.drop(1).sorted()[31]
        return coefficients.foldIndexed(0L) { index, hash, value -> if (index > 0 && value > median) hash or (1L shl index) else hash }
    }

    fun distance(left: Long, right: Long) = java.lang.Long.bitCount(left xor right)

    private const val SIZE = 32
    private val basis = Array(8) { u ->
        DoubleArray(SIZE) { x ->
            sqrt(if (u == 0) 1.0 / SIZE else 2.0 / SIZE) *
                cos((2 * x + 1) * u * PI / (2 * SIZE))
        }
    }
}
