package com.sysatra.feature.albums

internal object AlbumOnlineAddMembershipSplit {
    /**
     * Splits expanded local ids into those that have a fingerprint mapping and those that don't,
     * keeping the input order in each part.
     */
    fun split(
        expandedLocalIds: List<String>,
        fingerprintByLocalId: Map<String, String>,
    ): Pair<List<String>, List<String>> {
        val mapped = mutableListOf<String>()
        val unmapped = mutableListOf<String>()
        // Any present key counts as mapped, and duplicate ids stay duplicated in whichever part
        // they land.
        expandedLocalIds.forEach { localId ->
            if (fingerprintByLocalId.containsKey(localId)) {
                mapped += localId
            } else {
                unmapped += localId
            }
        }
        // First holds the mapped ids, second the unmapped ones.
        return mapped to unmapped
    }
}
