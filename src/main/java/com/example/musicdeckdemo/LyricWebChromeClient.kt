/*
 * Reports every console message from the lyric pages as handled.
 */
package com.example.musicdeckdemo

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class LyricWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage): Boolean = true
}
