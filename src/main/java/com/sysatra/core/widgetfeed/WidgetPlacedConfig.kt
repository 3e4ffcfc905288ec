package com.sysatra.core.widgetfeed

import kotlinx.serialization.Serializable

/**
 * Per-placed-widget config, keyed by app widget id.
 */
@Serializable
data class WidgetPlacedConfig(
    val byAppWidgetId: Map<String, String> = emptyMap(),
)
