/*
 * Matches a lyrics query against catalogue track candidates by scoring title, artist, album and
 * duration, and picks either one confident match or a ranked list for manual choice. Both paths
 * compare strings through normalize, which drops accents, case, spaces and punctuation. choose
 * combines the coarse similarity tiers with durationScore, admits a candidate only through one of
 * several gates, then requires a minimum total and, in riskier cases, a lead over the runner-up.
 * rankManual uses the finer fuzzy edit-distance scores and keeps every candidate above a low
 * floor. On API levels below N the transliteration fallbacks are skipped.
 */
package com.example.musicdeckdemo

import android.icu.text.Transliterator
import android.os.Build
import androidx.annotation.RequiresApi
import java.text.Normalizer
import kotlin.math.abs

class TrackIdentityResolver {
    data class Candidate(
        val id: String,
        val platformId: String,
        val title: String,
        val artist: String,
        val album: String,
        val durationMs: Long,
        val artworkUrl: String? = null,
        val artworkKey: String? = null
    )

    /**
     * True when the normalized names are equal, one contains the other (both at least 4
     * characters), or their Latin transliterations match.
     */
    fun sameName(
        left: String,
        right: String
    ): Boolean = similarity(left, right) >= 25

    fun choose(
        query: LyricsQuery,
        candidates: List<Candidate>,
        artistAliases: Set<String> = emptySet(),
        requireTitle: Boolean = false,
        trustedTitle: Boolean = false
    ): Candidate? {
        // Each alias counts as an artist spelling; the candidate's artist score is the best over
        // all of them, and 0 when none is non-blank.
        val artistTerms = (artistAliases + query.searchArtist).filter(String::isNotBlank)
        return candidates
            .mapNotNull { candidate ->
                val title = similarity(query.searchTitle, candidate.title)
                val artist = artistTerms.maxOfOrNull { similarity(it, candidate.artist) } ?: 0
                val album = similarity(query.album, candidate.album)
                val duration = durationScore(query.durationMs, candidate.durationMs)
                // A zero title score marks a cross-title match; such candidates get no title
                // points and must clear the artist, album and duration gate below.
                val crossTitle = title == 0
                val phoneticTitle = isPhoneticMatch(query.searchTitle, candidate.title)
                // The first gate takes trusted titles or phonetic matches when the duration is
                // within 3.5 s, even when the artist is weak.
                if (requireTitle && title == 0) {
                    null
                } else if (trustedTitle && title >= 25 && duration >= 32 ||
                    phoneticTitle && duration >= 32
                ) {
                    Score(candidate, title + artist + album + duration, crossTitle, phoneticTitle)
                } else if (crossTitle) {
                    if (artist >= 25 && album >= 20 && duration >= 20) {
                        Score(candidate, artist + album + duration, crossTitle, phoneticTitle)
                    } else {
                        null
                    }
                } else if (artist >= 25 && duration >= 0 && (
                        title >= 30 ||
                            album >= 12 ||
                            duration >= 20
                        )
                ) {
                    Score(candidate, title + artist + album + duration, crossTitle, phoneticTitle)
                } else {
                    null
                }
            }
            .sortedByDescending(Score::points)
            .let { scores ->
                val best = scores.firstOrNull() ?: return@let null
                // Worked example: an exact title 30 + artist 30 + duration within 1.5 s 40 = 100
                // clears 60; a cross-title 25 + 20 + 32 = 77 clears 70.
                val minimumScore = when {
                    best.crossTitle -> 70
                    best.phoneticTitle -> 55
                    else -> 60
                }
                if (best.points < minimumScore) {
                    return@let null
                }
                val minimumLead = when {
                    best.phoneticTitle -> 10
                    else -> 16
                }
                // With a single candidate getOrNull(1) is null, the comparison is not false, and
                // the best one is accepted without a lead check.
                if ((
                        best.crossTitle ||
                            trustedTitle ||
                            best.phoneticTitle
                        ) &&
                    scores.getOrNull(1)?.let { best.points - it.points >= minimumLead } == false
                ) {
                    return@let null
                }

                best.candidate
            }
    }

    /**
     * Title counts fully, artist a third, album a quarter, plus a duration bonus. Example: exact
     * title 70 + exact artist 70/3 = 23 + blank album 0 + within 3 s 20 = 113.
     */
    fun rankManual(
        title: String,
        artist: String,
        album: String,
        durationMs: Long,
        candidates: List<Candidate>
    ): List<Pair<Candidate, Int>> = candidates
        .map { candidate ->
            val titleScore = fuzzy(title, candidate.title)
            val artistScore = fuzzy(artist, candidate.artist)
            val albumScore = if (album.isBlank()) 0 else fuzzy(album, candidate.album) / 4
            val durationScore = when {
                durationMs <= 0 || candidate.durationMs <= 0 -> 0
                abs(durationMs - candidate.durationMs) <= 3000 -> 20
                abs(durationMs - candidate.durationMs) <= 8000 -> 10
                else -> 0
            }
            candidate to titleScore + artistScore / 3 + albumScore + durationScore
        }
        .filter { (_, score) -> score >= 15 }
        .sortedByDescending { (_, score) -> score }

    // 模糊匹配：容忍少量拼写差异，按编辑距离递减给分。
    private fun fuzzy(
        left: String,
        right: String
    ): Int {
        val a = normalize(left)
        val b = normalize(right)
        if (a.isBlank() || b.isBlank()) {
            return 0
        }
        if (a == b) {
            return 70
        }
        if (a.length >= 3 && b.length >= 3 && (a.contains(b) || b.contains(a))) {
            return 50
        }
        // editDistance returns 4 once the lengths differ by more than 3, which always falls
        // through to 0 here.
        val distance = editDistance(a, b)
        return when {
            distance <= 1 -> 55
            distance <= 2 && maxOf(a.length, b.length) >= 5 -> 40
            distance <= 3 && maxOf(a.length, b.length) >= 9 -> 25
            else -> 0
        }
    }

    // 规范化后不同，但转写为拉丁字母后相同且含非 ASCII 字符时，视为读音一致。
    private fun isPhoneticMatch(
        left: String,
        right: String
    ): Boolean {
        // Transliterator is only available from API N, so older devices never report a phonetic
        // match.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false
        }
        val normalLeft = normalize(left)
        val normalRight = normalize(right)
        if (normalLeft == normalRight) {
            return false
        }
        val phoneticLeft = latin(left)
        val phoneticRight = latin(right)
        // Short transliterations are too ambiguous; fewer than 5 Latin characters never count as a
        // phonetic match.
        if (phoneticLeft.length < 5 || phoneticLeft != phoneticRight) {
            return false
        }
        return left.any { character -> character.code > 127 } ||
            right.any { character -> character.code > 127 }
    }

    // 长度差超过 3 时直接返回 4，不再计算完整的编辑距离。
    private fun editDistance(
        a: String,
        b: String
    ): Int {
        if (abs(a.length - b.length) > 3) {
            return 4
        }
        // Two-row Levenshtein: previous holds the distances for the prefix of a processed so far,
        // and its last cell is the final distance.
        var previous = IntArray(b.length + 1) { index -> index }
        for (i in a.indices) {
            val current = IntArray(b.length + 1)
            current[0] = i + 1
            for (j in b.indices) {
                current[j + 1] = minOf(
                    previous[j + 1] + 1,
                    current[j] + 1,
                    previous[j] + if (a[i] == b[j]) 0 else 1
                )
            }
            previous = current
        }
        return previous[b.length]
    }

    // 完全相同得 30 分；互相包含或转写后相同得 25 分。
    private fun similarity(
        left: String,
        right: String
    ): Int {
        val a = normalize(left)
        val b = normalize(right)
        if (a.isBlank() || b.isBlank()) {
            return 0
        }
        if (a == b) {
            return 30
        }
        if (a.length >= 4 && b.length >= 4 && (a.contains(b) || b.contains(a))) {
            return 25
        }
        // A transliterated comparison lets scripts such as kana or Cyrillic match their Latin
        // spelling for the same 25 points.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val latinLeft = latin(left)
            val latinRight = latin(right)
            if (latinLeft.isNotBlank() && latinLeft == latinRight) {
                return 25
            }
        }
        return 0
    }

    private fun durationScore(
        expected: Long,
        actual: Long
    ): Int {
        // Unknown durations (0 or negative) are neutral, never a penalty.
        if (expected <= 0 || actual <= 0) {
            return 0
        }
        val difference = abs(expected - actual)
        return when {
            // Beyond 5.5 s the difference counts against the candidate, which also fails every
            // gate in choose.
            difference <= 1_500 -> 40
            difference <= 3_500 -> 32
            difference <= 5_500 -> 20
            else -> -40
        }
    }

    /**
     * NFKD splits accented letters so \p{M} removes the marks; for example "Café-Del Mar" becomes
     * "cafedelmar".
     */
    private fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase()
        .replace("[\\s\\p{Punct}·・_]+".toRegex(), "")

    @RequiresApi(Build.VERSION_CODES.N)
    private fun latin(value: String): String = try {
        normalize(
            Transliterator.getInstance("Any-Latin; Latin-ASCII").transliterate(value)
        )
    } catch (_: Throwable) {
        ""
    }

    /**
     * crossTitle and phoneticTitle travel with the points so the acceptance rules in choose can
     * pick the matching thresholds.
     */
    private data class Score(
        val candidate: Candidate,
        val points: Int,
        val crossTitle: Boolean,
        val phoneticTitle: Boolean
    )
}
