package com.sysatra.feature.profile

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Layout constants for the feedback thread — central so the turn hierarchy (tight inside a
 * turn, looser between them) reads as a deliberate system rather than hand-picked numbers at
 * each call site.
 */
internal object FeedbackThreadLayout {

    /**
     * Outer inset of the thread. Spacings rise from label (4) to bubble (6) to turn (20); keep
     * that order when tuning.
     */
    val contentPadding: Dp = 24.dp

    /** Breathing room between turns — turns are the unit of the conversation. */
    val turnSpacing: Dp = 20.dp

    /** Tighter than [turnSpacing]: a label belongs to its own bubble and nothing else. */
    val labelSpacing: Dp = 4.dp

    /** Gap between consecutive bubbles from one speaker, well below [turnSpacing]. */
    val bubbleSpacing: Dp = 6.dp

    /** Inset inside a bubble. */
    val bubblePadding: Dp = 12.dp

    val composerSpacing: Dp = 8.dp

    /** The composer field's inset: tighter than [contentPadding]. */
    val composerPadding: Dp = 12.dp

    /** Maximum width of a reply as a fraction of the available row width. */
    const val replyMaxWidthRatio: Float = 0.8f
}
