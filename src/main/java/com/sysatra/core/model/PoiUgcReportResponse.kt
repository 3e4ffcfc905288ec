/*
 * Serializable report reply; a missing accepted field decodes as false.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PoiUgcReportResponse(
    val accepted: Boolean = false,
)
