package com.sysatra.core.datastore

/** Prefers the family id, falling back to the user id; blank values count as missing. */
object AlbumPendingCreateScope {
    /**
     * Example: (" ", "u1") gives "u1"; (null, "  ") gives null.
     */
    fun resolve(familyId: String?, userId: String?): String? {
        val fam = familyId?.takeIf { it.isNotBlank() }
        return fam ?: userId?.takeIf { it.isNotBlank() }
    }
}
