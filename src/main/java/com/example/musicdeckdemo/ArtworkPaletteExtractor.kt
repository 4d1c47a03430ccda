/*
 * Turns artwork into a four-colour palette. It samples a grid of pixels into a weighted hue
 * histogram and takes the heaviest bin as the main colour. It then adds up to two accent bins,
 * whose required weight grows with their hue distance from the main bin. Any remaining slots are
 * filled with hue-shifted variants of the main colour. colorForBin turns each bin's weighted
 * averages into a clamped, mid-toned colour.
 */
package com.example.musicdeckdemo

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.abs

object ArtworkPaletteExtractor {
    /**
     * Returned when there is no bitmap or no qualifying pixel, or when anything inside extract
     * throws.
     */
    private val fallback = listOf(
        Color.rgb(57, 104, 54),
        Color.rgb(103, 91, 139),
        Color.rgb(116, 76, 103),
        Color.rgb(58, 76, 104),
    )

    fun extract(bitmap: Bitmap?): List<Int> {
        if (bitmap == null) return fallback
        return runCatching {
            // Weighted hue histogram with 24 bins of 15 degrees each.
            val bins = 24
            val weights = FloatArray(bins)
            val hue = FloatArray(bins)
            val sat = FloatArray(bins)
            val value = FloatArray(bins)
            val hsv = FloatArray(3)
            // Samples roughly a 30 by 30 grid, so a 300 by 300 image steps by 10; images under 30
            // pixels on an axis use every pixel on that axis.
            val stepX = (bitmap.width / 30).coerceAtLeast(1)
            val stepY = (bitmap.height / 30).coerceAtLeast(1)
            for (y in 0 until bitmap.height step stepY) {
                for (x in 0 until bitmap.width step stepX) {
                    val pixel = bitmap.getPixel(x, y)
                    if (Color.alpha(pixel) < 128) continue
                    Color.colorToHSV(pixel, hsv)
                    // Nearly black or nearly white pixels carry little usable hue and are skipped,
                    // like mostly transparent ones.
                    if (hsv[2] < 0.10f || hsv[2] > 0.98f) continue
                    val bin = (hsv[0] / 15f).toInt().coerceIn(0, bins - 1)
                    // Weight runs from about 0.41 for an unsaturated pixel at the lowest kept
                    // value up to 1.0 for a fully saturated, bright one, so vivid pixels dominate.
                    val weight = (0.62f + hsv[1] * 0.38f) * (0.62f + hsv[2] * 0.38f)
                    weights[bin] += weight
                    hue[bin] += hsv[0] * weight
                    sat[bin] += hsv[1] * weight
                    value[bin] += hsv[2] * weight
                }
            }
            val main = weights.indices.maxByOrNull { weights[it] } ?: 0
            val mainWeight = weights[main]
            if (mainWeight <= 0f) return@runCatching fallback
            val clusters = mutableListOf(main)
            // Farther hues need a larger share of the main bin's weight to become an accent.
            for (candidate in weights.indices.sortedByDescending { weights[it] }) {
                if (candidate == main || weights[candidate] <= 0f) continue
                val distance = circularBinDistance(candidate, main)
                // A bin two steps (30 degrees) away needs 12% of the main weight, while one eight
                // steps away needs 68%.
                val clusterThreshold = when {
                    distance <= 2 -> 0.12f
                    distance <= 4 -> 0.20f
                    distance <= 6 -> 0.42f
                    else -> 0.68f
                }
                if (weights[candidate] / mainWeight < clusterThreshold) continue
                if (clusters.none { circularBinDistance(it, candidate) < 1 }) {
                    clusters += candidate
                }
                // Stops at the main bin plus two accents.
                if (clusters.size == 3) break
            }
            val palette = mutableListOf<Int>()
            // The main colour is nudged slightly richer and brighter, and the second accent is
            // dimmed by 0.92.
            palette += colorForBin(weights, hue, sat, value, main, 1.02f, 1.03f)
            clusters.drop(1).forEachIndexed { index, bin ->
                val factor = if (index == 0) 1.0f else 0.92f
                palette += colorForBin(weights, hue, sat, value, bin, factor, factor)
            }
            val hueOffsets = floatArrayOf(-24f, 26f, -36f, 38f)
            val saturationFactors = floatArrayOf(0.92f, 1.06f, 0.84f, 0.98f)
            val valueFactors = floatArrayOf(0.86f, 1.06f, 0.78f, 0.94f)
            var index = 0
            // Pads to four entries with hue-shifted variants of the main bin, cycling through the
            // offset and factor slots.
            while (palette.size < 4) {
                val slot = index % hueOffsets.size
                palette += colorForBin(
                    weights,
                    hue,
                    sat,
                    value,
                    main,
                    saturationFactors[slot],
                    valueFactors[slot],
                    hueOffsets[slot],
                )
                index += 1
            }
            palette.take(4)
        }.getOrDefault(fallback)
    }

    private fun circularBinDistance(first: Int, second: Int): Int {
        val delta = abs(first - second)
        // Wraps around the hue circle, so bins 1 and 23 are 2 apart, not 22.
        return minOf(delta, 24 - delta)
    }

    private fun colorForBin(
        weights: FloatArray,
        hue: FloatArray,
        sat: FloatArray,
        value: FloatArray,
        bin: Int,
        saturationFactor: Float,
        valueFactor: Float,
        hueOffset: Float = 0f,
    ): Int {
        // The floor on the weight avoids dividing by zero for an empty bin.
        val w = weights[bin].coerceAtLeast(0.001f)
        // Dividing the sums by the weight gives weighted averages, and adding 360 before the
        // modulo wraps negative shifts, e.g. hue 5 with offset -24 gives 341.
        val finalHue = (hue[bin] / w + hueOffset + 360f) % 360f
        // Compresses saturation and value into narrower bands, e.g. average saturation 0.8 becomes
        // 0.656 before the factor, then clamps both to keep colours mid-toned.
        val finalSat = ((sat[bin] / w) * 0.42f + 0.32f) * saturationFactor
        val finalVal = ((value[bin] / w) * 0.36f + 0.37f) * valueFactor
        return Color.HSVToColor(
            floatArrayOf(
                finalHue,
                finalSat.coerceIn(0.38f, 0.76f),
                finalVal.coerceIn(0.44f, 0.74f),
            ),
        )
    }
}
