/*
 * A serializable pair of millisecond values marking a period's start and end.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlinx.serialization.Serializable

@Serializable
data class MemoryHiddenPeriod(
    val startDateMillis: Long,
    val endDateMillis: Long,
)
