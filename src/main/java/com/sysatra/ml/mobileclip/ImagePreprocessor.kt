/*
 * Turns a bitmap into a float array for the image encoder. It scales the shortest edge to 256,
 * center-crops to 256×256, reads ARGB pixels and writes R, G, B in [0,1], either interleaved per
 * pixel or as three planes. The working bitmap is recycled; the caller's bitmap is left alone.
 */
package com.sysatra.ml.mobileclip

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.max
import kotlin.math.min

/**
 * 图像预处理器：把输入图片预处理为 Float32 数组（NHWC 或 channelFirst 时为 NCHW）：
 * - 短边缩放到 [INPUT_SIZE]
 * - 居中裁剪为 [INPUT_SIZE] × [INPUT_SIZE]
 * - RGB 像素归一化到 [0, 1]（不使用均值/方差归一化）
 */
object ImagePreprocessor {
    fun prepareClipInput(bitmap: Bitmap, channelFirst: Boolean): FloatArray {
        val size = INPUT_SIZE
        // 短边 resize 到 size，然后居中裁剪到 size × size。
        val prepared = resizeShortestEdgeAndCenterCrop(bitmap, size)
        val pixels = IntArray(size * size)
        prepared.getPixels(pixels, 0, size, 0, 0, size, size)

        // 3 × 256 × 256 gives 196,608 floats.
        val values = FloatArray(3 * size * size)
        val sliceSize = size * size
        for (index in pixels.indices) {
            val pixel = pixels[index]
            // Alpha is dropped; only the three colour bytes are scaled by 1/255.
            val r = ((pixel shr 16) and 0xFF) / 255f
            val g = ((pixel shr 8) and 0xFF) / 255f
            val b = (pixel and 0xFF) / 255f
            // In planar layout, pixel i goes to i, 65536+i and 131072+i; otherwise it goes to 3i,
            // 3i+1 and 3i+2.
            if (channelFirst) {
                values[index] = r
                values[sliceSize + index] = g
                values[sliceSize * 2 + index] = b
            } else {
                val base = index * 3
                values[base] = r
                values[base + 1] = g
                values[base + 2] = b
            }
        }

        // Recycling is skipped if the crop were the input itself, so the caller's bitmap stays
        // usable.
        if (prepared !== bitmap) prepared.recycle()
        return values
    }

    private fun resizeShortestEdgeAndCenterCrop(source: Bitmap, size: Int): Bitmap {
        val w = source.width
        val h = source.height
        // For 1024×768, scale is 256/768, giving sw 341 and sh 256, then left 42 and top 0.
        val scale = size.toFloat() / min(w, h).toFloat()
        // coerceAtLeast stops float truncation from leaving a side at 255, which would make the
        // 256-pixel crop fail.
        val sw = (w * scale).toInt().coerceAtLeast(size)
        val sh = (h * scale).toInt().coerceAtLeast(size)
        val scaled = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
        Canvas(scaled).drawBitmap(
            source,
            Matrix().apply { setScale(scale, scale) },
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        val left = max(0, (sw - size) / 2)
        val top = max(0, (sh - size) / 2)
        return Bitmap.createBitmap(scaled, left, top, size, size)
    }

    private const val INPUT_SIZE = 256
}
