/*
 * Hosts a JavaScript cover-flow page in a WebView and feeds it a media queue. The page is loaded
 * from a virtual host, and shouldInterceptRequest serves it in two ways: four listed files come
 * from app assets, and cover paths get JPEG bytes built from the matching MediaDescription.
 * updateQueue stores descriptions and keys under the view's lock and posts sendQueue to the main
 * thread. Until the page calls the bridge's ready(), select and setActive only record state, and
 * sendQueue does nothing. After ready(), the stored queue, selection and active flag are pushed to
 * the page.
 */
package com.example.musicdeckdemo

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaDescription
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the WebView that executes the Three.js cover renderer.  Bitmaps never
 * cross the JavaScript bridge.  Cover images are served through a local asset
 * domain whose JPEG bytes are generated on demand, taken from the
 * cachedArtwork callback when the description carries no bitmap.
 */
@SuppressLint("SetJavaScriptEnabled")
class ThreeCoverFlowView(context: Context) : WebView(context) {

    var onCoverCentered: ((Int) -> Unit)? = null
    var onCoverClicked: ((Int) -> Unit)? = null
    /**
     * Invoked from coverBytes inside shouldInterceptRequest, which WebView runs off the main
     * thread, so the callback must tolerate that thread.
     */
    var cachedArtwork: ((MediaDescription) -> Bitmap?)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private var descriptions: List<MediaDescription> = emptyList()
    private var keys: List<String> = emptyList()
    private var selected = -1
    private var active = false
    private var ready = false
    private var started = false
    /**
     * Cover paths carrying any other generation get the placeholder, so requests made against an
     * older queue cannot be matched to a new queue's indices.
     */
    private var generation = 0

    init {
        setBackgroundColor(Color.rgb(16, 17, 22))
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = false
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        addJavascriptInterface(Bridge(), "AndroidBridge")
        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                val uri = request?.url ?: return null
                if (uri.host != "appassets.androidplatform.net") return null
                val path = uri.path ?: return null
                if (!path.startsWith("/coverflow3d/")) return null
                val assetPath = path.removePrefix("/coverflow3d/")
                return if (assetPath.startsWith("cover/")) {
                    // For example, "/coverflow3d/cover/3/5" leaves "cover/3/5" and splits into
                    // generation 3 and index 5; a missing or non-numeric segment becomes null and
                    // ends in the placeholder.
                    val parts = assetPath.split('/')
                    val requestedGeneration = parts.getOrNull(1)?.toIntOrNull()
                    val index = parts.getOrNull(2)?.toIntOrNull()
                    // Locks the same monitor as @Synchronized updateQueue, so generation and
                    // descriptions are read as a matching pair.
                    val description = synchronized(this@ThreeCoverFlowView) {
                        if (requestedGeneration != generation) null else index?.let(descriptions::getOrNull)
                    }
                    // coverBytes may open a network connection, which is acceptable here because
                    // this runs off the main thread.
                    val bytes = description?.let(::coverBytes) ?: placeholder()
                    WebResourceResponse("image/jpeg", null, ByteArrayInputStream(bytes))
                } else if (assetPath in setOf(
                        "index.html",
                        "coverflow.js",
                        "three.module.js",
                        "gsap.min.js"
                    )
                ) {
                    WebResourceResponse(
                        if (assetPath.endsWith(".html")) "text/html" else "text/javascript",
                        "UTF-8",
                        context.assets.open("coverflow3d/$assetPath")
                    )
                } else null
            }
        }
    }

    fun start() {
        // Guards against reloading the page, which would reset ready-dependent state in the page.
        if (started) return
        started = true
        loadUrl("https://appassets.androidplatform.net/coverflow3d/index.html")
    }

    @Synchronized
    fun updateQueue(items: List<MediaDescription>, itemKeys: List<String>) {
        // Generation changes only when the key list differs, so replacing descriptions under
        // identical keys leaves existing cover paths valid.
        if (this.keys != itemKeys) generation++
        descriptions = items.toList()
        keys = itemKeys.toList()
        // evaluateJavascript has to run on the UI thread, and updateQueue may be called from
        // another thread.
        mainHandler.post { sendQueue() }
    }

    fun select(index: Int) {
        selected = index
        // The index is kept even when it is not sent, so a later sendQueue passes it along with
        // the queue.
        if (ready && index >= 0) {
            evaluateJavascript("window.selectCover($index)", null)
        }
    }

    fun setActive(value: Boolean) {
        active = value
        if (ready) evaluateJavascript("window.setActive($value)", null)
    }

    private fun sendQueue() {
        if (!ready) return
        val json = JSONArray().also { array ->
            keys.forEach { key -> array.put(JSONObject().put("key", key)) }
        }
        evaluateJavascript("window.setQueue($json,$selected,$generation)", null)
    }

    private fun coverBytes(description: MediaDescription): ByteArray {
        val bitmap = description.iconBitmap
            ?: cachedArtwork?.invoke(description)
            ?: try {
                // A missing iconUri, an unsupported scheme, a failed decode or any thrown
                // exception all fall through to the placeholder.
                val uri = description.iconUri ?: return placeholder()
                when (uri.scheme) {
                    "http", "https" -> (URL(uri.toString()).openConnection().apply {
                        connectTimeout = 4_000
                        readTimeout = 4_000
                    }.getInputStream()).use(BitmapFactory::decodeStream)
                    "content" -> context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
                    else -> null
                }
            } catch (_: Exception) {
                null
            }
            ?: return placeholder()
        val maxDimension = maxOf(bitmap.width, bitmap.height)
        // For example, 1000x500 gives a scale of 0.384 and a size of 384x192. A 2000x2 strip would
        // round its height to 0, which coerceAtLeast lifts to 1.
        val scaled = if (maxDimension > 384) {
            val scale = 384f / maxDimension
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } else bitmap
        return ByteArrayOutputStream().use { output ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 82, output)
            // Only the scaled copy is recycled, because the source bitmap may belong to the
            // description or to cachedArtwork's cache.
            if (scaled !== bitmap) scaled.recycle()
            output.toByteArray()
        }
    }

    /**
     * Built anew on each call as a 1x1 dark gray JPEG, so every request receives an image
     * response.
     */
    private fun placeholder(): ByteArray = ByteArrayOutputStream().use { output ->
        val empty = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565)
        empty.eraseColor(Color.DKGRAY)
        empty.compress(Bitmap.CompressFormat.JPEG, 70, output)
        empty.recycle()
        output.toByteArray()
    }

    private inner class Bridge {
        @JavascriptInterface
        fun ready(): Boolean = mainHandler.post {
            ready = true
            sendQueue()
            setActive(active)
        }

        @JavascriptInterface
        fun centered(index: Int): Boolean = mainHandler.post { onCoverCentered?.invoke(index) }

        @JavascriptInterface
        fun clicked(index: Int): Boolean = mainHandler.post { onCoverClicked?.invoke(index) }
    }
}
