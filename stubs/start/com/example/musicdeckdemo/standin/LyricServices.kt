// Stand-in for the online services the lyric sources call: QQ Music search and lyric download,
// the NetEase eapi search and lyric endpoints, the AMLL TTML DB API, the iTunes lookup API and
// the cover image hosts. It serves StandInCatalog over plain HTTP on 127.0.0.1; start() points
// the app at it through the musicdeck.serviceBase property (https://HOST/PATH is asked of
// BASE/HOST/PATH), and stop() clears it.
package com.example.musicdeckdemo.standin

import com.example.musicdeckdemo.standin.StandInCatalog.Line
import com.example.musicdeckdemo.standin.StandInCatalog.Names
import com.example.musicdeckdemo.standin.StandInCatalog.Song
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers requests from the catalog on a loopback HTTP server. start() builds the cover map, binds
 * a free port and puts the base URL in the system property. stop() clears the property, then shuts
 * the server down. Each request is logged and routed by host and path to a builder that renders
 * catalog songs as JSON, XML or lyric text. Any exception while routing becomes a 400 reply that
 * carries the exception text.
 */
class LyricServices(val catalog: StandInCatalog = StandInCatalog.load()) {
    private class Reply(val code: Int, val type: String, val body: ByteArray)

    private var server: HttpServer? = null
    private var covers = emptyMap<String, ByteArray>()
    private val served = mutableListOf<String>()

    /** Every request served so far, as "HOST/PATH?QUERY". */
    val requests: List<String> get() = synchronized(served) { served.toList() }

    /** http://127.0.0.1:PORT once started. */
    var base: String = ""
        private set

    fun start(): String {
        // Covers are encoded up front, on the caller's thread, once per artwork URL.
        covers = catalog.songs.flatMap { song ->
            val png = catalog.coverPng(song)
            listOfNotNull(
                song.qqAlbumMid?.let { "y.qq.com/music/photo_new/T002R150x150M000$it.jpg" to png },
                song.neteaseAlbumId?.let { "p1.music.126.net/standin/$it.jpg" to png },
            )
        }.toMap()
        // The real hosts are reached over HTTPS under their own names, but this server speaks
        // plain HTTP on the loopback address, at a port the system picks because port 0 is asked
        // for.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { handle(it) }
        server.start()
        this.server = server
        base = "http://127.0.0.1:${server.address.port}"
        System.setProperty(PROPERTY, base)
        return base
    }

    fun stop() {
        System.clearProperty(PROPERTY)
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val target = exchange.requestURI.rawPath.removePrefix("/")
        val rawQuery = exchange.requestURI.rawQuery
        synchronized(served) { served += target + (rawQuery?.let { "?$it" } ?: "") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = try {
            route(target, form(rawQuery), body)
        } catch (e: Exception) {
            Reply(400, "text/plain", e.toString().toByteArray())
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }

    private fun route(target: String, query: Map<String, String>, body: String): Reply = when {
        target == "u.y.qq.com/cgi-bin/musicu.fcg" -> json(qqSearch(JSONObject(body)))
        target == "c.y.qq.com/qqmusic/fcgi-bin/lyric_download.fcg" -> qqLyric(form(body)["musicid"])
        target.substringBefore('/').endsWith("music.163.com") && "/eapi/" in target -> eapi(target, form(body)["params"].orEmpty())
        target == "api.amll.dev/v1/lyrics/get" -> json(JSONObject().put("data", amllEntry(query) ?: JSONObject.NULL))
        target == "api.amll.dev/v1/lyrics/search" -> json(amllSearch(query["musicName"].orEmpty(), query["pageSize"]?.toInt() ?: 30))
        target == "itunes.apple.com/lookup" -> json(itunesLookup(query["id"].orEmpty(), query["country"].orEmpty()))
        else -> covers[target]?.let { Reply(200, "image/png", it) } ?: Reply(404, "text/plain", "not found".toByteArray())
    }

    // A song is found when any word of the text occurs in its title, artist or album, best first.
    private fun search(text: String, names: (Song) -> List<String>?): List<Song> {
        val words = text.lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotBlank() }
        return catalog.songs.mapNotNull { song ->
            val hay = names(song)?.joinToString(" ")?.lowercase(Locale.ROOT) ?: return@mapNotNull null
            words.count { it in hay }.takeIf { it > 0 }?.let { song to it }
        }.sortedByDescending { it.second }.map { it.first }
    }

    private fun Names.all() = listOf(title, artist, album)

    private fun qqSearch(request: JSONObject): JSONObject {
        val text = request.getJSONObject("req_1").getJSONObject("param").getString("query")
        val list = search(text) { it.name.all().takeIf { _ -> it.qqId != null } }.map { song ->
            JSONObject()
                .put("id", song.qqId!!.toLong())
                .put("mid", song.qqMid)
                .put("name", song.name.title)
                .put("singer", JSONArray().put(JSONObject().put("name", song.name.artist)))
                .put("album", JSONObject().put("mid", song.qqAlbumMid).put("name", song.name.album))
                .put("interval", song.durationMs / 1000)
        }
        val data = JSONObject().put("body", JSONObject().put("song", JSONObject().put("list", JSONArray(list))))
        return JSONObject().put("code", 0).put("req_1", JSONObject().put("code", 0).put("data", data))
    }

    // The payloads are hex of zlib-deflated UTF-8, as the stand-in QrcDecrypter reads them; an
    // unknown id gets empty payloads.
    private fun qqLyric(id: String?): Reply {
        val song = catalog.songs.firstOrNull { it.qqId != null && it.qqId == id }
        val orig = song?.let { packQrc(qrc(it)) }.orEmpty()
        val ts = song?.let { packQrc(lrc(it) { line -> line.translation }) }.orEmpty()
        val xml = """<?xml version="1.0" encoding="utf-8"?><QrcInfos><orig><![CDATA[$orig]]></orig><ts><![CDATA[$ts]]></ts></QrcInfos>"""
        return Reply(200, "text/xml", xml.toByteArray())
    }

    private fun packQrc(text: String): String {
        val deflater = Deflater().apply { setInput(text.toByteArray()); finish() }
        val out = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
        deflater.end()
        return out.toByteArray().joinToString("") { "%02X".format(it) }
    }

    // eapi: params is hex AES/ECB of "PATH-SEP-BODY-SEP-MD5"; the path must be the one asked for
    // and the MD5 must sign path and body, or the request is refused.
    private fun eapi(target: String, params: String): Reply {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec("e84fkxdk3iabkkn0".toByteArray(), "AES"))
        val plain = cipher.doFinal(params.chunked(2).map { it.toInt(16).toByte() }.toByteArray()).toString(Charsets.UTF_8)
        val parts = plain.split("-36cd479b6b5-")
        val path = "/api/" + target.substringAfter("/eapi/")
        val signature = MessageDigest.getInstance("MD5")
            .digest("nobody${path}use${parts.getOrNull(1)}md5forencrypt".toByteArray())
            .joinToString("") { "%02x".format(it) }
        if (parts.size != 3 || parts[0] != path || parts[2] != signature) {
            return Reply(400, "application/json", """{"code":400,"message":"bad signature"}""".toByteArray())
        }
        val request = JSONObject(parts[1])
        return when (path) {
            "/api/cloudsearch/pc" -> json(neteaseSearch(request.optString("s")))
            "/api/song/lyric/v1" -> json(neteaseLyric(request.optString("id")))
            else -> Reply(404, "application/json", """{"code":404}""".toByteArray())
        }
    }

    /**
     * The search request's type, limit and offset are never read, so every matching song comes
     * back in one page. The NetEase cloudsearch endpoint honours those fields.
     */
    private fun neteaseSearch(text: String): JSONObject {
        val songs = search(text) { it.name.all().takeIf { _ -> it.neteaseId != null } }.map { song ->
            JSONObject()
                .put("id", song.neteaseId!!.toLong())
                .put("name", song.name.title)
                .put("ar", JSONArray().put(JSONObject().put("name", song.name.artist)))
                .put("al", JSONObject().put("id", song.neteaseAlbumId).put("name", song.name.album)
                    .put("picUrl", "http://p1.music.126.net/standin/${song.neteaseAlbumId}.jpg"))
                .put("dt", song.durationMs)
        }
        val result = JSONObject().put("songCount", songs.size)
        if (songs.isNotEmpty()) result.put("songs", JSONArray(songs))
        return JSONObject().put("code", 200).put("result", result)
    }

    private fun neteaseLyric(id: String): JSONObject {
        val song = catalog.songs.firstOrNull { it.neteaseId != null && it.neteaseId == id }
            ?: return JSONObject().put("code", 200).put("uncollected", true)
        return JSONObject().put("code", 200)
            .put("lrc", JSONObject().put("lyric", lrc(song) { it.text }))
            .put("tlyric", JSONObject().put("lyric", lrc(song) { it.translation }))
            .put("yrc", JSONObject().put("lyric", yrc(song)))
    }

    // get?id= / qqMusicId= / ncmMusicId= / appleMusicId=; only songs with an AMLL entry are found.
    private fun amllEntry(query: Map<String, String>): JSONObject? {
        val song = catalog.songs.firstOrNull { song ->
            song.amllId != null && query.entries.any { (type, id) ->
                id == when (type) {
                    "id" -> song.amllId
                    "qqMusicId" -> song.qqId
                    "ncmMusicId" -> song.neteaseId
                    "appleMusicId" -> song.appleId
                    else -> null
                }
            }
        } ?: return null
        return amllItem(song).put("lyrics", ttml(song))
    }

    private fun amllItem(song: Song) = JSONObject()
        .put("id", song.amllId)
        .put("musicNames", JSONArray().put(song.name.title))
        .put("artistNames", JSONArray().put(song.name.artist))
        .put("albumNames", JSONArray().put(song.name.album))
        .put("qqMusicIds", JSONArray(listOfNotNull(song.qqId)))
        .put("ncmMusicIds", JSONArray(listOfNotNull(song.neteaseId)))
        .put("appleMusicIds", JSONArray(listOfNotNull(song.appleId)))

    private fun amllSearch(musicName: String, pageSize: Int): JSONObject {
        val items = search(musicName) { song -> listOf(song.name.title).takeIf { song.amllId != null } }.take(pageSize)
        return JSONObject().put("data", JSONObject().put("items", JSONArray(items.map(::amllItem))).put("total", items.size))
    }

    // A storefront lists the song only under the names it has there.
    private fun itunesLookup(id: String, country: String): JSONObject {
        // Each result carries only these track fields. The real iTunes lookup also returns artwork
        // URLs, prices, genre and other fields that a caller reading them here would not find.
        val results = catalog.songs.filter { it.appleId == id && country in it.names }.map { song ->
            val names = song.names.getValue(country)
            JSONObject().put("wrapperType", "track").put("kind", "song").put("trackId", id.toLong())
                .put("trackName", names.title).put("artistName", names.artist).put("collectionName", names.album)
                .put("trackTimeMillis", song.durationMs).put("country", country.uppercase(Locale.ROOT))
        }
        return JSONObject().put("resultCount", results.size).put("results", JSONArray(results))
    }

    private fun json(value: JSONObject) = Reply(200, "application/json; charset=utf-8", value.toString().toByteArray())

    private fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    // LRC: [mm:ss.xx]text
    private fun lrc(song: Song, text: (Line) -> String) = song.lines.joinToString("\n") {
        "[%02d:%02d.%02d]".format(it.startMs / 60_000, it.startMs / 1000 % 60, it.startMs % 1000 / 10) + text(it)
    }

    // QRC: [lineStart,lineDur]word(wordStart,wordDur)... inside the QrcInfos XML, lines escaped.
    private fun qrc(song: Song): String {
        val lines = song.lines.joinToString("\n") { line ->
            "[${line.startMs},${line.endMs - line.startMs}]" + line.words.joinToString("") { "${it.text}(${it.startMs},${it.durMs})" }
        }
        return """<?xml version="1.0" encoding="utf-8"?><QrcInfos><LyricInfo LyricCount="1">""" +
            """<Lyric_1 LyricType="1" LyricContent="${escape(lines)}"/></LyricInfo></QrcInfos>"""
    }

    // YRC: [lineStart,lineDur](wordStart,wordDur,0)word...
    private fun yrc(song: Song) = song.lines.joinToString("\n") { line ->
        "[${line.startMs},${line.endMs - line.startMs}]" + line.words.joinToString("") { "(${it.startMs},${it.durMs},0)${it.text}" }
    }

    // TTML as the AMLL TTML DB stores it: a p per line with word spans and a translation span.
    private fun ttml(song: Song): String {
        fun time(ms: Long) = "%02d:%02d.%03d".format(ms / 60_000, ms / 1000 % 60, ms % 1000)
        val body = song.lines.joinToString("") { line ->
            """<p begin="${time(line.startMs)}" end="${time(line.endMs)}" ttm:agent="v1">""" +
                line.words.joinToString("") { """<span begin="${time(it.startMs)}" end="${time(it.startMs + it.durMs)}">${escape(it.text)}</span>""" } +
                """<span ttm:role="x-translation">${escape(line.translation)}</span></p>"""
        }
        return """<tt xmlns="http://www.w3.org/ns/ttml" xmlns:ttm="http://www.w3.org/ns/ttml#metadata">""" +
            """<head><metadata><ttm:agent type="person" xml:id="v1"/></metadata></head><body dur="${time(song.durationMs)}"><div>$body</div></body></tt>"""
    }

    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        const val PROPERTY = "musicdeck.serviceBase"
    }
}
