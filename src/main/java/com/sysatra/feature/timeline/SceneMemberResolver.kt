package com.sysatra.feature.timeline

import com.sysatra.core.common.SceneGroupingFeature

/**
 * Resolves whether a photo belongs to a scene group (burst = implementation name).
 * Consults SceneGroupingFeature.isEnabled() as the top-level gate.
 */
object SceneMemberResolver {

    /** Groups above this size enable windowed member-strip rendering. */
    private const val FULL_RENDER_THRESHOLD = 48

    /** Members shown on each side of the current photo when windowing large groups. */
    private const val VISIBLE_RADIUS = 24

    data class SceneGroup(val members: List<TimelinePhoto>, val representativeId: Long?)

    /**
     * Returns null if scene grouping is disabled, the photo is not grouped,
     * or the group has fewer than 2 members.
     */
    fun resolve(currentPhoto: TimelinePhoto, allPhotos: List<TimelinePhoto>): SceneGroup? {
        if (!SceneGroupingFeature.isEnabled()) return null
        /**
         * Blank ids, including whitespace-only ones, mean ungrouped. Membership below is an exact
         * string match.
         */
        val groupId = currentPhoto.burstGroupId?.takeIf { it.isNotBlank() } ?: return null
        val members = allPhotos
            .filter { it.burstGroupId == groupId }
            .sortedBy { it.dateTakenMillis }
        /**
         * A group containing only the current photo is treated as ungrouped.
         */
        if (members.size < 2) return null
        /**
         * If several members are flagged, the earliest wins. If none are, the id is null.
         */
        val rep = members.firstOrNull { it.isBurstRepresentative }
        return SceneGroup(members = members, representativeId = rep?.id)
    }

    /**
     * Returns the full list for small groups,
     * or a windowed slice centered on the current photo for large groups.
     */
    fun visibleMembers(
        members: List<TimelinePhoto>,
        currentPhotoId: Long,
        radius: Int = VISIBLE_RADIUS,
        fullRenderThreshold: Int = FULL_RENDER_THRESHOLD
    ): List<TimelinePhoto> {
        if (members.size <= fullRenderThreshold) return members
        val currentIdx = members.indexOfFirst { it.id == currentPhotoId }
        // If the current photo is absent, the first fullRenderThreshold members are shown.
        if (currentIdx < 0) return members.take(fullRenderThreshold)
        val from = (currentIdx - radius).coerceAtLeast(0)
        // Example: 100 members, index 50, radius 24 gives 26 until 75, i.e. 49 items. Index 10
        // gives 0 until 35.
        val to = (currentIdx + radius + 1).coerceAtMost(members.size)
        // subList returns a view backed by members, not a copy.
        return members.subList(from, to)
    }
}
