package com.example.musicdeckdemo

object LyricsParsers {
    fun lrc(text: String): List<LyricLine> = emptyList()
    fun yrc(text: String): List<LyricLine> = emptyList()
    fun qrc(text: String): List<LyricLine> = emptyList()
    fun ttml(text: String): List<LyricLine> = emptyList()
}
