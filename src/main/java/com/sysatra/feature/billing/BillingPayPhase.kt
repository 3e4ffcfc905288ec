/*
 * Lists the stages of a payment, ending in success, failure or cancellation, and maps each stage
 * to a string resource.
 */
package com.sysatra.feature.billing

/** Phases of a payment, each with a user-facing label. */
enum class BillingPayPhase {
    Checking,
    Creating,
    Paying,
    Confirming,
    Success,
    Failed,
    Cancelled,
    ;

    /**
     * The when covers every phase, so adding a phase will not compile until it gets a label here.
     */
    fun labelRes(): Int = when (this) {
        Checking -> R.string.billing_pay_checking
        Creating -> R.string.billing_pay_creating
        Paying -> R.string.billing_pay_paying
        Confirming -> R.string.billing_pay_confirming
        Success -> R.string.billing_pay_success
        Failed -> R.string.billing_pay_failed
        Cancelled -> R.string.billing_pay_cancelled
    }
}
