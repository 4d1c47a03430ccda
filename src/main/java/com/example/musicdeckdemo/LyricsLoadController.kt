/*
 * Runs lyrics lookups for the current track and keeps the latest outcome for the UI. request skips
 * a key equal to the last one, otherwise starts a lookup on the executor and posts the result
 * through mainHandler. A token bumped by each request and by reset lets an older lookup see it is
 * stale, both while resolving and before applying its result.
 */
package com.example.musicdeckdemo

import android.graphics.Bitmap
import android.os.Handler
import java.util.concurrent.Executor

internal class LyricsLoadController(
    private val repository: LyricsRepository,
    private val executor: Executor,
    private val mainHandler: Handler
) {
    var activeLyrics: TimedLyrics? = null
    private set
    var suggestedHits: List<LyricsRepository.ManualHit> = emptyList()
    private set
    var suggestedTrackKey: String = ""
    private set
    var isSearching: Boolean = false
    private set
    /**
     * Volatile because the cancel check inside repository.resolve reads it on the executor thread.
     */
    @Volatile private var requestToken = 0
    private var requestKey = ""
    private var manualResultsListener: ((String, List<LyricsRepository.ManualHit>) -> Unit)? = null

    fun reset() {
        requestToken += 1
        requestKey = ""
        activeLyrics = null
        suggestedHits = emptyList()
        suggestedTrackKey = ""
        isSearching = false
    }

    /**
     * Keeps current lyrics but lets the next request with the same key run again.
     */
    fun invalidateRequestKey() {
        requestKey = ""
    }

    fun status(): Pair<String, Boolean>? = when {
        isSearching -> "正在搜索歌词" to true
        // Set once a lookup has finished with no lyrics; null also covers the state before any
        // request.
        activeLyrics == null && requestKey.isNotBlank() -> "暂未找到歌词" to false
        else -> null
    }

    fun setManualResultsListener(listener: ((String, List<LyricsRepository.ManualHit>) -> Unit)?) {
        manualResultsListener = listener
    }

    fun clearManualResultsListener(listener: (String, List<LyricsRepository.ManualHit>) -> Unit) {
        // Removes only the registered listener, so a newer one stays.
        if (manualResultsListener == listener) manualResultsListener = null
    }

    fun request(
        query: LyricsQuery,
        key: String,
        bindingKey: String,
        currentArtwork: () -> Bitmap?,
        isStillCurrent: () -> Boolean,
        onStarted: () -> Unit,
        onResolved: (LyricsRepository.Result) -> Unit
    ) {
        if (key == requestKey) return
        requestKey = key
        val token = ++requestToken
        activeLyrics = null
        suggestedHits = emptyList()
        suggestedTrackKey = bindingKey
        isSearching = true
        onStarted()
        executor.execute {
            val result = repository.resolve(query, { token == requestToken && isStillCurrent() }, currentArtwork)
            mainHandler.post {
                // A stale result is dropped, so isSearching keeps whatever the newer request or
                // reset set.
                if (token != requestToken || !isStillCurrent()) return@post
                activeLyrics = result.lyrics
                suggestedHits = result.suggested
                isSearching = false
                manualResultsListener?.invoke(bindingKey, result.suggested)
                onResolved(result)
            }
        }
    }
}
