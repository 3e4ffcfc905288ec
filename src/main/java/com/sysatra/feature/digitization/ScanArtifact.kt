/*
 * Pairs the master bitmap of a scan with its frame count, optional corners and pipeline tag. The
 * scan is identified only by its UUID.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap
import java.util.UUID

/**
 * 版面數字化流水綫的産出：母版 Bitmap + 元數據。
 *
 * JPEG 編碼由調用方按需請求。
 */
data class ScanArtifact(
    val id: UUID,
    val master: Bitmap,
    val sourceFrameCount: Int = 1,
    val corners: NormalizedQuad? = null,
    val pipelineVersion: String = "scan-v2",
) {
    /**
     * Lowercased UUID text, for use as a stable key.
     */
    val scanIdString: String get() = id.toString().lowercase()

    fun masterBitmap(): Bitmap = master

    /**
     * Encodes the master again on every call, at quality 98.
     */
    fun encodeMasterJpeg(): ByteArray = ScanImageProcessor.encodeJpeg(master, 98)

    /** 同一掃描僅以 id 判定相等。 */
    override fun equals(other: Any?): Boolean {
        // Two artifacts with the same id but different bitmaps compare equal.
        if (this === other) return true
        if (other !is ScanArtifact) return false
        return id == other.id
    }

    override fun hashCode(): Int = id.hashCode()
}
