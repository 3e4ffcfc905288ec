/*
 * Holds an album title, print size and matching id and URI lists for a print payment. The photo
 * count follows mediaIds, and the previews show at most six URIs.
 */
package com.sysatra.feature.print

import com.sysatra.core.model.PrintSizeOption

data class PrintPaymentPayload(
    val albumTitle: String,
    val size: PrintSizeOption,
    val fingerprintIds: List<String>,
    val mediaIds: List<Long>,
    val assetUris: List<String>,
) {
    val photoCount: Int get() = mediaIds.size
    val previewUris: List<String> get() = assetUris.take(6)
}
