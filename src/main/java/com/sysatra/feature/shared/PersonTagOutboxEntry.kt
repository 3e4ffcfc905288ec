/*
 * Stored outbox record per album; attempts and nextEligibleAtMillis pace retries.
 */
package com.sysatra.feature.shared

import kotlinx.serialization.Serializable

@Serializable
data class PersonTagOutboxEntry(
    val albumId: String,
    val enqueuedAtMillis: Long,
    val attempts: Int,
    val nextEligibleAtMillis: Long,
)
