/*
 * Turns a horizontal scroller, whose only child is a LinearLayout row of cover cards, into a
 * cover-flow shelf. Every scroll change restyles each card by its distance from the viewport
 * centre and reports the nearest index. After a release, a fling or a pause in scrolling, the row
 * snaps to the nearest card through centerItem. Counters for touch, settle and transition
 * generations let posted callbacks detect that they are stale and drop out. Reorder transitions
 * need captureShelfLayout to run before the row's children change and playShelfReorder after;
 * retired covers fade out as ghosts in reorderGhostLayer.
 */
package com.example.musicdeckdemo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.provider.Settings
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

class CoverFlowScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs) {

    /**
     * Called from updateTransforms only when the nearest card index differs from the last one
     * reported, so it fires once per change rather than on every scroll pixel.
     */
    var onCenteredIndexChanged: ((Int) -> Unit)? = null
    /**
     * Fired once per gesture from beginTouch, as soon as a drag is recognised as horizontal.
     */
    var onTouchStarted: (() -> Unit)? = null
    /**
     * Fired right after UP or CANCEL ends a gesture that beginTouch started.
     */
    var onTouchReleased: (() -> Unit)? = null
    /**
     * Fired 300ms after release, and only if no new gesture began in that window.
     */
    var onTouchEnded: (() -> Unit)? = null
    /** 重排时用于绘制已被移除封面残影的视觉层。 */
    var reorderGhostLayer: FrameLayout? = null

    /**
     * True only inside scrollToInternal, so onScrollChanged can tell programmatic scrolls apart
     * and not schedule an idle snap for them.
     */
    private var internalScroll = false
    private var touchActive = false
    /**
     * Bumped by each beginTouch; idle-snap and touch-ended callbacks capture it and do nothing if
     * it has moved on.
     */
    private var touchSequence = 0
    /**
     * Each centerItem call takes a fresh value, and its posted work and animator end check that it
     * is still current; beginTouch and cancelScrollMotion bump it to void pending requests.
     */
    private var settleRequestGeneration = 0
    /**
     * Bumped by cancelShelfEntrance and at the start of each entrance or reorder; their posted
     * frames and completion callbacks compare against it.
     */
    private var shelfEntranceGeneration = 0
    /**
     * True from the first animated frame of an entrance or reorder until its completion callback;
     * while true, idle snapping is suppressed.
     */
    private var shelfEntranceActive = false
    /**
     * Together with the timestamp below, lets playShelfEntrance ignore a repeat call for the same
     * anchor inside the cooldown.
     */
    private var lastShelfEntranceAnchor = -1
    private var lastShelfEntranceAt = 0L
    /**
     * Recorded on ACTION_DOWN in both the intercept and touch paths so the slop test measures
     * movement from the press point.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Starts at -1 so the first updateTransforms always reports an index.
     */
    private var lastCenteredIndex = -1
    /**
     * Non-null while a smooth centering animation runs; a finished animator clears it only if it
     * is still the current one.
     */
    private var settleAnimator: ValueAnimator? = null
    /**
     * Pending idle snap; at most one is posted, because scheduling first cancels the previous one.
     */
    private var idleSnap: Runnable? = null

    /** 重排前在屏幕坐标里记录的封面快照，只用作转场素材。 */
    private data class ShelfSnapshot(
        val centerX: Float,
        val top: Int,
        val width: Int,
        val height: Int,
        val alpha: Float,
        val scaleX: Float,
        val scaleY: Float,
        val rotationY: Float,
        val drawable: Drawable?
    )

    /**
     * Keyed by each card's track-key tag in row order; set by captureShelfLayout, consumed by
     * playShelfReorder, and dropped by beginTouch and restoreAfterLayout.
     */
    private var pendingShelfSnapshot: LinkedHashMap<String, ShelfSnapshot>? = null

    init {
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        // Side padding from fitSidePaddingToCards lets end cards reach the centre; without
        // clipToPadding off, cards scrolled into that padding would be clipped.
        clipToPadding = false
    }

    /**
     * Runs for user, fling and programmatic scrolls alike, so the card styling always follows
     * scrollX.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        updateTransforms()
        // 手势、过渡动画或结算动画进行期间都不要把列表抢回吸附位置。
        if (!internalScroll && !touchActive && !shelfEntranceActive && settleAnimator == null) scheduleSnapAfterIdle()
    }

    private fun cancelIdleSnap() {
        idleSnap?.let(::removeCallbacks)
        idleSnap = null
    }

    /**
     * Debounces snapping: every scroll change reposts it, so during a fling it keeps moving back
     * and fires only once scrolling has been quiet for 170ms. The state is checked again when it
     * runs, because a touch or animation may have started meanwhile.
     */
    private fun scheduleSnapAfterIdle() {
        cancelIdleSnap()
        val sequence = touchSequence
        idleSnap = Runnable {
            idleSnap = null
            if (sequence == touchSequence &&
                !touchActive &&
                !shelfEntranceActive &&
                settleAnimator == null
            ) snapToNearest()
        }.also { postDelayed(it, IDLE_SNAP_DELAY_MS) }
    }

    /**
     * The superclass decides whether to steal the gesture from a child; once it does on a MOVE,
     * the gesture is treated as a user drag.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            touchDownX = ev.x
            touchDownY = ev.y
        }
        val intercepted = super.onInterceptTouchEvent(ev)
        if (intercepted && ev.actionMasked == MotionEvent.ACTION_MOVE) {
            beginTouch()
        }
        return intercepted
    }

    /**
     * Idempotent while a gesture is active. It stops every competing motion (idle snap, settle
     * animation, entrance with views reset) and drops the pending snapshot, so a later
     * playShelfReorder returns without animating.
     */
    private fun beginTouch() {
        if (touchActive) return
        touchActive = true
        touchSequence++
        settleRequestGeneration++
        cancelIdleSnap()
        // The generation bump above stops the cancelled animator's end listener from landing on
        // its old target.
        settleAnimator?.cancel()
        cancelShelfEntrance(resetViews = true)
        pendingShelfSnapshot = null
        onTouchStarted?.invoke()
    }

    /**
     * 用户轻扫会触发 fling 而不是连续 MOVE；这里在惯性滚动停下后继续吸附到最近的封面。
     */
    override fun fling(velocityX: Int) {
        // The superclass fling runs inside onTouchEvent on ACTION_UP, while touchActive is still
        // true, so this schedule is refreshed by the release path and then by every scroll change
        // until the fling stops.
        super.fling(velocityX)
        scheduleSnapAfterIdle()
    }

    /**
     * A MOVE starts a gesture only past the touch slop and with horizontal travel greater than
     * vertical; for example dx 20 and dy 30 starts nothing.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            touchDownX = ev.x
            touchDownY = ev.y
        } else if (ev.actionMasked == MotionEvent.ACTION_MOVE &&
            abs(ev.x - touchDownX) > touchSlop &&
            abs(ev.x - touchDownX) > abs(ev.y - touchDownY)
        ) {
            beginTouch()
        }
        val handled = super.onTouchEvent(ev)
        // The superclass runs first so its fling starts before the gesture is marked ended and a
        // snap is scheduled.
        if (touchActive &&
            (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL)
        ) {
            touchActive = false
            val sequence = touchSequence
            onTouchReleased?.invoke()
            scheduleSnapAfterIdle()
            // 松手 300ms 后才通知触摸结束；窗口内的新触摸会推进 touchSequence，过期回调随之失效。
            postDelayed({
                if (sequence == touchSequence) onTouchEnded?.invoke()
            }, 300L)
        }
        return handled
    }

    /**
     * The finally block resets the flag even if scrollTo throws, so later scrolls are not mistaken
     * for internal ones.
     */
    private fun scrollToInternal(x: Int) {
        internalScroll = true
        try {
            scrollTo(x, 0)
        } finally {
            internalScroll = false
        }
    }

    /**
     * Reports entrance and reorder transitions only, not the settle animation from centerItem.
     */
    fun isShelfAnimationActive(): Boolean = shelfEntranceActive

    /** 立即把 index 对应项居中，不等下一帧；尺寸尚未就绪时返回 false。 */
    private fun centerItemNow(index: Int): Boolean {
        val row = getChildAt(0) as? LinearLayout ?: return false
        if (index !in 0 until row.childCount || width == 0) return false
        val child = row.getChildAt(index)
        if (child.width == 0) return false
        val target = row.left + child.left + child.width / 2 - width / 2
        val max = (row.width + paddingLeft + paddingRight - width).coerceAtLeast(0)
        scrollToInternal(target.coerceIn(0, max))
        updateTransforms()
        return true
    }

    /** 按当前卡片宽度设置左右 padding，使首尾卡片也能滚到中心。 */
    fun fitSidePaddingToCards() {
        val row = getChildAt(0) as? LinearLayout ?: return
        val firstCard = row.getChildAt(0) ?: return
        if (width == 0 || firstCard.width == 0) return
        val side = ((width - firstCard.width) / 2).coerceAtLeast(0)
        if (paddingLeft != side || paddingRight != side) {
            setPadding(side, paddingTop, side, paddingBottom)
        }
    }

    /**
     * Styles each card from its offset to the viewport centre in slot units. At 0.5 slot: scale
     * 0.86, rotationY -20, alpha 1, translationZ 5. At 1.5 slots: scale 0.72, rotationY -40, fade
     * 0.5 eases to 0.5, so alpha 0.7. From 2 slots on, alpha stays at 0.4.
     */
    fun updateTransforms() {
        val row = getChildAt(0) as? LinearLayout ?: return
        if (row.childCount == 0 || width == 0) return
        // Both this centre and row.left plus child.left are in the scroller's content coordinates,
        // so their difference is the card's offset from the visible centre.
        val centerX = scrollX + width / 2f
        // 相邻两张卡片的间距作为一个槽宽；只有一张卡片时取卡宽的 2/3。
        val slotWidth = if (row.childCount > 1) {
            (row.getChildAt(1).left - row.getChildAt(0).left).coerceAtLeast(1)
        } else {
            (row.getChildAt(0).width * 2 / 3).coerceAtLeast(1)
        }
        // Strict less-than means a tie goes to the lower index.
        var nearestIndex = 0
        var nearestDistance = Float.MAX_VALUE
        for (index in 0 until row.childCount) {
            val child = row.getChildAt(index)

            val offset = row.left + child.left + child.width / 2f - centerX
            val distance = abs(offset)
            if (distance < nearestDistance) {
                nearestDistance = distance
                nearestIndex = index
            }

            // 一个槽宽以内缩放和翻转线性变化；超出一个槽宽后再用 smoothstep 淡出。
            val slot = offset / slotWidth
            // Scale, rotation and depth saturate at one slot; only alpha keeps changing beyond it.
            val factor = abs(slot).coerceAtMost(1f)

            val scale = 1f - 0.28f * factor
            child.scaleX = scale
            child.scaleY = scale

            val fade = (abs(slot) - 1f).coerceIn(0f, 1f)
            child.alpha = 1f - fade * fade * (3f - 2f * fade) * 0.6f
            // Cards right of centre get negative rotationY and cards left of it positive, so both
            // sides turn toward the middle.
            child.rotationY = slot.coerceIn(-1f, 1f) * -MAX_SIDE_ROTATION_DEGREES
            // Scaled by density so the perspective looks the same across screens.
            child.cameraDistance = 1200f * resources.displayMetrics.density
            // 越靠近中心的封面位于越上层。
            child.translationZ = 10f * (1f - factor)
        }
        if (nearestIndex != lastCenteredIndex) {
            lastCenteredIndex = nearestIndex
            onCenteredIndexChanged?.invoke(nearestIndex)
        }
    }

    /**
     * Unlike beginTouch, it nulls settleAnimator at once, so onScrollChanged and idle snaps no
     * longer see a running settle.
     */
    private fun cancelScrollMotion() {
        cancelIdleSnap()
        settleRequestGeneration++
        settleAnimator?.cancel()
        settleAnimator = null
    }

    /**
     * The generation bump makes every pending frame and completion callback from earlier
     * transitions bail out. Ghosts are removed before the row check, so they go even when there is
     * no row.
     */
    private fun cancelShelfEntrance(resetViews: Boolean) {
        shelfEntranceGeneration++
        shelfEntranceActive = false
        reorderGhostLayer?.removeAllViews()
        val row = getChildAt(0) as? LinearLayout ?: return
        for (index in 0 until row.childCount) {
            val holder = row.getChildAt(index)
            holder.animate().cancel()
            val content = (holder as? ViewGroup)?.getChildAt(0)
            content?.animate()?.cancel()
            // Only these properties are reset because transitions animate just the holder's
            // translationX and the first child's alpha and scale; holder scale, alpha and rotation
            // belong to updateTransforms.
            if (resetViews) {
                // 过渡动画只修改 translation/alpha/scale，取消后在这里直接复位。
                holder.translationX = 0f
                content?.alpha = 1f
                content?.scaleX = 1f
                content?.scaleY = 1f
            }
        }
    }

    /**
     * 复制当前封面的 drawable，并记录它们在屏幕上的位置与变换，供下一次 playShelfReorder 使用。
     */
    fun captureShelfLayout() {
        // Positions are stored in viewport coordinates (scrollX subtracted, translationX added),
        // so they stay valid after playShelfReorder scrolls and include cards caught
        // mid-animation. Cards without a String key tag are skipped.
        val row = getChildAt(0) as? LinearLayout ?: run {
            pendingShelfSnapshot = null
            return
        }
        if (row.childCount == 0 || width == 0) {
            pendingShelfSnapshot = null
            return
        }
        val snapshots = LinkedHashMap<String, ShelfSnapshot>()
        for (index in 0 until row.childCount) {
            val holder = row.getChildAt(index)
            val key = holder.getTag(R.id.queue_card_track_key) as? String ?: continue
            val content = (holder as? ViewGroup)?.getChildAt(0) as? ImageView
            val left = row.left + holder.left - scrollX + holder.translationX
            val top = row.top + holder.top - scrollY
            // A mutated copy keeps alpha or other state changes on the ghost from being shared
            // with the card's own drawable; without a constant state the card's drawable itself is
            // used.
            val copiedDrawable = content?.drawable?.constantState
                ?.newDrawable(resources)
                ?.mutate()
                ?: content?.drawable
            snapshots[key] = ShelfSnapshot(
                centerX = left + holder.width / 2f,
                top = top,
                width = holder.width.coerceAtLeast(1),
                height = holder.height.coerceAtLeast(1),
                alpha = holder.alpha,
                scaleX = holder.scaleX,
                scaleY = holder.scaleY,
                rotationY = holder.rotationY,
                drawable = copiedDrawable
            )
        }
        // An empty capture counts as none, so playShelfReorder returns early.
        pendingShelfSnapshot = snapshots.takeIf { it.isNotEmpty() }
    }

    /**
     * 布局变化后把 anchorIndex 对应项居中：保留下来的封面从快照中的旧位置滑回新位置，
     * 新出现的封面从中心方向淡入，已被移除的封面在 reorderGhostLayer 中以残影淡出。
     */
    fun playShelfReorder(anchorIndex: Int) {
        val previous = pendingShelfSnapshot ?: return
        pendingShelfSnapshot = null
        val row = getChildAt(0) as? LinearLayout ?: return
        if (anchorIndex !in 0 until row.childCount || row.childCount == 0) return

        cancelScrollMotion()
        cancelShelfEntrance(resetViews = true)
        val generation = ++shelfEntranceGeneration
        val squareInterpolator = PathInterpolator(0.18f, 0.78f, 0.22f, 1f)
        val fadeInterpolator = PathInterpolator(0.22f, 0.8f, 0.22f, 1f)

        // A one-shot listener; it returns true so the frame is drawn even when it bails out.
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (viewTreeObserver.isAlive) viewTreeObserver.removeOnPreDrawListener(this)
                // A newer transition, a cancel or a user drag since the call makes this pass
                // stale.
                if (generation != shelfEntranceGeneration || touchActive) return true
                val newRow = getChildAt(0) as? LinearLayout ?: return true
                if (anchorIndex !in 0 until newRow.childCount || width == 0) return true

                // Padding and scroll are set with fresh sizes before any centre is measured, and
                // scrollToInternal keeps this jump from scheduling an idle snap.
                fitSidePaddingToCards()
                val target = newRow.getChildAt(anchorIndex)
                val scrollTarget = newRow.left + target.left + target.width / 2 - width / 2
                val scrollMax = (newRow.width + paddingLeft + paddingRight - width).coerceAtLeast(0)
                scrollToInternal(scrollTarget.coerceIn(0, scrollMax))
                updateTransforms()

                // Viewport coordinates like the snapshot's centres, so snapshot.centerX -
                // holderCenterX puts a card back where it was. Example: a card seen at 540 that
                // now lies at 940 starts at -400 and slides to 0.
                val targetCenterX = newRow.left + target.left - scrollX + target.width / 2f
                val adoptedKeys = HashSet<String>()
                for (index in 0 until newRow.childCount) {
                    val holder = newRow.getChildAt(index)
                    val key = holder.getTag(R.id.queue_card_track_key) as? String ?: continue
                    adoptedKeys.add(key)
                    val content = (holder as? ViewGroup)?.getChildAt(0)
                    val holderCenterX = newRow.left + holder.left - scrollX + holder.width / 2f

                    holder.animate().cancel()
                    content?.animate()?.cancel()
                    val snapshot = previous[key]
                    when {
                        index == anchorIndex -> {
                            holder.translationX = 0f
                            content?.alpha = 1f
                            content?.scaleX = 1f
                            content?.scaleY = 1f
                        }
                        snapshot != null -> {
                            // 先放回快照中的旧位置，随后再滑回新位置。
                            holder.translationX = snapshot.centerX - holderCenterX
                            content?.alpha = 1f
                        }
                        else -> {
                            // 新出现的封面从靠近中心处隐藏起步。
                            holder.translationX = (targetCenterX - holderCenterX) * 0.72f
                            content?.alpha = 0f
                            content?.scaleX = 0.97f
                            content?.scaleY = 0.97f
                        }
                    }
                }

                // Only keys that left the row and have a drawable become ghosts, each placed and
                // transformed as the card looked when captured.
                reorderGhostLayer?.removeAllViews()
                reorderGhostLayer?.let { ghostLayer ->
                    previous.forEach { (key, snapshot) ->
                        if (key in adoptedKeys) return@forEach
                        val drawable = snapshot.drawable ?: return@forEach
                        ImageView(context).apply {
                            setImageDrawable(drawable)
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            alpha = snapshot.alpha
                            scaleX = snapshot.scaleX
                            scaleY = snapshot.scaleY
                            rotationY = snapshot.rotationY
                            cameraDistance = 1200f * resources.displayMetrics.density
                            clipToOutline = true
                        }.also { ghost ->
                            ghostLayer.addView(
                                ghost,
                                FrameLayout.LayoutParams(snapshot.width, snapshot.height).apply {
                                    leftMargin = (snapshot.centerX - snapshot.width / 2f).toInt()
                                    topMargin = snapshot.top
                                }
                            )
                        }
                    }
                }

                // Set before the first animated frame so scroll changes in between do not trigger
                // an idle snap.
                shelfEntranceActive = true
                // Starting a frame later lets the start offsets set above be drawn first.
                postOnAnimation {
                    if (generation != shelfEntranceGeneration || touchActive) return@postOnAnimation
                    for (index in 0 until newRow.childCount) {
                        val holder = newRow.getChildAt(index)
                        val key = holder.getTag(R.id.queue_card_track_key) as? String ?: continue
                        val content = (holder as? ViewGroup)?.getChildAt(0)
                        val distance = abs(index - anchorIndex)
                        if (index == anchorIndex) continue
                        // Retained cards start 20ms later per index step away from the anchor,
                        // capped at 100ms from distance 5.
                        if (previous[key] != null) {
                            // 保留下来的封面按与中心的距离依次滑回原位。
                            holder.animate()
                                .translationX(0f)
                                .setStartDelay((distance * 20L).coerceAtMost(100L))
                                .setDuration(520L)
                                .setInterpolator(squareInterpolator)
                                .start()
                        } else {
                            // Example at distance 3: delay 114, so the slide runs from 184ms to
                            // 744ms and the fade-in from 204ms to 634ms.
                            val delay = (distance * 38L).coerceAtMost(190L)
                            holder.animate()
                                .translationX(0f)
                                .setStartDelay(70L + delay)
                                .setDuration(560L)
                                .setInterpolator(squareInterpolator)
                                .start()
                            content?.animate()
                                ?.alpha(1f)
                                ?.scaleX(1f)
                                ?.scaleY(1f)
                                ?.setStartDelay(delay + 90L)
                                ?.setDuration(430L)
                                ?.setInterpolator(fadeInterpolator)
                                ?.start()
                        }
                    }
                    val ghostLayer = reorderGhostLayer
                    if (ghostLayer != null) {
                        for (ghostIndex in 0 until ghostLayer.childCount) {
                            val ghost = ghostLayer.getChildAt(ghostIndex)
                            // 残影朝中心封面方向收缩并淡出。
                            // The ghost has not been laid out yet, so its centre comes from the
                            // layout params set when it was added.
                            val params = ghost.layoutParams as FrameLayout.LayoutParams
                            val ghostCenterX = params.leftMargin + params.width / 2f
                            // The ghost drifts 42% of the way toward the anchor; a ghost centred
                            // at 1400 with the anchor at 540 moves by -361.2.
                            val dx = (targetCenterX - ghostCenterX) * 0.42f
                            ghost.animate()
                                .translationX(dx)
                                .alpha(0f)
                                .scaleX(ghost.scaleX * 0.93f)
                                .scaleY(ghost.scaleY * 0.93f)
                                .setDuration(360L)
                                .setInterpolator(fadeInterpolator)
                                .start()
                        }
                    }
                    // If no newer transition has started, it clears the active flag, removes
                    // ghosts, puts every card at its rest pose and restyles from the current
                    // scroll.
                    postDelayed({
                        if (generation != shelfEntranceGeneration) return@postDelayed
                        shelfEntranceActive = false
                        reorderGhostLayer?.removeAllViews()
                        for (index in 0 until newRow.childCount) {
                            val holder = newRow.getChildAt(index)
                            val content = (holder as? ViewGroup)?.getChildAt(0)
                            holder.translationX = 0f
                            content?.alpha = 1f
                            content?.scaleX = 1f
                            content?.scaleY = 1f
                        }
                        updateTransforms()
                    }, 760L)
                }
                return true
            }
        })
        // Forces a layout and draw pass so the pre-draw listener runs even if nothing else
        // invalidates the view.
        requestLayout()
        invalidate()
    }

    /**
     * 把 anchorIndex 对应项居中后以它为中心播放入场动画：中心封面原地淡入，
     * 距离 5 以内的邻居从靠近中心处按距离依次滑回原位。
     */
    fun playShelfEntrance(anchorIndex: Int) {
        val row = getChildAt(0) as? LinearLayout ?: return
        if (anchorIndex !in 0 until row.childCount || row.childCount == 0) return
        val now = SystemClock.uptimeMillis()

        if (shelfEntranceActive &&
            lastShelfEntranceAnchor == anchorIndex &&
            now - lastShelfEntranceAt < SHELF_ENTRANCE_REPEAT_COOLDOWN_MS
        ) {
            return
        }

        cancelScrollMotion()
        cancelShelfEntrance(resetViews = true)
        val generation = ++shelfEntranceGeneration
        lastShelfEntranceAnchor = anchorIndex
        lastShelfEntranceAt = now
        // If sizes are not ready, it falls back to a posted, non-animated centerItem.
        if (!centerItemNow(anchorIndex)) centerItem(anchorIndex, smooth = false)

        // 等两帧再开始，让布局与居中先完成。
        postOnAnimation {
            postOnAnimation {
                if (generation != shelfEntranceGeneration || touchActive) return@postOnAnimation
                val entrance = getChildAt(0) as? LinearLayout ?: return@postOnAnimation
                if (anchorIndex !in 0 until entrance.childCount || width == 0) return@postOnAnimation

                // A duration scale of 0 means system animations are off, so the cards are reset to
                // rest and restyled with no entrance.
                val scale = Settings.Global.getFloat(
                    context.contentResolver,
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f
                )
                if (scale == 0f) {
                    cancelShelfEntrance(resetViews = true)
                    updateTransforms()
                    return@postOnAnimation
                }

                updateTransforms()
                val newTarget = entrance.getChildAt(anchorIndex)
                // This is in row content coordinates (no scrollX), the same as holderCenterX below,
                // so their difference is a valid translation.
                val targetCenterX = entrance.left + newTarget.left + newTarget.width / 2f
                val riseInterpolator = PathInterpolator(0.16f, 0.82f, 0.24f, 1f)
                // The farthest animated neighbour sets the completion time. Example: anchor 2 of
                // 10 cards gives max(2, 7) = 7, capped to 5.
                val maxDistance = min(5, maxOf(anchorIndex, entrance.childCount - 1 - anchorIndex))

                for (index in 0 until entrance.childCount) {
                    val holder = entrance.getChildAt(index)
                    // Holders without child content are skipped entirely, with no reset.
                    val content = (holder as? ViewGroup)?.getChildAt(0) ?: continue
                    val distance = abs(index - anchorIndex)
                    holder.animate().cancel()
                    content.animate().cancel()
                    // Cards more than five slots away are shown at rest at once.
                    if (distance > 5) {
                        holder.translationX = 0f
                        content.alpha = 1f
                        content.scaleX = 1f
                        content.scaleY = 1f
                        continue
                    }

                    if (distance == 0) {
                        // 中心封面不移动，只原地淡入放大。
                        holder.translationX = 0f
                        content.alpha = 0f
                        content.scaleX = 0.94f
                        content.scaleY = 0.94f
                        content.animate()
                            .alpha(1f)
                            .scaleX(1f)
                            .scaleY(1f)
                            .setStartDelay(0L)
                            .setDuration(360L)
                            .setInterpolator(PathInterpolator(0.22f, 0.8f, 0.22f, 1f))
                            .start()
                    } else {
                        // 邻居从靠近中心处隐藏起步，距离越远开始得越晚。
                        val holderCenterX = entrance.left + holder.left + holder.width / 2f
                        // Neighbours start 80% of the way toward the anchor and slide out to their
                        // own slots.
                        holder.translationX = (targetCenterX - holderCenterX) * 0.8f
                        content.alpha = 0f
                        content.scaleX = 0.965f
                        content.scaleY = 0.965f
                        // Distance 1 gets no extra delay and its slide starts at 150ms; distance 3
                        // waits 210ms more and starts at 360ms.
                        val delay = (distance - 1).toLong() * 105L
                        holder.animate()
                            .translationX(0f)
                            .setStartDelay(150L + delay)
                            .setDuration(620L)
                            .setInterpolator(riseInterpolator)
                            .start()
                        content.animate()
                            .alpha(1f)
                            .scaleX(1f)
                            .scaleY(1f)
                            .setStartDelay(168L + delay)
                            .setDuration(520L)
                            .setInterpolator(PathInterpolator(0.22f, 0.8f, 0.22f, 1f))
                            .start()
                    }
                }
                shelfEntranceActive = true
                // With a max distance of 5 this gives 790 + 420 = 1210ms, just after the last
                // slide ends at 1190ms (150 + 420 + 620).
                val completionDelay = 790L + max(0, maxDistance - 1).toLong() * 105L
                postDelayed({
                    if (generation == shelfEntranceGeneration) {
                        shelfEntranceActive = false
                        for (index in 0 until entrance.childCount) {
                            val holder = entrance.getChildAt(index)
                            val content = (holder as? ViewGroup)?.getChildAt(0)
                            holder.translationX = 0f
                            content?.alpha = 1f
                            content?.scaleX = 1f
                            content?.scaleY = 1f
                        }
                    }
                }, completionDelay)
            }
        }
    }

    /**
     * 在下一次绘制前按卡片宽度重设 padding 并把 anchorIndex 对应项居中，
     * 下一帧再校正一次。
     */
    fun restoreAfterLayout(anchorIndex: Int) {
        cancelScrollMotion()
        cancelShelfEntrance(resetViews = true)
        pendingShelfSnapshot = null
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (viewTreeObserver.isAlive) viewTreeObserver.removeOnPreDrawListener(this)
                if (touchActive) return true
                val row = getChildAt(0) as? LinearLayout ?: return true
                if (row.childCount == 0 || width == 0) return true
                fitSidePaddingToCards()
                val safeIndex = anchorIndex.coerceIn(0, row.childCount - 1)
                centerItemNow(safeIndex)
                // 下一帧布局可能仍有变化，再校正一次。
                postOnAnimation {
                    if (touchActive) return@postOnAnimation
                    fitSidePaddingToCards()
                    centerItemNow(safeIndex)
                }
                return true
            }
        }
        viewTreeObserver.addOnPreDrawListener(listener)
        requestLayout()
        invalidate()
    }

    /**
     * 将 index 对应项中心对齐到视口中线。smooth 为 true 且系统动画未关闭时以动画滚动，
     * 否则直接跳到目标位置。
     */
    fun centerItem(index: Int, smooth: Boolean = true) {
        // 新的居中请求会打断正在播放的入场动画。
        if (shelfEntranceActive) cancelShelfEntrance(resetViews = true)
        val row = getChildAt(0) as? LinearLayout ?: return
        if (index !in 0 until row.childCount) return
        cancelIdleSnap()
        val request = ++settleRequestGeneration
        val target = row.getChildAt(index)
        target.post {
            if (request != settleRequestGeneration || touchActive || width == 0) return@post
            val offset = row.left + target.left + target.width / 2 - width / 2
            val max = (
                row.width + paddingLeft + paddingRight - width
                ).coerceAtLeast(0)
            val clampedTarget = offset.coerceIn(0, max)
            settleAnimator?.cancel()
            val animatorScale = Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            )
            val animatorsDisabled = animatorScale == 0f
            // Not smooth, animations off, or already at the target means a direct jump.
            if (smooth && !animatorsDisabled && scrollX != clampedTarget) {
                val distance = abs(scrollX - clampedTarget)
                settleAnimator = ValueAnimator.ofInt(scrollX, clampedTarget).apply {
                    // 距离越远时长越长，上限 720ms。
                    duration = (380f + distance / resources.displayMetrics.density * 0.28f)
                        .roundToLong().coerceAtMost(720L)
                    interpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
                    // scrollToInternal avoids idle snaps mid-animation, while onScrollChanged
                    // still restyles cards every frame.
                    addUpdateListener { scrollToInternal(it.animatedValue as Int) }
                    addListener(object : AnimatorListenerAdapter() {
                        // onAnimationEnd also fires after a cancel, so this flag keeps a cancelled
                        // run from landing on its target.
                        private var canceled = false
                        override fun onAnimationCancel(animation: Animator) {
                            canceled = true
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // 只有未被取消且仍是最新请求时才落到最终位置。
                            if (!canceled && request == settleRequestGeneration) {
                                scrollToInternal(clampedTarget)
                                updateTransforms()
                            }
                            // A newer request may already have stored its own animator, so the
                            // field is cleared only if it still holds this one.
                            if (settleAnimator === animation) settleAnimator = null
                        }
                    })
                    start()
                }
            } else {
                scrollToInternal(clampedTarget)
                updateTransforms()
            }
        }
    }

    /**
     * Uses the same nearest-centre search as updateTransforms, ties going to the lower index, then
     * animates to that card.
     */
    private fun snapToNearest() {
        val row = getChildAt(0) as? LinearLayout ?: return
        if (row.childCount == 0) return
        val centerX = scrollX + width / 2f
        var bestIndex = 0
        var bestDistance = Float.MAX_VALUE
        for (i in 0 until row.childCount) {
            val child = row.getChildAt(i)
            val cx = row.left + child.left + child.width / 2f
            val d = abs(cx - centerX)
            if (d < bestDistance) {
                bestDistance = d
                bestIndex = i
            }
        }
        centerItem(bestIndex, smooth = true)
    }

    private companion object {
        /**
         * Rotation reached at one slot or more from centre.
         */
        const val MAX_SIDE_ROTATION_DEGREES = 40f
        /**
         * Quiet time after the last scroll change before snapping.
         */
        const val IDLE_SNAP_DELAY_MS = 170L
        /**
         * Window in which a repeated entrance for the same anchor is ignored.
         */
        const val SHELF_ENTRANCE_REPEAT_COOLDOWN_MS = 120L
    }
}
