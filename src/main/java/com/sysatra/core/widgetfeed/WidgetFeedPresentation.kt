/*
 * Stateless helpers that order feed entries newest first and pick the photo, ticker text and badge
 * visibility from that order or the widget size.
 */
package com.sysatra.core.widgetfeed

/** Pure widget feed logic. */
object WidgetFeedPresentation {
    fun rotationOrder(entries: List<WidgetFeedEntry>): List<WidgetFeedEntry> =
        entries.sortedByDescending { it.addedAt }

    fun defaultPhoto(entries: List<WidgetFeedEntry>): WidgetFeedEntry? =
        rotationOrder(entries).firstOrNull()

    fun photoAt(entries: List<WidgetFeedEntry>, pageIndex: Int): WidgetFeedEntry? {
        val ordered = rotationOrder(entries)
        if (ordered.isEmpty()) return null
        // Out-of-range pages clamp: with 3 entries, index 5 shows the oldest and -1 the newest.
        val clamped = pageIndex.coerceIn(0, ordered.lastIndex)
        return ordered[clamped]
    }

    fun tickerText(reaction: WidgetReaction): String {
        // Unknown preset codes fall back to a middle dot.
        val emoji = WidgetReactionPreset.fromCode(reaction.presetCode)?.emoji ?: "·"
        val name = reaction.name?.trim().orEmpty()
        return if (name.isNotEmpty()) "$name $emoji" else emoji
    }

    fun showContributorBadge(widthDp: Float, heightDp: Float): Boolean =
        widthDp >= 180f || heightDp >= 180f
}
