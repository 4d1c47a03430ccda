package com.example.musicdeckdemo

/** Immutable lyrics result with its source and optional catalog source and id. */
data class TimedLyrics(
    val source: String,
    val lines: List<LyricLine>,
    val catalogSource: String? = null,
    val catalogId: String? = null
) {
    /** True only when at least one line has word timings. */
    val wordTimed get() = lines.any { it.words.isNotEmpty() }
}
