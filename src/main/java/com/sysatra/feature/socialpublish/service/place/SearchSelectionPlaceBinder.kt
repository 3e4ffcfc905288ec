/*
 * Resolves a nearby-POI candidate into a user place and binds it to each selected media item under
 * a session id derived from that place. bind reads all user places and all asset-place rows once,
 * then walks the deduplicated media ids, deleting and upserting rows per asset. Sessions that lost
 * rows are snapshotted and then reconciled. The returned snapshot feeds undo, which puts back the
 * captured rows and session place fields.
 */
package com.sysatra.feature.socialpublish.service.place

import com.sysatra.core.database.CaptionPublishSessionEntity
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.SessionAssetPlaceEntity
import com.sysatra.feature.socialpublish.domain.SearchSelectionPlaceTakeover
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把 picker 搜索候选绑定到选中的本地媒体资产。
 *
 * 覆盖式绑定：每个资产要移除的旧地点以及是否写入新地点由
 * [SearchSelectionPlaceTakeover] 决策；被删行所属的会话随后重新整理地点字段。
 */
@Singleton
class SearchSelectionPlaceBinder @Inject constructor(
    private val placeStore: PublishSessionPlaceStore,
    private val database: SysaTraDatabase,
) {
    /**
     * skippedAtCapacityCount is always 0 from bind; undo is null when no asset changed.
     */
    data class BindResult(
        val boundCount: Int,
        val skippedAlreadyBoundCount: Int,
        val skippedAtCapacityCount: Int,
        val placeDisplayName: String,
        val sessionId: String,
        val undo: UndoSnapshot?,
    )

    /**
     * previousRows holds every row the changed assets had before bind, not only the removed ones,
     * so undo can restore the full prior set.
     */
    data class UndoSnapshot(
        val assetRefs: List<String>,
        val previousRows: List<SessionAssetPlaceEntity>,
        val sessionsBefore: List<CaptionPublishSessionEntity>,
    )

    object Spec {
        const val PLACE_TAG_SESSION_PREFIX = "place-tag:"
        /**
         * For example, place id "abc" gives "place-tag:abc".
         */
        fun placeTagSessionId(userPlaceId: String): String = "$PLACE_TAG_SESSION_PREFIX$userPlaceId"
    }

    suspend fun bind(mediaIds: List<Long>, candidate: NearbyPOICandidate): BindResult =
        withContext(Dispatchers.IO) {
            // distinct keeps first-occurrence order, so a repeated id is processed and counted
            // once.
            val orderedMediaIds = mediaIds.distinct()
            // Throws before any place is fetched or created.
            if (orderedMediaIds.isEmpty()) throw IllegalArgumentException("empty_selection")
            val place = placeStore.fetchOrCreateUserPlace(
                candidate.name,
                candidate.latitude,
                candidate.longitude,
                candidate.categoryRaw,
            )
            val placeTagSessionId = Spec.placeTagSessionId(place.id)
            // Places whose trimmed display names match ignoring case count as the same place, e.g.
            // " Cafe " and "cafe".
            val samePlaceIds = database.userPlaceDao().getAll()
                .filter { it.displayName.trim().equals(place.displayName.trim(), ignoreCase = true) }
                .map { it.id }
                .toSet()
            // Loaded once before the loop; since ids are distinct, each asset ref's rows are read
            // before any change to them.
            val existingRowsByAssetRef = database.sessionAssetPlaceDao().getAll()
                .groupBy { it.assetRef }

            val affectedSessionIds = mutableSetOf<String>()
            val boundAssetRefs = mutableListOf<String>()
            val previousRows = mutableListOf<SessionAssetPlaceEntity>()
            var boundCount = 0
            var skippedAlreadyBoundCount = 0

            orderedMediaIds.forEach { contentId ->
                val assetRef = contentId.toString()
                val rows = existingRowsByAssetRef[assetRef].orEmpty()
                val decision = SearchSelectionPlaceTakeover.decide(
                    rows.map { it.userPlaceId },
                    samePlaceIds,
                    place.id,
                )
                // Unchanged assets count as already bound and add nothing to the undo record.
                if (!decision.changed) {
                    skippedAlreadyBoundCount++
                    return@forEach
                }
                boundAssetRefs += assetRef
                previousRows += rows
                val toRemove = rows.filter { it.userPlaceId in decision.placeIdsToRemove }
                if (toRemove.isNotEmpty()) {
                    database.sessionAssetPlaceDao().deleteByIds(toRemove.map { it.id })
                    // Collected so each session is reconciled once after the loop, however many
                    // rows it lost.
                    affectedSessionIds += toRemove.map { it.sessionId }
                }
                if (decision.needsBind) {
                    placeStore.upsertAssetPlaces(placeTagSessionId, assetRef, listOf(place.id))
                }
                // Counts every changed asset, including ones where rows were only removed and
                // needsBind was false.
                boundCount++
            }

            // Captured before reconciling so undo can restore the earlier place fields; the
            // place-tag session is neither snapshotted nor reconciled.
            val sessionsBefore = affectedSessionIds
                .filter { it != placeTagSessionId }
                .mapNotNull { placeStore.getSession(it) }
            affectedSessionIds
                .filter { it != placeTagSessionId }
                .forEach { placeStore.reconcilePlaceFieldsAfterTakeover(it) }

            BindResult(
                boundCount = boundCount,
                skippedAlreadyBoundCount = skippedAlreadyBoundCount,
                skippedAtCapacityCount = 0,
                placeDisplayName = place.displayName,
                sessionId = placeTagSessionId,
                undo = if (boundAssetRefs.isEmpty()) null
                else UndoSnapshot(boundAssetRefs, previousRows, sessionsBefore),
            )
        }

    suspend fun undo(snapshot: UndoSnapshot) = withContext(Dispatchers.IO) {
        val assetRefs = snapshot.assetRefs.toSet()
        if (assetRefs.isEmpty()) return@withContext
        // Removes every current row for these asset refs in any session, including rows written
        // after bind.
        val affectedRows = database.sessionAssetPlaceDao().getAll()
            .filter { it.assetRef in assetRefs }
        if (affectedRows.isNotEmpty()) {
            database.sessionAssetPlaceDao().deleteByIds(affectedRows.map { it.id })
        }
        // Re-inserts the captured rows with their original ids.
        snapshot.previousRows.forEach { row ->
            database.sessionAssetPlaceDao().upsert(row)
        }
        snapshot.sessionsBefore.forEach { before ->
            val current = placeStore.getSession(before.id) ?: return@forEach
            // Only placeLabel and userPlaceIdRaw are restored; other fields keep their current
            // values, and sessions no longer found are skipped.
            if (current.userPlaceIdRaw != before.userPlaceIdRaw || current.placeLabel != before.placeLabel) {
                database.captionPublishSessionDao().upsert(
                    current.copy(
                        placeLabel = before.placeLabel,
                        userPlaceIdRaw = before.userPlaceIdRaw,
                    ),
                )
            }
        }
    }
}
