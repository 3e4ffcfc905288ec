/*
 * Packs clusters, counts and cover overrides into one triple for ObserveClustersCollector; the
 * recomposeTick argument is ignored and never reaches the result.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceClusterCount

import kotlin.Unit

internal inline fun combineClusters(
    clusters: List<PersonClusterEntity>,
    clusterCounts: List<PhotoFaceClusterCount>,
    coverOverrides: Map<String, PersonCoverOverride>,
    @Suppress("UNUSED_PARAMETER") recomposeTick: Unit,
): Triple<List<PersonClusterEntity>, List<PhotoFaceClusterCount>, Map<String, PersonCoverOverride>> =
    Triple(clusters, clusterCounts, coverOverrides)
