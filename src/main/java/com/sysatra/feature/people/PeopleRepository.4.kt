package com.sysatra.feature.people

import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.core.database.deleteByClusterIdAndMediaIdsSafe
import com.sysatra.core.database.getByClusterIdsSafe
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Removing photos from a person group: regroups the affected faces, writes
 * the new clusters, refreshes face counts and clears covers that pointed at
 * dismissed photos.
 */
@Singleton
class PeopleRepository
    @Inject
    constructor(
        private val clusterDao: PersonClusterDao,
        private val faceDao: PhotoFaceDao,
        private val embeddingEncoder: FaceEmbeddingEncoder,
        private val nameStore: PersonNameStore,
        private val coverStore: PersonCoverStore,
        private val personThumbnailStore: PersonThumbnailStore,
        private val clusterMergeService: ClusterMergeService,
        private val recognitionScheduler: FaceRecognitionScheduler,
        private val mutationEpoch: PersonClusterMutationEpoch,
    ) {
        suspend fun dismissPhotoFromGroup(
            group: NamedGroup,
            mediaId: Long,
        ): Boolean = dismissPhotosFromGroup(group, setOf(mediaId)) == 1

        /**
         * Removes each of [mediaIds] from the group's person clusters.
         *
         * The faces of every dismissed photo are moved out of the group's
         * clusters into a fresh `uncertain` cluster per photo, as planned by
         * [PersonPhotoDismiss.plan]. Returns the number of dismissed photos.
         */
        suspend fun dismissPhotosFromGroup(
            group: NamedGroup,
            mediaIds: Set<Long>,
        ): Int {
            if (mediaIds.isEmpty()) return 0
            // Blank ids are dropped and duplicates removed before the face query.
            val clusterIds = group.clusterIds.filter { it.isNotBlank() }.distinct()
            if (clusterIds.isEmpty()) return 0
            // Fetch every face linked to any of the group's clusters. The pure
            // [PersonPhotoDismiss.plan] then decides what moves where, and the
            // rows from this single query are reused to build the new rows below.
            val faces = faceDao.getByClusterIdsSafe(clusterIds)
            val plan = PersonPhotoDismiss.plan(faces.map { PersonPhotoDismiss.FaceRef(it.mediaId, it.clusterId, it.embedding) }, mediaIds)
            if (plan.isEmpty) return 0
            // groupBy keeps the query's row order, so the "first face" is the first row returned
            // for that photo.
            val facesByMedia = faces.groupBy { it.mediaId }

            // 1. One fresh `uncertain` cluster per dismissed photo, seeded
            //    with the embedding of the photo's first face.
            for (cluster in plan.newClusters) {
                // A photo with no fetched faces yields faceCount 0 and a null representative
                // embedding.
                val mediaFaces = facesByMedia[cluster.mediaId].orEmpty()
                clusterDao.upsert(
                    PersonClusterEntity(
                        clusterId = cluster.clusterId,
                        displayName = null,
                        faceCount = mediaFaces.size,
                        representativeEmbedding = mediaFaces.firstOrNull()?.embedding,
                        status = "uncertain",
                    ),
                )
            }

            // 2. Delete the dismissed faces from their source clusters (one
            //    delete per source cluster).
            for ((sourceClusterId, sourceMediaIds) in plan.deleteBySourceCluster) {
                faceDao.deleteByClusterIdAndMediaIdsSafe(sourceClusterId, sourceMediaIds)
            }

            // 3. Re-home those faces onto their fresh clusters.
            val newClusterByMedia = plan.newClusters.associate { it.mediaId to it.clusterId }
            val regrouped =
                faces
                    .filter { it.mediaId in plan.dismissedMediaIds }
                    .map { it.copy(clusterId = newClusterByMedia.getValue(it.mediaId)) }
            if (regrouped.isNotEmpty()) faceDao.upsertAll(regrouped)

            // 4. Refresh face counts on the touched source clusters.
            val countByCluster = faceDao.countLinksByCluster().associate { it.clusterId to it.linkCount }
            for (clusterId in plan.affectedClusterIds) {
                clusterDao.updateFaceCount(clusterId, countByCluster[clusterId] ?: 0)
            }

            // 5. Clear the group's cover if it pointed at a dismissed photo.
            for (mediaId in plan.dismissedMediaIds) coverStore.clearIfMedia(group.displayName, mediaId)
            // Bumped only after all writes. Every early return leaves the epoch unchanged.
            mutationEpoch.bump()
            // This can be fewer than mediaIds.size when some ids have no faces in the group.
            return plan.dismissedMediaIds.size
        }

        suspend fun mergeClustersLocally(
            sourceId: String,
            targetId: String,
        ): Boolean = clusterMergeService.mergeClusters(sourceId, targetId)
    }
