/*
 * Takes target records that have a non-blank burstGroupId but fail SceneClusterGrouper's
 * eligibility check and removes them from their group. It then repairs each group that was
 * touched. A group left with fewer than two members is dissolved, and a group with no
 * representative gets a new one. All edits go through a map keyed by mediaId, and the result is
 * every record plus the set of changed ids.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.database.LocalAssetEntity

/**
 * [burstGroupId] を持つがシーンクラスタリングの対象外となった写真を
 * シーングループメンバーから除外し、影響を受けたグループの代表を選び直す。
 */
object ContentKindDrifterPurge {
    private const val MIN_SCENE_GROUP_SIZE = 2

    /**
     * @param targets 検証対象のレコード
     * @param allRecords 全レコードのリスト
     * @return (更新後レコードリスト, 変更があった mediaId 集合)
     */
    fun apply(
        targets: List<LocalAssetEntity>,
        allRecords: List<LocalAssetEntity>,
    ): Pair<List<LocalAssetEntity>, Set<Long>> {
        if (!SceneGroupingFeature.isEnabled()) return allRecords to emptySet()
        if (targets.isEmpty()) return allRecords to emptySet()
        // Keying by mediaId keeps only the last record for a duplicate id, and the returned list
        // follows this map's insertion order.
        val records = allRecords.associateBy { it.mediaId }.toMutableMap()
        val changed = mutableSetOf<Long>()
        val affectedGroupIds = mutableSetOf<String>()

        for (target in targets) {
            // The stored record is checked rather than the target itself, so a target whose
            // mediaId is unknown is skipped.
            val record = records[target.mediaId] ?: continue
            val groupId = record.burstGroupId?.takeIf { it.isNotBlank() } ?: continue
            // シーンクラスタリング対象なら触らない
            if (SceneClusterGrouper.isEligibleForSceneClustering(record)) continue
            // 対象外 → グループから除外
            val cleared = record.copy(burstGroupId = null, burstRepresentative = false)
            records[record.mediaId] = cleared
            affectedGroupIds.add(groupId)
            changed.add(record.mediaId)
        }

        // Repair runs only after all removals, so a group that loses several members is judged
        // once, on its final membership.
        reelectRepresentativesForGroups(affectedGroupIds, records, changed)
        return records.values.toList() to changed
    }

    private fun reelectRepresentativesForGroups(
        groupIds: Set<String>,
        records: MutableMap<Long, LocalAssetEntity>,
        changed: MutableSet<Long>,
    ) {
        if (groupIds.isEmpty()) return
        for (groupId in groupIds) {
            val members = records.values.filter { it.burstGroupId == groupId }
            // For example, a pair that loses one photo leaves a single member, which is also
            // cleared and reported as changed.
            if (members.size < MIN_SCENE_GROUP_SIZE) {
                for (member in members) {
                    records[member.mediaId] = member.copy(
                        burstGroupId = null,
                        burstRepresentative = false,
                    )
                    changed.add(member.mediaId)
                }
                continue
            }
            val existingRepresentative = members.firstOrNull { it.burstRepresentative }
            // A group that still has a representative keeps it, so only groups left without one
            // elect a new one.
            if (existingRepresentative != null) continue
            // 顔ありを優先し、撮影日時が早いものを代表にする
            val newRep = members.sortedWith(representativeOrder).first()
            records[newRep.mediaId] = newRep.copy(burstRepresentative = true)
            changed.add(newRep.mediaId)
        }
    }

    /**
     * Photos with faces sort first, and within each class the earliest dateTakenMillis wins. For
     * example, a photo with a face taken at 5000 beats a photo without faces taken at 1000.
     */
    private val representativeOrder = compareBy<com.sysatra.core.database.LocalAssetEntity> { if (it.faceCount > 0) 0 else 1 }
        .thenBy { it.dateTakenMillis }
}
