/*
 * Wraps a JSON object whose items array decodes into PrintIntentDto entries.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class PrintIntentListResponse(
    val items: List<PrintIntentDto>,
)
