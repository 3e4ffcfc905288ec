/*
 * Turns a decoded bitmap into a MosaicColorFeature by center-cropping it onto a 64×64 canvas,
 * reading the pixels, and packing them as RGBA bytes for MosaicColorFeature.make. A bitmap with no
 * width or height yields null.
 */
package com.sysatra.feature.mosaic.services

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import com.sysatra.feature.mosaic.domain.MosaicColorFeature

/** 从已解码 Bitmap 提取颜色特征。 */
object MosaicColorFeatureExtractor {
    fun fromBitmap(bitmap: Bitmap): MosaicColorFeature? {
        if (bitmap.width <= 0 || bitmap.height <= 0) return null
        val side = 64
        val resized = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resized)
        // centerCrop：等比放大覆盖整图后居中裁切
        val scale = maxOf(side.toFloat() / bitmap.width, side.toFloat() / bitmap.height)
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        val left = (side - width) / 2f
        val top = (side - height) / 2f
        canvas.drawBitmap(bitmap, null, Rect(left.toInt(), top.toInt(), (left + width).toInt(), (top + height).toInt()), null)
        val pixels = IntArray(side * side)
        resized.getPixels(pixels, 0, side, 0, 0, side, side)
        // getPixels has already copied the data, so the scratch bitmap can be freed.
        resized.recycle()
        // 按 R, G, B, A 顺序写入字节
        val data = ByteArray(side * side * 4)
        var byteIndex = 0
        for (pixel in pixels) {
            // Android pixels are packed ARGB ints, so the shifts pick out R, G and B first and
            // then A.
            data[byteIndex++] = ((pixel shr 16) and 0xFF).toByte()
            data[byteIndex++] = ((pixel shr 8) and 0xFF).toByte()
            data[byteIndex++] = (pixel and 0xFF).toByte()
            data[byteIndex++] = ((pixel ushr 24) and 0xFF).toByte()
        }
        return MosaicColorFeature.make(data, side * side)
    }
}
