/*
 * Turns timeline photos into planner members and runs the planner. Hidden photos and photos with a
 * null or empty duplicate group id are dropped. Raw group ids are mapped to canonical ones before
 * grouping. Preferred keepers default to the non-hidden representative photos, keyed by the same
 * canonical ids.
 */
package com.sysatra.feature.timeline

/**
 * 将查重缓存映射到自动清理可查重集合。
 *
 *  - 用户隐藏的成员排除；其余成员按规范重复组分组，保留标记优先、像素更大者。
 *  - 保留标记图若已隐藏则不作首选，落到下一保留者；组内剩余不足两个时整组跳过。
 *
 * 纯 Kotlin，零 Android 依赖。
 */
object DuplicateCleanSource {

    /**
     * The default keeper map is computed from the same photos list, so callers may pass a map of
     * their own.
     */
    fun plan(
        photos: List<TimelinePhoto>,
        preferredKeeperByCanonicalGroupId: Map<String, String> = preferredKeepers(photos),
        albumMemberLocalIds: Set<String> = emptySet(),
    ): DuplicateCleanPlan {
        val members = photos
            .asSequence()
            .mapNotNull { photo ->
                if (photo.userHiddenAtMillis != null) return@mapNotNull null
                // An empty group id counts as no group, so the photo is left out.
                val rawGroup = photo.duplicateGroupId
                    ?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                // The localId is the photo id as text, which feeds the planner's text-order
                // tie-break.
                DuplicateCleanMember(
                    localId = photo.id.toString(),
                    canonicalGroupId = TimelineLibraryPool.canonicalDuplicateGroupId(rawGroup),
                    pixelLongEdge = photo.longEdge,
                )
            }
            .toList()
        return DuplicateCleanPlanner.plan(members, preferredKeeperByCanonicalGroupId, albumMemberLocalIds)
    }

    fun preferredKeepers(photos: List<TimelinePhoto>): Map<String, String> =
        photos
            .asSequence()
            .filter { it.isDuplicateRepresentative && it.duplicateGroupId?.isNotEmpty() == true }
            .filter { it.userHiddenAtMillis == null }
            .associate {
                // The earlier filter makes duplicateGroupId non-null here; if two representatives
                // share a canonical group, associate keeps the last one.
                TimelineLibraryPool.canonicalDuplicateGroupId(it.duplicateGroupId!!) to it.id.toString()
            }
}
