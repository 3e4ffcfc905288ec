/*
 * Ranks projection pairs by the face count of the first element, with the most faces first. The
 * second element is ignored.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetRuleMatchProjection

internal class PairFaceCountComparator : Comparator<Pair<LocalAssetRuleMatchProjection, Any?>> {
    /**
     * Negative counts clamp to zero, so they tie with zero-face rows.
     */
    override fun compare(
        left: Pair<LocalAssetRuleMatchProjection, Any?>,
        right: Pair<LocalAssetRuleMatchProjection, Any?>
    ): Int = compareValues(
        right.first.faceCount.coerceAtLeast(0),
        left.first.faceCount.coerceAtLeast(0)
    )
}
