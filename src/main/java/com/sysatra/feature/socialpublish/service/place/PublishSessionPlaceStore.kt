package com.sysatra.feature.socialpublish.service.place

import com.sysatra.core.database.CaptionPublishSessionEntity
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.SessionAssetPlaceEntity
import com.sysatra.core.database.UserPlaceEntity
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Session-scoped place bookkeeping.
 *
 * Owns:
 *   - UserPlace materialization
 *   - SessionAssetPlace CRUD
 *   - Primary `userPlaceIdRaw` / `placeLabel` maintenance on the publish session
 *   - Dropping asset bindings whose asset is no longer part of the session
 *     (`gcOrphanPlaces`).
 */
@Singleton
class PublishSessionPlaceStore @Inject constructor(
    private val database: SysaTraDatabase,
) {
    // ─── user place materialization ─────────────────────────────────────────────

    /**
     * If we have a UserPlace with this display name (case-insensitive, trimmed),
     * return it. Otherwise create a new one with a fresh id.
     *
     * If [latitude]/[longitude] are present, they are persisted onto the new row.
     */
    suspend fun fetchOrCreateUserPlace(
        displayName: String,
        latitude: Double? = null,
        longitude: Double? = null,
        categoryRaw: String? = null,
    ): UserPlaceEntity {
        val cleanName = displayName.trim()
        // Scans every place and takes the first case-insensitive name match in DAO order. On a
        // match, the caller's latitude and longitude are ignored.
        val existing = database.userPlaceDao().getAll()
            .firstOrNull { it.displayName.equals(cleanName, ignoreCase = true) }
        if (existing != null) {
            // Backfill category if the existing row is uncategorised and the caller
            // has one for us. We never overwrite a non-empty category.
            val mergedCategory = existing.categoryRaw?.takeIf { it.isNotBlank() }
                ?: categoryRaw?.takeIf { it.isNotBlank() }
            // A blank stored category with no caller category also differs here, so it is
            // rewritten as null.
            if (mergedCategory != existing.categoryRaw) {
                val patched = existing.copy(categoryRaw = mergedCategory)
                database.userPlaceDao().upsert(patched)
                return patched
            }
            return existing
        }
        val entity = UserPlaceEntity(
            id = UUID.randomUUID().toString(),
            displayName = cleanName,
            latitude = latitude,
            longitude = longitude,
            categoryRaw = categoryRaw?.takeIf { it.isNotBlank() },
            createdAtMillis = System.currentTimeMillis(),
        )
        database.userPlaceDao().upsert(entity)
        return entity
    }

    suspend fun getUserPlace(id: String): UserPlaceEntity? = database.userPlaceDao().getById(id)

    suspend fun getAllUserPlaces(): List<UserPlaceEntity> = database.userPlaceDao().getAll()

    suspend fun deleteUserPlace(id: String) {
        database.userPlaceDao().deleteById(id)
    }

    // ─── session asset place CRUD ───────────────────────────────────────────────

    /**
     * Replaces the asset's place bindings for [assetRef] with [userPlaceIds] in
     * stable order, preserving the created-at timestamp of any kept binding unless
     * [createdAtByPlaceId] supplies one. Throws [TooManyPlacesPerAssetException]
     * if more than [Spec.MAX_PLACES_PER_ASSET] distinct places are requested.
     */
    suspend fun upsertAssetPlaces(
        sessionId: String,
        assetRef: String,
        userPlaceIds: List<String>,
        createdAtByPlaceId: Map<String, Long> = emptyMap(),
    ) {
        // The limit counts distinct ids, so ["a", "a", "b"] counts as 2 and passes.
        val distinct = userPlaceIds.distinct()
        // This check runs before any delete, so a rejected call leaves the asset's existing
        // bindings untouched.
        if (distinct.size > Spec.MAX_PLACES_PER_ASSET) {
            throw TooManyPlacesPerAssetException()
        }
        // Read before the delete so kept bindings can reuse their id and created-at timestamp.
        val existing = database.sessionAssetPlaceDao().getBySessionId(sessionId)
            .filter { it.assetRef == assetRef }
        // Wipe and rewrite the bindings for this asset.
        database.sessionAssetPlaceDao().deleteBinding(sessionId, assetRef)
        // Rows are written in the order of first appearance in userPlaceIds.
        for (placeId in distinct) {
            val prior = existing.firstOrNull { it.userPlaceId == placeId }
            database.sessionAssetPlaceDao().upsert(
                SessionAssetPlaceEntity(
                    id = prior?.id ?: UUID.randomUUID().toString(),
                    sessionId = sessionId,
                    assetRef = assetRef,
                    userPlaceId = placeId,
                    createdAtMillis = createdAtByPlaceId[placeId]
                        ?: prior?.createdAtMillis
                        ?: System.currentTimeMillis(),
                ),
            )
        }
    }

    /** Removes all place bindings for [assetRef]. */
    suspend fun removeAssetPlaces(sessionId: String, assetRef: String) {
        database.sessionAssetPlaceDao().deleteBinding(sessionId, assetRef)
    }

    suspend fun loadAssetPlaces(sessionId: String): List<SessionAssetPlaceEntity> =
        database.sessionAssetPlaceDao().getBySessionId(sessionId)

    suspend fun loadAssetPlaces(sessionId: String, assetRef: String): List<SessionAssetPlaceEntity> =
        database.sessionAssetPlaceDao()
            .getBySessionId(sessionId)
            .filter { it.assetRef == assetRef }

    /** Returns the unique userPlaceIds across the session, in order of first appearance. */
    suspend fun aggregateUserPlaceIds(sessionId: String): List<String> {
        // toSet keeps insertion order, so the first binding per id decides its position.
        return loadAssetPlaces(sessionId)
            .map { it.userPlaceId }
            .toSet()
            .toList()
    }

    /**
     * Drops the session's asset place bindings whose assetRef is not in
     * [validAssetRefs].
     */
    suspend fun gcOrphanPlaces(sessionId: String, validAssetRefs: Set<String>) {
        loadAssetPlaces(sessionId).forEach { binding ->
            if (binding.assetRef !in validAssetRefs) {
                // Deletes every binding of that asset at once. Later bindings of the same asset
                // repeat the delete, which has no further effect.
                database.sessionAssetPlaceDao().deleteBinding(sessionId, binding.assetRef)
            }
        }
    }

    // ─── primary place recalculation ────────────────────────────────────────────

    /**
     * Sets the session's primary `userPlaceIdRaw` to [userPlaceId]. Does nothing
     * if the session does not exist.
     */
    suspend fun setSessionPrimaryPlace(sessionId: String, userPlaceId: String) {
        // The id is not checked against the asset bindings. A later reconcile replaces it if no
        // binding refers to it.
        val session = database.captionPublishSessionDao().getById(sessionId) ?: return
        database.captionPublishSessionDao().upsert(
            session.copy(
                userPlaceIdRaw = userPlaceId,
            ),
        )
    }

    /**
     * Recomputes `userPlaceIdRaw` and `placeLabel` from the current set of asset
     * bindings. If no bindings remain, both become NULL.
     */
    suspend fun reconcilePlaceFieldsAfterTakeover(sessionId: String) {
        val session = database.captionPublishSessionDao().getById(sessionId) ?: return
        val bindings = database.sessionAssetPlaceDao().getBySessionId(sessionId)
        // The DAO's row order decides which place becomes primary when the current one is dropped.
        val orderedIds = bindings.map { it.userPlaceId }.distinct()
        val newPrimary = when {
            orderedIds.isEmpty() -> null
            // A primary that is still bound is kept. A null primary stays null even when bindings
            // exist.
            session.userPlaceIdRaw != null && session.userPlaceIdRaw !in orderedIds ->
                orderedIds.first()
            else -> session.userPlaceIdRaw
        }
        val newName = when {
            orderedIds.isEmpty() -> null
            // An unchanged primary keeps its label, which may differ from the place's display
            // name.
            newPrimary == session.userPlaceIdRaw -> session.placeLabel
            newPrimary == null -> session.placeLabel
            else -> database.userPlaceDao().getById(newPrimary)?.displayName ?: session.placeLabel
        }
        // Skips the write when neither field changed.
        if (newPrimary == session.userPlaceIdRaw && newName == session.placeLabel) {
            return
        }
        database.captionPublishSessionDao().upsert(
            session.copy(
                userPlaceIdRaw = newPrimary,
                placeLabel = newName,
            ),
        )
    }

    suspend fun getSession(sessionId: String): CaptionPublishSessionEntity? =
        database.captionPublishSessionDao().getById(sessionId)

    // ─── constants ──────────────────────────────────────────────────────────────

    object Spec {
        // upsertAssetPlaces enforces this after removing duplicate ids.
        const val MAX_PLACES_PER_ASSET = 2
        const val CLUSTER_RADIUS_METERS = 100
        const val PER_IMAGE_NEARBY_AUTO_TAG_RADIUS_METERS = 150
        const val AUTO_FOLLOW_RADIUS_METERS = 100
    }

    class TooManyPlacesPerAssetException : Exception("too_many_places_per_asset")
}
