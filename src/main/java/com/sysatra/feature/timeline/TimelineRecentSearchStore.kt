/*
 * Keeps a most-recent-first list of search queries, capped at eight entries. Each function returns
 * a new list and leaves the input unchanged. Queries are compared ignoring case, and input that
 * looks like unfinished IME letters is not saved.
 */
package com.sysatra.feature.timeline

internal object TimelineRecentSearchStore {
    const val MAX_STORED_COUNT = 8

    fun record(
        existing: List<String>,
        rawQuery: String,
    ): List<String> {
        val trimmed = rawQuery.trim()
        if (!shouldRecordRecentQuery(trimmed)) return existing
        val next =
            buildList {
                // The new query goes first and any case-insensitive duplicate is dropped, so
                // searching "Cats" after "cats" moves it to the front.
                add(trimmed)
                existing
                    .filterNot { it.equals(trimmed, ignoreCase = true) }
                    .forEach(::add)
            }.take(MAX_STORED_COUNT)
        return next
    }

    fun remove(
        existing: List<String>,
        rawQuery: String,
    ): List<String> {
        val trimmed = rawQuery.trim()
        return existing.filterNot { it.equals(trimmed, ignoreCase = true) }
    }

    fun shouldRecordRecentQuery(query: String): Boolean {
        val normalized = query.trim()
        if (normalized.isEmpty()) return false
        return !isPinyinComposition(normalized)
    }

    /**
     * Skip saving incomplete pinyin / IME composition while the user is still typing.
     */
    private fun isPinyinComposition(query: String): Boolean {
        // A single word such as "beijing" is still saved. Only input made of letters split by
        // spaces, such as "bei jing", counts as composing.
        if (query.none { it.isWhitespace() }) return false
        return query.all { ch ->
            ch.isWhitespace() || (ch in 'a'..'z' || ch in 'A'..'Z')
        }
    }
}
