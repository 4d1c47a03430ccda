/*
 * One timed lyric word: its text with start and end times in milliseconds.
 */
package com.example.musicdeckdemo

data class LyricWord(
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
