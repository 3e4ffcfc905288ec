/*
 * Computes the next active token set when a filter chip is tapped, returning a new set each time.
 */
package com.sysatra.feature.timeline

object TimelineSearchFilterTokenSelection {
    fun toggled(
        token: TimelineSearchFilterToken,
        active: Set<TimelineSearchFilterToken>,
    ): Set<TimelineSearchFilterToken> {
        if (token in active) return active - token
        // Adds the token and removes the tokens it excludes. For example, tapping LastMonth on
        // {ThisYear, LivePhoto} gives {LivePhoto, LastMonth}.
        return (active + token) - token.mutuallyExclusiveTokens.toSet()
    }
}
