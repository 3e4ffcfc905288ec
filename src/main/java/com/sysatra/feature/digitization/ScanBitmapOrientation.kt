package com.sysatra.feature.digitization

import android.graphics.Bitmap

/**
 * 版面成像方向處理。
 */
object ScanBitmapOrientation {
    /** 原圖原樣返回，不做旋轉。 */
    fun normalizeToUp(bitmap: Bitmap): Bitmap = bitmap
}
