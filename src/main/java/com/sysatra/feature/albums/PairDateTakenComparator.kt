/*
 * Orders pairs whose first element is a LocalAssetRuleMatchProjection. The wrapped comparator
 * decides first, and its ties fall back to the projection's date taken, newest first. The pair's
 * second element is never read.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetRuleMatchProjection

internal class PairDateTakenComparator(
    private val thenByDescending: Comparator<Pair<LocalAssetRuleMatchProjection, Any?>>
) : Comparator<Pair<LocalAssetRuleMatchProjection, Any?>> {
    override fun compare(
        left: Pair<LocalAssetRuleMatchProjection, Any?>,
        right: Pair<LocalAssetRuleMatchProjection, Any?>
    ): Int {
        val result = thenByDescending.compare(left, right)
        if (result != 0) return result
        return compareValues(right.first.dateTakenMillis, left.first.dateTakenMillis)
    }
}
