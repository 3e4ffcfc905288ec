/*
 * Ranks LocalAssetEntity candidates by face count, with the most faces first.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetEntity

internal class AiCandidateFaceCountComparator : Comparator<LocalAssetEntity> {
    /**
     * Clamping makes negative counts tie with zero, so -1 versus 0 yields 0.
     */
    override fun compare(left: LocalAssetEntity, right: LocalAssetEntity): Int =
        compareValues(right.faceCount.coerceAtLeast(0), left.faceCount.coerceAtLeast(0))
}
