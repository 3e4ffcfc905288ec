package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let a partial config decode, with absent amount or points read as zero.
 */
@Serializable
data class RechargeSkuConfigDto(
    @SerialName("amount_fen") val amountFen: Int = 0,
    val base: Int = 0,
    val bonus: Int = 0,
)
