package com.sysatra.feature.people

import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.database.getByClusterIdsSafe
import com.sysatra.ml.mobilefacenet.FaceEmbeddingCodec
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PeopleRepository @Inject constructor(
    private val faceDao: PhotoFaceDao,
) {
    /**
     * Faces whose embedding does not decode are dropped, so a cluster can map to an empty list.
     */
    private suspend fun memberEmbeddingsByCluster(clusterIds: List<String>): Map<String, List<FloatArray>> {
        return faceDao.getByClusterIdsSafe(clusterIds)
            .groupBy { it.clusterId }
            .mapValues { (_, faces) ->
                faces.mapNotNull { FaceEmbeddingCodec.fromBytes(it.embedding) }
            }
    }

    private fun applyCoverOverrides(
        groups: List<NamedGroup>,
        mediaByCluster: Map<String, Set<Long>>,
        coverOverrides: Map<String, PersonCoverOverride>,
        availableMediaIds: Set<Long>
    ): List<NamedGroup> {
        if (coverOverrides.isEmpty()) return groups
        // Overrides are looked up by the lowercased display name, so names differing only in case
        // share one override. Groups without an override pass through unchanged.
        return groups.map { group ->
            val override = coverOverrides[group.displayName.lowercase()] ?: return@map group
            val clusterMediaIds = group.clusterIds
                .flatMap { clusterId -> mediaByCluster[clusterId].orEmpty() }
                .toSet()
            val overrideGroup = PersonCoverResolver.apply(
                target = group,
                coverOverride = override,
                overrideUri = mediaUri(override.mediaId),
                clusterMediaIds = clusterMediaIds
            )
            // The override image is shown only if it belongs to one of the group's clusters and is
            // still among the available media; otherwise the group's original cover and face box
            // are kept.
            val coverResolution = PersonCoverResolver.displayCover(
                overrideUri = overrideGroup.representativeUri,
                overrideFaceBox = overrideGroup.representativeFaceBox,
                isOverrideAvailable = clusterMediaIds.contains(override.mediaId) && override.mediaId in availableMediaIds,
                fallbackUri = group.representativeUri,
                fallbackFaceBox = group.representativeFaceBox
            )
            overrideGroup.copy(
                representativeUri = coverResolution.first,
                representativeFaceBox = coverResolution.second
            )
        }
    }

    /**
     * For example, media id 42 gives the images content URI with "/42" appended.
     */
    private fun mediaUri(mediaId: Long): String {
        val base = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            android.provider.MediaStore.Images.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL)
        } else {
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        return android.content.ContentUris.withAppendedId(base, mediaId).toString()
    }

}
