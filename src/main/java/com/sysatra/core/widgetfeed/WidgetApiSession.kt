/*
 * Serializable API token and base URL, with an optional display name.
 */
package com.sysatra.core.widgetfeed

import kotlinx.serialization.Serializable

@Serializable
data class WidgetApiSession(
    val token: String,
    val baseURL: String,
    val displayName: String? = null,
)
