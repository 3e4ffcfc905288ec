/*
 * Holds a billing order's status as a kotlinx-serializable record, renaming two properties to
 * snake_case keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a key still decodes; only tier may be null.
 */
@Serializable
data class BillingOrderStatusDto(
    @SerialName("order_no") val orderNo: String = "",
    val kind: String = "",
    val status: String = "",
    val channel: String = "",
    @SerialName("amount_fen") val amountFen: Int = 0,
    val tier: String? = null,
)
