/*
 * Checks whether a finished lyric page is usable and records the result on the owner. It asks the
 * page whether the renderer object for this kind exposes a setLyrics function, then sets that
 * kind's ready and failed flags. Only on success does it push the scale, lyrics and theme into the
 * page. It refreshes the lyrics mode in every case.
 */
package com.example.musicdeckdemo

import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadata
import android.webkit.WebView
import android.webkit.WebViewClient

class LyricWebViewClient(private val kind: String, private val owner: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // An unknown kind evaluates to false, and no flag is set for it in the callback below.
        val expression =
            when (kind) {
                "weight" -> "typeof window.MusicDeckWeight === 'object' && typeof window.MusicDeckWeight.setLyrics === 'function'"
                "depth" -> "typeof window.MusicDeckDepth === 'object' && typeof window.MusicDeckDepth.setLyrics === 'function'"
                "retro" -> "typeof window.MusicDeckRetro === 'object' && typeof window.MusicDeckRetro.setLyrics === 'function'"
                "original" -> "typeof window.MusicDeckOriginalSky === 'object' && typeof window.MusicDeckOriginalSky.setLyrics === 'function'"
                "amll", "amll_centered" -> "typeof window.MusicDeckAMLL === 'object' && typeof window.MusicDeckAMLL.setLyrics === 'function'"
                else -> "false"
            }
        // The !! wrapper makes the script yield a plain boolean, so the callback receives the
        // string "true" or "false".
        view?.evaluateJavascript("!!($expression)") { result ->
            val ready = result == "true"
            // "amll" and "amll_centered" run the same page check but store their results in
            // separate flags.
            when (kind) {
                "weight" -> {
                    owner.weightReady = ready
                    owner.weightFailed = !ready
                }
                "depth" -> {
                    owner.depthReady = ready
                    owner.depthFailed = !ready
                }
                "retro" -> {
                    owner.retroReady = ready
                    owner.retroFailed = !ready
                }
                "original" -> {
                    owner.originalSkyReady = ready
                    owner.originalSkyFailed = !ready
                }
                "amll" -> {
                    owner.amllReady = ready
                    owner.amllFailed = !ready
                }
                "amll_centered" -> {
                    owner.centeredAmllReady = ready
                    owner.centeredAmllFailed = !ready
                }
            }
            // Scale and lyrics are pushed only once the page's setLyrics exists, because calls
            // made before that would have nothing to receive them.
            if (ready) {
                owner.updateLyricWebScale(owner.isDualPaneLayout())
                owner.syncAmllLyrics()
                // The original and depth kinds share the original-sky theme update, fed by the
                // current cover bitmap and media id.
                if (kind == "original" || kind == "depth") {
                    owner.updateOriginalSkyTheme(
                        (owner.currentCover.drawable as? BitmapDrawable)?.bitmap,
                        owner.activeController?.metadata?.getString(
                            MediaMetadata.METADATA_KEY_MEDIA_ID,
                        ),
                    )
                }
                if (kind == "retro") {
                    // Clearing the retro token before updateLyricAmbient makes the retro page get
                    // its theme after loading.
                    owner.retroThemeToken = ""
                    owner.updateLyricAmbient(
                        (owner.currentCover.drawable as? BitmapDrawable)?.bitmap,
                        owner.activeController?.metadata?.getString(
                            MediaMetadata.METADATA_KEY_MEDIA_ID,
                        ),
                    )
                }
            }
            // Runs even when the page failed, so the mode can react to the failed flag.
            owner.updateLyricsMode()
        }
    }
}
