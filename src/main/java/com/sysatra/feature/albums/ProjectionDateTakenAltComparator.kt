/*
 * Sorts LocalAssetRuleMatchProjection rows by date taken, newest first. It uses the same
 * comparison as ProjectionDateTakenComparator.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetRuleMatchProjection

internal class ProjectionDateTakenAltComparator : Comparator<LocalAssetRuleMatchProjection> {
    override fun compare(left: LocalAssetRuleMatchProjection, right: LocalAssetRuleMatchProjection): Int =
        compareValues(right.dateTakenMillis, left.dateTakenMillis)
}
