/*
 * Preview photos plus a timestamp that previewRow uses to pick the newest batch.
 */
package com.sysatra.feature.common

data class TurboScanPreviewBatch(
    val photos: List<TurboScanPreviewPhoto>,
    val publishedAt: Long,
)
