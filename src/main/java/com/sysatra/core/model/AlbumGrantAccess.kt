package com.sysatra.core.model

/** Server-text rules for grant-shared album access. */
object AlbumGrantAccess {
    /**
     * Matching ignores case. Null and unknown text, including "admin", give null.
     */
    fun normalizedAccessRole(raw: String?): SharedParticipationRole? =
        when (raw?.lowercase()) {
            "owner" -> SharedParticipationRole.OWNER
            "contributor" -> SharedParticipationRole.CONTRIBUTOR
            "viewer" -> SharedParticipationRole.VIEWER
            else -> null
        }

    /** Server text `admin` — distinct from canonical grant [SharedParticipationRole] enums. */
    fun isServerAdminRole(myRole: String?): Boolean = myRole?.lowercase() == "admin"

    /** Grant-shared album you can open without `isOwnedByMe`. */
    fun hasGrantBasedSharedAccess(
        isOwnedByMe: Boolean,
        myRole: String?,
    ): Boolean {
        // Owning the album always disqualifies. "admin" is checked before role mapping because
        // normalizedAccessRole returns null for it, and the owner role never counts as grant
        // access.
        if (isOwnedByMe) return false
        if (isServerAdminRole(myRole)) return true
        return when (normalizedAccessRole(myRole)) {
            SharedParticipationRole.OWNER -> false
            SharedParticipationRole.CONTRIBUTOR, SharedParticipationRole.VIEWER -> true
            null -> false
        }
    }
}
