package com.sysatra.core.widgetfeed

import kotlinx.serialization.Serializable

/** Serializable wrapper holding a single photo id. */
@Serializable
data class RollingIdEnvelope(
    val id: String,
)
