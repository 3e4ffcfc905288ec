/*
 * Orders LocalAssetEntity candidates with the wrapped comparator first, falling back to date taken
 * only when it reports a tie.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetEntity

internal class AiCandidateDateTakenComparator(
    private val thenByDescending: Comparator<LocalAssetEntity>
) : Comparator<LocalAssetEntity> {
    override fun compare(left: LocalAssetEntity, right: LocalAssetEntity): Int {
        val result = thenByDescending.compare(left, right)
        if (result != 0) return result
        // Passing right before left makes this descending, so later timestamps sort first.
        return compareValues(right.dateTakenMillis, left.dateTakenMillis)
    }
}
