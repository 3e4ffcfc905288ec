/*
 * Holds one history entry awaiting deletion, as either a short-post session entity or a longform
 * article draft list item.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.core.database.CaptionPublishSessionEntity
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem

sealed class PublishHistoryPendingDeletion {
    data class ShortPost(val session: CaptionPublishSessionEntity) : PublishHistoryPendingDeletion()
    data class Longform(val item: ArticleDraftListItem) : PublishHistoryPendingDeletion()
}
