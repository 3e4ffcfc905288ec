/*
 * Boolean rules that decide when auto-collect may process, run and upload.
 */
package com.sysatra.feature.shared

object EventAlbumAutoCollectPolicy {
    const val BATCH_SIZE_LIMIT: Int = 20
    const val MAX_RETRY_ATTEMPTS: Int = 3

    fun shouldProcess(
        previewBeforeCollect: Boolean,
        wifiOnly: Boolean,
        isOnWiFi: Boolean,
        cellularUploadOverride: Boolean
    ): Boolean = previewBeforeCollect || shouldUpload(wifiOnly, isOnWiFi, cellularUploadOverride)

    fun shouldRunNow(isCharging: Boolean, isAppActive: Boolean): Boolean = isCharging || isAppActive

    fun shouldUpload(wifiOnly: Boolean, isOnWiFi: Boolean, cellularUploadOverride: Boolean): Boolean =
        !wifiOnly || isOnWiFi || cellularUploadOverride
}
