package com.sysatra.core.widgetfeed

import kotlinx.serialization.Serializable

/**
 * A reaction with an optional display name.
 */
@Serializable
data class WidgetReaction(
    val presetCode: String,
    val name: String? = null,
    val timestamp: Double,
)
