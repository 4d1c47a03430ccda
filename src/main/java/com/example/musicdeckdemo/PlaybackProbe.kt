/*
 * Builds a dialog that sends one targeted playback command at a time to another app's media
 * session and watches for eight seconds whether the playing track changes. show() fills the input
 * fields from the current metadata or a chosen queue snapshot item. runCommand() records a
 * baseline fingerprint and expected ids, makes the transport call and schedules 2 s and 8 s
 * snapshots. The controller callback and those snapshots all feed observePlayerState(), which
 * keeps the strongest match signal. finish() and the dismiss listener both clear the shared
 * observing flag and pending posts, and every message lands in one size-capped, timestamped
 * report.
 */
package com.example.musicdeckdemo

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession.QueueItem
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The main-looper handler runs both the delayed snapshots and the controller callbacks, so the
 * probe's state is only touched from the main thread, like the button clicks.
 */
class PlaybackProbe(private val activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The dialog currently on screen, or null once its own dismiss listener has run.
     */
    private var dialog: AlertDialog? = null

    /**
     * Dismissing fires the listener installed in show(), which unregisters the callback and
     * cancels pending snapshots.
     */
    fun dismiss() { dialog?.dismiss() }

    /**
     * snapshotItems defaults to the controller's live queue at call time.
     */
    fun show(
        controller: MediaController,
        initialItem: QueueItem? = null,
        snapshotItems: List<QueueItem> = controller.queue.orEmpty()
    ) {
        // Releases an earlier probe's callback and delayed posts before new ones are created.
        dismiss()

        // Copied so the picker and its indices stay fixed even if the player replaces its queue
        // later.
        val snapshot = snapshotItems.toList()
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12) }
        label(root, "${controller.packageName}\n一次只测试一个命令，观察 8 秒。调用可能立即切歌或重建原队列。\n" +
                "URI 应为播放器认可的歌曲 URI，不能使用封面 URI。修改参数时请同步修改或清空预期歌名／歌手。")
        val capability = label(root, "")
        val mediaIdInput = field(root, "mediaId（不是 queueId）")
        val queueIdInput = field(root, "queueId（仅队列跳转使用）")
        val uriInput = field(root, "歌曲 URI / URL")
        val searchInput = field(root, "搜索词，例如：歌名 歌手")
        val expectedTitleInput = field(root, "预期歌名（可选，用于核对）")
        val expectedArtistInput = field(root, "预期歌手（可选，用于核对）")
        // Current metadata fills the fields first; an initialItem, when given, overwrites all of
        // them, including clearing the artist.
        fillFromCurrent(controller, mediaIdInput, queueIdInput, uriInput, expectedTitleInput, expectedArtistInput, searchInput)
        if (initialItem != null) {
            fillFromQueueItem(mediaIdInput, queueIdInput, uriInput, expectedTitleInput, expectedArtistInput, searchInput, initialItem)
        }
        button(root, "填入当前歌曲") { fillFromCurrent(controller, mediaIdInput, queueIdInput, uriInput, expectedTitleInput, expectedArtistInput, searchInput) }
        // Picking an entry indexes the same copied list that built the labels, so `which` always
        // maps to the shown item.
        button(root, "选择本地队列快照（含保留历史）（${snapshot.size} 首）") {
            AlertDialog.Builder(activity).setTitle("队列快照 · 切歌后仍保留")
                .setItems(snapshot.map { "${it.description.title} · ${it.description.subtitle}\nqueueId=${it.queueId} / mediaId=${it.description.mediaId}" }.toTypedArray()) { _, which ->
                    val item = snapshot[which]
                    fillFromQueueItem(mediaIdInput, queueIdInput, uriInput, expectedTitleInput, expectedArtistInput, searchInput, item)
                }
                .setNegativeButton("取消", null).show()
        }

        val buttons = mutableListOf<Button>()
        // Single-element arrays let finish(), which takes them as parameters, clear the flags; the
        // plain vars below are only captured by the local functions.
        val observing = booleanArrayOf(false)
        val metadataFingerprintChanged = booleanArrayOf(false)
        var startedAtMs = 0L
        var baselineFingerprint = ""
        var expectedMediaId = ""
        var expectedQueueId: Long? = null
        var expectedTitle = ""
        var expectedArtist = ""
        // Empty until a track change is seen. An id match can replace a text match, but a text
        // match never replaces anything.
        var strongestSignal = ""
        val report = StringBuilder()
        lateinit var reportView: TextView

        // Shows the declared capabilities and, while a command is observed, logs the player state and
        // records the strongest evidence that the requested track started playing.
        fun observePlayerState(source: String) {
            val state = controller.playbackState
            val capabilities = MediaSessionCapabilities.from(state?.actions)
            capability.text = "声明能力：ID=${capabilities.playFromMediaId} / 搜索=${capabilities.playFromSearch} / URI=${capabilities.playFromUri}\n" +
                    "即使未声明，也允许手动发送命令。"
            // The capability line refreshes on every call, but logging and matching only happen
            // while a command is under observation.
            if (!observing[0]) return
            val metadata = controller.metadata
            val current = controller.metadataFingerprint()
            // Sticky: once any snapshot differed from the baseline, this stays true even if the
            // player returns to the old track.
            metadataFingerprintChanged[0] = metadataFingerprintChanged[0] || current != baselineFingerprint
            val mediaIdMatches = expectedMediaId.isNotBlank() && expectedMediaId == metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)
            val queueIdMatches = expectedQueueId != null && expectedQueueId == state?.activeQueueItemId
            // Artist is compared only when one was expected; a title alone with a blank artist
            // matches any artist.
            val titleMatches = expectedTitle.isNotBlank() &&
                expectedTitle == metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) &&
                (expectedArtist.isBlank() || expectedArtist == metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST))
            // Example: baseline "a | T1 | A1", after playFromMediaId("b") the fingerprint is "b |
            // T2 | A2" and the media id matches, so the id message is stored. Requesting the
            // already playing song leaves the fingerprint equal and records nothing.
            strongestSignal = when {
                current == baselineFingerprint -> strongestSignal
                mediaIdMatches || queueIdMatches -> "观察到歌曲变化且目标 ID 匹配"
                titleMatches && strongestSignal.isBlank() -> "观察到歌曲变化且目标文字匹配（请核对版本）"
                else -> strongestSignal
            }
            // Measured from the moment runCommand started observing.
            val elapsed = SystemClock.elapsedRealtime() - startedAtMs
            activity.append(
                report,
                reportView,
                "+${elapsed}ms $source: ${current}; state=${state?.state}, position=${state?.position}, " +
                        "activeQueueId=${state?.activeQueueItemId}, liveQueue=${controller.queue?.size ?: 0}, error=${state?.errorMessage}"
            )
        }

        fun runCommand(command: String, action: Long, argument: String, call: () -> Unit) {
            // Refuses a second command while one is observed; the command buttons are disabled
            // during that time as well.
            if (observing[0]) return
            if (argument.isBlank()) {
                activity.append(report, reportView, "未发送 $command：参数不能为空。")
                return
            }
            // Only the id belonging to the sent command is expected; the other is cleared so a
            // leftover value from an earlier run can't produce a match.
            expectedMediaId = if (command == "playFromMediaId") argument else ""
            expectedQueueId = if (command == "skipToQueueItem") argument.toLongOrNull() else null
            expectedTitle = expectedTitleInput.text.toString().trim()
            expectedArtist = expectedArtistInput.text.toString().trim()
            // Captured before the call so any later difference can be attributed to this command
            // or to something else happening in the window.
            baselineFingerprint = controller.metadataFingerprint()
            metadataFingerprintChanged[0] = false
            strongestSignal = ""
            startedAtMs = SystemClock.elapsedRealtime()
            observing[0] = true
            buttons.forEach { it.isEnabled = false }
            // Only logged; the command is sent whether or not the action is declared.
            val supported = MediaSessionCapabilities.from(controller.playbackState?.actions).supports(action)
            activity.append(
                report,
                reportView,
                "${controller.packageName}: $command($argument), extras=null; declared=$supported; " +
                        "before=$baselineFingerprint; expected=$expectedTitle / $expectedArtist"
            )
            // If call() throws, no snapshot has been posted yet and the catch ends observation at
            // once. The 2 s and 8 s posts are cancelled by finish() or by dismissal.
            try {
                call()
                observePlayerState("调用已返回（不代表播放器已接受）")
                handler.postDelayed({ observePlayerState("2 秒快照") }, 2_000)
                handler.postDelayed({
                    observePlayerState("8 秒快照")
                    // Precedence: a recorded signal, then a bare fingerprint change, then no
                    // change at all.
                    val result = when {
                        strongestSignal.isNotBlank() -> strongestSignal
                        metadataFingerprintChanged[0] -> "仅观察到歌曲变化，未确认目标匹配"
                        else -> "未观察到歌曲身份变化；可能被忽略、延迟或请求同一首歌，不能判定永久不支持"
                    }
                    finish(observing, buttons, report, reportView, "结果：$result。自然切歌或外部操作也可能影响结果，请重复验证。")
                }, 8_000)
            } catch (e: Exception) {
                finish(observing, buttons, report, reportView, "调用异常：${e.javaClass.simpleName}: ${e.message}")
            }
        }

        // Only these four buttons are disabled while observing; stop and copy stay usable.
        buttons += button(root, "测试 playFromMediaId") {
            val id = mediaIdInput.text.toString().trim()
            runCommand("playFromMediaId", PlaybackState.ACTION_PLAY_FROM_MEDIA_ID, id) { controller.transportControls.playFromMediaId(id, null) }
        }
        buttons += button(root, "测试 playFromSearch") {
            val query = searchInput.text.toString().trim()
            runCommand("playFromSearch", PlaybackState.ACTION_PLAY_FROM_SEARCH, query) { controller.transportControls.playFromSearch(query, null) }
        }
        buttons += button(root, "测试 playFromUri") {
            val uri = uriInput.text.toString().trim()
            // A non-blank entry without a scheme is rejected here; a blank one is passed on so
            // runCommand reports the empty argument.
            if (uri.isNotBlank() && Uri.parse(uri).scheme.isNullOrBlank()) {
                activity.append(report, reportView, "未发送：请输入带 scheme 的 URI，例如 https://… 或播放器认可的 scheme。")
            } else runCommand("playFromUri", PlaybackState.ACTION_PLAY_FROM_URI, uri) { controller.transportControls.playFromUri(Uri.parse(uri), null) }
        }
        // The raw text is passed as the argument so runCommand parses the same value into
        // expectedQueueId.
        buttons += button(root, "对照测试 skipToQueueItem") {
            val text = queueIdInput.text.toString().trim()
            val queueId = text.toLongOrNull()
            // The platform's unknown queue item id is refused like unparsable text.
            if (queueId == null || queueId == QueueItem.UNKNOWN_ID.toLong()) {
                activity.append(report, reportView, "未发送：queueId 无效。")
            } else runCommand("skipToQueueItem", PlaybackState.ACTION_SKIP_TO_QUEUE_ITEM, text) { controller.transportControls.skipToQueueItem(queueId) }
        }
        // Does nothing when idle, so the report gets no stray stop message.
        button(root, "停止观察（不会撤回播放命令）") { if (observing[0]) finish(observing, buttons, report, reportView, "已停止观察。") }
        button(root, "复制测试日志") {
            (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Music Deck Probe", report.toString()))
        }
        // Must be assigned before the first append below and before any button can be clicked, or
        // the lateinit read would throw.
        reportView = label(root, "")
        reportView.setTextIsSelectable(true)
        reportView.textSize = 12f

        activity.append(report, reportView, "播放器=${controller.packageName}; Android=${Build.VERSION.RELEASE}; device=${Build.MODEL}; snapshot=${snapshot.size}")
        snapshot.forEach { activity.append(report, reportView, "快照: queueId=${it.queueId}; mediaId=${it.description.mediaId}; title=${it.description.title}; uri=${it.description.mediaUri}") }
        // Metadata, state and queue changes all go through observePlayerState; a destroyed session
        // ends observation and closes the dialog.
        val callback = object : MediaController.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadata?) = observePlayerState("metadata")
            override fun onPlaybackStateChanged(state: PlaybackState?) = observePlayerState("playbackState")
            override fun onQueueChanged(queue: MutableList<QueueItem>?) = observePlayerState("queue")
            override fun onSessionDestroyed() {
                if (observing[0]) finish(observing, buttons, report, reportView, "Session 已销毁，测试中止。")
                dismiss()
            }
        }
        controller.registerCallback(callback, handler)
        observePlayerState("初始状态")
        // Only the negative button is set, so closing always goes through dismissal and the
        // listener below.
        dialog = AlertDialog.Builder(activity).setTitle("定向播放探测").setView(ScrollView(activity).apply { addView(root) }).setNegativeButton("关闭", null).create()
        // Runs on every close path, after dismiss() has returned. observing is cleared so any late
        // callback returns before logging; dialog is cleared only if no newer one took its place.
        dialog!!.setOnDismissListener { dismissed ->
            handler.removeCallbacksAndMessages(null)
            controller.unregisterCallback(callback)
            observing[0] = false
            if (dialog === dismissed) dialog = null
        }
        // Shown last, after the callback is registered and the initial state is logged.
        dialog!!.show()
    }

    private fun label(layout: LinearLayout, text: String) = TextView(activity).apply { this.text = text; layout.addView(this) }
    private fun field(layout: LinearLayout, hint: String) = EditText(activity).apply { this.hint = hint; setSingleLine(true); layout.addView(this) }
    private fun button(layout: LinearLayout, text: String, action: () -> Unit) = Button(activity).apply { this.text = text; isAllCaps = false; setOnClickListener { action() }; layout.addView(this) }

    /**
     * The search query becomes "title artist" trimmed; a title "Song" with no artist gives "Song".
     */
    private fun fillFromCurrent(controller: MediaController, id: EditText, queue: EditText, uri: EditText, title: EditText, artist: EditText, query: EditText) {
        val metadata = controller.metadata
        id.setText(metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID).orEmpty())
        // UNKNOWN_ID means there is no active item, so the field is left empty instead.
        queue.setText(controller.playbackState?.activeQueueItemId?.takeIf { it != QueueItem.UNKNOWN_ID.toLong() }?.toString().orEmpty())
        uri.setText(metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_URI).orEmpty())
        title.setText(metadata?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty())
        artist.setText(metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST).orEmpty())
        query.setText((title.text.toString() + ' ' + artist.text.toString()).trim())
    }

    /**
     * Unlike fillFromCurrent, the artist is cleared, so snapshot picks check only the title; the
     * subtitle goes into the search query only.
     */
    private fun fillFromQueueItem(
        id: EditText,
        queue: EditText,
        uri: EditText,
        title: EditText,
        artist: EditText,
        query: EditText,
        item: QueueItem
    ) {
        val description = item.description
        id.setText(description.mediaId.orEmpty())
        queue.setText(item.queueId.toString())
        uri.setText(description.mediaUri?.toString().orEmpty())
        title.setText(description.title?.toString().orEmpty())
        artist.setText("")
        // Null parts are skipped, so a missing subtitle leaves just the title.
        query.setText(listOfNotNull(description.title, description.subtitle).joinToString(" "))
    }

    /**
     * Null values print as "null", so a session without metadata gives "null | null | null", which
     * still compares stably against a baseline.
     */
    private fun MediaController.metadataFingerprint(): String {
        val metadata = this.metadata
        return listOf(
            metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID),
            metadata?.getString(MediaMetadata.METADATA_KEY_TITLE),
            metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST)
        ).joinToString(" | ")
    }

    /**
     * Clears the flag and pending posts before re-enabling buttons, so a late snapshot can't log
     * after the summary or finish a second time.
     */
    private fun finish(observing: BooleanArray, buttons: List<Button>, report: StringBuilder, output: TextView, summary: String) {
        observing[0] = false
        handler.removeCallbacksAndMessages(null)
        buttons.forEach { it.isEnabled = true }
        activity.append(report, output, summary)
    }

    /**
     * A new formatter is made per call; the time is the wall clock, unlike the elapsed values.
     */
    private fun Activity.append(report: StringBuilder, output: TextView, message: String) {
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        report.appendLine("[$time] $message")
        // Keeps only the last 40,000 characters, dropping the oldest text, which may cut into the
        // first remaining line.
        if (report.length > 40_000) report.delete(0, report.length - 40_000)
        output.text = report.toString()
    }
}
