/*
 * Names saved JPEGs: a fingerprint joins batch time and index, and a stem trims it for the media
 * store.
 */
package com.sysatra.feature.socialpublish.memoir.domain

object MemoirExportSaveNames {
    const val FOLDER: String = "集合相册"
    const val FINGERPRINT_PREFIX_LENGTH: Int = 16

    fun jpegFingerprint(batchMillis: Long, index: Int): String {
        return "${batchMillis}x${index}"
    }

    fun mediaStoreStem(fingerprintId: String): String {
        // For 12345678901234x12, all 17 characters are letters or digits, so take(16) drops the
        // final 2 and leaves 12345678901234x1.
        return fingerprintId.filter { it.isLetterOrDigit() }.take(FINGERPRINT_PREFIX_LENGTH)
    }
}
