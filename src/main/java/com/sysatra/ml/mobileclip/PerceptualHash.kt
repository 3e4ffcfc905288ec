/*
 * Computes a 64-bit average hash by downscaling to 8x8, turning each pixel into integer luminance
 * and setting a bit for each pixel at or above the mean.
 */
package com.sysatra.ml.mobileclip

import android.graphics.Bitmap
import android.graphics.Color

object PerceptualHash {
    /** 64-bit average hash as 16-char hex. */
    fun compute(bitmap: Bitmap): String {
        val size = 8
        val scaled = Bitmap.createScaledBitmap(bitmap, size, size, true)
        val gray = IntArray(size * size)
        var sum = 0L
        for (y in 0 until size) {
            for (x in 0 until size) {
                val p = scaled.getPixel(x, y)
                val lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
                gray[y * size + x] = lum
                sum += lum
            }
        }
        // createScaledBitmap can return the input itself when it is already 8x8, and the caller's
        // bitmap must not be recycled.
        if (scaled !== bitmap) scaled.recycle()
        val avg = sum / (size * size)
        val bits = StringBuilder()
        for (lum in gray) {
            bits.append(if (lum >= avg) '1' else '0')
        }
        // Each 4-bit chunk becomes exactly one hex digit (1010 becomes a), so leading zeros
        // survive.
        return bits.toString().chunked(4).joinToString("") {
            Integer.toString(it.toInt(2), 16)
        }
    }
}
