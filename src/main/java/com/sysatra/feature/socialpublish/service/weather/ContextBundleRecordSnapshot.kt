/*
 * Holds an asset reference with optional capture coordinates and a capture time in milliseconds.
 */
package com.sysatra.feature.socialpublish.service.weather

data class ContextBundleRecordSnapshot(
    val assetRef: String,
    val latitude: Double?,
    val longitude: Double?,
    val takenAtMillis: Long?,
)
