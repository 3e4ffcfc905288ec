/*
 * Optional photo metadata; every field defaults to null when absent.
 */
package com.sysatra.feature.timeline

data class PhotoAssetDetails(
    val fileSizeBytes: Long? = null,
    val cameraModel: String? = null,
    val captureParameters: String? = null,
    val dateTakenMillis: Long? = null,
)
