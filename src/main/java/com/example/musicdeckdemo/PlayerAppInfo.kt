/*
 * Resolves a player package's display label and icon from the package manager, falling back
 * quietly when the lookup fails.
 */
package com.example.musicdeckdemo

import android.content.Context
import android.graphics.drawable.Drawable

object PlayerAppInfo {
    fun name(context: Context, packageName: String): String {
        return runCatching {
            context.packageManager.getApplicationLabel(
                context.packageManager.getApplicationInfo(packageName, 0)
            ).toString()
        }.getOrElse {
            // Reached when the package is not found or the lookup throws. Listed packages get
            // fixed names, and any other package uses its last dotted segment, e.g.
            // "com.example.player" becomes "player".
            when (packageName) {
                "com.netease.cloudmusic" -> "网易云音乐"
                "com.tencent.qqmusic" -> "QQ 音乐"
                "com.spotify.music" -> "Spotify"
                "com.apple.android.music" -> "Apple Music"
                "com.google.android.apps.youtube.music" -> "YouTube Music"
                else -> packageName.substringAfterLast('.')
            }
        }
    }

    fun icon(context: Context, packageName: String): Drawable? =
        runCatching {
            val info = context.packageManager.getApplicationInfo(packageName, 0)
            // An icon resource of 0 means no icon, and any lookup failure also yields null.
            if (info.icon == 0) null else context.packageManager.getApplicationIcon(info)
        }.getOrNull()
}
