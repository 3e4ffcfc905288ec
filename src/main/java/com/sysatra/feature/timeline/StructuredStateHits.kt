/*
 * Pairs the hit strings with the failure flag, both passed through unchanged.
 */
package com.sysatra.feature.timeline

private class StructuredStateHits {
    suspend operator fun invoke(
        immediate: List<String>,
        nearbyFailed: Boolean,
    ): Pair<List<String>, Boolean> = immediate to nearbyFailed
}
