/*
 * Splits members by canonical group and skips groups with fewer than two members. For each
 * remaining group it picks one keeper and puts the other members in one list, sorted by group id
 * and then localId. The keeper is looked for among album members when the group has any, else
 * among all members. A pinned id wins only if it is among those candidates; otherwise the
 * comparator picks.
 */
package com.sysatra.feature.timeline

/**
 * 自动清理纯规划器：把可查重图按规范重复组归并为「保留者 + 其余待移除成员」。
 *
 * 保留规则：同组若有图在 albumMemberLocalIds 所列相册成员中，仅在这些图中选保留者；
 * 否则取像素更大者，平局按 localId 升序（稳定）；仅一个有效可删除图的
 * 不可解析组整组跳过（不加入任何清单）。纯 Kotlin、零 Android 依赖。
 */
object DuplicateCleanPlanner {

    /** [preferredKeeperByGroup]：组首选保留者（key=canonical groupId → localId），可覆盖像素排序；必须本身是候选成员。 */
    fun plan(
        members: List<DuplicateCleanMember>,
        preferredKeeperByGroup: Map<String, String> = emptyMap(),
        albumMemberLocalIds: Set<String> = emptySet(),
    ): DuplicateCleanPlan {
        if (members.isEmpty()) return DuplicateCleanPlan.EMPTY
        val byGroup = members.groupBy { it.canonicalGroupId }
        val keeperByGroup = LinkedHashMap<String, String>()
        // The final sort makes the deletable order independent of input order, while keeperByGroup
        // keeps the first-appearance order from groupBy.
        val deletable = buildList {
            for ((groupId, groupMembers) in byGroup) {
                if (groupMembers.size < 2) continue // 不可解析组：整组跳过
                val pinned = preferredKeeperByGroup[groupId]
                val inAlbum = groupMembers.filter { it.localId in albumMemberLocalIds }
                val candidates = if (inAlbum.isNotEmpty()) inAlbum else groupMembers
                // A pinned id outside the candidates, e.g. not an album member while others are,
                // is ignored and the comparator decides.
                val keeper = candidates.firstOrNull { it.localId == pinned }
                    ?: candidates.sortedWith(keeperComparator).first()
                keeperByGroup[groupId] = keeper.localId
                // Every member whose localId differs from the keeper's is deletable, so a group of
                // three yields two.
                addAll(groupMembers.filter { it.localId != keeper.localId })
            }
        }.sortedWith(compareBy({ it.canonicalGroupId }, { it.localId }))
        return DuplicateCleanPlan(keeperByGroup, deletable)
    }

    /** 保留排序：像素更大优先，平局按 localId 升序。 */
    private val keeperComparator: Comparator<DuplicateCleanMember> =
        compareByDescending<DuplicateCleanMember> { it.pixelLongEdge }
            .thenBy { it.localId }
}
