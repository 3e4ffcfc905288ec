/*
 * Order number, amount in fen and raw pay parameters from order creation.
 */
package com.sysatra.feature.billing

internal data class BillingOrderCreated(
    val orderNo: String,
    val amountFen: Int,
    val payParamsRaw: String?,
)
