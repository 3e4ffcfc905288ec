/*
 * One preview photo with its label and optional detail; LIMIT is fixed at four.
 */
package com.sysatra.feature.common

data class TurboScanPreviewPhoto(
    val mediaId: Long,
    val uri: String,
    val label: TurboScanPreviewLabel,
    val detail: String? = null,
) {
    companion object {
        const val LIMIT = 4
    }
}
