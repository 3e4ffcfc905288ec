/*
 * Collects every media id a scene-clustering pass must load for a batch of assets. These are the
 * batch itself, the assets captured near it in time, the members of any burst or duplicate groups
 * it touches, and assets whose perceptual hash is close to a batch hash. The caller uses
 * sceneDateBounds to pick the neighbourhood rows and the two group-id helpers to pick group
 * members. It then hands all of these rows to resolveMediaIds, which merges them into one set.
 */
package com.sysatra.app.indexing

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.LocalAssetPhashIndex

internal object SceneDuplicateClusterScope {

    /** Pickup rows whose capture time falls in ± [SCENE_NEIGHBORHOOD_WINDOW_MS] of this batch. */
    const val SCENE_NEIGHBORHOOD_WINDOW_MS: Long = 10 * 60 * 1000L

    /**
     * The sources may overlap. The set keeps one copy of each id, so an asset that is both in the
     * batch and in a burst group appears once.
     */
    fun resolveMediaIds(
        batch: Collection<LocalAssetEntity>,
        sceneNeighborhood: Collection<LocalAssetEntity>,
        phashIndex: List<LocalAssetPhashIndex>,
        burstGroupMembers: Collection<LocalAssetEntity>,
        duplicateGroupMembers: Collection<LocalAssetEntity>,
    ): Set<Long> {
        val ids = mutableSetOf<Long>()
        batch.forEach { ids.add(it.mediaId) }
        sceneNeighborhood.forEach { ids.add(it.mediaId) }
        burstGroupMembers.forEach { ids.add(it.mediaId) }
        duplicateGroupMembers.forEach { ids.add(it.mediaId) }
        ids.addAll(duplicateCandidateIds(batch, phashIndex))
        return ids
    }

    /**
     * pHash-near assets may be outside the time window (non-adjacent scene duplicates).
     */
    fun duplicateCandidateIds(
        batch: Collection<LocalAssetEntity>,
        phashIndex: List<LocalAssetPhashIndex>,
    ): Set<Long> {
        val withHash = batch.filter { !it.pHash.isNullOrBlank() }
        // An empty index yields nothing here, but the batch ids still reach the final result
        // through resolveMediaIds.
        if (withHash.isEmpty() || phashIndex.isEmpty()) return emptySet()
        val out = mutableSetOf<Long>()
        // Compares every hashed batch asset with every index row, so the cost grows as batch size
        // times index size. Each hashed batch asset adds its own id even when nothing matches it.
        withHash.forEach { entity ->
            out.add(entity.mediaId)
            val ph = entity.pHash.orEmpty()
            phashIndex.forEach { other ->
                if (other.mediaId == entity.mediaId) return@forEach
                val otherHash = other.pHash.orEmpty()
                if (otherHash.isBlank()) return@forEach
                // At most 6 differing bits counts as a near duplicate.
                if (phashHammingDistance(ph, otherHash) <= 6) {
                    out.add(other.mediaId)
                }
            }
        }
        return out
    }

    /**
     * Null and blank group ids are dropped, and repeated ids collapse into one.
     */
    fun burstGroupIdsToExpand(entities: Collection<LocalAssetEntity>): Set<String> =
        entities.mapNotNull { it.burstGroupId?.takeIf(String::isNotBlank) }.toSet()

    fun duplicateGroupIdsToExpand(entities: Collection<LocalAssetEntity>): Set<String> =
        entities.mapNotNull { it.duplicateGroupId?.takeIf(String::isNotBlank) }.toSet()

    fun sceneDateBounds(batch: Collection<LocalAssetEntity>): LongRange? {
        // Times of zero or below are treated as unknown and skipped. Null means no usable time, so
        // there is no neighbourhood to query.
        val times = batch.mapNotNull { it.dateTakenMillis.takeIf { t -> t > 0L } }
        if (times.isEmpty()) return null
        val min = times.min()
        val max = times.max()
        // Example: times 1_000_000 and 2_000_000 give 400_000..2_600_000, widened by 600_000 ms on
        // each side.
        return (min - SCENE_NEIGHBORHOOD_WINDOW_MS)..(max + SCENE_NEIGHBORHOOD_WINDOW_MS)
    }

}

/**
 * Returns Int.MAX_VALUE for differing lengths or any non-hex character, so such pairs never count
 * as near. Otherwise it sums the differing bits per hex digit: "a3" against "a1" gives 3 xor 1 =
 * 2, which is one bit, so the distance is 1.
 */
internal fun phashHammingDistance(a: String, b: String): Int {
    if (a.length != b.length) return Int.MAX_VALUE
    var distance = 0
    for (index in a.indices) {
        val av = a[index].digitToIntOrNull(16) ?: return Int.MAX_VALUE
        val bv = b[index].digitToIntOrNull(16) ?: return Int.MAX_VALUE
        distance += (av xor bv).countOneBits()
    }
    return distance
}
