/*
 * Drops review entries whose fingerprint is in the removed set and keeps the rest in their
 * original order.
 */
package com.sysatra.feature.albums

object SharedContributionReviewLogic {
    fun pendingEntries(
        entries: List<SharedContributionReviewEntry>,
        removedFingerprintIds: Set<String>,
    ): List<SharedContributionReviewEntry> =
        entries.filterNot { it.fingerprintId in removedFingerprintIds }
}
