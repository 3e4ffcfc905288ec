package com.sysatra.feature.digitization

import android.graphics.Bitmap

/** 一次版面採集的頁面批次。 */
data class ScanAlbumPageBatch(
    /** 頁面圖像。 */
    val pageImage: Bitmap,
    /** 採集幀數。 */
    val frameCount: Int,
    /** 輸出圖像素尺寸描述。 */
    val pixelSizeDescription: String,
    /** 本批的候選頁。 */
    val candidates: List<ScanPageCandidate>,
)
