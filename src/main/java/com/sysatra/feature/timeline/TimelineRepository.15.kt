package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.LocalAssetEntity
import javax.inject.Singleton

@Singleton
class TimelineRepository(
    private val assetDao: LocalAssetDao
) {

    suspend fun favoriteBatch(photoIds: List<Long>, isFavorite: Boolean): List<Long> {
        if (photoIds.isEmpty()) return emptyList()
        // Ids with no row and no stub are skipped, as are rows already in the requested state, so
        // only real changes are written and returned.
        val entities = photoIds.mapNotNull { id ->
            val existing = assetDao.getById(id) ?: createStubEntity(id) ?: return@mapNotNull null
            if (existing.isFavorite != isFavorite) existing.copy(isFavorite = isFavorite)
            else null
        }
        // When nothing changes, neither the write nor the chip count refresh happens.
        if (entities.isEmpty()) return emptyList()
        assetDao.upsertAll(entities)
        // Runs after the upsert so the counts include the rows just written.
        refreshCrossCutChipCounts()
        return entities.map { it.mediaId }
    }

    /**
     * Moves the given photos, together with their duplicate-group siblings, to another
     * library chip through `PhotoContentKindCorrection.apply`, skipping photos it returns
     * no update for. Returns the media ids of the rows that were written.
     */
    suspend fun reclassifyBatch(photoIds: List<Long>, chip: TimelineLibraryChip): List<Long> {
        if (photoIds.isEmpty()) return emptyList()
        // A chip that maps to no content kind changes nothing.
        if (PhotoContentKindCorrection.contentKind(chip) == null) return emptyList()
        // Expand by duplicate group so every copy in a group moves together.
        val targetIds = expandDuplicateGroupMediaIds(photoIds)
        val updated = targetIds.mapNotNull { id ->
            val asset = assetDao.getById(id) ?: createStubEntity(id) ?: return@mapNotNull null
            PhotoContentKindCorrection.apply(asset, chip)
        }
        if (updated.isEmpty()) return emptyList()
        assetDao.upsertAll(updated)
        return updated.map { it.mediaId }
    }

    /**
     * Returns the input ids plus the media ids of every row sharing a non-blank
     * `duplicateGroupId` with one of them, for groups of at least two rows.
     */
    private suspend fun expandDuplicateGroupMediaIds(photoIds: List<Long>): List<Long> {
        if (photoIds.isEmpty()) return emptyList()
        // Keeps first-seen order and drops ids repeated in the input or shared by several groups.
        val expanded = LinkedHashSet<Long>()
        val seenGroups = LinkedHashSet<String>()
        for (id in photoIds) {
            expanded.add(id)
            val groupId = assetDao.getById(id)?.duplicateGroupId?.takeIf { it.isNotBlank() }
                ?: continue
            // Each group is queried once, even when several inputs belong to it.
            if (!seenGroups.add(groupId)) continue
            val siblings = assetDao.getByDuplicateGroupId(groupId)
            // A group with fewer than two rows adds nothing beyond the input id.
            if (siblings.size < 2) continue
            siblings.forEach { expanded.add(it.mediaId) }
        }
        return expanded.toList()
    }

}
