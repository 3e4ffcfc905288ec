/*
 * Holds one person's centroid as a float list, with its model version and update time in
 * milliseconds; kotlinx.serialization makes it serializable.
 */
package com.sysatra.feature.people

import kotlinx.serialization.Serializable

@Serializable
data class PersonCentroidEntry(
    val personId: String,
    val displayName: String? = null,
    val centroid: List<Float>,
    val modelVersion: String,
    val updatedAtMillis: Long,
)
