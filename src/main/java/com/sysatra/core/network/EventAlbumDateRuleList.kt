/*
 * Wraps a list of album date rules under the JSON key settings.
 */
package com.sysatra.core.network

import kotlinx.serialization.Serializable

@Serializable
data class EventAlbumDateRuleList(
    val settings: List<EventAlbumDateRule>,
)
