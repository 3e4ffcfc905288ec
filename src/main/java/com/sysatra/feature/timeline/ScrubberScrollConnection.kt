/*
 * Watches nested scrolling after the children have consumed it and estimates vertical speed as the
 * consumed distance divided by the time between callbacks. Fast enough scrolling sets the revealed
 * flag and bumps a nonce, so observers can tell each reveal apart.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/** 按纵向滚动速度决定是否显示时间刻度条；不消耗任何滚动量。 */
internal class ScrubberScrollConnection(
    private val scrubberRevealed: MutableState<Boolean>,
    private val scrubberScrollNonce: MutableIntState,
) : NestedScrollConnection {
    /**
     * Holds the previous callback time in nanoseconds and starts at 0, so the first interval is
     * very large and the range check rejects it.
     */
    private var lastNs = 0L

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        val now = System.nanoTime()
        val dt = (now - lastNs) / 1e9f
        lastNs = now
        // 两次回调间隔过短或过长时无法可靠估算速度
        if (dt in 0.001f..0.25f) {
            // For example, 30 px consumed over 0.016 s gives 1875 px/s, and the sign follows the
            // scroll direction.
            val velocity = consumed.y / dt
            if (TimeScrubberReveal.shouldReveal(velocity)) {
                scrubberRevealed.value = true
                // Increments on every qualifying callback, even when the scrubber is already
                // revealed.
                scrubberScrollNonce.intValue += 1
            }
        }
        return Offset.Zero
    }
}
