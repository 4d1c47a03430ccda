/*
 * Holds one lyric line: start and end in milliseconds, its text, an optional word list and
 * optional extra text fields.
 */
package com.example.musicdeckdemo

data class LyricLine(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val words: List<LyricWord> = emptyList(),
    val translation: String? = null,
    val romanization: String? = null,
    val backgroundVocal: String? = null,
    val agent: String? = null
)
