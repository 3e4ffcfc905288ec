package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.LocalAssetEntity
import javax.inject.Inject
import javax.inject.Singleton

// Part of the TimelineRepository class: the suspending helpers that mark assets as folded
// or as photos and write the results back.
// Members used here, declared in other parts:
//   private suspend fun expandDuplicateGroupMediaIds(photoIds: List<Long>): List<Long>
//   private fun createStubEntity(photoId: Long): LocalAssetEntity?
@Singleton
class TimelineRepository @Inject constructor(
    private val assetDao: LocalAssetDao,
) {

    /**
     * Marks multiple photos as folded in batch, returns list of affected photo IDs
     */
    suspend fun markAsFoldedBatch(photoIds: List<Long>): List<Long> {
        if (photoIds.isEmpty()) return emptyList<Long>()

        // Expand to include photos of the same duplicate group
        val photoIdsToFold = expandDuplicateGroupMediaIds(photoIds)

        val entities = photoIdsToFold.mapNotNull { id ->
            val entity = assetDao.getById(id) ?: createStubEntity(id)
            // An ID with neither a stored row nor a stub is dropped and left out of the result.
            if (entity == null) {
                return@mapNotNull null
            }
            // Folded and photo are always set as opposites, and the override records the user's
            // choice.
            entity.copy(
                isFolded = true,
                isPhoto = false,
                userFoldOverride = UserFoldOverride.Fold.raw,
            )
        }
        // Skips the upsert when nothing is left to write.
        if (entities.isEmpty()) return emptyList<Long>()
        assetDao.upsertAll(entities)
        // Returned IDs come from the written entities, so they can include group members that were
        // not passed in, and they omit IDs that were skipped.
        return entities.map { it.mediaId }
    }

    /**
     * Marks a photo as actual photo (not folded)
     */
    suspend fun markAsPhoto(photoId: Long): Boolean {
        val result = markAsPhotoBatch(listOf(photoId))
        // True when any asset was written, which after group expansion need not be photoId itself.
        return result.isNotEmpty()
    }

    /**
     * Marks multiple photos as actual photos in batch, returns list of affected photo IDs
     */
    suspend fun markAsPhotoBatch(photoIds: List<Long>): List<Long> {
        if (photoIds.isEmpty()) return emptyList<Long>()

        // Expand to include photos of the same duplicate group
        val photoIdsToKeep = expandDuplicateGroupMediaIds(photoIds)

        val entities = photoIdsToKeep.mapNotNull { id ->
            val entity = assetDao.getById(id) ?: createStubEntity(id)
            if (entity == null) {
                return@mapNotNull null
            }
            entity.copy(
                isFolded = false,
                isPhoto = true,
                userFoldOverride = UserFoldOverride.Keep.raw,
            )
        }
        if (entities.isEmpty()) return emptyList<Long>()
        assetDao.upsertAll(entities)
        return entities.map { it.mediaId }
    }

}
