package com.sysatra.feature.people

import java.util.UUID

/**
 * Splits a cluster when the user dismisses one or more photos from people.
 * Faces for dismissed media leave their source cluster; each dismissed media id
 * becomes its own cluster.
 */
object PersonPhotoDismiss {
  data class FaceRef(
    val mediaId: Long,
    val sourceClusterId: String,
    val embedding: ByteArray? = null,
  )

  data class NewCluster(
    val clusterId: String,
    val mediaId: Long,
    val faces: List<FaceRef>,
  )

  /** New clusters, media ids to remove per source cluster, and all dismissed media ids. */
  data class Plan(
    val newClusters: List<NewCluster>,
    val deleteBySourceCluster: Map<String, List<Long>>,
    val dismissedMediaIds: Set<Long>,
  ) {
    val affectedClusterIds: Set<String>
      get() = deleteBySourceCluster.keys + newClusters.map { it.clusterId }.toSet()

    /**
     * Every dismissed media id yields a cluster, so none means nothing was dismissed.
     */
    val isEmpty: Boolean get() = newClusters.isEmpty()
  }

  fun plan(
    faces: List<FaceRef>,
    mediaIds: Set<Long>,
    newClusterId: () -> String = { UUID.randomUUID().toString() },
  ): Plan {
    // Faces with a blank source cluster are ignored. A photo whose faces all lack one is not
    // dismissed.
    val dismissed = faces.filter { it.mediaId in mediaIds && it.sourceClusterId.isNotBlank() }
    if (dismissed.isEmpty()) {
      return Plan(emptyList(), emptyMap(), emptySet())
    }
    // Sorting fixes the order ids are drawn in: media 7 and 3 get ids for 3, then 7.
    val newClusters =
      dismissed
        .groupBy { it.mediaId }
        .toSortedMap()
        .map { (mediaId, mediaFaces) ->
          NewCluster(clusterId = newClusterId(), mediaId = mediaId, faces = mediaFaces)
        }
    // Each media id appears once per source, even with several faces in one photo.
    val deleteBySource =
      dismissed
        .groupBy { it.sourceClusterId }
        .mapValues { (_, group) -> group.map { it.mediaId }.distinct() }
    return Plan(
      newClusters = newClusters,
      deleteBySourceCluster = deleteBySource,
      dismissedMediaIds = newClusters.map { it.mediaId }.toSet(),
    )
  }
}
