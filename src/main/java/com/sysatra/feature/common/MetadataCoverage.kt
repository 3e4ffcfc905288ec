package com.sysatra.feature.common

/**
 * A single scan's metadata coverage matrix.
 *
 * Every accessible asset falls into exactly one of three buckets: `confirmed`, `pending` or
 * `terminalSkipped`.
 *
 * @property accessibleTotal accessible assets
 * @property confirmed       accessible assets whose metadata is confirmed
 * @property pending         accessible assets not yet resolved. Invariant:
 *                           `confirmed + pending + terminalSkipped == accessibleTotal`
 * @property terminalSkipped accessible assets terminally skipped
 * @property noGps           diagnostic count of assets without GPS data
 */
data class MetadataCoverage(
    val accessibleTotal: Int,
    val confirmed: Int,
    val pending: Int,
    val terminalSkipped: Int = 0,
    val noGps: Int = 0,
) {
    /** True when the three disjoint buckets exactly cover the accessible total (matrix balances). */
    val matrixBalances: Boolean
        get() = confirmed + pending + terminalSkipped == accessibleTotal

    /**
     * Complete iff no asset is left pending and the matrix balances.
     */
    val isSatisfied: Boolean
        get() = pending == 0 &&
            matrixBalances &&
            accessibleTotal >= 0
}
