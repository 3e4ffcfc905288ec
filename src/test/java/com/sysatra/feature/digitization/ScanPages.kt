package com.sysatra.feature.digitization

import android.graphics.Bitmap
import android.graphics.Color

/** Synthetic scans: dark prints on a white page. */
internal object ScanPages {
    /** A [width]×[height] white page with each rect (left, top, right, bottom in px) filled dark. */
    fun page(width: Int, height: Int, vararg prints: IntArray): Bitmap {
        val pixels = IntArray(width * height) { Color.WHITE }
        for ((left, top, right, bottom) in prints) {
            for (y in top until bottom) for (x in left until right) pixels[y * width + x] = Color.rgb(40, 40, 40)
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, width, 0, 0, width, height)
        }
    }

    fun quad(left: Float, top: Float, right: Float, bottom: Float) = NormalizedQuad(
        topLeft = NormalizedQuad.PointN(left, top),
        topRight = NormalizedQuad.PointN(right, top),
        bottomRight = NormalizedQuad.PointN(right, bottom),
        bottomLeft = NormalizedQuad.PointN(left, bottom),
    )
}
