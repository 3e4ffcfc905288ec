/*
 * Row shape carrying a media id, a uri string and a millisecond timestamp.
 */
package com.sysatra.core.database

data class ScreenshotAssetProjection(
    val mediaId: Long,
    val uri: String,
    val dateTakenMillis: Long,
)
