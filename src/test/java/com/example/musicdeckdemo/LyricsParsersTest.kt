/*
 * Plain JUnit tests of the four parsers in LyricsParsers (LRC, YRC, QRC and TTML), compared
 * through start, end and text triples and through word lists. Each format test feeds one string
 * that mixes metadata, timing edge cases and blank lines, then checks the sorted lines that come
 * back. The last test runs every parser on every format's sample and on malformed text, and
 * expects lines only from the matching parser.
 */
package com.example.musicdeckdemo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LyricsParsersTest {
    private fun LyricLine.span() = Triple(startMs, endMs, text)

    @Test
    fun lrcStampsMetadataOffsetAndEnds() {
        // The single-digit fraction in 00:01.2 reads as 1 200 ms, a line with two stamps becomes
        // two lines, inline <mm:ss> word stamps are stripped from the text, and \r\n ends lines as
        // well.
        val lines = LyricsParsers.lrc(
            "[ti:Song]\n[ar:Someone]\n[offset:+100]\r\n" +
                "[00:05.50][01:00]Chorus\n[00:01.2]<00:01.20>Hello <00:02.00>world\n" +
                "[00:03.123]Second\n[00:04.00]\n"
        )
        // [offset:+100] moves every stamp 100 ms earlier: 1 200 becomes 1 100, 3 123 becomes 3
        // 023, 5 500 becomes 5 400 and 60 000 becomes 59 900; each line ends where the next
        // starts, and the last one ends 5 000 ms after its start at 64 900.
        assertEquals(
            listOf(
                Triple(1_100L, 3_023L, "Hello world"),
                Triple(3_023L, 3_900L, "Second"), // the blank line at 4 s ends it, then is dropped
                Triple(5_400L, 59_900L, "Chorus"),
                Triple(59_900L, 64_900L, "Chorus"),
            ),
            lines.map { it.span() }
        )
    }

    @Test
    fun yrcWordsAndJsonMetadata() {
        // The JSON metadata line yields no lyric line, and the empty [4000,500] line is dropped.
        // [1000,3000] spans 1 000 to 4 000, each (start,duration,0) word runs from its start to
        // start plus duration, and lines come back sorted by start.
        val lines = LyricsParsers.yrc(
            "{\"t\":0,\"c\":[{\"tx\":\"作词: \"}]}\n" +
                "[5000,2000](5000,500,0)Second(5500,1500,0)\n" +
                "[1000,3000](1000,400,0)Hello (1400,600,0)(world)\n[4000,500]\n"
        )
        assertEquals(listOf(Triple(1_000L, 4_000L, "Hello (world)"), Triple(5_000L, 7_000L, "Second")),
            lines.map { it.span() })
        // The word text follows its tag, and literal parentheses in the text, as in "(world)", are
        // kept.
        assertEquals(listOf(LyricWord(1_000, 1_400, "Hello "), LyricWord(1_400, 2_000, "(world)")), lines[0].words)
    }

    @Test
    fun qrcBareAndInItsXmlWrapper() {
        // In QRC a word's (start,duration) tag follows its text, so "Tom &amp; " runs from 1 000
        // to 1 500 and "Jerry" from 1 500 to 2 200, while the line spans 1 000 to 3 000; entities
        // in bare text stay as written.
        val bare = "[ti:Song]\n[1000,2000]Tom &amp; (1000,500)\"Jerry\"(1500,700)\n[0,900]Intro(0,900)"
        // The wrapper's attribute is unescaped once, so &amp;amp;, &quot; and &#34; give the same
        // text as the bare form, and both inputs sort Intro first.
        val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><QrcInfos><QrcHeadInfo SaveTime=\"1\"/>" +
            "<LyricInfo LyricCount=\"1\"><Lyric_1 LyricType=\"1\" LyricContent=\"[ti:Song]\n" +
            "[1000,2000]Tom &amp;amp; (1000,500)&quot;Jerry&#34;(1500,700)\r\n[0,900]Intro(0,900)\n\"/>" +
            "</LyricInfo></QrcInfos>"
        val expected = listOf(
            LyricLine(0, 900, "Intro", listOf(LyricWord(0, 900, "Intro"))),
            LyricLine(1_000, 3_000, "Tom &amp; \"Jerry\"",
                listOf(LyricWord(1_000, 1_500, "Tom &amp; "), LyricWord(1_500, 2_200, "\"Jerry\""))),
        )
        assertEquals(expected, LyricsParsers.qrc(bare))
        assertEquals(expected, LyricsParsers.qrc(xml))
    }

    @Test
    fun ttmlWordsRolesAgentsAndTimes() {
        // Times come as h:m:s, m:s, bare seconds, or with s or ms suffixes: 00:01:02.000 is 62
        // 000, 64.5s is 64 500 and 2500ms is 2 500.
        val ttml = """<tt xmlns="http://www.w3.org/ns/ttml" xmlns:ttm="http://www.w3.org/ns/ttml#metadata"
            xmlns:itunes="http://music.apple.com/lyric-ttml-internal"><head><metadata><iTunesMetadata>
            <translations><translation xml:lang="zh"><text for="L3">第三行</text></translation></translations>
            </iTunesMetadata></metadata></head><body><div>
            <p begin="00:01:02.000" end="64.5s" ttm:agent="v2">Plain  words</p>
            <p begin="00:01.000" end="00:04.500" ttm:agent="v1"><span begin="1" end="1.5">Hel</span><span begin="00:01.500" end="00:02.000">lo</span> <span begin="2.000s" end="2500ms">you</span><span ttm:role="x-translation">你好</span><span ttm:role="x-roman">ni hao</span><span ttm:role="x-bg"><span begin="3" end="3.5">(oh</span> <span begin="3.5" end="4">yeah)</span><span ttm:role="x-translation">（哦）</span></span></p>
            <p itunes:key="L3"><span begin="0:05" end="0:06">Last</span></p>
            <p begin="7" end="8"> </p>
            </div></body></tt>"""
        val lines = LyricsParsers.ttml(ttml)
        // The output is sorted by begin. The p with no begin takes its times from its spans, 5 000
        // to 6 000. Runs of spaces collapse to "Plain words", and the blank p at 7 s is dropped.
        assertEquals(listOf(Triple(1_000L, 4_500L, "Hello you"), Triple(5_000L, 6_000L, "Last"),
            Triple(62_000L, 64_500L, "Plain words")), lines.map { it.span() })
        val first = lines[0]
        // The space between spans joins the preceding word as "lo ", and translation, roman and
        // background spans stay out of the words and the text.
        assertEquals(listOf(LyricWord(1_000, 1_500, "Hel"), LyricWord(1_500, 2_000, "lo "), LyricWord(2_000, 2_500, "you")),
            first.words)
        // The background span's own words give "(oh yeah)" without its nested translation, and the
        // agent comes from ttm:agent.
        assertEquals(listOf("你好", "ni hao", "(oh yeah)", "v1"),
            listOf(first.translation, first.romanization, first.backgroundVocal, first.agent))
        // A translation in the head metadata reaches its line through the itunes:key that matches
        // its for attribute.
        assertEquals("第三行", lines[1].translation)
        assertTrue(lines[2].words.isEmpty())
        assertNull(lines[2].translation)
    }

    @Test
    fun eachParserRejectsOtherFormatsAndMalformedInput() {
        val lrc = "[ti:x]\n[00:01.00]Hello"
        val yrc = "[1000,500](1000,500,0)Hello"
        val qrc = "[1000,500]Hello(1000,500)"
        val ttml = "<tt><body><div><p begin=\"1\" end=\"2\">Hello</p></div></body></tt>"
        // A non-numeric stamp, a bracket header with no word tags, and a p with no end inside
        // unclosed markup.
        val garbage = listOf("", "not lyrics", "[00:xx]Hi", "[1000,500]no words", "<tt><p begin=\"1\">x</tt>")
        val parsers = mapOf<String, (String) -> List<LyricLine>>(
            "lrc" to LyricsParsers::lrc, "yrc" to LyricsParsers::yrc,
            "qrc" to LyricsParsers::qrc, "ttml" to LyricsParsers::ttml,
        )
        val inputs = mapOf("lrc" to lrc, "yrc" to yrc, "qrc" to qrc, "ttml" to ttml)
        for ((name, parse) in parsers) {
            for ((format, input) in inputs) {
                // Each sample must parse only with its own parser, so every parser is checked
                // against all four formats in both directions.
                assertEquals("$name on $format", name == format, parse(input).isNotEmpty())
            }
            garbage.forEach { assertTrue("$name on '$it'", parse(it).isEmpty()) }
        }
    }
}
