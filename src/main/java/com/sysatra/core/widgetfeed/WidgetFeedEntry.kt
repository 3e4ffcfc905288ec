/*
 * Serializable data record for one widget feed item.
 */
package com.sysatra.core.widgetfeed

import kotlinx.serialization.Serializable

/**
 * The three nullable fields default to null, so decoded input may omit them, but the other four
 * are required.
 */
@Serializable
data class WidgetFeedEntry(
    val fingerprintId: String,
    val thumbnailRelativePath: String,
    val coveredThumbnailRelativePath: String? = null,
    val addedAt: Double,
    val deepLink: String,
    val contributor: WidgetContributor? = null,
    val latestReactions: List<WidgetReaction>? = null,
)
