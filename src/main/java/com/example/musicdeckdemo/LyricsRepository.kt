/*
 * Resolves timed lyrics for a playing track through an ordered cascade: the local cache, then ids
 * bound to the query, then a title-and-artist search across the QQ, NetEase and AMLL sources, then
 * the Apple catalog mapping and regional aliases, and finally cover-art verification. A fetched
 * result passes the completeness check before it is cached and returned. Search candidates seen
 * along the way collect in one map and come back as manual-fix suggestions, whether or not a match
 * was found. Step failures become labelled messages through attempt. Cover hashes, failed keys and
 * per-host cooldowns are guarded by the coverHashes lock. searchManual and previewManual form a
 * separate user-driven path that never writes the cache.
 */
package com.example.musicdeckdemo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

internal class LyricsRepository(context: Context) {
    /**
     * A null lyrics value means no match was found. detail is the status text shown with the
     * result.
     */
    data class Result(
        val lyrics: TimedLyrics?,
        val detail: String,
        // 供界面手动修正匹配的候选列表（可为空）
        val suggested: List<ManualHit> = emptyList(),
    )

    // 搜索命中的候选版本：来源 + 能直接拿歌词的 id
    data class ManualHit(
        val source: String, // "QQ 音乐" / "网易云" / "AMLL TTML"
        val id: String,
        val title: String,
        val artist: String,
        val album: String,
        val durationMs: Long,
        val score: Int, // 与当前歌曲信息的匹配度
        val artworkUrl: String? = null, // 候选封面 URL（没有时为 null）
    )

    /**
     * source holds the internal key "qq" or "netease", not a display label. When building hits,
     * any key other than "qq" is shown as the NetEase label.
     */
    private data class SourceSong(
        val source: String,
        val song: TrackIdentityResolver.Candidate,
    )

    /**
     * Sent both by the shared HTTP client and by the direct cover downloads in candidateCoverHash.
     */
    private val userAgent = "MusicDeckDemo/0.1 (Android lyrics companion)"
    private val identityResolver = TrackIdentityResolver()
    private val http = LyricsHttpClient(userAgent)
    private val cacheStore = LyricsCacheStore(context)
    private val qqSource = QqLyricsSource(http)
    private val neteaseSource = NeteaseLyricsSource(http)
    private val appleCatalog = AppleCatalogClient(http, identityResolver)
    /**
     * The AMLL source receives the same completeness check used on every other result.
     */
    private val amllSource = AmllLyricsSource(http, identityResolver, ::isClearlyIncomplete)

    // 以 artworkKey 为键的封面哈希缓存，同时作为封面相关状态的锁
    private val coverHashes = LinkedHashMap<String, Long>()

    // 下载或解码失败的候选封面只尝试一次
    private val failedCovers = mutableSetOf<String>()

    // Retry-After 时长内让域名进入冷却，击中限流后不再串行请求下一封面
    private val coverCooldowns = mutableMapOf<String, Long>()

    fun clearCache() = cacheStore.clear()
    fun cacheSizeBytes(): Long = cacheStore.sizeBytes()

    /**
     * Both fields empty means the cover could not be verified. song holds a single automatic
     * match. ambiguous lists every verified candidate when they are not all one recording.
     */
    private data class CoverMatch(
        val song: SourceSong? = null,
        val ambiguous: List<SourceSong> = emptyList(),
    )

    /**
     * Thrown past the generic catch in candidateCoverHash and caught in matchCover, where it ends
     * the whole verification rather than one group.
     */
    private class CoverRateLimited : IOException()

    // 歌词最后一行（含逐字）的结束时间
    private fun lyricEndMs(lyrics: TimedLyrics): Long = lyrics.lines.maxOfOrNull {
        // For each line, take the later of its own end and its latest word end; a line without
        // words counts 0 for the word part. Empty lyrics give 0.
        maxOf(it.endMs, it.words.maxOfOrNull { word -> word.endMs } ?: 0L)
    } ?: 0L

    // 歌曲足够长，且歌词结束明显早于歌曲结束（覆盖不足 65% 且相差 40 秒以上）时视为不完整
    internal fun isClearlyIncomplete(lyrics: TimedLyrics, durationMs: Long): Boolean {
        // Example: for a 240000 ms song whose lyrics end at 120000 ms, the ratio is 0.5 and the
        // gap is 120000 ms, so it is incomplete. An end of 200000 ms gives 0.83 and passes. Songs
        // under 90 s and lyrics with no timing (end 0) are never flagged.
        if (durationMs < 90_000L || lyrics.lines.isEmpty()) return false
        val end = lyricEndMs(lyrics)
        return end > 0L &&
            end < durationMs &&
            end.toDouble() / durationMs < 0.65 &&
            durationMs - end > 40_000L
    }

    private fun completeOrNull(
        lyrics: TimedLyrics?,
        durationMs: Long,
        errors: MutableList<String>? = null,
        label: String = lyrics?.source.orEmpty(),
    ): TimedLyrics? {
        // Null input yields null without recording an error; lyrics that are not clearly
        // incomplete pass through unchanged.
        if (lyrics == null) return null
        if (!isClearlyIncomplete(lyrics, durationMs)) return lyrics
        // Integer percentage, truncated: an end of 120000 ms over 240000 ms reports 50%.
        val coverage = if (durationMs > 0L) (lyricEndMs(lyrics) * 100 / durationMs).coerceIn(0, 100) else 0L
        errors?.add("$label: 歌词疑似不完整（仅覆盖约 $coverage%）")
        return null
    }

    // 主入口：依次尝试缓存、绑定 ID、歌名歌手、Apple 目录映射与别名、封面验证；
    // 未找到时返回已收集的候选供手动修正
    fun resolve(
        query: LyricsQuery,
        isCurrent: () -> Boolean = { true },
        currentArtwork: () -> Bitmap? = { query.artwork },
    ): Result {
        // Passed to matchCover, which waits until 800 ms after this moment before reading the
        // current artwork.
        val startedAt = System.currentTimeMillis()
        // A blank title returns at once, before the cache is read or any request is made.
        if (query.title.isBlank()) return Result(null, "缺少歌曲标题")

        // 缓存命中时附带已绑定的版本，作为就地修正的入口
        cacheStore.read(query, ::isClearlyIncomplete)?.let { cached ->
            val hint = cached.catalogId?.let {
                // Cached lyrics carry only an id, so the hint borrows the query's metadata and a
                // fixed score of 100.
                ManualHit(cached.catalogSource ?: cached.source, it, query.title, query.artist, query.album, query.durationMs, 100)
            }
            // A cache hit returns before any network work, with at most one suggestion.
            return Result(cached, "本地缓存 · ${cached.source}", listOfNotNull(hint))
        }

        // 候选版本收集：所有来源解析过程中看到的候选（按来源+id 去重），用作手动修正的建议
        val collected = LinkedHashMap<String, SourceSong>()
        // putIfAbsent keeps the first sighting of each source:id pair, and the LinkedHashMap keeps
        // discovery order.
        fun collect(source: String, candidates: List<TrackIdentityResolver.Candidate>) {
            candidates.forEach { collected.putIfAbsent("$source:${it.id}", SourceSong(source, it)) }
        }

        // Filled by every attempt and completeness rejection; shown only if the whole cascade
        // fails.
        val attemptErrors = mutableListOf<String>()

        // 1. 查询里绑定的直接 id
        query.qqId?.let { id ->
            completeOrNull(attempt(attemptErrors, "绑定 QQ ID") {
                // Only the id is known, so it fills the first two candidate fields and the rest
                // comes from the query.
                qqSource.fetch(TrackIdentityResolver.Candidate(id, id, query.title, query.artist, query.album, query.durationMs))
            }, query.durationMs, attemptErrors, "绑定 QQ ID")?.let { return savedWithSuggestions(query, collected, it) }
        }
        // Bound ids are tried in the order QQ, NetEase, AMLL, and the first complete result wins.
        // collected is still empty here, so the suggestions hold at most the selected hit.
        query.neteaseId?.let { id ->
            completeOrNull(attempt(attemptErrors, "绑定网易云 ID") {
                neteaseSource.fetch(TrackIdentityResolver.Candidate(id, id, query.title, query.artist, query.album, query.durationMs))
            }, query.durationMs, attemptErrors, "绑定网易云 ID")?.let { return savedWithSuggestions(query, collected, it) }
        }
        query.amllId?.let { id ->
            completeOrNull(attempt(attemptErrors, "绑定 AMLL ID") { amllSource.fetchById(id) }, query.durationMs, attemptErrors, "绑定 AMLL ID")?.let { return savedWithSuggestions(query, collected, it) }
        }

        // Equal names mean the search names were not corrected by hand, so the automatic steps 2
        // to 4 run; otherwise only step 5 runs.
        if (query.searchTitle == query.title && query.searchArtist == query.artist) {
            // 2. 以歌曲自身歌名+歌手搜索各来源
            attempt(attemptErrors, "歌名歌手") { resolveSources(query, null, false, false, false, attemptErrors, ::collect) }
                ?.let { return savedWithSuggestions(query, collected, it) }

            // 3. Apple 目录映射与各地区别名仅作搜索线索，仍要求歌名匹配
            val localizedQueries = attempt(attemptErrors, "iTunes Lookup") {
                // A failure or null becomes an empty list, so the alias loop simply does nothing.
                appleCatalog.lookupCatalog(query)
            }.orEmpty()
            val appleMapping = attempt(attemptErrors, "AMLL Apple ID") {
                // The mapping object is read later for artistNames, qqMusicIds, ncmMusicIds and an
                // inline lyrics field.
                appleCatalog.lookupMapping(query)
            }
            appleMapping?.let { mapping ->
                attempt(attemptErrors, "Apple ID 对照") {
                    // requireTitle is true here, so the mapping's ids and aliases only help the
                    // search and a title match is still needed.
                    resolveSources(query, mapping, true, false, false, attemptErrors, ::collect)
                }?.let { return savedWithSuggestions(query, collected, it) }
            }
            localizedQueries.forEach { catalog ->
                val sameAsQuery = identityResolver.sameName(query.title, catalog.title) &&
                    identityResolver.sameName(query.artist, catalog.artist)
                // An alias identical to the query's own names was already searched in step 2, so
                // it is skipped.
                if (sameAsQuery) return@forEach
                // The copy changes only the search names and the album, falling back to the query
                // album when blank. The original title and artist stay, so caching still keys on
                // the real track.
                attempt(attemptErrors, "iTunes 别名 ${catalog.country}") {
                    resolveSources(
                        query.copy(
                            album = catalog.album.ifBlank { query.album },
                            searchTitle = catalog.title,
                            searchArtist = catalog.artist,
                        ),
                        null,
                        true,
                        true,
                        false,
                        attemptErrors,
                        ::collect,
                    )
                }?.let { return savedWithSuggestions(query, collected, it) }
            }

            // 4. 以时长和封面感知哈希验证已收集的候选是否为同一录音
            val recovered = attempt(attemptErrors, "封面验证") {
                // Receives a snapshot of every candidate collected by steps 2 and 3.
                matchCover(query, collected.values.toList(), startedAt, isCurrent, currentArtwork)
            }
            // Several verified covers that are different recordings become a manual choice list,
            // each scored 90.
            if (recovered?.ambiguous?.isNotEmpty() == true) {
                // 多首都像同一录音：让用户在已收集的候选里手动选，比笼统报"未找到"好
                val hits = recovered.ambiguous.map { e ->
                    ManualHit(
                        if (e.source == "qq") "QQ 音乐" else "网易云",
                        e.song.id, e.song.title, e.song.artist, e.song.album, e.song.durationMs,
                        90, e.song.artworkUrl,
                    )
                }
                // Ambiguous hits come first. Deduplication joins source and id with a
                // control-character separator so the two parts cannot run together. The list is
                // capped at 25.
                return Result(
                    null,
                    "找到多个封面和时长相近的版本 · 请修正匹配",
                    (hits + suggestions(query, collected)).distinctBy { "${it.source}\u001F${it.id}" }.take(25),
                )
            }
            // matchCover may have slept and downloaded covers, so the track is checked again
            // before any lyrics are fetched.
            recovered?.song?.let { recoveredMatch ->
                if (!isCurrent()) return Result(null, "匹配已取消")
                // 只取封面验证通过的候选的歌词
                val source = when (recoveredMatch.source) {
                    "qq" -> attempt(attemptErrors, "封面候选歌词") {
                        // Fetches only the candidate whose cover and duration passed verification.
                        qqSource.fetch(recoveredMatch.song)
                    }
                    "netease" -> attempt(attemptErrors, "封面候选歌词") {
                        neteaseSource.fetch(recoveredMatch.song)
                    }
                    else -> null
                }
                    ?.let { completeOrNull(it, query.durationMs, attemptErrors, "封面候选歌词") }
                // The result is still cached and checked for completeness; the detail notes that
                // it came from cover matching.
                source?.let { completed ->
                    val saved = savedWithSuggestions(query, collected, completed)
                    return saved.copy(detail = "${saved.detail} · 封面与时长匹配")
                }
            }
        } else {
            // 5. 搜索名称被手动修正过：按修正后的名称搜索，并允许按专辑搜索
            attempt(attemptErrors, "手动名称") { resolveSources(query, null, false, false, true, attemptErrors, ::collect) }
                ?.let { return savedWithSuggestions(query, collected, it) }
        }

        // With no recorded errors the message invites a manual fix; otherwise it joins every
        // labelled failure.
        return Result(
            null,
            if (attemptErrors.isEmpty()) "未找到可靠歌词 · 可点修正匹配搜索候选"
            else "未找到歌词 · ${attemptErrors.joinToString(" / ")}",
            suggestions(query, collected),
        )
    }

    // 手动修正的候选入口：解析中已收集的候选（评分≥75 的排前，按得分降序）
    private fun suggestions(query: LyricsQuery, collected: Map<String, SourceSong>): List<ManualHit> {
        // rankManual returns candidate/score pairs; collected candidates it does not rank get no
        // score and are dropped below.
        val scores = identityResolver.rankManual(
            query.searchTitle, query.searchArtist, query.album, query.durationMs,
            collected.values.map { it.song },
        ).toMap()
        return collected.values.mapNotNull { se ->
            val c = se.song
            // Only "qq" maps to the QQ label; every other source key is labelled NetEase.
            scores[c]?.let { score -> ManualHit(if (se.source == "qq") "QQ 音乐" else "网易云", c.id, c.title, c.artist, c.album, c.durationMs, score, c.artworkUrl) }
        }.distinctBy { "${it.source}\u001F${it.id}" }
            .sortedWith(compareByDescending<ManualHit> { it.score >= 75 }.thenByDescending { it.score })
            .take(25)
    }

    // 自动匹配成功时仍附带修正入口
    private fun savedWithSuggestions(query: LyricsQuery, collected: Map<String, SourceSong>, lyrics: TimedLyrics): Result {
        // Matching needs both the id and catalogSource to equal a suggestion's id and label;
        // otherwise the winning version is prepended as its own hit.
        val suggested = suggestions(query, collected)
        // 命中的版本不在候选列表里时，把它本身也作为一个显式选项
        val catalogId = lyrics.catalogId
        val selectedInList = catalogId != null &&
            suggested.any { it.id == catalogId && it.source == lyrics.catalogSource }
        val selectedHit = if (catalogId == null || selectedInList) {
            null
        } else {
            ManualHit(
                lyrics.catalogSource ?: lyrics.source,
                catalogId, query.searchTitle, query.searchArtist,
                query.album, query.durationMs, 100,
            )
        }
        // save writes the cache first; the selected hit leads the list and the total is capped at
        // 25.
        return save(query, lyrics).copy(suggested = (listOfNotNull(selectedHit) + suggested).take(25))
    }

    /**
     * Catches Exception but not Error, records only the exception's simple class name, and returns
     * null. A block that returns null yields null without adding an error.
     */
    private inline fun <T> attempt(
        errors: MutableList<String>,
        label: String,
        block: () -> T?,
    ): T? = try {
        block()
    } catch (e: Exception) {
        errors.add("$label: ${e.javaClass.simpleName}")
        null
    }

    /**
     * Sources run in the order QQ, NetEase, AMLL, and the first word-timed result returns at once.
     * Otherwise the first non-empty line-timed result in that same order is returned. The three
     * flags pass through to identityResolver.choose.
     */
    private fun resolveSources(
        query: LyricsQuery,
        appleMapping: JSONObject?,
        requireTitle: Boolean,
        trustedTitle: Boolean,
        allowAlbumSearch: Boolean,
        errors: MutableList<String>,
        collect: (String, List<TrackIdentityResolver.Candidate>) -> Unit = { _, _ -> },
    ): TimedLyrics? {
        // Artist aliases from the mapping with blanks removed; with no mapping the set is empty.
        val aliases = appleMapping?.optJSONArray("artistNames")?.let { array ->
            (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }.toSet()
        }.orEmpty()

        // QQ：有 Apple 映射里的 id 时直接取，否则按名称搜索；
        // 绑定 id 取不到歌词或歌词不完整时再按名称搜索一次
        fun searchQq() = this.searchQq(query, aliases, requireTitle, trustedTitle, allowAlbumSearch, collect)
        // The first usable id in qqMusicIds binds the QQ lookup and skips the search at first.
        val boundQq = appleMapping?.optJSONArray("qqMusicIds")?.let { firstId(it) }?.let { id ->
            TrackIdentityResolver.Candidate(id, id, query.title, query.artist, query.album, query.durationMs)
        }
        var qqCandidate = boundQq ?: attempt(errors, "QQ 搜索") { searchQq() }
        var qqFetched = qqCandidate?.let { candidate -> attempt(errors, "QQ QRC") { qqSource.fetch(candidate) } }
        // A bound id that fetched nothing or threw falls back to one name search.
        if (qqFetched == null && boundQq != null) {
            qqCandidate = attempt(errors, "QQ 搜索") { searchQq() }
            qqFetched = qqCandidate?.let { candidate -> attempt(errors, "QQ QRC") { qqSource.fetch(candidate) } }
        }
        // 完整度按查询时长判断；查询没有时长时用候选时长
        var qq = completeOrNull(
            qqFetched,
            query.durationMs.takeIf { it > 0 } ?: qqCandidate?.durationMs ?: 0L,
            errors, "QQ QRC",
        )
        // The bound candidate produced lyrics that were rejected as incomplete, so one more name
        // search runs under the backup label.
        if (qq == null && boundQq != null && qqCandidate?.id == boundQq.id) {
            qqCandidate = attempt(errors, "QQ 搜索") { searchQq() }
            qq = completeOrNull(
                qqCandidate?.let { candidate -> attempt(errors, "QQ QRC 备用") { qqSource.fetch(candidate) } },
                query.durationMs.takeIf { it > 0 } ?: qqCandidate?.durationMs ?: 0L,
                errors, "QQ QRC 备用",
            )
        }
        // Line-timed QQ lyrics do not return here; they wait as a fallback behind any word-timed
        // NetEase or AMLL result.
        if (qq?.wordTimed == true) return qq

        // 网易云：与 QQ 相同的流程
        fun searchNetease() = this.searchNetease(query, aliases, requireTitle, trustedTitle, allowAlbumSearch, collect)
        // Same bind, search and fallback sequence as QQ, using the mapping's ncmMusicIds.
        val boundNetease = appleMapping?.optJSONArray("ncmMusicIds")?.let { firstId(it) }?.let { id ->
            TrackIdentityResolver.Candidate(id, id, query.title, query.artist, query.album, query.durationMs)
        }
        var neteaseCandidate = boundNetease ?: attempt(errors, "网易云搜索") { searchNetease() }
        var neteaseFetched = neteaseCandidate?.let { candidate -> attempt(errors, "网易云 YRC") { neteaseSource.fetch(candidate) } }
        if (neteaseFetched == null && boundNetease != null) {
            neteaseCandidate = attempt(errors, "网易云搜索") { searchNetease() }
            neteaseFetched = neteaseCandidate?.let { candidate -> attempt(errors, "网易云 YRC") { neteaseSource.fetch(candidate) } }
        }
        var netease = completeOrNull(
            neteaseFetched,
            query.durationMs.takeIf { it > 0 } ?: neteaseCandidate?.durationMs ?: 0L,
            errors, "网易云 YRC",
        )
        if (netease == null && boundNetease != null && neteaseCandidate?.id == boundNetease.id) {
            neteaseCandidate = attempt(errors, "网易云搜索") { searchNetease() }
            netease = completeOrNull(
                neteaseCandidate?.let { candidate -> attempt(errors, "网易云 YRC 备用") { neteaseSource.fetch(candidate) } },
                query.durationMs.takeIf { it > 0 } ?: neteaseCandidate?.durationMs ?: 0L,
                errors, "网易云 YRC 备用",
            )
        }
        // A word-timed NetEase result wins over a line-timed QQ one.
        if (netease?.wordTimed == true) return netease

        // AMLL：Apple 映射自带 TTML 时直接解析，否则按 QQ/网易云候选查找
        val amll = completeOrNull(
            attempt(errors, "AMLL TTML") {
                // Inline TTML from the mapping is parsed first. An empty field or an empty parse
                // falls through to the AMLL source, which is given the QQ and NetEase candidates,
                // either of which may be null. Unlike QQ and NetEase, completeness here uses only
                // the query duration.
                appleMapping?.optString("lyrics")?.takeIf { it.isNotBlank() }
                    ?.let { LyricsParsers.ttml(it) }?.takeIf { it.isNotEmpty() }
                    ?.let { TimedLyrics("AMLL TTML DB", it) }
                    ?: amllSource.fetch(query, qqCandidate, neteaseCandidate, requireTitle, trustedTitle)
            },
            query.durationMs, errors, "AMLL TTML",
        )
        // An AMLL result is returned here only if it is word-timed; otherwise it is the last
        // line-timed fallback.
        if (amll?.wordTimed == true) return amll

        // 都没有逐字歌词时，按 QQ、网易云、AMLL 的顺序取第一份非空歌词
        return listOfNotNull(qq, netease, amll).firstOrNull { it.lines.isNotEmpty() }
    }

    private fun searchQq(
        query: LyricsQuery,
        artistAliases: Set<String>,
        requireTitle: Boolean,
        trustedTitle: Boolean,
        allowAlbumSearch: Boolean,
        collect: (String, List<TrackIdentityResolver.Candidate>) -> Unit,
    ): TrackIdentityResolver.Candidate? {
        // trim removes the trailing space when the artist is blank. Every result list is reported
        // to collect before choosing.
        val byTitle = qqSource.searchCandidates("${query.searchTitle} ${query.searchArtist}".trim())
        collect("qq", byTitle)
        identityResolver.choose(query, byTitle, artistAliases, requireTitle, trustedTitle)?.let { return it }
        // Album search runs only when allowed (the manual-name path) and both artist and album are
        // present.
        if (!allowAlbumSearch || query.searchArtist.isBlank() || query.album.isBlank()) return null
        val byAlbum = qqSource.searchCandidates("${query.searchArtist} ${query.album}".trim())
        collect("qq", byAlbum)
        // The merged list keeps title results first and drops repeated ids before choosing again.
        return identityResolver.choose(
            query,
            (byTitle + byAlbum).distinctBy { it.id },
            artistAliases,
            requireTitle,
            trustedTitle,
        )
    }

    private fun searchNetease(
        query: LyricsQuery,
        artistAliases: Set<String>,
        requireTitle: Boolean,
        trustedTitle: Boolean,
        allowAlbumSearch: Boolean,
        collect: (String, List<TrackIdentityResolver.Candidate>) -> Unit,
    ): TrackIdentityResolver.Candidate? {
        // Mirrors searchQq against the NetEase source and reports under the "netease" key.
        val byTitle = neteaseSource.searchCandidates("${query.searchTitle} ${query.searchArtist}".trim())
        collect("netease", byTitle)
        identityResolver.choose(query, byTitle, artistAliases, requireTitle, trustedTitle)?.let { return it }
        if (!allowAlbumSearch || query.searchArtist.isBlank() || query.album.isBlank()) return null
        val byAlbum = neteaseSource.searchCandidates("${query.searchArtist} ${query.album}".trim())
        collect("netease", byAlbum)
        return identityResolver.choose(
            query,
            (byTitle + byAlbum).distinctBy { it.id },
            artistAliases,
            requireTitle,
            trustedTitle,
        )
    }

    // 手动搜索：按多个关键词搜索各来源，带名称+时长评分返回多个候选；
    // previewManual 取候选的歌词预览。
    fun searchManual(title: String, artist: String, album: String, durationMs: Long): List<ManualHit> {
        // compact strips whitespace, middle dots, underscores and hyphens, so "Hello - World"
        // becomes "HelloWorld".
        if (title.isBlank()) return emptyList()
        val compact = title.replace(Regex("[\\s·・_-]+"), "")
        // The ordered set drops duplicates: with a blank artist the first two keywords coincide
        // and only one is kept.
        val keywords = linkedSetOf("$title $artist".trim(), title.trim())
        if (compact.isNotBlank() && compact != title.trim()) keywords.add("$compact $artist".trim())
        if (artist.isNotBlank() && album.isNotBlank()) keywords.add("$artist $album".trim())
        val query = LyricsQuery(title, artist, album, durationMs, null, "manual")
        val hits = mutableListOf<ManualHit>()
        fun collect(label: String, search: (String) -> List<TrackIdentityResolver.Candidate>) {
            // 只用前 4 个关键词，候选池满 50 个即停止
            val all = linkedMapOf<String, TrackIdentityResolver.Candidate>()
            // The pool may exceed 50, because the check runs only after a whole batch is merged.
            for (keyword in keywords.take(4)) {
                // Throwable is caught so that one failing keyword leaves the other keywords'
                // results intact.
                val batch = try {
                    search(keyword)
                } catch (e: Throwable) {
                    emptyList() // 单个关键词查询失败不影响其它关键词
                }
                for (candidate in batch) all.putIfAbsent(candidate.id, candidate)
                if (all.size >= 50) break
            }
            // Each of the QQ and NetEase sources contributes at most its 25 best-ranked
            // candidates.
            identityResolver.rankManual(query.title, query.artist, query.album, query.durationMs, all.values.toList())
                .take(25)
                .forEach { (c, score) -> hits.add(ManualHit(label, c.id, c.title, c.artist, c.album, c.durationMs, score, c.artworkUrl)) }
        }
        collect("QQ 音乐") { qqSource.searchCandidates(it) }
        collect("网易云") { neteaseSource.searchCandidates(it) }
        // AMLL 搜索失败不影响其它来源的结果
        runCatching {
            // AMLL is searched by title alone with a limit argument of 30 and keeps its top 20;
            // its hits carry no artwork URL.
            amllSource.searchCandidates(title, 30)
                .let { identityResolver.rankManual(title, artist, album, durationMs, it).take(20) }
                .forEach { (c, score) -> hits.add(ManualHit("AMLL TTML", c.id, c.title, c.artist, c.album, c.durationMs, score)) }
        }
        // Duplicates across keywords and sources are dropped, scores of 75 and up rank first, and
        // the list is capped at 40.
        return hits.distinctBy { "${it.source}\u001F${it.id}" }
            .sortedWith(compareByDescending<ManualHit> { it.score >= 75 }.thenByDescending { it.score })
            .take(40)
    }

    // 取候选歌词做预览（不写缓存）；空歌词或明显不完整的歌词返回 null
    fun previewManual(hit: ManualHit): TimedLyrics? {
        // Rebuilds a minimal candidate from the hit, using the id for the first two fields.
        val candidate = TrackIdentityResolver.Candidate(hit.id, hit.id, hit.title, hit.artist, hit.album, hit.durationMs)
        // Dispatch is by display label; an unknown label yields null. Fetch exceptions are not
        // caught here and reach the caller.
        val lyrics = when (hit.source) {
            "QQ 音乐" -> qqSource.fetch(candidate)
            "网易云" -> neteaseSource.fetch(candidate)
            "AMLL TTML" -> amllSource.fetchById(hit.id)
            else -> null
        }?.takeIf { it.lines.isNotEmpty() }
        // With a hit duration under 90 s, including 0, the completeness check never rejects.
        return completeOrNull(lyrics, hit.durationMs)
    }

    private fun matchCover(
        query: LyricsQuery,
        found: List<SourceSong>,
        startedAt: Long,
        isCurrent: () -> Boolean,
        currentArtwork: () -> Bitmap?,
    ): CoverMatch {
        // Without a query duration nothing can be compared; a track that already changed also ends
        // here.
        if (query.durationMs <= 0L || !isCurrent()) return CoverMatch()

        // Keeps candidates within 2 s that have both cover fields, sorted by closeness and then QQ
        // first. Example: for a 200000 ms query, NetEase at 199000 precedes QQ at 201500.
        val candidates = found
            .filter { it.song.durationMs > 0L && abs(it.song.durationMs - query.durationMs) <= 2_000L }
            .filter { it.song.artworkUrl != null && it.song.artworkKey != null }
            .sortedWith(
                compareBy<SourceSong> { abs(it.song.durationMs - query.durationMs) }
                    .thenBy { it.source != "qq" }
            )
        if (candidates.isEmpty()) return CoverMatch()
        // groupBy keeps first-appearance order, so each group's first song is its closest
        // candidate and one download serves the group.
        val groups = candidates.groupBy { it.song.artworkKey!! }
        // More than three distinct covers would mean too many downloads, so verification gives up.
        if (groups.size > 3) return CoverMatch() // 封面分组过多时不逐一下载比对
        // 距开始匹配不足 800ms 时先等待，再读取当前封面
        val settleDelay = 800L - (System.currentTimeMillis() - startedAt)
        if (settleDelay > 0) Thread.sleep(settleDelay)
        val rawCurrent = currentArtwork() ?: return CoverMatch()
        val currentHash = CoverHash.of(rawCurrent) ?: return CoverMatch()
        val verified = mutableListOf<SourceSong>()
        for ((_, group) in groups) {
            if (!isCurrent()) return CoverMatch()
            val candidate = group.first().song
            // One rate-limited host aborts verification entirely; a null hash skips only that
            // group.
            val hash = try {
                candidateCoverHash(candidate)
            } catch (limited: CoverRateLimited) {
                // 封面被限流时放弃本次封面验证
                return CoverMatch()
            } ?: continue
            // Every song in a group whose cover is within distance 6 of the current artwork is
            // verified.
            if (CoverHash.distance(currentHash, hash) <= 6) {
                verified.addAll(group)
            }
        }
        if (verified.isEmpty()) return CoverMatch()
        // The first verified song is the best-ranked among all verified ones, given the ordering
        // above.
        val first = verified.first()
        // 其余候选都是同一录音时才作为单一自动匹配
        val distinct = verified.drop(1).filter { !sameRecording(first.song, it.song) }
        // ambiguous includes first itself, so the user sees every verified version.
        return if (distinct.isEmpty()) CoverMatch(song = first) else CoverMatch(ambiguous = verified)
    }

    private fun sameRecording(
        a: TrackIdentityResolver.Candidate,
        b: TrackIdentityResolver.Candidate,
    ): Boolean {
        // Example: the same title and artist with durations 2500 ms apart are treated as different
        // recordings.
        if (abs(a.durationMs - b.durationMs) > 2_000L) return false
        if (!identityResolver.sameName(a.title, b.title)) return false
        return identityResolver.sameName(a.artist, b.artist) ||
            identityResolver.sameName(a.album, b.album)
    }

    private fun candidateCoverHash(song: TrackIdentityResolver.Candidate): Long? {
        val artwork = song.artworkUrl ?: return null
        val key = song.artworkKey ?: return null
        val host = URL(artwork).host
        // Only the cache, cooldown and failure checks hold the lock; the download itself runs
        // outside it.
        synchronized(coverHashes) {
            val now = System.currentTimeMillis()
            // While the host is cooling down, the rate-limit signal is raised without any request.
            if (now < (coverCooldowns[host] ?: 0L)) throw CoverRateLimited()
            // A cached hash returns at once; a key that failed before is not downloaded again.
            coverHashes[key]?.let { return it }
            if (key in failedCovers) return null
        }
        var hash: Long? = null
        try {
            // The cooldown key is the host of the original artwork URL, not of the routed URL.
            val connection = URL(routeServiceUrl(artwork)).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 3_000
                connection.readTimeout = 3_000
                // Redirects are not followed; a 3xx reply counts as a non-2xx failure.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("User-Agent", userAgent)
                hash = readCoverHash(connection, host)
            } finally {
                connection.disconnect()
            }
        } catch (limited: CoverRateLimited) {
            throw limited
        } catch (_: Exception) {
            hash = null
        }
        synchronized(coverHashes) {
            // A null hash records the key as failed for good; a hash is kept in the cache.
            if (hash == null) failedCovers.add(key) else coverHashes[key] = hash
        }
        return hash
    }

    private fun readCoverHash(connection: HttpURLConnection, host: String): Long? {
        val code = connection.responseCode
        if (code == 429 || code == 403) {
            val retry = connection.getHeaderField("Retry-After")?.toLongOrNull()
            // Retry-After seconds are clamped: a value of 30 becomes 60 s, and 7200 becomes 3600
            // s. A missing or non-numeric header defaults to 3600 s for 403 and 900 s for 429.
            val waitSeconds = retry?.coerceIn(60L, 3_600L) ?: if (connection.responseCode == 403) 3_600L else 900L
            synchronized(coverHashes) {
                coverCooldowns[host] = System.currentTimeMillis() + waitSeconds * 1_000L
            }
            throw CoverRateLimited()
        }
        if (code !in 200..299) return null
        // 声明长度或实际读取超过 256KB 即放弃
        if (connection.contentLengthLong > 256 * 1024) return null
        val buffer = ByteArrayOutputStream()
        var over = false
        connection.inputStream.use { input ->
            val chunk = ByteArray(8_192)
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                // A body that would pass the limit stops the read, and the whole cover is
                // discarded.
                if (buffer.size() + read > 256 * 1024) { over = true; break }
                buffer.write(chunk, 0, read)
            }
        }
        if (over) return null
        val bytes = buffer.toByteArray()
        // inSampleSize 2 halves each dimension of the decoded bitmap; undecodable bytes give null.
        val decoded = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = 2 },
        )
        // The bitmap is used only for hashing and is recycled even if hashing throws.
        return try {
            decoded?.let(CoverHash::of)
        } finally {
            decoded?.recycle()
        }
    }

    // 写入缓存并生成带来源与逐字/逐行说明的结果
    private fun save(query: LyricsQuery, lyrics: TimedLyrics): Result {
        // Every automatic match passes through here, so each one is written to the cache.
        cacheStore.save(query, lyrics)
        return Result(lyrics, "${lyrics.source} · ${if (lyrics.wordTimed) "逐字" else "逐行"}")
    }

    /**
     * JSON values are read as trimmed strings; blank entries and the literal text "null" are
     * skipped.
     */
    private fun firstId(array: JSONArray): String? {
        return (0 until array.length())
            .map { array.optString(it).trim() }
            .firstOrNull { it.isNotBlank() && it != "null" }
    }
}
