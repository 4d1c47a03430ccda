/*
 * Formats milliseconds as minutes and seconds, with negatives as 0:00 and 125000 as 2:05, and byte
 * counts in binary units; KB rounds up, so 1025 bytes shows 2 KB, while MB and GB show one decimal
 * with a dot.
 */
package com.example.musicdeckdemo

import java.util.Locale

internal object DisplayFormat {
    fun duration(ms: Long): String {
        val seconds = (ms / 1000L).coerceAtLeast(0L)
        return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
    }

    fun bytes(bytes: Long): String {
        val kibibyte = 1024.0
        val mebibyte = kibibyte * 1024.0
        val gibibyte = mebibyte * 1024.0
        return when {
            bytes < kibibyte -> "$bytes B"
            bytes < mebibyte -> "${(bytes + kibibyte.toLong() - 1) / kibibyte.toLong()} KB"
            bytes < gibibyte -> String.format(Locale.ROOT, "%.1f MB", bytes / mebibyte)
            else -> String.format(Locale.ROOT, "%.1f GB", bytes / gibibyte)
        }
    }
}
