/*
 * Bundles an order number, integer fen amount, channel and kind into one immutable value.
 */
package com.sysatra.feature.billing

data class PendingPayment(
    val orderNo: String,
    val amountFen: Int,
    val channel: String,
    val kind: String,
)
