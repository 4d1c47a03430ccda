/*
 * Builds and runs a settings sheet laid over a scene: show() measures the scene to pick a one- or
 * two-column layout, builds cards for manual lyric sync, notification access, cache clearing and
 * three toggles, and hands most of them to the calibration controller. All setting values live
 * behind the getter and setter lambdas, so the controller itself keeps only the open layout and
 * the offset label. A captured backdrop is blurred and cropped on backdropExecutor, then posted
 * back through handler and added only if the same sheet is still open. close() and destroy() clear
 * both references, which ends any later backdrop or label updates.
 */
package com.example.musicdeckdemo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executor

internal class SettingsController(
    private val activity: Activity,
    private val handler: Handler,
    private val backdropExecutor: Executor,
    private val calibration: SettingsCalibrationController,
    private val getLyricOffsetMs: () -> Int,
    private val setLyricOffsetMs: (Int) -> Unit,
    private val getShowTranslation: () -> Boolean,
    private val setShowTranslation: (Boolean) -> Unit,
    private val getShowBackground: () -> Boolean,
    private val setShowBackground: (Boolean) -> Unit,
    private val getKeepAwake: () -> Boolean,
    private val setKeepAwake: (Boolean) -> Unit,
    private val cacheSizeBytes: () -> Long,
    private val clearCache: () -> Unit,
    private val showConfirmation: (String, String, String, Boolean, () -> Unit) -> Unit,
    private val isHostDestroyed: () -> Boolean,
) {
    /**
     * Non-null exactly while a sheet is open; show() also captures it as the identity that the
     * async backdrop callback compares against.
     */
    private var layout: SettingsSheetLayout? = null
    /**
     * Cleared together with layout, so updateOffsetValue() does nothing while no sheet is open.
     */
    private var syncValue: TextView? = null

    val isShowing: Boolean
        get() = layout != null

    fun show(sceneRoot: FrameLayout, controlContainer: FrameLayout, dualPane: Boolean) {
        // A second show() while open is ignored instead of stacking another sheet.
        if (layout != null) return
        // A scene not yet laid out reports height 0, so the display height stands in; this value
        // is later the denominator of the backdrop crop.
        val fullHeight = sceneRoot.height.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels
        val backdrop = BackdropUtils.capture(sceneRoot)
        val density = activity.resources.displayMetrics.density

        val sceneWidthDp = (sceneRoot.width.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels) / density
        val availableHeight = when {
            // In dual pane the measured control container bounds the sheet, falling back to the
            // scene and then the display.
            dualPane && controlContainer.height > 0 -> controlContainer.height
            sceneRoot.height > 0 -> sceneRoot.height
            else -> activity.resources.displayMetrics.heightPixels
        }
        // Wide but short scenes are the only case that does not stack the cards.
        val singleColumn = sceneWidthDp < 560f || availableHeight >= dp(484)
        // Example at density 2: width 700dp and availableHeight 900px gives singleColumn false,
        // since 900 < dp(484) = 968, so roomyPanel is false too; width 600dp with 1200px gives
        // both true, since 1200 ≥ dp(560) = 1120.
        val roomyPanel = !dualPane && sceneWidthDp >= 560f && singleColumn && availableHeight >= dp(560)
        val closeTopMarginDp = if (dualPane) 23 else 35
        val panel = SettingsSheetLayout(activity, sceneRoot, availableHeight, closeTopMarginDp, roomyPanel) {
            close(sceneRoot)
        }
        // Assigned before the backdrop work starts so the posted callback can tell whether this
        // panel is still current.
        layout = panel
        val sheet = panel.sheet

        val uiFactory = SettingsUiFactory(activity)

val syncValueText = text("", 14f, Color.WHITE).apply {
    gravity = Gravity.CENTER
}
// syncValue must be set before updateOffsetValue(), which writes through it.
syncValue = syncValueText
updateOffsetValue()
val manualSyncButton = uiFactory.cardBase().apply {
    applySystemRipple(this, 10)
    isClickable = true
    isFocusable = true
    addView(
        text("手动同步", 16f, Color.WHITE),
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )
    // Each press moves the offset by 100 ms, shown as 0.1s in the label.
    addView(offsetButton(R.drawable.sync_minus, -100), LinearLayout.LayoutParams(dp(40), dp(40)))
    addView(syncValueText, LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT))
    addView(offsetButton(R.drawable.sync_plus, 100), LinearLayout.LayoutParams(dp(40), dp(40)))
}
// Read once at open; the badge text and click action stay as they were until the sheet is opened
// again.
val notificationsGranted = NotificationAccess.isEnabled(activity)
val notificationAccessButton = uiFactory.cardBase().apply {
    applySystemRipple(this, 10)
    isClickable = true
    isFocusable = true
    addView(
        text("通知权限", 16f, Color.WHITE),
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )
    val badge = text(if (notificationsGranted) "正常" else "异常, 去授予", 14f, Color.WHITE).apply {
        gravity = Gravity.CENTER
        setPadding(dp(11), dp(4), dp(11), dp(4))
        background = roundedDrawable(Color.argb(26, 255, 255, 255), dp(55).toFloat())
    }
    addView(badge)
    // A listener is attached only when access is missing, so the granted card responds to touch
    // with a ripple but does nothing.
    if (!notificationsGranted) setOnClickListener {
        activity.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
    }
}
val clearCacheValue = text("", 14f, Color.RED).apply {
    gravity = Gravity.CENTER
    setPadding(dp(12), dp(4), dp(12), dp(4))
    background = roundedDrawable(Color.argb(77, 134, 0, 3), dp(12).toFloat())
}
refreshCacheLabel(clearCacheValue)
val clearCacheButton = uiFactory.cardBase().apply {
    background = roundedDrawable(Color.argb(38, 255, 56, 60), dp(10).toFloat())
    applySystemRipple(this, 10)
    addView(
        text("清理缓存", 16f, Color.RED),
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )
    addView(clearCacheValue)
    setOnClickListener {
        // clearCache() runs only if the user confirms; the label is then re-read so it shows the
        // new size.
        showConfirmation(
            "确认清理缓存？",
            "将删除已缓存的歌词和封面，需要时将重新下载。",
            "确认清理",
            true,
        ) {
            clearCache()
            refreshCacheLabel(clearCacheValue)
            Toast.makeText(activity, "缓存已清理", Toast.LENGTH_SHORT).show()
        }
    }
}
val translationSwitch = uiFactory.switchCard("显示翻译", "部分歌词样式不支持显示翻译", getShowTranslation()) {
    setShowTranslation(it)
}
val backgroundSwitch = uiFactory.switchCard("显示背景", "关闭背景后将显示纯黑底色", getShowBackground()) {
    setShowBackground(it)
}
val keepAwakeSwitch = uiFactory.switchCard("保持屏幕常亮", "关闭后将应用系统息屏设置", getKeepAwake()) {
    setKeepAwake(it)
}

panel.placeCards(
    singleColumn,
    translationSwitch,
    manualSyncButton,
    backgroundSwitch,
    notificationAccessButton,
    keepAwakeSwitch,
    clearCacheButton,
)
// The manual sync card is not in this list, unlike every other card.
calibration.setChromeViews(
    listOf(
        panel.panelBackground,
        panel.title,
        panel.close,
        translationSwitch,
        backgroundSwitch,
        keepAwakeSwitch,
        notificationAccessButton,
        clearCacheButton,
    ),
)

        // No backdrop work is done when capture returned null.
        backdrop?.let { bitmap ->
            backdropExecutor.execute {
                BackdropUtils.blur(bitmap)
                // Example: bitmap height 1000, availableHeight 600, fullHeight 1200 gives 500, so
                // the bottom 500 rows are kept; coerceAtLeast(1) prevents division by zero and
                // coerceIn keeps the crop within 1 and the bitmap height.
                val cropHeight = (bitmap.height.toFloat() * availableHeight / fullHeight.coerceAtLeast(1))
                    .toInt()
                    .coerceIn(1, bitmap.height)
                val displayBitmap = if (cropHeight == bitmap.height) {
                    bitmap
                } else {
                    Bitmap.createBitmap(bitmap, 0, bitmap.height - cropHeight, bitmap.width, cropHeight)
                }
                // The identity check keeps the bitmap alive whenever it is itself the one
                // displayed.
                if (displayBitmap !== bitmap) bitmap.recycle()
                handler.post {
                    // If the host died or this sheet was closed or replaced meanwhile, the bitmap
                    // is freed instead of attached.
                    if (isHostDestroyed() || layout !== panel) {
                        displayBitmap.recycle()
                    } else {
                        val backdropView = ImageView(activity).apply {
                            setImageBitmap(displayBitmap)
                            scaleType = ImageView.ScaleType.FIT_XY
                        }
                        calibration.setBackdrop(backdropView)
                        // Index 0 places the backdrop behind every view already in the sheet.
                        sheet.addView(backdropView, 0, FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        ))
                    }
                }
            }
        }
        // The sheet animates in right away; the backdrop appears whenever the executor finishes.
        panel.animateIn()
    }

    /**
     * A press applies one step at once; after 350 ms held, steps repeat every 120 ms. Holding +100
     * for one second gives steps near 0, 350, 470, 590, 710, 830 and 950 ms, so +0.7s.
     */
    private fun offsetButton(resId: Int, delta: Int): ImageView {
        val button = ImageView(activity).apply {
            setImageResource(resId)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(8), dp(8), dp(8), dp(8))
            applySystemRipple(this, borderless = true)
        }
        // Shared across touch events of this button so ACTION_UP can cancel whatever DOWN
        // scheduled.
        var hold: Runnable? = null
        var repeat: Runnable? = null
        button.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    button.isPressed = true
                    calibration.begin()
                    setLyricOffsetMs(getLyricOffsetMs() + delta)
                    updateOffsetValue()

                    val started = object : Runnable {
                        override fun run() {
                            // Stops the loop even if a run was already queued when the press
                            // ended.
                            if (!button.isPressed) return
                            setLyricOffsetMs(getLyricOffsetMs() + delta)
                            updateOffsetValue()
                            handler.postDelayed(this, 120L)
                        }
                    }
                    repeat = started
                    hold = Runnable {
                        if (button.isPressed) handler.post(started)
                    }
                    handler.postDelayed(hold!!, 350L)
                    true
                }
                // Cancel is handled like release so both callbacks are removed and calibration
                // restore is still scheduled.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    button.isPressed = false
                    hold?.let { handler.removeCallbacks(it) }
                    repeat?.let { handler.removeCallbacks(it) }
                    hold = null
                    repeat = null
                    calibration.scheduleRestore()
                    true
                }
                else -> true
            }
        }
        return button
    }

    private fun refreshCacheLabel(view: TextView) {
        view.text = DisplayFormat.bytes(cacheSizeBytes())
    }

    fun updateOffsetValue() {
        val value = getLyricOffsetMs()
        // Example: 1500 prints +1.5s, -200 prints -0.2s and 0 prints 0.0s; format uses the default
        // locale's decimal separator.
        syncValue?.text = "${if (value > 0) "+" else ""}${"%.1f".format(value / 1000f)}s"
    }

    fun close(sceneRoot: FrameLayout) {
        // Clearing layout first makes isShowing false at once and causes any pending backdrop to
        // be recycled rather than attached.
        val panel = layout ?: return
        calibration.close()
        layout = null
        syncValue = null
        panel.animateOut(sceneRoot)
    }

    /**
     * Unlike close(), nothing is animated out and no view is detached.
     */
    fun destroy() {
        calibration.destroy()
        layout = null
        syncValue = null
    }

    private fun text(value: String, size: Float, color: Int, style: Int = Typeface.NORMAL): TextView =
        TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(color)
            // The style is applied on top of the view's current typeface.
            setTypeface(typeface, style)
        }

    private fun roundedDrawable(color: Int, radius: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(color)
        }

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(11) is 16.5 + 0.5, giving 17.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()
}
