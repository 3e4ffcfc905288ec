/*
 * Holds at most one pending query: a later request replaces an unconsumed one, and takePending
 * returns it and then clears it to null.
 */
package com.sysatra.feature.timeline

/**
 * Pending search query handoff, consumed once by [takePending].
 */
object TimelineSearchQueryHandoff {
    @Volatile
    private var pendingQuery: String? = null

    fun request(query: String) {
        pendingQuery = query
    }

    fun takePending(): String? {
        val value = pendingQuery
        pendingQuery = null
        return value
    }

    fun resetForTests() {
        pendingQuery = null
    }
}
