/*
 * Builds up to eight search suggestions for a typed query, taking recent queries first, then
 * content chip names, person names and built-in suggestions. Matching ignores case, and each text
 * appears once, keeping its first source's spelling.
 */
package com.sysatra.feature.timeline

object TimelineSearchSuggestionEngine {
    const val MAX_SUGGESTIONS = 8

    fun suggestions(
        rawQuery: String,
        recentQueries: List<String>,
        contentChipNames: List<String>,
        personNames: List<String>,
        builtinSuggestions: List<String>,
    ): List<String> {
        val query = rawQuery.trim()
        // A blank query gives no suggestions instead of matching everything.
        if (query.isEmpty()) return emptyList()
        val lq = query.lowercase()
        val seen = HashSet<String>()
        val out = ArrayList<String>(MAX_SUGGESTIONS)

        fun append(candidate: String) {
            if (out.size >= MAX_SUGGESTIONS) return
            val trimmed = candidate.trim()
            if (trimmed.isEmpty()) return
            val key = trimmed.lowercase()
            // Duplicates compare by trimmed, lowercased text, so "Beach " and "beach" count once.
            if (!seen.add(key)) return
            // A candidate matches when either string contains the other.
            val matches = key.contains(lq) || lq.contains(key)
            // Example: query "beach" keeps "Beach day" and also "bea", since the query contains
            // it.
            if (!matches) {
                seen.remove(key)
                return
            }
            out.add(trimmed)
        }

        recentQueries.forEach { append(it) }
        contentChipNames.forEach { append(it) }
        personNames.forEach { append(it) }
        builtinSuggestions.forEach { append(it) }
        return out
    }
}
