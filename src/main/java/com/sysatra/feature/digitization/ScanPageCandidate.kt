package com.sysatra.feature.digitization

import android.graphics.Bitmap

/** 版面上識別出的一張候選照片。 */
data class ScanPageCandidate(
    val id: String,
    /** 候選在整頁圖上的四角（歸一化）。 */
    val normalizedBounds: NormalizedQuad,
    /** 矯正後候選圖上的初始裁切框。 */
    val seedCorners: NormalizedQuad,
    /** 矯正後的候選預覽圖。 */
    val previewImage: Bitmap,
)
