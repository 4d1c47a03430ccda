/*
 * Extensions that make a TextView scroll its single line endlessly, restarting the scroll only
 * when the text actually changes.
 */
package com.example.musicdeckdemo

import android.text.TextUtils
import android.widget.TextView

fun TextView.enableLoopingMarquee() {
    isSingleLine = true
    ellipsize = TextUtils.TruncateAt.MARQUEE
    // -1 repeats the marquee forever.
    marqueeRepeatLimit = -1
    // A marquee scrolls only while the view is selected.
    isSelected = true
    // Keep the marquee non-focusable and without a horizontal scrollbar.
    isFocusable = false
    isFocusableInTouchMode = false
    isHorizontalScrollBarEnabled = false
}

fun TextView.setLoopingMarqueeText(value: CharSequence?) {
    val next = value ?: ""
    // Equal text returns early, so the running scroll is not reset.
    if (text.toString() == next.toString()) return
    isSelected = false
    text = next
    // Selecting again after a post restarts the marquee for the new text.
    post { isSelected = true }
}
