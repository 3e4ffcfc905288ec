/*
 * Serializable share-notification result; absent fields decode as false and zero.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NotifyShareResponseDto(
    val notified: Boolean = false,
    val groups: Int = 0,
)
