/*
 * Packs its three arguments (the string, then filter tokens and chip media ids) into one Triple,
 * unchanged.
 */
package com.sysatra.feature.timeline

private class StructuredStateFilters {
    suspend operator fun invoke(
        immediate: String,
        tokens: Set<TimelineSearchFilterToken>,
        chipMediaIds: Set<Long>,
    ): Triple<String, Set<TimelineSearchFilterToken>, Set<Long>> =
        Triple(immediate, tokens, chipMediaIds)
}
