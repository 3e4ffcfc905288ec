/*
 * Turns an album's visibility, the caller's participation role and an optional audience summary
 * into one badge subtitle. A summary that reports an audience wins and is built from parts;
 * otherwise a fixed phrase is picked by visibility and role. The picker helpers take the same path
 * as an owner with no audience.
 */
package com.sysatra.core.model

/**
 * 相册共享可见性徽标副标题。
 */
object AlbumVisibilityBadgeLabel {
    /**
     * Checks three sources in turn and returns on the first sign of sharing, so the grant check
     * runs only when visibility and audience both say no.
     */
    fun shouldShow(album: AlbumDto): Boolean {
        if (AlbumPoliciesDefaults.Visibility.isSharedWithOthers(album.visibility)) return true
        album.audienceSummary?.let { if (it.hasAudience) return true }
        return album.hasGrantBasedSharedAccess()
    }

    fun format(
        visibility: String,
        role: SharedParticipationRole,
        audience: AlbumAudienceSummary?,
    ): String {
        // A null summary and one whose hasAudience is false both fall through to the static
        // phrase.
        if (audience?.hasAudience == true) {
            return formatAudienceSchemeB(audience, role)
        }
        return formatStaticSchemeC(visibility, role)
    }

    fun format(album: AlbumDto): String =
        format(
            visibility = album.visibility,
            role = album.sharedParticipationRole() ?: SharedParticipationRole.OWNER,
            audience = album.audienceSummary,
        )

    fun shouldShowPicker(visibility: String): Boolean =
        AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility)

    fun formatPicker(visibility: String): String =
        format(visibility, SharedParticipationRole.OWNER, audience = null)

    fun pickerIconIsFamily(visibility: String): Boolean =
        visibility.equals("family", ignoreCase = true)

    private fun formatAudienceSchemeB(
        audience: AlbumAudienceSummary,
        role: SharedParticipationRole,
    ): String {
        val parts = AlbumAudienceBadge.render(audience, role)
        // Example: Group with count 3, showsMore, peopleText "5" and isViewer gives "3 个群组 等 · 5 人
        // · 只读".
        var text = structureWord(parts.structure)
        if (parts.showsMore) text += " ${AlbumVisibilityBadgeCopy.MORE}"
        parts.peopleText?.let { text += " · ${AlbumVisibilityBadgeCopy.people(it)}" }
        if (parts.isViewer) text += " · ${AlbumVisibilityBadgeCopy.VIEWER_SUFFIX}"
        return text
    }

    private fun structureWord(structure: AudienceBadgeStructure): String = when (structure) {
        AudienceBadgeStructure.Family -> AlbumVisibilityBadgeCopy.FAMILY
        AudienceBadgeStructure.Friends -> AlbumVisibilityBadgeCopy.FRIENDS
        is AudienceBadgeStructure.Group -> {
            // A single group reads as the bare group word; only counts above one get the numbered
            // form.
            if (structure.count > 1) {
                AlbumVisibilityBadgeCopy.groupsCount(structure.count)
            } else {
                AlbumVisibilityBadgeCopy.GROUP
            }
        }
    }

    private fun formatStaticSchemeC(visibility: String, role: SharedParticipationRole): String {
        // Any visibility other than family, matched case-insensitively, takes the non-family
        // branch, so contributors and viewers see the friends phrasing.
        val family = visibility.lowercase() == "family"
        return when (role) {
            SharedParticipationRole.OWNER -> when {
                family -> AlbumVisibilityBadgeCopy.FAMILY_SHARED
                else -> AlbumVisibilityBadgeCopy.SHARED
            }
            SharedParticipationRole.CONTRIBUTOR -> when {
                family -> AlbumVisibilityBadgeCopy.FAMILY_SHARED_WITH_ME
                else -> AlbumVisibilityBadgeCopy.FRIENDS_SHARED_WITH_ME
            }
            SharedParticipationRole.VIEWER -> when {
                family -> AlbumVisibilityBadgeCopy.FAMILY_VIEWER
                else -> AlbumVisibilityBadgeCopy.FRIENDS_VIEWER
            }
        }
    }
}
