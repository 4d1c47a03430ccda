package com.example.musicdeckdemo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.URL
import java.util.concurrent.Executors

/**
 * Memory cache of artwork bitmaps keyed by URL or "media:<mediaId>". Fetches run off the main
 * thread; a fetched bitmap is cached under both keys.
 */
class ArtworkLoader(context: Context) {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newFixedThreadPool(2)
    private val pending = HashMap<String, MutableList<(Bitmap) -> Unit>>()
    private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }

    fun get(key: String): Bitmap? = cache.get(key)

    fun clear() = cache.evictAll()

    fun sizeBytes(): Long = cache.size().toLong()

    fun prefetch(url: String, mediaId: String?) = fetch(url, mediaId) {}

    /** Sets the cover on the main thread, unless it has been bound to another mediaId meanwhile. */
    fun load(url: String, cover: ImageView, mediaId: String?) {
        cover.tag = mediaId
        fetch(url, mediaId) { bitmap -> if (cover.tag == mediaId) cover.setImageBitmap(bitmap) }
    }

    private fun fetch(url: String, mediaId: String?, onLoaded: (Bitmap) -> Unit) {
        get(url)?.let { onLoaded(it); return }
        synchronized(pending) {
            pending[url]?.let { it.add(onLoaded); return }
            pending[url] = mutableListOf(onLoaded)
        }
        executor.execute {
            val bitmap = runCatching { decode(url) }.getOrNull()
            if (bitmap != null) {
                put(url, bitmap)
                if (mediaId != null) put("media:$mediaId", bitmap)
            }
            val callbacks = synchronized(pending) { pending.remove(url).orEmpty() }
            if (bitmap != null) mainHandler.post { callbacks.forEach { it(bitmap) } }
        }
    }

    private fun decode(url: String): Bitmap? {
        val uri = Uri.parse(url)
        val stream = when (uri.scheme) {
            "http", "https" -> URL(routeServiceUrl(url)).openStream()
            "content", "file", "android.resource" -> appContext.contentResolver.openInputStream(uri)
            else -> null
        } ?: return null
        return stream.use { BitmapFactory.decodeStream(it) }
    }
}
