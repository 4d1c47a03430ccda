/*
 * Resets the owner's ambient-lyrics state when one of its two ambient pages finishes loading, then
 * pushes the current cover bitmap, media id and playing state into it. The primary flag picks
 * which set of owner fields is reset and what happens to the view afterwards.
 */
package com.example.musicdeckdemo

import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

class LyricAmbientWebViewClient(
    private val primary: Boolean,
    private val owner: MainActivity,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // The primary page and the drag page keep separate ready, token and playing fields, so a
        // reload of one leaves the other's state untouched.
        if (primary) {
            owner.lyricAmbientReady = true
            owner.lyricAmbientThemeToken = ""
            owner.lyricAmbientPlaying = null
        } else {
            owner.lyricAmbientDragReady = true
            owner.lyricAmbientDragThemeToken = ""
            owner.lyricAmbientDragPlaying = null
        }
        owner.updateLyricAmbient(
            (owner.currentCover.drawable as? BitmapDrawable)?.bitmap,
            owner.activeController?.metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID),
        )
        owner.updateLyricAmbientPlaying(
            owner.activeController?.playbackState?.state == PlaybackState.STATE_PLAYING,
        )
        if (primary) {
            owner.updateLyricAmbientActive()
        } else {
            // The drag page is hidden and told to go inactive right after loading.
            view?.visibility = View.GONE
            view?.evaluateJavascript("window.MusicDeckAmbient?.setActive(false);", null)
        }
    }
}
