/*
 * Pairs lyric lines with their translations by start time.
 */
package com.example.musicdeckdemo

import kotlin.math.abs

/**
 * The first translated line within 150 ms wins, so a line at 1000 pairs with one at 1120; with no
 * match, the translation is null.
 */
internal fun attachLyricTranslation(lines: List<LyricLine>, translated: List<LyricLine>): List<LyricLine> =
    lines.map { line ->
        line.copy(translation = translated.firstOrNull { abs(it.startMs - line.startMs) <= 150L }?.text)
    }
