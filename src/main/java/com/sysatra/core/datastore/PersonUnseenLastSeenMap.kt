package com.sysatra.core.datastore

/**
 * Pure helpers for per-person unseen baselines.
 */
object PersonUnseenLastSeenMap {

    /** Returns true if any baseline was added for [names]. */
    fun ensureBaselines(
        map: MutableMap<String, Long>,
        names: Iterable<String>,
        atMillis: Long,
    ): Boolean {
        var changed = false
        for (raw in names) {
            // Keys are trimmed and lowercased, so "Ann " and "ann" share one baseline; blank names
            // are skipped.
            val key = raw.trim().lowercase()
            // Existing baselines are never overwritten, so repeated calls keep the first
            // timestamp.
            if (key.isEmpty() || map.containsKey(key)) continue
            map[key] = atMillis
            changed = true
        }
        return changed
    }

    /**
     * Moves any last-seen baseline from [from] to [to], keeping the later one on collision.
     * Returns true if [map] changed.
     */
    fun rename(
        map: MutableMap<String, Long>,
        from: String,
        to: String,
    ): Boolean {
        val fromKey = from.trim().lowercase()
        val toKey = to.trim().lowercase()
        if (fromKey.isEmpty() || toKey.isEmpty() || fromKey == toKey) return false
        val baseline = map.remove(fromKey) ?: return false
        val existing = map[toKey]
        // On collision the later time wins: from=100 and to=250 leaves to=250.
        map[toKey] = if (existing == null) baseline else maxOf(baseline, existing)
        return true
    }
}
