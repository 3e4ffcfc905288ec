package com.sysatra.feature.albums

/**
 * Merge participant display names into a contributor name cache.
 *
 * Keys and names are trimmed; blank ones are skipped. An existing non-blank
 * cache entry is kept, so only missing or blank names are filled in.
 */
fun mergeContributorDisplayNames(
    existing: Map<String, String>,
    fromParticipants: Map<String, String>,
): Map<String, String> {
    // When there is nothing to merge, the same existing map is returned instead of a copy.
    if (fromParticipants.isEmpty()) return existing
    val result = existing.toMutableMap()
    for ((uid, name) in fromParticipants) {
        // Keys already in existing are not trimmed, so " u1" there and "u1" here stay separate
        // entries.
        val trimmedUid = uid.trim()
        val trimmedName = name.trim()
        if (trimmedUid.isEmpty() || trimmedName.isEmpty()) continue
        val current = result[trimmedUid]
        // An existing non-blank name always wins. A blank one is replaced, so {"u1":" "} merged
        // with {"u1":"A"} gives "A".
        if (current.isNullOrBlank()) {
            result[trimmedUid] = trimmedName
        }
    }
    return result
}
