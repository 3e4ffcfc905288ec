/*
 * Tallies content counts. Coverage is satisfied only when nothing is pending and current plus
 * pending plus skipped equals the total, for example 7+0+3=10.
 */
package com.sysatra.feature.common

data class ContentCoverage(
    val accessibleTotal: Int,
    val current: Int,
    val pending: Int,
    val terminalSkipped: Int = 0,
) {
    val matrixBalances: Boolean
        get() = current + pending + terminalSkipped == accessibleTotal

    val isSatisfied: Boolean
        get() = pending == 0 && matrixBalances && accessibleTotal >= 0
}
