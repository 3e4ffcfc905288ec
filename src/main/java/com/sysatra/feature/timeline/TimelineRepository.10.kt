package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetDao
import com.sysatra.feature.shared.ContentIdentityPreparer
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class TimelineRepository @Inject constructor(
    private val assetDao: LocalAssetDao,
    private val identityPreparer: ContentIdentityPreparer,
) {
    private val _timelinePhotos = MutableStateFlow<List<TimelinePhoto>>(emptyList())

    suspend fun unhideBatch(photoIds: List<Long>): Int {
        if (photoIds.isEmpty()) return 0
        val updated = photoIds.mapNotNull { photoId ->
            assetDao.getById(photoId)?.copy(hiddenAt = null)
        }
        if (updated.isEmpty()) return 0
        assetDao.upsertAll(updated)

        // Patches only photos whose rows were found and saved, keyed by mediaId, so ids with no
        // stored row leave the in-memory window untouched.
        val idSet = updated.map { it.mediaId }.toSet()
        applyWindowPatches(
            _timelinePhotos.value.filter { it.id in idSet }.map { it.copy(hiddenAt = null) },
        )
        return updated.size
    }

    suspend fun moveToFoldedFromHidden(photoId: Long): Boolean =
        moveToFoldedFromHiddenBatch(listOf(photoId)) > 0

    suspend fun moveToFoldedFromHiddenBatch(photoIds: List<Long>): Int {
        if (photoIds.isEmpty()) return 0
        val updated = photoIds.mapNotNull { photoId ->
            // Photos without a stored row get a stub so the fold state can still be saved.
            val entity = assetDao.getById(photoId) ?: createStubEntity(photoId)
            // createStubEntity may also return null; such ids are dropped and not counted.
            entity?.copy(
                isFolded = true,
                isFoldDismissed = false,
                userFoldOverride = UserFoldOverride.Fold.raw,
                hiddenAt = null,
            )
        }
        if (updated.isEmpty()) return 0
        assetDao.upsertAll(updated)
        return updated.size
    }

    fun buildHiddenUiState(
        photos: List<TimelinePhoto>,
        localityByPhotoId: Map<Long, String> = emptyMap(),
    ): HiddenPhotosUiState {
        // Newest first.
        val hidden = TimelineRecordQuery.filterHidden(photos).sortedByDescending { it.dateTakenMillis }
        return HiddenPhotosUiState(
            hidden.size,
            groupByDay(hidden, localityByPhotoId),
            hidden,
            hidden,
        )
    }

    // Uses the server fingerprint when present; otherwise computes one locally for indexed assets.
    suspend fun getFingerprintId(photoId: Long): String? {
        val entity = assetDao.getById(photoId) ?: return null
        // A blank server fingerprint counts as absent.
        entity.serverFingerprintId?.takeIf { it.isNotBlank() }?.let { return it }
        // Local fingerprints are computed only for indexed assets; anything unindexed yields null.
        entity.indexedAt ?: return null
        val idStr = entity.mediaId.toString()
        val outcome = identityPreparer.prepare(listOf(idStr))
        // Null when the preparer returns no fingerprint for this id.
        return outcome.fingerprintByLocalId[idStr]
    }

}
