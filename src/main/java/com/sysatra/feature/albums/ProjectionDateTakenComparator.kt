/*
 * Sorts LocalAssetRuleMatchProjection rows newest first by swapping the operands that
 * compareValues receives for dateTakenMillis.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetRuleMatchProjection

internal class ProjectionDateTakenComparator : Comparator<LocalAssetRuleMatchProjection> {
    override fun compare(
        left: LocalAssetRuleMatchProjection,
        right: LocalAssetRuleMatchProjection
    ): Int = compareValues(right.dateTakenMillis, left.dateTakenMillis)
}
