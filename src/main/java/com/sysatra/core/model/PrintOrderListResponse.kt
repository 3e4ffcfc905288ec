/*
 * Decodes a JSON object whose required items array holds PrintOrderDto entries.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PrintOrderListResponse(val items: List<PrintOrderDto>)
