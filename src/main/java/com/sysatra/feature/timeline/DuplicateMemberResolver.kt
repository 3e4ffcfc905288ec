/*
 * Gathers every photo in the current photo's duplicate group and sorts them with the
 * representative first, then by date taken. Windowing a large group around the current photo is
 * delegated to SceneMemberResolver with this file's defaults.
 */
package com.sysatra.feature.timeline

/**
 * Resolves full duplicate copy pools from whole-library snapshots.
 */
object DuplicateMemberResolver {

    private const val VISIBLE_RADIUS = 24
    private const val FULL_RENDER_THRESHOLD = 48

    data class DuplicateGroup(
        val members: List<TimelinePhoto>,
        val representativeId: Long?
    )

    fun resolve(currentPhoto: TimelinePhoto, allPhotos: List<TimelinePhoto>): DuplicateGroup? {
        val groupId = currentPhoto.duplicateGroupId?.takeIf { it.isNotBlank() } ?: return null
        /**
         * Both sides are compared in canonical form, so raw ids that canonicalise alike match.
         */
        val canonicalGroupId = TimelineLibraryPool.canonicalDuplicateGroupId(groupId)
        val siblings = allPhotos.filter { photo ->
            photo.duplicateGroupId?.takeIf { it.isNotBlank() }
                ?.let { TimelineLibraryPool.canonicalDuplicateGroupId(it) == canonicalGroupId } == true
        }
            .sortedWith(
                compareByDescending<TimelinePhoto> { it.isDuplicateRepresentative }
                    .thenBy { it.dateTakenMillis }
            )
        /**
         * The current photo counts when it is in allPhotos. With no flagged member,
         * representativeId is null.
         */
        if (siblings.size < 2) return null
        return DuplicateGroup(
            members = siblings,
            representativeId = siblings.firstOrNull { it.isDuplicateRepresentative }?.id
        )
    }

    fun visibleMembers(
        members: List<TimelinePhoto>,
        currentPhotoId: Long,
        radius: Int = VISIBLE_RADIUS,
        fullRenderThreshold: Int = FULL_RENDER_THRESHOLD
    ): List<TimelinePhoto> = SceneMemberResolver.visibleMembers(members, currentPhotoId, radius, fullRenderThreshold)
}
