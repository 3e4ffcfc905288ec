package com.sysatra.feature.people

import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.core.database.getByClusterIdsSafe
import com.sysatra.core.database.getMediaIdsByClusterIdsSafe
import com.sysatra.core.database.getPersonPhotoProjectionByMediaIdsSafe
import com.sysatra.core.model.MergeSuggestionDto
import com.sysatra.core.network.SysaTraRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PeopleRepository @Inject constructor(
    private val apiRepository: SysaTraRepository,
    private val faceDao: PhotoFaceDao,
    private val assetDao: LocalAssetDao,
) {
    suspend fun loadMergeSuggestions(): List<MergeSuggestionDto> {
        // Any failure yields an empty list, so callers cannot tell "no suggestions" from a failed
        // request.
        return try {
            apiRepository.mergeSuggestions()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    suspend fun dismissMergeSuggestion(personAId: String, personBId: String): Boolean {
        // Reports failure as false instead of throwing.
        return try {
            apiRepository.dismissMergeSuggestion(personAId, personBId)
            true
        } catch (_: Throwable) {
            false
        }
    }

    suspend fun acceptMergeSuggestion(suggestion: MergeSuggestionDto): Boolean {
        return try {
            // personBId goes before personAId here, the reverse of dismissMergeSuggestion's order;
            // keep that order when editing.
            apiRepository.mergePerson(
                suggestion.personBId,
                suggestion.personAId,
                suggestion.similarity,
            )
            true
        } catch (_: Throwable) {
            false
        }
    }

    suspend fun findNamedGroup(displayName: String): NamedGroup? {
        // Refreshes on every call; the first case-insensitive name match wins, so later groups
        // with the same name are never returned.
        return refresh().namedGroups.firstOrNull {
            it.displayName.equals(displayName, ignoreCase = true)
        }
    }

    suspend fun photosForCluster(clusterId: String): List<PersonPhotoItem> =
        photosForClusters(listOf(clusterId))

    suspend fun photosForClusters(clusterIds: List<String>): List<PersonPhotoItem> {
        // Empty input, or no matching media, returns before any further query.
        if (clusterIds.isEmpty()) return emptyList()
        val distinctClusterIds = clusterIds.distinct()
        val mediaIds = faceDao.getMediaIdsByClusterIdsSafe(distinctClusterIds)
        if (mediaIds.isEmpty()) return emptyList()

        // Per photo, the valid bounding box of its highest-quality face.
        val faceBoxes = faceDao.getByClusterIdsSafe(distinctClusterIds)
            .groupBy(PhotoFaceEntity::mediaId)
            .mapValues { (_, faces) ->
                faces.maxByOrNull(PhotoFaceEntity::qualityScore)?.boundingBox()
                    ?.takeIf { it.isValid }
            }

        // Newest capture first; a photo with no valid face box gets a null box.
        return assetDao.getPersonPhotoProjectionByMediaIdsSafe(mediaIds)
            .sortedByDescending { it.capturedAtEpochSec }
            .map { asset ->
                asset.toPersonPhotoItem(faceBoxes[asset.mediaId])
            }
    }

    suspend fun photosForGroup(group: NamedGroup): List<PersonPhotoItem> =
        photosForClusters(group.clusterIds)
}
