/*
 * Encodes a bitmap as JPEG at quality 90 into an in-memory byte array, returning null when
 * compress reports failure.
 */
package com.sysatra.feature.socialpublish.memoir.export

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object MemoirLongImageSaveData {
    const val JPEG_QUALITY = 90
    fun make(from: Bitmap): ByteArray? {
        val out = ByteArrayOutputStream()
        if (!from.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) return null
        return out.toByteArray()
    }
}
