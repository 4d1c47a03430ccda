/*
 * Sends one blocking HTTP request per call and returns the whole response body as a string. The
 * URL first passes through routeServiceUrl, which can send HTTPS requests to a base set by system
 * property.
 */
package com.example.musicdeckdemo

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class LyricsHttpClient(private val userAgent: String = DEFAULT_USER_AGENT) {
    fun request(
        url: String,
        body: String? = null,
        type: String = "application/json",
        referer: String? = null,
        cookie: String? = null
    ): String {
        val connection = URL(routeServiceUrl(url)).openConnection() as HttpURLConnection
        return try {
            connection.apply {
                connectTimeout = 4_000
                readTimeout = 5_000
                setRequestProperty("User-Agent", userAgent)
                if (referer != null) setRequestProperty("Referer", referer)
                if (cookie != null) setRequestProperty("Cookie", cookie)
                // A body makes the request a POST sent as UTF-8 with the given Content-Type;
                // without one the default GET is used.
                if (body != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", type)
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            // A status outside 2xx becomes an IOException with the code; disconnect still runs.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Form-style encoding: a space becomes +, not %20.
     */
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private companion object {
        const val DEFAULT_USER_AGENT = "MusicDeckDemo/0.1 (Android lyrics companion)"
    }
}

/**
 * With the system property musicdeck.serviceBase set (http://127.0.0.1:PORT), a request for
 * https://HOST/PATH goes to http://127.0.0.1:PORT/HOST/PATH; unset, the URL is kept.
 */
internal fun routeServiceUrl(url: String): String {
    val base = System.getProperty("musicdeck.serviceBase")?.trimEnd('/')
    return if (base.isNullOrEmpty() || !url.startsWith("https://")) url else base + "/" + url.removePrefix("https://")
}
