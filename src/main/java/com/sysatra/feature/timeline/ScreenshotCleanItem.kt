/*
 * Holds one screenshot's id, sort date, pixel size and uri for cleanup.
 */
package com.sysatra.feature.timeline

data class ScreenshotCleanItem(
    val localId: String,
    val sortDateMillis: Long,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val uri: String = "",
)
