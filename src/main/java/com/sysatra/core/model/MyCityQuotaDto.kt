/*
 * Serializable tier name and limit; absent fields decode as "free" and 5.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyCityQuotaDto(
  val tier: String = "free",
  val limit: Int = 5,
)
