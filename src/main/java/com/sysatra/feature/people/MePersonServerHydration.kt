package com.sysatra.feature.people

import com.sysatra.core.model.PersonDto
import com.sysatra.core.model.effectiveDisplayName

/**
 * When no local "me" person id or display name is set, picks the server person flagged as the
 * current user (if it has at least one non-blank cluster) so it can be persisted locally.
 */
object MePersonServerHydration {
    data class Decision(
        val personId: String,
        val displayName: String,
    )

    fun plan(
        people: List<PersonDto>,
        serverIdToClusters: Map<String, List<String>>,
        localMePersonId: String?,
        localMeDisplayName: String?,
    ): Decision? {
        /**
         * Any local id or name, even just one, takes priority. The server's choice never
         * overwrites it.
         */
        if (!localMePersonId.isNullOrBlank()) return null
        if (!localMeDisplayName.isNullOrBlank()) return null
        val server = people.firstOrNull { it.isMeForCurrentUser } ?: return null
        /**
         * A flagged server person with no non-blank cluster gives no decision.
         */
        if (serverIdToClusters[server.id].orEmpty().none { it.isNotBlank() }) return null
        val disp = server.effectiveDisplayName().trim()
        if (disp.isEmpty() || server.id.isBlank()) return null
        return Decision(server.id, disp)
    }
}
