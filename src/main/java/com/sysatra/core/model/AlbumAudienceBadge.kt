package com.sysatra.core.model

/** Pure render logic for the album-card audience badge.
 *
 * The structure is chosen from which audience-type bucket the data contains (friends first,
 * then custom groups, otherwise family). The people count is shown to every role except
 * viewers, and only when there is at least one person; it is capped past a threshold.
 */
object AlbumAudienceBadge {
    /** Counts above this cap are shown as the literal text "99+". */
    const val PEOPLE_COUNT_CAP = 99

    fun render(summary: AlbumAudienceSummary, role: SharedParticipationRole): AudienceBadgeRender {
        // Precedence by clause order: friends > group > family.
        val structure = when {
            // An empty summary with no audience type still falls through to Family.
            summary.friendCount > 0 -> AudienceBadgeStructure.Friends
            summary.customGroupCount > 0 -> AudienceBadgeStructure.Group(summary.customGroupCount)
            else -> AudienceBadgeStructure.Family
        }
        // Family plus friends is varied; many friends alone is not.
        val varied = summary.audienceTypeCount > 1

        // Viewers never get a number; everyone else gets it when there is anyone to count.
        val showCount = role != SharedParticipationRole.VIEWER && summary.totalPeople > 0
        val peopleCount = if (showCount) cappedCount(summary.totalPeople) else null

        // Set from the role alone, independent of the summary.
        val sharedWithMe = role == SharedParticipationRole.VIEWER

        return AudienceBadgeRender(
            structure = structure,
            showsMore = varied,
            peopleText = peopleCount,
            isViewer = sharedWithMe,
        )
    }

    /**
     * 99 renders as "99", while 100 renders as "99+".
     */
    fun cappedCount(n: Int): String = if (n > PEOPLE_COUNT_CAP) "99+" else n.toString()
}
