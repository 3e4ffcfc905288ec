/*
 * Appends newly picked photos to a draft's ordered refs, skipping photos already present and
 * stopping at the image cap. It then rebuilds the record list in ref order.
 */
package com.sysatra.feature.socialpublish.domain

import com.sysatra.core.database.LocalAssetEntity
import kotlin.math.max

object SocialDraftPhotoAppendPolicy {
    fun merge(
        existingOrderedRefs: List<String>,
        existingRecords: List<LocalAssetEntity>,
        incoming: List<LocalAssetEntity>,
        maxImages: Int = DraftPreviewPhotoPoolPolicy.sharedMaxImages,
    ): MergeResult {
        val recordByMediaId = existingRecords.associateBy { it.mediaId.toString() }.toMutableMap()
        val existingSet = existingOrderedRefs.toSet()
        val deduped = incoming.filter { record -> record.mediaId.toString() !in existingSet }
        // For example, a cap of 9 with 7 existing refs leaves 2 slots, and an over-full list gives
        // 0 rather than a negative count.
        val slots = max(0, maxImages - existingOrderedRefs.size)
        val pickedIncoming = deduped.take(slots)
        val orderedRefs = existingOrderedRefs + pickedIncoming.map { it.mediaId.toString() }
        pickedIncoming.forEach { recordByMediaId[it.mediaId.toString()] = it }
        // Refs with no matching record are dropped here, so records can end up shorter than
        // orderedRefs.
        val records = orderedRefs.mapNotNull { recordByMediaId[it] }
        return MergeResult(
            records = records,
            orderedRefs = orderedRefs,
            addedCount = pickedIncoming.size,
        )
    }

    data class MergeResult(
        val records: List<LocalAssetEntity>,
        val orderedRefs: List<String>,
        val addedCount: Int,
    )
}
