/*
 * Pairs the rejected pair keys with the affected items' prior duplicate state.
 */
package com.sysatra.feature.timeline

data class DuplicatePairRejectOutcome(
    val rejectedPairKeys: List<String>,
    val originalSnapshots: List<DuplicateMemberSnapshot>
) {
    val affectedMediaIds: List<Long>
        get() = originalSnapshots.map { it.mediaId }
}
