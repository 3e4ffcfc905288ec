/*
 * Decodes a restore-pack SKU's amountFen, count2K and count4K from snake_case JSON keys, and any
 * missing key becomes zero.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RestorePackSkuConfigDto(
    @SerialName("amount_fen") val amountFen: Int = 0,
    @SerialName("count_2k") val count2K: Int = 0,
    @SerialName("count_4k") val count4K: Int = 0,
)
