package com.sysatra.core.widgetfeed

/** A fingerprint id plus its thumbnail source, contributor and latest reactions. */
data class WidgetFeedCandidate(
    val fingerprintId: String,
    val addedAt: Double,
    val source: WidgetThumbnailSource,
    val contributor: WidgetContributor? = null,
    val latestReactions: List<WidgetReaction>? = null,
)
