/*
 * Adapts a two-id callback to mergePhotos, with the suggestion id as the source and the primary id
 * as the target.
 */
package com.sysatra.feature.timeline

internal class MergePhotosFunction(private val receiver: TimelineViewModel) : (Long, Long) -> Unit {
    override fun invoke(suggestionId: Long, primaryId: Long) {
        receiver.mergePhotos(
            sourceId = suggestionId,
            targetId = primaryId,
        )
    }
}
