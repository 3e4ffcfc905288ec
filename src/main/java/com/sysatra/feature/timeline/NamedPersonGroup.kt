/*
 * Pairs a person cluster id with the name shown for it.
 */
package com.sysatra.feature.timeline

data class NamedPersonGroup(
    val clusterId: String,
    val displayName: String,
)
