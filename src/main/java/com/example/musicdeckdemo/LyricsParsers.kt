package com.example.musicdeckdemo

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.Text
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * Parsers for the lyric formats the sources deliver. Each returns lines sorted by start time and
 * an empty list for text in another format, so the callers' `ifEmpty` fallbacks can try the next
 * format.
 */
object LyricsParsers {
    // Span given to a line with no explicit end, no words and no later line to end it.
    private const val LAST_LINE_MS = 5_000L

    private val lrcPrefix = Regex("""^(\s*\[\d+:\d+(?:[.:]\d+)?])+""")
    private val lrcStamp = Regex("""\[(\d+):(\d+)(?:[.:](\d+))?]""")
    private val lrcWordStamp = Regex("""<\d+:\d+(?:[.:]\d+)?>""")
    private val lrcOffset = Regex("""^\s*\[offset:\s*([+-]?\d+)\s*]""", RegexOption.IGNORE_CASE)
    private val timedHead = Regex("""^\[(\d+),(\d+)]""")
    private val yrcWord = Regex("""\((\d+),(\d+),-?\d+\)""")
    private val qrcWord = Regex("""\((\d+),(\d+)\)""")
    private val lyricContent = Regex("""LyricContent="([^"]*)"""")
    private val entity = Regex("""&(#x[0-9a-fA-F]+|#\d+|amp|lt|gt|quot|apos);""")
    private val spaces = Regex("""\s+""")

    /**
     * `[mm:ss.xx]text`, with `[mm:ss]`, `[mm:ss.xxx]` and several stamps on one line; tags such as
     * `[ar:..]` are skipped and `[offset:ms]` is applied. Enhanced `<mm:ss.xx>` word stamps are
     * dropped from the text. A blank stamped line is not kept but still ends the line before it.
     */
    fun lrc(text: String): List<LyricLine> {
        val lines = unwrapQrc(text).lines()
        // A positive offset makes the lyrics appear sooner.
        val offset = lines.firstNotNullOfOrNull { lrcOffset.find(it)?.groupValues?.get(1)?.toLongOrNull() } ?: 0L
        return finish(lines.flatMap { line ->
            val prefix = lrcPrefix.find(line) ?: return@flatMap emptyList()
            val body = line.substring(prefix.range.last + 1).replace(lrcWordStamp, "").trim()
            lrcStamp.findAll(prefix.value).map { m ->
                val (min, sec, frac) = m.destructured
                // ".5", ".50" and ".500" all mean 500 ms.
                val ms = min.toLong() * 60_000 + sec.toLong() * 1_000 + frac.padEnd(3, '0').take(3).toLong()
                LyricLine(maxOf(0L, ms - offset), -1L, body)
            }.toList()
        })
    }

    /** NetEase YRC: `[lineStart,lineDuration](wordStart,wordDuration,0)word…`, times in ms. */
    fun yrc(text: String): List<LyricLine> = timedLines(text, yrcWord, stampFirst = true)

    /**
     * QQ QRC: `[lineStart,lineDuration]word(wordStart,wordDuration)…`, times in ms, either bare or
     * inside the decrypted XML wrapper's `LyricContent` attribute.
     */
    fun qrc(text: String): List<LyricLine> = timedLines(unwrapQrc(text), qrcWord, stampFirst = false)

    /**
     * TTML as served by the AMLL TTML DB: one line per `<p begin end ttm:agent>`, words from timed
     * spans, and `ttm:role` spans for translation, romanization and background vocals. Apple-style
     * translations in the head (`<translation><text for="key">`) fill lines whose `itunes:key`
     * matches. Anything that is not a `<tt>` document gives an empty list.
     */
    fun ttml(text: String): List<LyricLine> {
        val root = runCatching {
            // The quiet error handler keeps input in other formats from logging parser errors.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().apply { setErrorHandler(DefaultHandler()) }
                .parse(InputSource(StringReader(text))).documentElement
        }.getOrNull()?.takeIf { local(it) == "tt" } ?: return emptyList()
        val all = root.getElementsByTagName("*").let { list -> (0 until list.length).map { list.item(it) as Element } }
        val headTranslations = all.filter { local(it) == "text" && (it.parentNode as? Element)?.let(::local) == "translation" }
            .mapNotNull { el -> attr(el, "for")?.let { key -> collapse(plainText(el))?.let { key to it } } }.toMap()
        return finish(all.filter { local(it) == "p" }.mapNotNull { ttmlLine(it, headTranslations) })
    }

    private fun ttmlLine(p: Element, headTranslations: Map<String, String>): LyricLine? {
        val words = mutableListOf<LyricWord>()
        val text = StringBuilder()
        var translation: String? = null
        var romanization: String? = null
        var background: String? = null
        for (node in children(p)) {
            val el = node as? Element
            val role = el?.let { attr(it, "role") }
            val begin = el?.let { ttmlMs(attr(it, "begin")) }
            when {
                role == "x-translation" -> translation = collapse(innerText(el))
                role == "x-roman" -> romanization = collapse(innerText(el))
                // Background words are folded into one text; its own translation spans are left out.
                role == "x-bg" -> background = collapse(innerText(el))
                role == null && begin != null -> {
                    val word = plainText(el).replace(spaces, " ")
                    words += LyricWord(begin, ttmlMs(attr(el, "end")) ?: begin, word)
                    text.append(word)
                }
                else -> {
                    // Text between spans (usually the space after a word) belongs to the word before
                    // it, so joining the words gives the line's text.
                    val loose = plainText(node).replace(spaces, " ")
                    if (words.isNotEmpty()) words[words.lastIndex] = words.last().let { it.copy(text = it.text + loose) }
                    text.append(loose)
                }
            }
        }
        val start = ttmlMs(attr(p, "begin")) ?: words.firstOrNull()?.startMs ?: return null
        return LyricLine(
            startMs = start,
            endMs = ttmlMs(attr(p, "end")) ?: -1L,
            text = collapse(text.toString()).orEmpty(),
            words = words,
            translation = translation ?: attr(p, "key")?.let { headTranslations[it] },
            romanization = romanization,
            backgroundVocal = background,
            agent = attr(p, "agent")
        )
    }

    // Accepts "1:02.345", "00:01:02.345", "62.345s", "62.345" and "62345ms".
    private fun ttmlMs(value: String?): Long? {
        val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (v.endsWith("ms")) return v.dropLast(2).toDoubleOrNull()?.toLong()
        val parts = v.removeSuffix("s").split(':')
        if (parts.size > 3) return null
        var seconds = 0.0
        for (part in parts) seconds = seconds * 60 + (part.toDoubleOrNull()?.takeIf { it >= 0 } ?: return null)
        return Math.round(seconds * 1000)
    }

    // Text of a node, leaving out nested role spans (a background part's translation, say).
    private fun plainText(node: Node): String = when (node) {
        is Text -> node.data
        is Element -> if (attr(node, "role") != null) "" else children(node).joinToString("") { plainText(it) }
        else -> ""
    }

    private fun innerText(el: Element) = children(el).joinToString("") { plainText(it) }

    private fun children(node: Node): List<Node> =
        node.childNodes.let { list -> (0 until list.length).map { list.item(it) } }

    // The parser runs without namespaces so documents missing a prefix declaration still parse;
    // names are therefore matched on their local part.
    private fun local(el: Element) = el.nodeName.substringAfter(':')

    private fun attr(el: Element, name: String): String? {
        val attributes = el.attributes
        return (0 until attributes.length).map { attributes.item(it) }
            .firstOrNull { it.nodeName.substringAfter(':') == name }?.nodeValue
    }

    private fun collapse(text: String): String? = text.replace(spaces, " ").trim().takeIf { it.isNotEmpty() }

    // YRC puts each word's stamp before the word, QRC after it; lines without any word stamp are
    // skipped, which is what keeps one format from being read as the other.
    private fun timedLines(text: String, stamp: Regex, stampFirst: Boolean): List<LyricLine> =
        finish(text.lines().mapNotNull { raw ->
            val line = raw.trim()
            val head = timedHead.find(line) ?: return@mapNotNull null
            val body = line.substring(head.range.last + 1)
            val stamps = stamp.findAll(body).toList()
            if (stamps.isEmpty()) return@mapNotNull null
            val words = stamps.mapIndexed { i, m ->
                val from = if (stampFirst) m.range.last + 1 else stamps.getOrNull(i - 1)?.range?.last?.plus(1) ?: 0
                val to = if (stampFirst) stamps.getOrNull(i + 1)?.range?.first ?: body.length else m.range.first
                val start = m.groupValues[1].toLong()
                LyricWord(start, start + m.groupValues[2].toLong(), body.substring(from, to))
            }
            val start = head.groupValues[1].toLong()
            LyricLine(start, start + head.groupValues[2].toLong(), words.joinToString("") { it.text }.trim(), words)
        })

    // The decrypted QRC comes as XML with the lyrics in one attribute. A regex is used rather than
    // an XML parser because attribute normalisation would turn the line breaks into spaces.
    private fun unwrapQrc(text: String): String =
        lyricContent.find(text)?.groupValues?.get(1)?.let { content ->
            entity.replace(content) { m ->
                when (val name = m.groupValues[1]) {
                    "amp" -> "&"
                    "lt" -> "<"
                    "gt" -> ">"
                    "quot" -> "\""
                    "apos" -> "'"
                    else -> (if (name[1] == 'x') name.drop(2).toIntOrNull(16) else name.drop(1).toIntOrNull())
                        ?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) } ?: m.value
                }
            }
        } ?: text

    // Sorts by start, gives lines with no end (endMs < 0) the end of their last word or else the
    // next later start, then drops blank lines.
    private fun finish(lines: List<LyricLine>): List<LyricLine> {
        val sorted = lines.sortedBy { it.startMs }
        return sorted.mapIndexed { i, line ->
            if (line.endMs >= 0) line else line.copy(
                endMs = line.words.maxOfOrNull { it.endMs }
                    ?: sorted.subList(i + 1, sorted.size).firstOrNull { it.startMs > line.startMs }?.startMs
                    ?: (line.startMs + LAST_LINE_MS)
            )
        }.filter { it.text.isNotBlank() }
    }
}
