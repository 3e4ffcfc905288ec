/*
 * Holds whether the payment progress display is shown, its phase and an optional message;
 * isTerminal is true only for Success, Failed and Cancelled.
 */
package com.sysatra.feature.billing

/** State of the payment progress display. */
data class BillingPayUiState(
    val visible: Boolean = false,
    val phase: BillingPayPhase = BillingPayPhase.Checking,
    val message: String? = null,
) {
    val isTerminal: Boolean get() =
        phase == BillingPayPhase.Success || phase == BillingPayPhase.Failed || phase == BillingPayPhase.Cancelled
}
