@file:JvmName("CaptureTimestampKeyKt")

package com.sysatra.core.database

import com.sysatra.core.common.CaptureTimestampKey

/** Fills [LocalAssetEntity.exifHash] with the capture timestamp key of its date and coordinates. */
fun LocalAssetEntity.withCaptureTimestampKey(): LocalAssetEntity {
    val key = CaptureTimestampKey.exifHash(dateTakenMillis, latitude, longitude)
    // An unchanged key returns the same instance without copying.
    return if (exifHash == key) this else copy(exifHash = key)
}
