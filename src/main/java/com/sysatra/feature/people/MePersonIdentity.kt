/*
 * Decides whether a group is the "me" person: a case-insensitive display-name match is checked
 * first, then any cluster id equal to the person id; blank inputs never match.
 */
package com.sysatra.feature.people

object MePersonIdentity {
    fun isMe(
        group: NamedGroup,
        meDisplayName: String?,
        mePersonId: String?,
    ): Boolean {
        if (!meDisplayName.isNullOrBlank() &&
            meDisplayName.equals(group.displayName, ignoreCase = true)
        ) {
            return true
        }
        if (!mePersonId.isNullOrBlank() && group.clusterIds.any { it == mePersonId }) {
            return true
        }
        return false
    }
}
