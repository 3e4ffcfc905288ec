/*
 * Orders cluster cover faces by qualityScore, highest first, by swapping compareValues arguments.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.ClusterCoverFace

class QualityScoreDescendingComparator : Comparator<ClusterCoverFace> {
    override fun compare(a: ClusterCoverFace, b: ClusterCoverFace) =
        compareValues(b.qualityScore, a.qualityScore)
}
