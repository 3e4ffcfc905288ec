/*
 * Decides which photo and face box represent a person. The three functions are independent pure
 * choices: an override versus the group's current cover, a frozen versus a fallback cover, and the
 * best-scoring candidate among available media.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.NormalizedFaceBox

object PersonCoverResolver {
    fun apply(
        group: NamedGroup,
        override: PersonCoverOverride?,
        mediaUri: String?,
        mediaIdsInGroup: Set<Long>,
    ): NamedGroup {
        val chosen = override?.takeIf { it.mediaId in mediaIdsInGroup } ?: return group
        // A null or blank URI returns the group untouched, so an override never blanks an existing
        // cover.
        val uri = mediaUri?.takeIf { it.isNotBlank() } ?: return group
        return group.copy(representativeUri = uri, representativeFaceBox = chosen.boundingBox)
    }

    /** Prefer the frozen cover when it is available; then the fallback; else the frozen values. */
    fun displayCover(
        frozenUri: String?,
        frozenBox: NormalizedFaceBox?,
        frozenAvailable: Boolean,
        fallbackUri: String?,
        fallbackBox: NormalizedFaceBox?,
    ): Pair<String?, NormalizedFaceBox?> {
        if (!frozenUri.isNullOrBlank() && frozenAvailable) {
            return frozenUri to frozenBox
        }
        if (!fallbackUri.isNullOrBlank()) {
            return fallbackUri to fallbackBox
        }
        // Reached when both URIs are blank, or when the frozen cover is unavailable and there is
        // no fallback.
        return frozenUri to frozenBox
    }

    /**
     * Equal scores keep their input order because the sort is stable.
     */
    fun firstAvailable(
        candidates: List<PersonCoverCandidate>,
        availableMediaIds: Set<Long>,
    ): PersonCoverCandidate? =
        candidates.sortedByDescending { it.qualityScore }.firstOrNull { it.mediaId in availableMediaIds }
}
